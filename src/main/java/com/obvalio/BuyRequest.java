/*
 * Purchase request that asks the billing service, with version argument 3, for a buy intent for
 * one in-app product. It launches that intent from the native activity using the stored request
 * code, so the outcome arrives through that activity's result. Only on a nonzero response or an
 * exception does it set result 1 with a message.
 */
package com.obvalio;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.obvalio.ObvaLioStore.Product;

class BuyRequest extends PurchaseRequest {

	BuyRequest(KDStore store, String productId, Product product, int requestCode) {
		super(productId);
		this.store = store;
		this.product = product;
		this.requestCode = requestCode;
	}
	
	/* callbacks */

	@Override
	public void run() {
		try {
			final Bundle buyIntentBundle = store.m_Service.getBuyIntent(3, store.context.getNative().getActivity().getPackageName(), product.GetID(), "inapp", null);
			final int responseCode = store.getResponseCodeFromBundle(buyIntentBundle);
			if (responseCode == 0) {
				final PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
				store.context.getNative().getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				// Returns without reporting; the launched flow carries the result from here.
				return;
			} else {
				setResult(1, store.getResponseDesc(responseCode));
			}
		} catch (Throwable e) {
			e.printStackTrace();
			setResult(1, e.getLocalizedMessage());
		}
		// Reached only on the failure paths, reporting this request to the store context.
		store.context.onRequestStateChanged(this);
	}

	/* fields */

	final KDStore store;
	
	final Product product;
	final int requestCode;
	
}
