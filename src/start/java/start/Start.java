/*
 * Runs as one Robolectric test, also startable through main, that drives the app from its launch
 * intent to the activity the launcher starts, then prints the environment and calls that Engine
 * recorded. A 16-byte expansion file is created first at the downloader's save path.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.vending.expansion.downloader.Helpers;

import engine.Engine;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Starts the app under Robolectric, the Android host here: the launcher named by the manifest's
 * MAIN/LAUNCHER entry, then the activity it starts, and prints what the engine stand-in received.
 * Brings the expansion file that the launcher's fsExtra.manifest lists. Run: mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class Start {

    public static void main(String[] args) {
        // The process exits with 0 only when the test passed, 1 otherwise.
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The name follows the main.<version>.<package>.obb form, here version 1 of com.obvalio.
        File obb = new File(Helpers.getSaveFilePath(app), "main.1.com.obvalio.obb");
        obb.getParentFile().mkdirs();
        // setLength sizes the file to 16 bytes without writing any content.
        new RandomAccessFile(obb, "rw").setLength(16);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launcher: " + launch.getComponent().getClassName());
        Activity launcher = (Activity) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Advances the main looper's clock five seconds, so work the launcher posted with delays
        // up to that long runs before the started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        // getNextStartedActivity returns null if the launcher started nothing, and the next line
        // would then throw.
        Intent game = shadowOf(launcher).getNextStartedActivity();
        System.out.println("launcher finished: " + launcher.isFinishing() + ", started: " + game.getComponent().getClassName());
        System.out.println("extras: " + game.getExtras());

        // The activity is built with the launcher's intent, so the printed extras reach it as in a
        // real start.
        Robolectric.buildActivity(Class.forName(game.getComponent().getClassName()).asSubclass(Activity.class), game).setup();
        System.out.println("engine environment:");
        for (Map.Entry<String, String> entry : Engine.env.entrySet()) {
            System.out.println("  " + entry.getKey() + "=" + entry.getValue());
        }
        System.out.println("engine calls:");
        for (Object[] call : Engine.calls) {
            System.out.println("  " + java.util.Arrays.asList(call));
        }
    }
}
