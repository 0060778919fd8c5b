/*
 * Drives an ObvaLioWindow through Robolectric. setUp starts the activity, creates window 7 from
 * the context that the engine shadow saved in kdInitNative, realizes it, and clears the Engine
 * record, so the test sees only its own native calls. The test then checks that the splash fades
 * and that key and touch input reach the shadowed natives in order.
 */
package com.obvalio;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import engine.*;
import java.time.Duration;
import java.util.*;
import java.util.stream.Collectors;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class WindowTest {
    static final String KEY = "kdHandleKeyEventNative", POINTER = "kdHandlePointerEventNative";
    ObvaLioActivity activity;
    ObvaLioWindow window;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(ObvaLioActivity.class).setup().get();
        window = ShadowObvaLioContext.current.kdCreateWindow(7);
        window.realize();
        idle(0);
        Engine.reset();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static List<Object> calls() {
        return Engine.calls.stream().flatMap(Arrays::stream).collect(Collectors.toList());
    }

    @Test
    public void mainWindowFadesSplashOnceShownAndForwardsInput() {
        window.setVisibility(View.INVISIBLE);
        idle(3000);
        assertTrue(activity.m_Splash.isAttachedToWindow());
        window.setVisibility(View.VISIBLE);
        idle(1700);
        assertFalse(activity.m_Splash.isAttachedToWindow());
        // This is true because the shadow native reports the event handled for any nonzero handle,
        // here 7.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        assertTrue(window.dispatchTouchEvent(obtain(0, 0, ACTION_DOWN, 3, 4, 0)));
        // 29 is KEYCODE_A, and 0 and 1 are down and up. The pointer call's coordinates are
        // recorded boxed as Float, so 3f and not 3 is needed for equals to match.
        assertEquals(List.of(KEY, 7, 0, 29, KEY, 7, 1, 29, POINTER, 7, 0, ACTION_DOWN, 3f, 4f), calls());
        window.destroy();
        assertNull(window.getParent());
    }
}
