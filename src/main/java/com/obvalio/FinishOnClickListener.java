/*
 * Dialog button handler that finishes the launcher activity directly, without first calling
 * dismiss on the dialog.
 */
package com.obvalio;

import android.content.DialogInterface;

class FinishOnClickListener implements DialogInterface.OnClickListener {
	
	FinishOnClickListener(KDLauncherActivity activity) {
		this.activity = activity;
	}

	/* callbacks */

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
	
	/* fields */
	
	final KDLauncherActivity activity;
	
}
