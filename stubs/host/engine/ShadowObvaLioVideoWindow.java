// Stand-in for the engine (the native library "main"): the natives of ObvaLioVideoWindow, through
// which the video window reports errors and the end of playback. Each call is recorded.
package engine;

import com.obvalio.ObvaLioVideoWindow;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(ObvaLioVideoWindow.class)
public class ShadowObvaLioVideoWindow extends ShadowSurfaceView {

    @Implementation
    protected static void kdHandleError(int nativeHandle) {
        Engine.record("kdHandleError", nativeHandle);
    }

    @Implementation
    protected static void kdHandlePlaybackFinished(int nativeHandle) {
        Engine.record("kdHandlePlaybackFinished", nativeHandle);
    }
}
