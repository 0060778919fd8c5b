/*
 * Startup task that spins until the billing service is set or the work queue shuts down, then
 * replays the purchases kept in the unfinished purchases preferences. The keys of those
 * preferences are raw purchase JSON.
 */
package com.obvalio;

import com.obvalio.ObvaLioStore.Context;

import org.json.JSONObject;

class RestorePurchasesTask implements Runnable {

	RestorePurchasesTask(KDStore store, Context context) {
		this.store = store;
		this.context = context;
	}

	/* callbacks */

	@Override
	public void run() {
		while (!store.m_WorkQueue.isShutdown() && store.m_Service == null) Thread.yield();
		// A true flag sends the purchase straight to FinishPurchase, while a false or missing flag
		// reports it to the context with result 0. An entry whose JSON fails to parse or lacks a
		// productId is deleted.
		for (final String purchaseData: store.m_UnfinishedPurchases.getAll().keySet())
			try {
				final String productId = new JSONObject(purchaseData).getString("productId");
				final PurchaseRequest purchaseRequest = new PurchaseRequest(productId);
				purchaseRequest.setResult(0, purchaseData);
				if (store.m_UnfinishedPurchases.getBoolean(purchaseData, false)) {
					store.FinishPurchase(purchaseRequest, true);
				} else {
					context.onRequestStateChanged(purchaseRequest);
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
				store.m_UnfinishedPurchases.edit().remove(purchaseData).commit();
			}
	}
		
	/* fields */

	final KDStore store;
	final Context context;
	
}
