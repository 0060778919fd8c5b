// Stand-in for the expansion-file downloader library (obfuscated, not available from a
// registry): the download service base. A bound Service whose Messenger takes the proxy's
// requests (DownloaderServiceMarshaller) and reports states to the client's Messenger. On its
// start it takes the policy from a(Context): with no network it sets a retry alarm to the receiver
// class that a() names; on a mobile network without cellular permission (setMode) it pauses;
// else it asks the licence checker. The licence server is not here, so the checker refuses and
// the download ends in STATE_FAILED_UNLICENSED: no bytes are fetched, so no progress is sent.
package com.google.android.vending.expansion.downloader.a;

import static com.google.android.vending.expansion.downloader.DownloaderClientMarshaller.EXTRA_PENDING_INTENT;
import static com.google.android.vending.expansion.downloader.DownloaderClientMarshaller.KEY_STATE;
import static com.google.android.vending.expansion.downloader.DownloaderClientMarshaller.MSG_STATE;
import static com.google.android.vending.expansion.downloader.DownloaderClientMarshaller.PREFS;
import static com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller.*;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.o;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

public abstract class r extends Service {
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override public void handleMessage(Message m) {
            switch (m.what) {
            case MSG_CLIENT: client = m.replyTo; break;
            case MSG_STATUS: send(state); break;
            case MSG_MODE: cellularAllowed = (m.arg1 & 1) != 0; break;
            case MSG_START: run(); break;
            case MSG_STOP: report(IDownloaderClient.STATE_FAILED_CANCELED); stopSelf(); break;
            }
        }
    };
    private final Messenger messenger = new Messenger(handler);
    private Messenger client;
    private PendingIntent notificationClient;
    private boolean cellularAllowed;
    private int state = IDownloaderClient.STATE_IDLE;

    /** The licence policy that the checker consults. */
    public abstract o a(Context context);

    /** The class name of the receiver that the retry alarm reaches. */
    public abstract String a();

    @Override public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) notificationClient = intent.getParcelableExtra(EXTRA_PENDING_INTENT);
        run();
        return START_NOT_STICKY;
    }

    private void run() {
        final o policy = a(this);
        NetworkInfo net = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (net == null || !net.isConnected()) {
            Intent retry = new Intent().setClassName(this, a()).putExtra(EXTRA_PENDING_INTENT, notificationClient);
            ((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000,
                    PendingIntent.getBroadcast(this, 0, retry, PendingIntent.FLAG_UPDATE_CURRENT));
            report(IDownloaderClient.STATE_IDLE);
        } else if (net.getType() == ConnectivityManager.TYPE_MOBILE && !cellularAllowed) {
            boolean wifiOn = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).isWifiEnabled();
            report(wifiOn ? IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION
                    : IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION);
        } else {
            report(IDownloaderClient.STATE_CONNECTING);
            // The app hands the service no public key; the checker stand-in needs none.
            new LicenseChecker(this, policy, null).checkAccess(new LicenseCheckerCallback() {
                public void allow(int reason) { answered(); }
                public void dontAllow(int reason) { answered(); }
                public void applicationError(int errorCode) { post(IDownloaderClient.STATE_FAILED); }

                // With access allowed the files' URLs would come with the server's answer; none do here.
                private void answered() {
                    post(policy.allowAccess() ? IDownloaderClient.STATE_FAILED_FETCHING_URL
                            : IDownloaderClient.STATE_FAILED_UNLICENSED);
                }
            });
        }
    }

    private void post(final int newState) {
        handler.post(new Runnable() {
            public void run() { report(newState); }
        });
    }

    private void report(int newState) {
        state = newState;
        getSharedPreferences(PREFS, 0).edit().putInt(KEY_STATE, newState).apply();
        send(newState);
    }

    private void send(int s) {
        if (client == null) return;
        try {
            client.send(Message.obtain(null, MSG_STATE, s, 0));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
