/*
 * Subclass of r that picks an o for a context by package name and returns KDDownloadReceiver's
 * class name from a().
 */
package com.obvalio;

import android.content.Context;

import com.google.android.vending.expansion.downloader.a.r;
import com.google.android.vending.expansion.downloader.o;

public class KDDownloadService extends r {
    @Override public o a(Context context) {
        String packageName = context.getPackageName();
        // A package name containing ".amzn" gets ExpansionPolicy; every other one gets
        // LicensePolicy.
        return packageName.contains(".amzn") ? new ExpansionPolicy(context) : new LicensePolicy(context);
    }

    @Override public String a() {
        return KDDownloadReceiver.class.getName();
    }
}
