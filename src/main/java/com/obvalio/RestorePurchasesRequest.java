/*
 * Purchase request that lists the in-app items the billing service reports as owned. It reads the
 * item, data and signature lists in parallel by index, verifies each purchased item, and reports
 * it to the store context as its own request with result 2. If the package name ends in .full, it
 * then runs the store's app license check with this request. In every case it reports itself last.
 */
package com.obvalio;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONObject;

class RestorePurchasesRequest extends PurchaseRequest {

	RestorePurchasesRequest(KDStore store, String productId) {
		super(productId);
		this.store = store;
	}
	
	/* callbacks */

	@Override
	public void run() {
		try {
			final Bundle ownedItemsBundle = store.m_Service.getPurchases(3, store.context.getNative().getActivity().getPackageName(), "inapp", (String) null);
			final int response = store.getResponseCodeFromBundle(ownedItemsBundle);
			if (response == 0) {
				final ArrayList purchaseIds = ownedItemsBundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				final ArrayList purchaseDatas = ownedItemsBundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				final ArrayList purchaseSignatures = ownedItemsBundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// The loop is bounded by the data list, and each item has its own try, so an entry
				// that fails to parse or verify is logged and skipped without stopping the rest.
				for (int i = 0; i != purchaseDatas.size(); i++)
					try {
						final String purchaseId = (String) purchaseIds.get(i);
						final String purchaseData = (String) purchaseDatas.get(i);
						final String signature = (String) purchaseSignatures.get(i);
						// Only items whose purchaseState is 0 are reported; optInt also reads a
						// missing field as 0.
						if (new JSONObject(purchaseData).optInt("purchaseState") == 0) {
							KDStore.verifyPurchase(store.m_PublicKey, purchaseData, signature);
							final PurchaseRequest skippedPurchaseRequest = new PurchaseRequest(purchaseId);
							skippedPurchaseRequest.setResult(2, purchaseData);
							store.context.onRequestStateChanged(skippedPurchaseRequest);
						}
					} catch (Throwable ex) {
						ex.printStackTrace();
					}
				// Result 2 is set even when some items were skipped.
				setResult(2, null);
			} else {
				setResult(1, store.getResponseDesc(response));
			}
			if (store.context.getNative().getActivity().getPackageName().endsWith(".full")) {
				store.CheckAppLicense(this);
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
			setResult(1, ex.getLocalizedMessage());
		}
		// Reached on success and on every caught failure, so the context hears about this request
		// once, here.
		store.context.onRequestStateChanged(this);
	}

	/* fields */

	final KDStore store;
	
}
