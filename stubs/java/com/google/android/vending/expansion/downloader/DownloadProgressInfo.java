// Stand-in for the expansion-file downloader library (obfuscated, not available from a
// registry): the progress that the service reports to its client, in bytes.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    /**
     * The library's class also carries time remaining and current speed; this one has only the
     * totals.
     */
    public long mOverallTotal;
    public long mOverallProgress;
}
