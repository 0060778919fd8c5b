/*
 * Background task that fetches in-app product details for the given bundle from the billing
 * service and stores the reply in the store's product request map under the request id.
 */
package com.obvalio;

import android.os.Bundle;

class ProductRequestTask implements Runnable {

	ProductRequestTask(KDStore store, Bundle bundle, String requestId) {
		this.store = store;
		this.bundle = bundle;
		this.requestId = requestId;
	}

	/* callbacks */

	@Override
	public void run() {
		try {
			final Bundle result = store.m_Service.getSkuDetails(3, store.context.getNative().getActivity().getPackageName(), "inapp", bundle);
			store.m_ProductRequests.put(requestId, result);
		} catch (Throwable ex) {
			ex.printStackTrace();
			// On failure the entry for the id is removed rather than filled, so a missing entry
			// marks a failed fetch.
			store.m_ProductRequests.remove(requestId);
		}
	}

	/* fields */

	final KDStore store;
	final Bundle bundle;
	final String requestId;

}
