/*
 * Dialog button handler that only dismisses the dialog and leaves the launcher activity running.
 */
package com.obvalio;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {

	DismissListener(KDLauncherActivity activity) {
		this.activity = activity;
	}
	
	/* callbacks */
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
	
	/* fields */
	
	final KDLauncherActivity activity;

}
