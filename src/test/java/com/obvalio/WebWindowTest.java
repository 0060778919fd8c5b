/*
 * Tests ObvaLioWebWindow, created with handle 5: how it holds the activity splash, how it loads
 * pages and forwards page callbacks, how URLs are routed to the engine, other apps or the WebView,
 * how the back key is handled, and how scripts run. Engine is reset after creation so the call
 * lists start empty; calls() and idle() come from WindowTest.
 */
package com.obvalio;

import static com.obvalio.WindowTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.content.pm.*;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.*;
import engine.*;
import java.util.List;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class WebWindowTest {
    /**
     * TUBE is the web form of the video link that "vnd.youtube:abc" should open when no app
     * handles that scheme.
     */
    static final String URL = "http://h/p", TUBE = "http://m.youtube.com/watch?v=abc", LOAD = "kdHandleUrlLoad";
    ObvaLioActivity activity;
    ObvaLioWebWindow web;
    WebViewClient client;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(ObvaLioActivity.class).setup().get();
        web = ShadowObvaLioContext.current.kdCreateWebWindow(5);
        client = shadowOf(web).getWebViewClient();
        Engine.reset();
    }

    @Test
    public void webWindowHoldsSplashLoadsReportsAndGoes() {
        web.realize();
        // A realized window keeps the splash up past 3000 ms until its first draw. By 1700 ms
        // after the draw the splash is gone.
        idle(3000);
        assertTrue(activity.m_Splash.isAttachedToWindow());
        web.draw(new Canvas());
        idle(1700);
        assertFalse(activity.m_Splash.isAttachedToWindow());
        assertFalse(web.getSettings().getAllowFileAccessFromFileURLs() || web.getSettings().getAllowUniversalAccessFromFileURLs());
        web.loadUrl(URL);
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        web.loadHtml("<p>");
        // HTML is loaded as data and URI-encoded.
        assertEquals(Uri.encode("<p>"), shadowOf(web).getLastLoadData().data);
        client.onPageStarted(web, URL, null);
        client.onPageFinished(web, URL);
        client.onReceivedError(web, -2, "", URL);
        assertEquals(List.of("kdHandlePageStarted", 5, "kdHandlePageFinished", 5, "kdHandleReceivedError", 5), calls());
        // setScrollingEnabled(false) returns false and also turns off the vertical scroll bar.
        assertFalse(web.setScrollingEnabled(false) || web.isVerticalScrollBarEnabled());
        web.destroy();
        assertNull(web.getParent());
    }

    @Test
    public void webWindowClosedBeforeItDrawsLetsSplashGo() {
        web.realize();
        // A window destroyed before it ever draws must not keep the splash, which is gone within
        // 3000 ms.
        web.destroy();
        idle(3000);
        assertFalse(activity.m_Splash.isAttachedToWindow());
    }

    @Test
    public void urlLoadsGoToEngineOrApps() {
        // "ui:close" is consumed, http URLs are left to the WebView, and other schemes are opened
        // by starting an activity. The final list shows which loads were reported to the engine.
        assertTrue(client.shouldOverrideUrlLoading(web, "ui:close"));
        assertFalse(client.shouldOverrideUrlLoading(web, URL));
        assertTrue(client.shouldOverrideUrlLoading(web, "vnd.app:x"));
        assertEquals("vnd.app:x", shadowOf(activity).getNextStartedActivity().getDataString());
        // no app but a browser
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(TUBE)), new ResolveInfo());
        assertTrue(client.shouldOverrideUrlLoading(web, "vnd.youtube:abc"));
        assertEquals(TUBE, shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(client.shouldOverrideUrlLoading(web, "vnd.app:x"));
        assertEquals(List.of(LOAD, 5, "ui:close", LOAD, 5, URL, LOAD, 5, "vnd.app:x"), calls());
    }

    @Test
    public void backKeyGoesToMainWindowUntilPageHasClose() {
        ObvaLioWindow main = ShadowObvaLioContext.current.kdCreateWindow(7);
        main.realize();
        // With the main window focused and no close link on the page, the back key goes to it as
        // kdHandleKeyEventNative(7, 0, 4), that is down and KEYCODE_BACK. Once the page holds a
        // ui:close link, back loads that link instead, and onKeyDown reports the key as handled.
        shadowOf(activity).setCurrentFocus(main); // the host's focus
        web.realize();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        web.dispatchKeyEvent(back);
        web.loadHtml("<a href='ui:close'>x</a>");
        web.dispatchKeyEvent(back);
        assertTrue(web.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(List.of("kdHandleKeyEventNative", 7, 0, 4, LOAD, 5, "ui:close"), calls());
    }

    @Test
    public void scriptRunsWithAndWithoutWaiting() throws Exception {
        // Without waiting, the script is evaluated directly and null is returned.
        assertNull(web.runScript("go()", false));
        assertEquals("go()", shadowOf(web).getLastEvaluatedJavascript());
        ValueCallback page = (ValueCallback) shadowOf(web).getJavascriptInterface("KDWebWindow");
        Thread main = Thread.currentThread();
        // The helper thread waits until the main thread is in a timed wait inside runScript, then
        // answers "42" through the page's KDWebWindow interface.
        new Thread(() -> {
            while (main.getState() != Thread.State.TIMED_WAITING) Thread.yield();
            page.onReceiveValue("42");
        }).start();
        assertEquals("42", web.runScript("f('a\\b')\r", true));
        // When waiting, the script is wrapped in eval inside a loaded URL with quotes, backslashes
        // and the carriage return escaped: f('a\b') plus CR becomes f(\'a\\b\')\r.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("onReceiveValue(eval('f(\\'a\\\\b\\')\\r'))"));
    }
}
