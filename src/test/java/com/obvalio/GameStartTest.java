/*
 * Checks how ObvaLioActivity starts the native engine and what it hands over. The activity calls
 * kdInitNative first, then onCreateNative with an argument list, and fills Engine.env with paths,
 * IDs and settings that the tests read back. Other tests cover the screen-size argument, the
 * developer-mode file, forwarding of lifecycle and results, orientation following the
 * accelerometer-rotation setting, splash teardown, and refusing to start when the expansion file
 * cannot be read.
 */
package com.obvalio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;

import engine.Engine;
import engine.ShadowObvaLioContext;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {

    @Before
    public void setUp() {
        Engine.reset();
    }

    private static Intent launchIntent(String obbPath) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ObvaLioActivity.class);
        // The data path is a File passed as a serializable extra, and it later reappears as
        // KD_APP_PATH "/sdcard/game".
        intent.putExtra("KD_LAUNCH_DATAPATH", new File("/sdcard/game"));
        return intent.putExtra("KD_OBB_PATH", obbPath);
    }

    private static List<?> createArguments() {
        // Resetting before building a fresh activity makes the first onCreateNative call this
        // activity's call. Its first argument is the list passed to the engine, for example
        // ["com.obvalio", "-2x"] on a large screen.
        Engine.reset();
        Robolectric.buildActivity(ObvaLioActivity.class).setup();
        return (List<?>) Engine.calls("onCreateNative").get(0)[0];
    }

    @Test
    public void startsEngineWithEnvironmentAndForwardsLifecycle() throws Exception {
        // Uses a real temporary file because an unreadable OBB path stops the start, as the last
        // test shows.
        File obb = File.createTempFile("main", ".obb");
        // With auto-rotate on, a LANDSCAPE request made before setup is widened to
        // SENSOR_LANDSCAPE. Turning rotation off later narrows it back to LANDSCAPE.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        ActivityController<ObvaLioActivity> controller = Robolectric.buildActivity(ObvaLioActivity.class, launchIntent(obb.getPath()));
        controller.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        controller.setup();
        ObvaLioActivity activity = controller.get();

        assertEquals("kdInitNative", Engine.calls.get(0)[0]);
        assertEquals(Arrays.asList("com.obvalio"), Engine.calls("onCreateNative").get(0)[0]);
        assertEquals("com.obvalio", Engine.env.get("KD_APP_ID"));
        assertEquals("/sdcard/game", Engine.env.get("KD_APP_PATH"));
        assertEquals(obb.getPath(), Engine.env.get("KD_OBB_PATH"));
        // Matches the login request code that FacebookTest expects.
        assertEquals("32665", Engine.env.get("KD_FACEBOOK_SSO_CODE"));
        assertEquals("{}", Engine.env.get("com.obvalio.STORE_CONFIG"));
        assertEquals(activity.getFilesDir().getAbsolutePath(), Engine.env.get("KD_DATA_PATH"));
        assertEquals(activity.getCacheDir().getAbsolutePath(), Engine.env.get("KD_CACHE_PATH"));
        for (String key : new String[] { "KD_LOCALE", "KD_APK_PATH", "KD_JAR_VERSION" })
            assertNotNull(key, Engine.env.get(key));
        assertFalse(Engine.env.containsKey("KD_DEVELOPER_MODE"));
        assertNotNull(activity.m_Splash.getDrawable());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

        final int[] result = new int[2];
        // A listener registered on the context gets the activity's results forwarded, and the
        // array captures the request and result codes.
        ShadowObvaLioContext.current.onResultListeners.add(new ObvaLioContext.OnResultListener() {
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                result[0] = requestCode;
                result[1] = resultCode;
            }
        });
        activity.onActivityResult(7, -1, null);
        // setup resumes once and pause().resume() resumes again, giving two onResumeNative calls
        // and one onPauseNative. onLowMemory and onTrimMemory each add one onLowMemNative. Back
        // press must not finish the activity.
        controller.pause().resume();
        activity.onLowMemory();
        activity.onTrimMemory(5);
        activity.onBackPressed();
        assertArrayEquals(new int[] { 7, -1 }, result);
        assertEquals(2, Engine.calls("onLowMemNative").size());
        assertEquals(2, Engine.calls("onResumeNative").size());
        assertEquals(1, Engine.calls("onPauseNative").size());
        assertFalse(activity.isFinishing());

        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        // The change notification reaches the activity's settings observer, and idling the main
        // looper delivers it.
        activity.getContentResolver().notifyChange(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), null);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp")
    public void largeScreenGetsDoubleScaleUnlessBoardIsLowEnd() {
        assertEquals(Arrays.asList("com.obvalio", "-2x"), createArguments());
        // Board "hero" suppresses "-2x". Resetting the board to "unknown" and setting device
        // "GT-I5500" shows that the device alone also suppresses it.
        ShadowBuild.setBoard("hero");
        assertEquals(Collections.singletonList("com.obvalio"), createArguments());
        ShadowBuild.setBoard("unknown");
        ShadowBuild.setDevice("GT-I5500");
        assertEquals(Collections.singletonList("com.obvalio"), createArguments());
    }

    @Test
    public void developerModeFilePassesKeyValueLines() throws Exception {
        // A KD_DEVELOPER_MODE file in the external storage root is ignored. Only the one in the
        // app's external files directory is read.
        FileWriter shared = new FileWriter(new File(Environment.getExternalStorageDirectory(), "KD_DEVELOPER_MODE"));
        shared.write("C=1\n");
        shared.close();
        Robolectric.buildActivity(ObvaLioActivity.class).setup();
        assertFalse(Engine.env.containsKey("C"));
        FileWriter writer = new FileWriter(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "KD_DEVELOPER_MODE"));
        // Each line is split at its first '=', so "B=x=y" gives B = "x=y". The line without '='
        // adds nothing, and reading the file also sets KD_DEVELOPER_MODE to "1".
        writer.write("A=1\nno separator\nB=x=y\n");
        writer.close();
        Robolectric.buildActivity(ObvaLioActivity.class).setup();
        assertEquals("1", Engine.env.get("A"));
        assertEquals("x=y", Engine.env.get("B"));
        assertEquals("1", Engine.env.get("KD_DEVELOPER_MODE"));
    }

    @Test
    public void destroyWhileSplashWaitsRemovesItAndTheDismisser() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity activity = controller.get();
        // A web window added to the splash activity keeps the splash waiting. Destroying the
        // activity must then detach the splash and leave no task scheduled, which the zero
        // next-task time shows.
        activity.addContentView(new ObvaLioWebWindow(activity), new ViewGroup.LayoutParams(1, 1));
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.m_Splash.isAttachedToWindow());
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void unreadableObbPathStopsTheStart() {
        // Only create runs. The missing OBB finishes the activity before any native call is made.
        ObvaLioActivity activity = Robolectric.buildActivity(ObvaLioActivity.class, launchIntent("/missing.obb")).create().get();
        assertTrue(activity.isFinishing());
        assertTrue(Engine.calls("kdInitNative").isEmpty());
        assertTrue(Engine.calls("onCreateNative").isEmpty());
    }
}
