// Stand-in for the engine (the native library "main"): the natives of ObvaLioWindow, the engine's
// main surface. Key and touch events are recorded; the engine handles those of a live window.
package engine;

import com.obvalio.ObvaLioWindow;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(ObvaLioWindow.class)
public class ShadowObvaLioWindow extends ShadowSurfaceView {

    @Implementation
    protected static boolean kdHandleKeyEventNative(int nativeHandle, int action, int keyCode) {
        Engine.record("kdHandleKeyEventNative", nativeHandle, action, keyCode);
        return nativeHandle != 0;
    }

    @Implementation
    protected static boolean kdHandlePointerEventNative(int nativeHandle, int pointerId, int action, float x, float y) {
        Engine.record("kdHandlePointerEventNative", nativeHandle, pointerId, action, x, y);
        return nativeHandle != 0;
    }
}
