package com.obvalio;

import android.content.Context;

import com.google.android.vending.expansion.downloader.o;

/**
 * The licence policy that the download service's licence check consults: access is allowed only
 * after the licence server has answered LICENSED.
 */
class LicensePolicy implements o {

	LicensePolicy(Context context) {
	}

	/* o */

	@Override
	public void processServerResponse(int response) {
		// Each answer replaces the last, so a later answer other than LICENSED withdraws access.
		licensed = response == LICENSED;
	}

	@Override
	public boolean allowAccess() {
		return licensed;
	}

	/* fields */

	private boolean licensed;

}
