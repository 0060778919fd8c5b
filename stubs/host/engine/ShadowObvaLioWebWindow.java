// Stand-in for the engine (the native library "main"): the natives of ObvaLioWebWindow. Page
// events are recorded; of the URL loads it is asked about, the engine takes the "ui:" ones (its own
// commands, e.g. ui:close) and leaves the rest to the web view.
package engine;

import com.obvalio.ObvaLioWebWindow;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(ObvaLioWebWindow.class)
public class ShadowObvaLioWebWindow extends ShadowWebView {

    @Implementation
    protected static void kdHandlePageFinished(int nativeHandle) {
        Engine.record("kdHandlePageFinished", nativeHandle);
    }

    @Implementation
    protected static void kdHandlePageStarted(int nativeHandle) {
        Engine.record("kdHandlePageStarted", nativeHandle);
    }

    @Implementation
    protected static void kdHandleReceivedError(int nativeHandle) {
        Engine.record("kdHandleReceivedError", nativeHandle);
    }

    @Implementation
    protected static boolean kdHandleUrlLoad(int nativeHandle, String inURL) {
        Engine.record("kdHandleUrlLoad", nativeHandle, inURL);
        return inURL.startsWith("ui:");
    }
}
