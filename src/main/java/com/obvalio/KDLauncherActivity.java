/*
 * Launcher that checks whether the expansion files listed in the fsExtra.manifest asset are
 * present and, if so, starts the game activity named in metadata. When files are missing it asks
 * the expansion downloader to start KDDownloadService; if a download is needed it builds a
 * progress overlay and dialogs, connects a client stub while resumed, and follows the service's
 * state and progress callbacks until STATE_COMPLETED triggers the launch. expansionFiles is filled
 * by checkFiles and read again by launchGame, so checkFiles must run first.
 */
package com.obvalio;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Messenger;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

public class KDLauncherActivity extends BaseActivity implements IDownloaderClient {
    private ProgressBar progressBar;
    private TextView statusText;
    private AlertDialog statusDialog;
    private AlertDialog cellularDialog;
    /**
     * Proxy to the download service, set in onServiceConnected once the stub has connected.
     */
    IDownloaderService downloaderService;
    /**
     * Created only in setupViews, so it stays null when no download is needed and the lifecycle
     * hooks then skip connect and disconnect.
     */
    private IStub downloaderClient;
    /**
     * Last state handled; it starts at 0, so a first report equal to 0 is ignored by
     * onDownloadStateChanged.
     */
    private int currentState;
    
    /**
     * Reads one entry per line and adds an AssetDescriptor to files. For "1234 /main.obb",
     * slashPos is 5, the size is parsed from "1234" and the path is "main.obb". A line without
     * '/', an empty line included, gives slashPos -1 and substring throws, as does a non-numeric
     * size; the exception leaves the entries read so far in the collection.
     */
    static void loadFileList(Collection files, Reader fsman) throws IOException {
        BufferedReader reader = new BufferedReader(fsman);
        String currentLine;
        while ((currentLine = reader.readLine()) != null) {
            currentLine = currentLine.trim();
            // Line format: size, one separator character, then '/' and the file path
            int slashPos = currentLine.indexOf('/');
            String path = currentLine.substring(slashPos + 1);
            AssetDescriptor asset = new AssetDescriptor();
            asset.size = Long.parseLong(currentLine.substring(0, slashPos - 1));
            asset.file = new File(path);
            Log.i("gamelauncher", asset.toString());
            files.add(asset);
        }
    }
    
