/*
 * Dialog button handler that switches the launcher activity's downloader service to mode 1 and
 * starts it again before dismissing the dialog.
 */
package com.obvalio;

import android.content.DialogInterface;

class DismissAndRetryListener implements DialogInterface.OnClickListener {

	DismissAndRetryListener(KDLauncherActivity activity) {
		this.activity = activity;
	}
	
	/* callbacks */
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.downloaderService.setMode(1);
		activity.downloaderService.start();
		dialog.dismiss();
	}
	
	/* fields */
	
	final KDLauncherActivity activity;
	
}
