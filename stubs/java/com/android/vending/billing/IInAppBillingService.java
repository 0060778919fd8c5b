// Stand-in for the in-app billing service interface, version 3 (the store app's AIDL interface,
// not available from a registry), written from its callers: the four calls that KDStore and its
// tasks make, with the binder glue that reaches a service bound in this process (Stub) or in the
// store app (Proxy, through Parcels). Transaction codes follow the interface's method order, in
// which isBillingSupported (not called here) comes first.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Only four of the service's calls are declared here, while the real interface also declares
 * isBillingSupported, so an implementer of this stub never provides it.
 */
public interface IInAppBillingService extends IInterface {
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
        static final int TRANSACTION_getSkuDetails = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getBuyIntent = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getPurchases = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_consumePurchase = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service itself when it lives in this process, else a proxy that calls it; null for null. */
        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) return (IInAppBillingService) local;
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Every code outside these four goes to Binder's default handling here, including
            // FIRST_CALL_TRANSACTION, which the real interface gives to isBillingSupported. Such a
            // call is therefore not answered as the real stub answers it.
            if (code < TRANSACTION_getSkuDetails || code > TRANSACTION_consumePurchase)
                return super.onTransact(code, data, reply, flags);
            data.enforceInterface(DESCRIPTOR);
            int apiVersion = data.readInt();
            String packageName = data.readString();
            if (code == TRANSACTION_consumePurchase) {
                int result = consumePurchase(apiVersion, packageName, data.readString());
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }
            Bundle result;
            if (code == TRANSACTION_getSkuDetails) {
                String type = data.readString();
                result = getSkuDetails(apiVersion, packageName, type, readBundle(data));
            } else if (code == TRANSACTION_getBuyIntent) {
                result = getBuyIntent(apiVersion, packageName, data.readString(), data.readString(), data.readString());
            } else {
                result = getPurchases(apiVersion, packageName, data.readString(), data.readString());
            }
            reply.writeNoException();
            writeBundle(reply, result);
            return true;
        }

        static void writeBundle(Parcel parcel, Bundle bundle) {
            if (bundle == null) {
                parcel.writeInt(0);
            } else {
                parcel.writeInt(1);
                bundle.writeToParcel(parcel, 0);
            }
        }

        static Bundle readBundle(Parcel parcel) {
            return parcel.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcel) : null;
        }

        private static class Proxy implements IInAppBillingService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
                    throws RemoteException {
                Parcel data = begin(apiVersion, packageName);
                data.writeString(type);
                writeBundle(data, skusBundle);
                return call(TRANSACTION_getSkuDetails, data);
            }

            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                    String developerPayload) throws RemoteException {
                Parcel data = begin(apiVersion, packageName);
                data.writeString(sku);
                data.writeString(type);
                data.writeString(developerPayload);
                return call(TRANSACTION_getBuyIntent, data);
            }

            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
                    throws RemoteException {
                Parcel data = begin(apiVersion, packageName);
                data.writeString(type);
                data.writeString(continuationToken);
                return call(TRANSACTION_getPurchases, data);
            }

            public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
                    throws RemoteException {
                Parcel data = begin(apiVersion, packageName);
                data.writeString(purchaseToken);
                Parcel reply = transact(TRANSACTION_consumePurchase, data);
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            private Parcel begin(int apiVersion, String packageName) {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(apiVersion);
                data.writeString(packageName);
                return data;
            }

            private Bundle call(int code, Parcel data) throws RemoteException {
                Parcel reply = transact(code, data);
                try {
                    return readBundle(reply);
                } finally {
                    reply.recycle();
                }
            }

            /** Sends the call and returns the reply, past the service's exception header. */
            private Parcel transact(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