    /**
     * Hash-based set, so its iteration order is unspecified; checkFiles and launchGame both walk
     * it.
     */
    private Collection expansionFiles = new HashSet();

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!checkFiles()) {
            try {
                Intent launchIntent = getIntent();
                // NEW_TASK and CLEAR_TOP, with the original action and categories, make the
                // PendingIntent given to the downloader reopen this activity and clear any
                // activities above it.
                Intent intent = new Intent(this, getClass());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setAction(launchIntent.getAction());
                if (launchIntent.getCategories() != null) {
                    for (String category : launchIntent.getCategories()) {
                        intent.addCategory(category);
                    }
                }

                // Any result other than NO_DOWNLOAD_REQUIRED means the service was started, so the
                // progress views are built and the stub connects in onResume.
                int result = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT), KDDownloadService.class);
                if (result == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                    launchGame();
                } else {
                    setupViews();
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Without the package info the download cannot be checked, so the game is started
                // anyway.
                Log.e("gamelauncher", "Cannot find own package! MAYDAY!");
                e.printStackTrace();
                launchGame();
            }
        } else {
            launchGame();
        }
    }

    /**
     * Builds the download overlay on the base layout, with sizes scaled from a 240 dpi reference.
     * On a 1280x720 screen at 240 dpi the bar is 640x16 at (320, 606) and the status text is
     * 853x100 at (213, 501), ending at 601, just above the bar.
     */
    private void setupViews() {
        // The stub relays service messages to this activity's IDownloaderClient methods once it
        // connects in onResume.
        downloaderClient = DownloaderClientMarshaller.CreateStub(this, KDDownloadService.class);

        AbsoluteLayout layout = getLayout();
        // ARGB 0xA0000000 is black at alpha 160 of 255, dimming whatever is behind the overlay.
        layout.setBackgroundColor(0xA0000000);

        DisplayMetrics metrics = getDisplayMetrics();
        
        // Integer arithmetic runs left to right: at 160 dpi a 1280-pixel width gives 16 * 160 /
        // 240 = 10 pixels.
        int progressHeight = (metrics.widthPixels/80) * metrics.densityDpi/240;
        int progressWidth = metrics.widthPixels/2;
        int progressPadding = 30 * (metrics.densityDpi)/240;
        int progressY = (metrics.heightPixels * 4 / 5) + progressPadding;
        int progressX = metrics.widthPixels / 4;

        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(progressWidth, progressHeight, progressX, progressY));
        // Placeholder maximum; onDownloadProgress replaces it with the scaled total.
        progressBar.setMax(1000);
        layout.addView(progressBar);

        int statusWidth = metrics.widthPixels * 2/3;
        int statusHeight = 100 * metrics.densityDpi/240;
        int statusX = metrics.widthPixels / 6;
        int statusY = (metrics.heightPixels * 4 / 5) - (75 * metrics.densityDpi/240);

        statusText = new TextView(this);
        statusText.setLayoutParams(new AbsoluteLayout.LayoutParams(statusWidth, statusHeight, statusX, statusY));
        statusText.setTextColor(0xffffffff);
        statusText.setShadowLayer(2.0f, 0.0f, 0.0f, 0xff000000);
        statusText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        layout.addView(statusText);

        // Both dialogs are only created here; onDownloadStateChanged decides when each is shown or
        // dismissed.
        cellularDialog = new AlertDialog.Builder(this).create();
        cellularDialog.setCanceledOnTouchOutside(false);
        cellularDialog.setMessage(getString(R.string.text_paused_cellular));
        cellularDialog.setOnCancelListener(new CloseOnCancelListener(this));
        cellularDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.text_button_resume_cellular), new DismissAndRetryListener(this));
        cellularDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.text_button_wifi_settings), new OpenWifiSettingsListener(this));

        statusDialog = new AlertDialog.Builder(this).create();
        statusDialog.setCanceledOnTouchOutside(false);
        statusDialog.setOnCancelListener(new FinishOnCancelListener(this));
        statusDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(android.R.string.ok), new FinishOnClickListener(this));
    }

    /**
     * Returns true only when every manifest entry is found with its expected size. If the manifest
     * cannot be opened or parsed, the error is printed and only the entries read before it are
     * checked, so an empty set returns true and the game launches without any download.
     */
    boolean checkFiles() {
        try {
            Reader r = new InputStreamReader(getAssets().open("fsExtra.manifest"));
            try {
                loadFileList(expansionFiles, r);
            } finally {
                r.close();
            }
        } catch (Exception e) {
            System.err.println(e);
        }
        boolean files_are_there = true;
        for (Iterator iter = expansionFiles.iterator(); iter.hasNext(); ) {
            AssetDescriptor file = (AssetDescriptor)iter.next();
            // The loop stops at the first missing or mismatched file, leaving false as the result.
            files_are_there = Helpers.doesFileExist(this, file.file.toString(), file.size, false);
            if (!files_are_there) break;
        }
        return files_are_there;
    }

    /**
     * Back does not finish directly; it shows a three-button dialog whose listeners decide what
     * happens.
     */
    @Override public void onBackPressed() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final AlertDialog dialog = alert.create();
        dialog.setMessage(getString(R.string.text_close));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.text_button_yes), new DismissAndFinishListener(this));
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.text_button_no), new DismissFinishAndReportListener(this));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.text_button_cancel), new DismissListener(this));
        dialog.show();
    }

    /**
     * Builds the intent for the game activity and posts it after the configured delay on the
     * activity's handler.
     */
    private void launchGame() {
        Intent launchIntent = new Intent();
        launchIntent.setClassName(this, getMetaData("KD_LAUNCH_EXE")); 
        launchIntent.putExtra("KD_LAUNCH_DATAPATH", getExternalFilesDir()); 

        for (Iterator iter = expansionFiles.iterator(); iter.hasNext(); ) {
            AssetDescriptor file = (AssetDescriptor)iter.next();
            // Each manifest path is resolved under the downloader's save directory before it is
            // stored as KD_OBB_PATH.
            File obb = new File(Helpers.getSaveFilePath(this));
            launchIntent.putExtra("KD_OBB_PATH", new File(obb, file.file.toString()).getAbsolutePath());
        }

        // Used as the millisecond delay that handler.postDelayed expects.
        int delay = getMetaDataInt("KD_LAUNCH_DELAY");
        handler.postDelayed(new StartIntentRunnable(this, launchIntent), delay);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Connecting here and disconnecting in onStop keeps the stub attached only while the activity
     * is visible.
     */
    @Override protected void onResume() {
        if (downloaderClient != null) downloaderClient.connect(this);
        super.onResume();
    }

    @Override protected void onStop() {
        if (downloaderClient != null) downloaderClient.disconnect(this);
        super.onStop();
    }

    /**
     * Maps each downloader state to overlay visibility, dialogs and progress mode. For
     * STATE_PAUSED_NEED_CELLULAR_PERMISSION the overlay is hidden, the cellular dialog shown and
     * the bar made determinate; for a failure state the status dialog shows the state's text.
     */
    @Override public void onDownloadStateChanged(int newState) {
        // Repeated reports of the same state change nothing.
        if (currentState == newState) return;

        currentState = newState;
        statusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
        String stateText = getString(Helpers.getDownloaderStringResourceIDFromState(newState));
        Log.i("gamelauncher", stateText);
        boolean showDashboard = true;
        boolean showCellularDialog = false;
        boolean showStatusDialog = false;
        boolean indeterminate = true;

        switch (newState) {
        case IDownloaderClient.STATE_IDLE:
            break;
        case IDownloaderClient.STATE_FETCHING_URL:
            break;
        case IDownloaderClient.STATE_CONNECTING:
            break;
        case IDownloaderClient.STATE_DOWNLOADING:
            indeterminate = false;
            break;
        // Completion launches the game and returns before any view or dialog is touched.
        case IDownloaderClient.STATE_COMPLETED:
            launchGame();
            return;
        case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            showDashboard = false;
            showCellularDialog = true;
            indeterminate = false;
            break;
        case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
            showDashboard = false;
            showCellularDialog = true;
            indeterminate = false;
            break;
        case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
            indeterminate = false;
            break;
        case IDownloaderClient.STATE_PAUSED_ROAMING:
        case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
            indeterminate = false;
            break;
        case IDownloaderClient.STATE_FAILED_UNLICENSED:
        case IDownloaderClient.STATE_FAILED_FETCHING_URL:
        case IDownloaderClient.STATE_FAILED_CANCELED:
        case IDownloaderClient.STATE_FAILED:
            showDashboard = false;
            showStatusDialog = true;
            indeterminate = false;
            break;
        default:
            break;
        }

        // Visibility and dialogs change only when they differ from the wanted state, so repeated
        // calls do not reshow a dialog.
        int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
        if (getLayout().getVisibility() != newDashboardVisibility) {
            getLayout().setVisibility(newDashboardVisibility);
        }

        // Any exception from show or dismiss is printed and the remaining steps still run.
        if (cellularDialog.isShowing() != showCellularDialog) {
            try {
                if (showCellularDialog) {
                    cellularDialog.show();
                } else {
                    cellularDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (statusDialog.isShowing() != showStatusDialog) {
            try {
                if (showStatusDialog) {
                    statusDialog.setMessage(stateText);
                    statusDialog.show();
                } else {
                    statusDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The bar stays indeterminate for idle, fetching, connecting and unlisted states.
        progressBar.setIndeterminate(indeterminate);
    }

    /**
     * Both values are shifted right by 8, dividing by 256, before the int cast, so a 3 GiB total
     * of 3221225472 bytes becomes 12582912; without the shift the cast would wrap for totals above
     * 2 GiB.
     */
    @Override public void onDownloadProgress(DownloadProgressInfo progress) {
        progressBar.setMax((int)(progress.mOverallTotal >> 8));
        progressBar.setProgress((int)(progress.mOverallProgress >> 8));
    }

    /**
     * Registering the client's messenger lets the service send state and progress to this
     * activity, and requestDownloadStatus then asks it for the current state.
     */
    @Override public void onServiceConnected(Messenger m) {
        downloaderService = DownloaderServiceMarshaller.CreateProxy(m);
        downloaderService.onClientUpdated(downloaderClient.getMessenger());
        downloaderService.requestDownloadStatus();
    }
}
