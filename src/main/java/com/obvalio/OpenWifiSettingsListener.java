/*
 * Dialog button handler that opens the system Wi-Fi settings screen from the launcher activity and
 * leaves both the dialog and the activity in place.
 */
package com.obvalio;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

class OpenWifiSettingsListener implements DialogInterface.OnClickListener {

	OpenWifiSettingsListener(KDLauncherActivity activity) {
		this.activity = activity;
	}

	/* callbacks */

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
	}

	/* fields */

	final KDLauncherActivity activity;

}
