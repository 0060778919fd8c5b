/*
 * Dialog button handler that dismisses the dialog and then finishes the launcher activity, so a
 * single click closes both.
 */
package com.obvalio;

import android.content.DialogInterface;

class DismissAndFinishListener implements DialogInterface.OnClickListener {

	DismissAndFinishListener(KDLauncherActivity activity) {
		this.activity = activity;
	}
	
	/* callbacks */
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.finish();
	}
	
	/* fields */
	
	final KDLauncherActivity activity;
	
}
