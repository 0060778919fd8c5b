/*
 * Background task that consumes one purchase token through the billing service and keeps retrying
 * until a call succeeds or the store's work queue shuts down.
 */
package com.obvalio;

class ConsumePurchaseTask implements Runnable {

	ConsumePurchaseTask(KDStore store, String purchaseToken, String productId) {
		this.store = store;
		this.purchaseToken = purchaseToken;
		this.productId = productId;
	}

	/* callbacks */

	@Override
	public void run() {
		while (!store.m_WorkQueue.isShutdown())
			try {
				final int response = store.m_Service.consumePurchase(3, store.context.getNative().getActivity().getPackageName(), purchaseToken);
				// Responses 0 and 8 both count as done and remove the productId entry from the
				// unfinished purchases; any other response waits one second, then throws so the
				// catch logs it and the loop retries.
				if ((response != 0) && (response != 8)) {
					Thread.sleep(1*1000);
					throw new Exception("Error consuming '" + productId + "': " + store.getResponseDesc(response));
				} else {
					store.m_UnfinishedPurchases.edit().remove(productId).commit();
					break;
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
	}
	
	/* fields */
	
	final KDStore store;
	final String purchaseToken;
	final String productId;
	
}
