/*
 * Dialog cancel listener that finishes the launcher activity when the dialog is cancelled rather
 * than answered with a button.
 */
package com.obvalio;

import android.content.DialogInterface;

class FinishOnCancelListener implements DialogInterface.OnCancelListener {

	FinishOnCancelListener(KDLauncherActivity activity) {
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
