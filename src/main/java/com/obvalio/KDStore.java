/*
 * Connects the store front-end to the in-app billing service: the constructor binds the service,
 * registers for activity results and queues a restore of past purchases. Purchases, product
 * lookups, restores and consumption become tasks on one single-thread executor, so they run in the
 * order they are queued. Purchase screens answer through onActivityResult, matched to their
 * request by code through m_BuyRequests. Purchase data is checked against the configured public
 * key and kept in shared preferences, false once bought and true once finished and sent for
 * consumption. After Close shuts the queue, later requests cannot be queued.
 */
package com.obvalio;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.vending.licensing.LicenseChecker;
import com.obvalio.ObvaLioStore.Context;
import com.obvalio.ObvaLioStore.Product;
import com.obvalio.ObvaLioStore.Request;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The Google Play store (in-app billing, version 3) as the provider of ObvaLioStore. Requests run
 * in order on the work queue, behind the binding of the billing service.
 */
public class KDStore implements ObvaLioStore.Provider, ServiceConnection, ObvaLioContext.OnResultListener {

	public KDStore(Context context) {
		this.context = context;
		final Activity activity = context.getNative().getActivity();
		// Without a config or a publicKey entry the key stays null, and verifyPurchase then
		// rejects every purchase.
		m_PublicKey = (context.getConfig() != null) ? context.getConfig().optString("publicKey", null) : null;
		m_UnfinishedPurchases = activity.getSharedPreferences("KDStore.unfinished", 0);
		context.getNative().onResultListeners.add(this);
		final Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		activity.bindService(intent, this, android.content.Context.BIND_AUTO_CREATE);
		// Queued in the constructor, so on this instance the restore runs before any later
		// request.
		m_WorkQueue.execute(new RestorePurchasesTask(this, context));
	}

	/* rules */

	/** The response code of a service answer: absent means OK, Integer or Long as given. */
	int getResponseCodeFromBundle(Bundle bundle) {
		final Object code = bundle.get("RESPONSE_CODE");
		// A missing code counts as 0, OK; any other type maps to 6, which getResponseDesc names
		// Error.
		if (code == null) return 0;
		if ((code instanceof Integer) || (code instanceof Long)) return ((Number) code).intValue();
		return 6;
	}

	String getResponseDesc(int responseCode) {
		final String[] descs = { "OK", "User canceled", "Service unavailable", "Billing unavailable",
				"Item unavailable", "Developer error", "Error", "Item already owned", "Item not owned" };
		// Codes index the table directly, so 4 gives Item unavailable, while 9 or -1 give the
		// Unknown text.
		return ((responseCode >= 0) && (responseCode < descs.length)) ? descs[responseCode] : ("Unknown response code " + responseCode);
	}

