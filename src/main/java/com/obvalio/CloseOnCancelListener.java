/*
 * Dialog cancel listener that finishes the launcher activity it was given, so cancelling the
 * dialog closes the activity.
 */
package com.obvalio;

import android.content.DialogInterface;

class CloseOnCancelListener implements DialogInterface.OnCancelListener {

	CloseOnCancelListener(KDLauncherActivity activity) {
		this.activity = activity;
	}
	
	/* callbacks */
	
	@Override
	public void onCancel(DialogInterface dialog) {
		activity.finish();
	}
	
	/* fields */
	
	final KDLauncherActivity activity;
	
}
