// Stand-in for the expansion-file downloader library (obfuscated, not available from a
// registry): the save path of expansion files (the app's OBB folder on external storage), the
// check of a saved file, and the text of each download state.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers {
    public static String getSaveFilePath(Context c) {
        return Environment.getExternalStorageDirectory() + "/Android/obb/" + c.getPackageName();
    }

    /** Whether the file is in the save path with the given size; a wrong size may delete it. */
    public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        File file = new File(getSaveFilePath(c), fileName);
        if (!file.exists()) return false;
        if (file.length() == fileSize) return true;
        if (deleteFileOnMismatch) file.delete();
        return false;
    }

    public static int getDownloaderStringResourceIDFromState(int state) {
        switch (state) {
        case IDownloaderClient.STATE_IDLE: return R.string.state_idle;
        case IDownloaderClient.STATE_FETCHING_URL: return R.string.state_fetching_url;
        case IDownloaderClient.STATE_CONNECTING: return R.string.state_connecting;
        case IDownloaderClient.STATE_DOWNLOADING: return R.string.state_downloading;
        case IDownloaderClient.STATE_COMPLETED: return R.string.state_completed;
        case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION: return R.string.state_paused_cellular;
        case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION: return R.string.state_paused_wifi_disabled;
        case IDownloaderClient.STATE_PAUSED_BY_REQUEST: return R.string.state_paused_by_request;
        case IDownloaderClient.STATE_PAUSED_ROAMING: return R.string.state_paused_roaming;
        case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE: return R.string.state_paused_sdcard;
        case IDownloaderClient.STATE_FAILED_UNLICENSED: return R.string.state_failed_unlicensed;
        case IDownloaderClient.STATE_FAILED_FETCHING_URL: return R.string.state_failed_fetching_url;
        case IDownloaderClient.STATE_FAILED_CANCELED: return R.string.state_failed_canceled;
        case IDownloaderClient.STATE_FAILED: return R.string.state_failed;
        default: return R.string.state_unknown;
        }
    }
}
