/*
 * Dialog button handler that dismisses the dialog, finishes the launcher activity and then stops
 * its downloader service; the null check covers the case where no service was ever created.
 */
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
		if (activity.downloaderService != null) activity.downloaderService.stop();
	}

	/* fields */

	final KDLauncherActivity activity;

}
