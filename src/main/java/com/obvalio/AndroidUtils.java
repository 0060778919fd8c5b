/*
 * Static helpers for screen metrics, intents built from URLs, adopting a file descriptor, manifest
 * meta-data lookup and a screen-size test, each working only from its arguments with no shared
 * state.
 */
package com.obvalio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;

final class AndroidUtils {

	/* methods */

	static DisplayMetrics getDisplayMetrics(Activity activity) {
		final DisplayMetrics metrics = new DisplayMetrics();
		// Fills the object in place from the default display of the activity's window, so it
		// reflects that display at the time of the call.
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	/**
	 * A mailto: URL becomes a mail composer for its address, with its subject and body; any other
	 * URL is viewed.
	 */
	static Intent buildMailIntent(String url) {
		if (!MailTo.isMailTo(url))
			return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		final MailTo mailTo = MailTo.parse(url);
		final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mailTo.getTo()));
		if (mailTo.getSubject() != null) intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
		if (mailTo.getBody() != null) intent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
		return intent;
	}

	static ParcelFileDescriptor adoptFileDescriptor(int fd) {
		return ParcelFileDescriptor.adoptFd(fd);
	}

	/**
	 * The activity's meta-data value, else the application's, as a string; null when neither has it.
	 */
	static String getMetaDataString(Activity activity, String key) {
		try {
			final PackageManager pm = activity.getPackageManager();
			// The activity comes first, so its value wins over the application's for the same key;
			// either bundle is null when nothing is declared.
			final Bundle[] bundles = {
					pm.getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA).metaData,
					pm.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData };
			for (Bundle bundle : bundles) {
				if (bundle != null && bundle.get(key) != null) return bundle.get(key).toString();
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		// Also reached when a lookup throws NameNotFoundException, which is swallowed.
		return null;
	}

	static boolean isLargeScreen(Context context) {
		// The mask keeps only the size bits, and >= counts both large and extra-large screens as
		// large.
		final int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

}
