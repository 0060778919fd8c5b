package com.obvalio;

import android.content.DialogInterface;

class DismissAndRetryListener implements DialogInterface.OnClickListener {

	DismissAndRetryListener(KDLauncherActivity activity) {
		this.activity = activity;
	}
	
	/* callbacks */
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.downloader.setMode(1);
		activity.downloader.start();
		dialog.dismiss();
	}
	
	/* fields */
	
	final KDLauncherActivity activity;
	
}
