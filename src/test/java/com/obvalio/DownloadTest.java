/*
 * Drives KDLauncherActivity against a KDDownloadService built by Robolectric, whose binder answers
 * any bind to that service. The first test follows a missing expansion file through no network,
 * the retry alarm, a cellular prompt, a licence failure, progress, cancelling and completion; the
 * second checks which view or dialog each download state shows; the third checks parsing of the
 * file list. State advances only when the main looper is idled, and the licence answer also needs
 * real time, which await allows for.
 */
package com.obvalio;

import static com.google.android.vending.expansion.downloader.IDownloaderClient.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;
import engine.Engine;
import java.io.StringReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private Application app;
    private ServiceController<KDDownloadService> service;

    @Before public void setUp() {
        Engine.reset();
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(KDDownloadService.class).create();
        Intent bind = new Intent(app, KDDownloadService.class);
        // Each bind to KDDownloadService then gets this service's binder, so the launcher talks to
        // the instance the test controls.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.get().onBind(bind));
    }

    private void network(NetworkInfo info) {
        // null means no active network.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    private KDLauncherActivity launch() {
        // setup runs create through resume; idling then runs what the activity posted to the main
        // looper.
        KDLauncherActivity a = Robolectric.buildActivity(KDLauncherActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        idle();
        return a;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TextView status(KDLauncherActivity a) {
        // Child 0 is the progress bar and child 1 the status text, as the tests read them.
        return (TextView) a.getLayout().getChildAt(1);
    }

    // The licence check answers on a background thread.
    private void await(KDLauncherActivity a, int state) throws InterruptedException {
        String text = app.getString(Helpers.getDownloaderStringResourceIDFromState(state));
        // Polls up to 500 times at 10 ms, about five seconds, idling each time so main-thread
        // updates land.
        for (int i = 0; i < 500 && !text.contentEquals(status(a).getText()); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(text, status(a).getText().toString());
    }

    @Test public void launcherDownloadsMissingExpansionFile() throws Exception {
        network(null);
        KDLauncherActivity a = launch();
        ProgressBar bar = (ProgressBar) a.getLayout().getChildAt(0);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // No network: the service sets its retry alarm, whose receiver starts the service again.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // The alarm's PendingIntent holds the intent it was made with, handed to the receiver by
        // hand as if the alarm had fired.
        Intent fired = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        new KDDownloadReceiver().onReceive(app, fired);
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(KDDownloadService.class.getName(), restart.getComponent().getClassName());

        // A connected mobile network, after which the service's restart must bring up the
        // activity's cellular dialog.
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true));
        service.withIntent(restart).startCommand(0, 2);
        idle();
        AlertDialog cellular = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(cellular.isShowing());
        // The neutral button must open Wi-Fi settings; the positive button, pressed next, must
        // lead to the STATE_FAILED_UNLICENSED status.
        cellular.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        cellular.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        await(a, STATE_FAILED_UNLICENSED);
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        // The failure dialog must repeat the status text.
        assertEquals(status(a).getText(), shadowOf(failed).getMessage());
        failed.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(a.isFinishing());
        // Clears the finishing flag so the later isFinishing check shows the close dialog finished
        // the activity again.
        shadowOf(a).resetIsFinishing();

        a.onDownloadStateChanged(STATE_DOWNLOADING);
        DownloadProgressInfo p = new DownloadProgressInfo();
        // 3 GiB in all and 5 MiB done; the bar must show both shifted right by 8 bits, 3<<22 and
        // 5<<12, since 3<<30 does not fit in an int.
        p.mOverallTotal = 3L << 30;
        p.mOverallProgress = 5L << 20;
        a.onDownloadProgress(p);
        assertEquals(3 << 22, bar.getMax());
        assertEquals(5 << 12, bar.getProgress());

        a.onBackPressed();
        AlertDialog close = ShadowAlertDialog.getLatestAlertDialog();
        // Back opens a close dialog whose neutral button reads No; the assertions after it expect
        // that press to finish the activity, stop the service and show the canceled text.
        assertEquals(app.getString(R.string.text_button_no), close.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
        close.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(a.isFinishing());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(app.getString(Helpers.getDownloaderStringResourceIDFromState(STATE_FAILED_CANCELED)), status(a).getText().toString());

        a.onDownloadStateChanged(STATE_COMPLETED);
        // Half a second of looper time lets the completed state start the game activity, whose
        // KD_OBB_PATH extra must name the expansion file at the save path.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent game = shadowOf(a).getNextStartedActivity();
        assertEquals(ObvaLioActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(Helpers.getSaveFilePath(app) + "/main.1.com.obvalio.obb", game.getStringExtra("KD_OBB_PATH"));
    }

    @Test public void statesShowTheirDialogs() {
        KDLauncherActivity a = launch();
        // Group 0 states must keep the layout visible, group 1 show only the cellular dialog and
        // group 2 only the status dialog.
        int[][] groups = {
            {STATE_IDLE, STATE_FETCHING_URL, STATE_CONNECTING, STATE_DOWNLOADING, STATE_PAUSED_BY_REQUEST, STATE_PAUSED_ROAMING, STATE_PAUSED_SDCARD_UNAVAILABLE},
            {STATE_PAUSED_NEED_CELLULAR_PERMISSION, STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION},
            {STATE_FAILED_UNLICENSED, STATE_FAILED_FETCHING_URL, STATE_FAILED_CANCELED, STATE_FAILED}};
        // The dialogs are read from private fields so their isShowing can be checked after every
        // state.
        AlertDialog cellular = ReflectionHelpers.getField(a, "cellularDialog");
        AlertDialog failed = ReflectionHelpers.getField(a, "statusDialog");
        for (int g = 0; g < 3; g++) {
            for (int state : groups[g]) {
                a.onDownloadStateChanged(state);
                assertEquals(g == 0, a.getLayout().getVisibility() == View.VISIBLE);
                assertEquals(g == 1, cellular.isShowing());
                assertEquals(g == 2, failed.isShowing());
            }
        }
    }

    @Test public void fileListReadsSizeAndPathUntilABadLine() throws Exception {
        List<AssetDescriptor> files = new ArrayList<>();
        try {
            // Spaces around a line and leading slashes of paths are dropped; the bad line throws,
            // so the file after it is never read.
            KDLauncherActivity.loadFileList(files, new StringReader(" 16 /main.obb \n7 /dir/b/patch.obb\nbad\n5 /late.obb\n"));
            fail();
        } catch (RuntimeException expected) {
        }
        assertEquals(2, files.size());
        assertEquals("main.obb", files.get(0).file.getPath());
        assertEquals(16, files.get(0).size);
        assertEquals("dir/b/patch.obb", files.get(1).file.getPath());
        assertEquals(7, files.get(1).size);
    }
}
