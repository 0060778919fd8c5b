/*
 * Content observer that keeps the splash activity's requested orientation in line with the system
 * auto-rotate setting by switching between the fixed and sensor forms of landscape or portrait. It
 * receives its own notifications, and the one-argument onChange forwards to the two-argument form,
 * so direct calls and system callbacks share one body.
 */
package com.obvalio;

import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

class RotationObserver extends ContentObserver {

	RotationObserver(SplashActivity activity, Handler handler) {
		super(handler);
		this.activity = activity;
	}

	@Override
	public boolean deliverSelfNotifications() {
		return true;
	}

	@Override
	public void onChange(boolean selfChange) {
		onChange(selfChange, null);
	}

	@Override
	public void onChange(boolean selfChange, Uri uri) {
		// use sensor orientation only while auto-rotation is enabled
		if (Settings.System.getInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 0) {
			// With auto-rotate on, fixed landscape or portrait become sensor forms; any other
			// requested orientation is left alone.
			if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} else {
				if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				}
			}
		} else {
			// With auto-rotate off, the sensor forms revert to fixed ones, so turning the setting
			// off and on again restores the original request.
			if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			}
		}
	}

	final SplashActivity activity;

}