	/** Throws unless the signature (Base64) of the data verifies with the public key (Base64 X.509). */
	static void verifyPurchase(String key, String data, String signature) throws GeneralSecurityException {
		if (key == null) throw new SignatureException("No public key to verify the purchase with");
		final Signature verifier = Signature.getInstance("SHA1withRSA");
		// The Base64 key is decoded into an X.509 public key spec before verifying.
		verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT))));
		// getBytes uses the platform default charset to turn the purchase JSON into the bytes
		// checked.
		verifier.update(data.getBytes());
		if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT))) throw new SignatureException("Purchase signature does not verify");
	}

	/** Runs the licence check for the request and returns once the callback has answered. */
	void CheckAppLicense(PurchaseRequest request) throws InterruptedException {
		final LicenseCallback callback = new LicenseCallback(this, request);
		// wait releases the callback's monitor and blocks until the callback is notified; the lock
		// is held from before checkAccess, so a notify made under it cannot fall between the start
		// of the check and the wait.
		synchronized (callback) {
			final Activity activity = context.getNative().getActivity();
			new LicenseChecker(activity, new LicensePolicy(activity), m_PublicKey).checkAccess(callback);
			callback.wait();
		}
	}

	/* Provider methods */

	@Override
	public synchronized Request BeginPurchase(Product oProduct) {
		// Codes start at 1000 and rise by one per purchase; the method is synchronized so two
		// callers never share a code.
		final BuyRequest request = new BuyRequest(this, oProduct.GetID(), oProduct, m_NextRequestCode++);
		// Registered before queuing, so onActivityResult can find the request by the code the
		// purchase screen returns.
		m_BuyRequests.put(request.requestCode, request);
		m_WorkQueue.execute(request);
		return request;
	}

	@Override
	public void Close() {
		m_WorkQueue.shutdown();
		context.getNative().onResultListeners.remove(this);
		context.getNative().getActivity().unbindService(this);
	}

	/** A marked purchase is recorded as such and consumed; an unmarked one stays unfinished. */
	@Override
	public void FinishPurchase(Request oRequest, boolean bMark) {
		// The receipt is the purchase data JSON; failed or canceled requests have none, so nothing
		// happens for them.
		final String purchaseData = oRequest.GetReceipt();
		if (bMark && (purchaseData != null))
			try {
				// Marked true before consumption is queued; the JSON's purchaseToken names the
				// purchase to consume, and a parse error is only printed.
				m_UnfinishedPurchases.edit().putBoolean(purchaseData, true).commit();
				m_WorkQueue.execute(new ConsumePurchaseTask(this, new JSONObject(purchaseData).getString("purchaseToken"), purchaseData));
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
	}

	@Override
	public String GetAppLink() {
		return "https://play.google.com/store/apps/details?id=" + context.getNative().getActivity().getPackageName();
	}

	@Override
	public Product GetProduct(String sID) {
		final ArrayList<String> ids = new ArrayList<String>();
		ids.add(sID);
		final Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", ids);
		// A random ID keys this lookup's answer in m_ProductRequests, so lookups running at once
		// do not take each other's results.
		final String requestId = UUID.randomUUID().toString();
		try {
			// Blocks until the queued task has run; called on the work queue's own thread it would
			// wait on itself for ever, as the executor has one thread.
			m_WorkQueue.submit(new ProductRequestTask(this, query, requestId)).get();
			final Bundle result = m_ProductRequests.remove(requestId);
			// Only a successful answer is searched; the first detail whose productId equals sID
			// becomes the product, and otherwise the result is null.
			if ((result != null) && (getResponseCodeFromBundle(result) == 0))
				for (final String details: result.getStringArrayList("DETAILS_LIST")) {
					final JSONObject json = new JSONObject(details);
					if (sID.equals(json.optString("productId"))) return new JsonProduct(json);
				}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		return null;
	}

	@Override
	public String GetTitle() {
		return "Google Play";
	}

	@Override
	public Request RestorePurchases() {
		// Unlike the constructor's RestorePurchasesTask, this one is returned, so the caller can
		// follow its state.
		final RestorePurchasesRequest request = new RestorePurchasesRequest(this, null);
		m_WorkQueue.execute(request);
		return request;
	}

	/* callbacks */

	/** The answer of the store's purchase screen that a BuyRequest opened. */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Removal makes each request answer once; codes not issued by BeginPurchase, or already
		// answered, are ignored.
		final BuyRequest request = m_BuyRequests.remove(requestCode);
		if (request == null) return;
		final Bundle extras = (data != null) ? data.getExtras() : null;
		// No extras counts as 6, Error.
		final int responseCode = (extras != null) ? getResponseCodeFromBundle(extras) : 6;
		if ((resultCode == Activity.RESULT_OK) && (responseCode == 0)) {
			final String purchaseData = extras.getString("INAPP_PURCHASE_DATA");
			try {
				// A failed check, a missing key included, turns an otherwise successful purchase
				// into KD_STORE_FAILED with the exception's message.
				verifyPurchase(m_PublicKey, purchaseData, extras.getString("INAPP_DATA_SIGNATURE"));
				// Stored as false, bought but not yet finished; FinishPurchase later sets it true.
				m_UnfinishedPurchases.edit().putBoolean(purchaseData, false).commit();
				request.setResult(Request.KD_STORE_PURCHASED, purchaseData);
			} catch (Throwable ex) {
				ex.printStackTrace();
				request.setResult(Request.KD_STORE_FAILED, ex.getLocalizedMessage());
			}
		} else if ((resultCode == Activity.RESULT_CANCELED) || (responseCode == 1)) {
			request.setResult(Request.KD_STORE_CANCELED, getResponseDesc(1));
		} else {
			request.setResult(Request.KD_STORE_FAILED, getResponseDesc(responseCode));
		}
		// The store context hears of every answered request, whatever its outcome.
		context.onRequestStateChanged(request);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Set on connection and read by queued tasks, hence the volatile field; it is null until
		// binding completes and again after a disconnect.
		m_Service = IInAppBillingService.Stub.asInterface(service);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		m_Service = null;
	}

	/* fields */

	final Context context;
	final String m_PublicKey;
	volatile IInAppBillingService m_Service;
	final ExecutorService m_WorkQueue = Executors.newSingleThreadExecutor();
	final SharedPreferences m_UnfinishedPurchases;
	/**
	 * Answers of product lookups, keyed by the random request ID and removed by GetProduct once
	 * read.
	 */
	final Map<String, Bundle> m_ProductRequests = new ConcurrentHashMap<String, Bundle>();
	final Map<Integer, BuyRequest> m_BuyRequests = new ConcurrentHashMap<Integer, BuyRequest>();
	/**
	 * Changed only inside the synchronized BeginPurchase.
	 */
	int m_NextRequestCode = 1000;

}
