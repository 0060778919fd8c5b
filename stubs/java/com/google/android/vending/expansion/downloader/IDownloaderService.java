// Stand-in for the expansion-file downloader library (obfuscated, not available from a
// registry): what a client asks of the download service, through the proxy that
// DownloaderServiceMarshaller.CreateProxy makes.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    /** Registers the client's messenger: the service reports states to it. */
    void onClientUpdated(Messenger clientMessenger);

    /** Asks the service to report its current state to the client. */
    void requestDownloadStatus();

    /** Bit 1 set: the download may use cellular data. */
    void setMode(int flags);

    /** Goes on from a pause. */
    void start();

    /** Cancels the download. */
    void stop();
}
