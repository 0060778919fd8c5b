// Stand-in for the expansion-file downloader library (obfuscated, not available from a
// registry): the client's proxy of the download service, sending each request as a Message to
// the service's Messenger (handled in a.r).
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {
    public static final int MSG_CLIENT = 1, MSG_STATUS = 2, MSG_MODE = 3, MSG_START = 4, MSG_STOP = 5;

    public static IDownloaderService CreateProxy(final Messenger service) {
        return new IDownloaderService() {
            public void onClientUpdated(Messenger client) { send(MSG_CLIENT, 0, client); }
            public void requestDownloadStatus() { send(MSG_STATUS, 0, null); }
            public void setMode(int flags) { send(MSG_MODE, flags, null); }
            public void start() { send(MSG_START, 0, null); }
            public void stop() { send(MSG_STOP, 0, null); }

            private void send(int what, int arg, Messenger replyTo) {
                Message m = Message.obtain(null, what, arg, 0);
                m.replyTo = replyTo;
                try {
                    service.send(m);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
    }
}
