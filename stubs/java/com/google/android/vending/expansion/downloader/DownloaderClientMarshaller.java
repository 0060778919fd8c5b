// Stand-in for the expansion-file downloader library (obfuscated, not available from a
// registry): starts the download service and makes the client's stub, which binds the service
// and turns the service's state Messages into IDownloaderClient calls on the main thread (the
// service here fetches no bytes, so it sends no progress).
// "Required": the app checks its own file list (fsExtra.manifest) before it calls here, so this
// stand-in knows only what the service recorded: a download is required unless the last state
// that the service reported (kept in its preferences) is STATE_COMPLETED.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    private static final int DOWNLOAD_REQUIRED = 2;
    public static final String EXTRA_PENDING_INTENT = "EPI", PREFS = "downloader", KEY_STATE = "state";
    public static final int MSG_STATE = 10;

    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        context.getPackageManager().getServiceInfo(new ComponentName(context, serviceClass), 0);
        int last = context.getSharedPreferences(PREFS, 0).getInt(KEY_STATE, 0);
        if (last == IDownloaderClient.STATE_COMPLETED) return NO_DOWNLOAD_REQUIRED;
        context.startService(new Intent(context, serviceClass).putExtra(EXTRA_PENDING_INTENT, notificationClient));
        return DOWNLOAD_REQUIRED;
    }

    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        PendingIntent pending = notificationClient.getParcelableExtra(EXTRA_PENDING_INTENT);
        return startDownloadServiceIfRequired(context, pending, serviceClass);
    }

    public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
        return new IStub() {
            private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override public void handleMessage(Message m) {
                    // Only state messages are taken here. The library's stub also passes progress
                    // and the service's messenger through this handler.
                    if (m.what == MSG_STATE) client.onDownloadStateChanged(m.arg1);
                }
            });
            private final ServiceConnection connection = new ServiceConnection() {
                public void onServiceConnected(ComponentName name, IBinder service) {
                    client.onServiceConnected(new Messenger(service));
                }

                public void onServiceDisconnected(ComponentName name) {
                }
            };
            private boolean bound;

            public Messenger getMessenger() { return messenger; }

            public void connect(Context c) {
                if (!bound) bound = c.bindService(new Intent(c, serviceClass), connection, Context.BIND_AUTO_CREATE);
            }

            public void disconnect(Context c) {
                if (bound) c.unbindService(connection);
                bound = false;
            }
        };
    }
}
