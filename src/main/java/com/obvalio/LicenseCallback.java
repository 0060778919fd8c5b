/*
 * License-check callback that turns the checker's verdict into results on purchase requests. Each
 * of its three methods ends with notify while holding this object's lock, which wakes a thread
 * waiting on it.
 */
package com.obvalio;

import com.google.android.vending.licensing.LicenseCheckerCallback;

class LicenseCallback implements LicenseCheckerCallback {

	LicenseCallback(KDStore store, PurchaseRequest request) {
		this.store = store;
		this.request = request;
	}
	
	/* callbacks */
	
	@Override
	public synchronized void allow(int licenseResponse) {
		// Response 256 reports a separate request for the '<package>.unlock' product with result
		// 2, leaving the stored request untouched.
		if (licenseResponse == 256) {
			final PurchaseRequest unlockRequest = new PurchaseRequest(store.context.getNative().getActivity().getPackageName()+".unlock");
			unlockRequest.setResult(2, null);
			store.context.onRequestStateChanged(unlockRequest);
		}
		notify(); 
	}

	@Override
	public synchronized void dontAllow(int licenseResponse) {
		// Response 561 fills the store title into the purchase_from_%s string; any other refusal
		// uses the service_offline string.
		if (licenseResponse == 561) {
			request.setResult(1, store.context.getString("purchase_from_%s").replaceAll("%s", store.GetTitle()));
		} else {
			request.setResult(1, store.context.getString("service_offline"));
		}
		notify();
	}

	@Override
	public synchronized void applicationError(final int i) {
		final String[] m_Messages = {"Unknown error",
				"Invalid package name",
				"Non-matching UID",
				"Not market-managed",
				"Check in-progress",
				"Invalid public key",
				"Missing permission"};
		// The error code indexes the fixed message table directly.
		request.setResult(1, m_Messages[i]);
		notify();
	}
	
	/* fields */
	
	final KDStore store;
	final PurchaseRequest request;
	
}
