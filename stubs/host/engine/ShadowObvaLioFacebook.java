// Stand-in for the engine (the native library "main"): the natives of ObvaLioFacebook, through
// which the Java side ends each Facebook call. They are recorded with the handle and the outcome.
package engine;

import com.obvalio.ObvaLioFacebook;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ObvaLioFacebook.class)
public class ShadowObvaLioFacebook {

    @Implementation
    protected static void kdFacebookEndDialog(int nativeHandle, boolean success) {
        Engine.record("kdFacebookEndDialog", nativeHandle, success);
    }

    @Implementation
    protected static void kdFacebookEndLogin(int nativeHandle, boolean success) {
        Engine.record("kdFacebookEndLogin", nativeHandle, success);
    }

    @Implementation
    protected static void kdFacebookEndLogout(int nativeHandle, boolean success) {
        Engine.record("kdFacebookEndLogout", nativeHandle, success);
    }

    @Implementation
    protected static void kdFacebookEndUpload(int nativeHandle, boolean success) {
        Engine.record("kdFacebookEndUpload", nativeHandle, success);
    }
}
