/*
 * Exercises ObvaLioContext's services to native code under Robolectric on an ObvaLioActivity:
 * message boxes, URL and mail opening, screen attributes, the idle timer, storage paths, device
 * ID, asset descriptors, dispatch to the main thread and a pool, and creation of each engine
 * object. ShadowObvaLioContext.current supplies the context, and Engine records native calls,
 * reset before each test and each message box.
 */
package com.obvalio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.provider.Settings;

import engine.Engine;
import engine.ShadowObvaLioContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-hdpi")
public class EngineServicesTest {
    private ObvaLioActivity activity;
    private ObvaLioContext context;

    @Before
    public void setUp() {
        Engine.reset();
        activity = Robolectric.buildActivity(ObvaLioActivity.class).setup().get();
        context = ShadowObvaLioContext.current;
    }

    private int[] showMessageAnd(boolean click) {
        // Reset so only this dialog's kdShowMessageNative calls are counted.
        Engine.reset();
        context.kdShowMessage("Title", "Text", new String[] { "A", "B", "C" });
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The neutral button is the third of A, B and C; cancelling presses none.
        if (click) dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        else dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        int[] results = new int[Engine.calls("kdShowMessageNative").size()];
        for (int i = 0; i < results.length; i++) results[i] = (Integer) Engine.calls("kdShowMessageNative").get(i)[0];
        return results;
    }

    @Test
    public void messageBoxReportsButtonOnceOrDismissal() {
        // Neutral must report index 2 exactly once, and dismissal -1 once.
        assertArrayEquals(new int[] { 2 }, showMessageAnd(true));
        assertArrayEquals(new int[] { -1 }, showMessageAnd(false));
    }

    @Test
    public void opensUrlsAndMail() {
        // 0 means the activity was started.
        assertEquals(0, context.kdOpenURL("mailto:me@example.org?subject=Hi&body=Yo"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:me@example.org", mail.getDataString());
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Yo", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(0, context.kdOpenURL("http://example.org/"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        // With activity checking on, starting an intent that no activity resolves fails, which
        // kdOpenURL reports as -1.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals(-1, context.kdOpenURL("http://example.org/"));
    }

    @Test
    public void answersScreenTimerPathsAndUdid() {
        // The hdpi qualifier scales by 1.5, so 640 by 360 dp becomes 960 by 540 pixels at 240 dpi.
        assertEquals(960, context.kdQueryAttrib_WIDTH());
        assertEquals(540, context.kdQueryAttrib_HEIGHT());
        assertEquals(240, context.kdQueryAttrib_DPI());
        context.kdSetIdleTimerState(false);
        assertFalse(context.kdGetIdleTimerState());
        context.kdSetIdleTimerState(true);
        assertTrue(context.kdGetIdleTimerState());
        assertEquals(activity.getFilesDir().getAbsolutePath(), context.kdGetInternalDataPath());
        assertEquals(activity.getCacheDir().getAbsolutePath(), context.kdGetInternalCachePath());
        assertEquals(activity.getExternalFilesDir(null).getAbsolutePath(), context.kdGetExternalDataPath());
        // The UDID must equal the secure ANDROID_ID setting.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
        assertEquals("abc123", context.kdGetUDID());
    }

    @Test
    public void opensAssetFromEngineDescriptor() throws Exception {
        // Written under the external data path, the file must open through openAssetFd with its
        // length of 3 bytes and first byte 42.
        FileOutputStream out = new FileOutputStream(new File(context.kdGetExternalDataPath(), "clip.bin"));
        out.write(new byte[] { 42, 1, 2 });
        out.close();
        AssetFileDescriptor asset = context.openAssetFd("clip.bin");
        assertEquals(3, asset.getLength());
        assertEquals(42, asset.createInputStream().read());
        try {
            // A missing file must raise FileNotFoundException.
            context.openAssetFd("none.bin");
            throw new AssertionError("opened a missing asset");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void dispatchesToMainThreadAndPool() throws Exception {
        ObvaLioContext.dispatchMainAsync(1, 2);
        ObvaLioContext.dispatchGlobalAsync(3, 4);
        // The pool call arrives on another thread, so the test waits up to two seconds for it
        // before idling the main looper; the third recorded value is false for the pool and true
        // for the main thread.
        for (int i = 0; i < 100 && Engine.calls("dispatchInvoke").isEmpty(); i++) Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new Object[] { 3, 4, false }, Engine.calls("dispatchInvoke").get(0));
        assertArrayEquals(new Object[] { 1, 2, true }, Engine.calls("dispatchInvoke").get(1));
    }

    @Test
    public void createsEachEngineObject() throws Exception {
        assertTrue(context.kdCreateWindow(1) instanceof ObvaLioWindow);
        assertTrue(context.kdCreateVideoWindow(2) instanceof ObvaLioVideoWindow);
        assertTrue(context.kdCreateWebWindow(3) instanceof ObvaLioWebWindow);
        assertTrue(context.kdCreateNotification(4) instanceof ObvaLioNotification);
        assertTrue(context.kdCreateFacebook(5, "123") instanceof ObvaLioFacebook);
        // A null config is accepted; the store binds the billing service, so it is closed here to
        // unbind.
        ObvaLioStore store = context.kdCreateStore(6, null);
        assertTrue(store.m_Provider instanceof KDStore);
        store.Close();
        // Nothing was scheduled, so the query must return an empty array.
        assertEquals(0, context.kdQueryScheduledNotifications().length);
    }
}
