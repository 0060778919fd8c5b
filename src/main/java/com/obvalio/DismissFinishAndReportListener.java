package com.obvalio;

import android.content.DialogInterface;

class DismissFinishAndReportListener implements DialogInterface.OnClickListener {

	DismissFinishAndReportListener(KDLauncherActivity activity) {
		this.activity = activity;
	}

	/* callbacks */

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.finish();
		if (activity.downloader != null) activity.downloader.stop();
	}

	/* fields */

	final KDLauncherActivity activity;

}
