// Stand-in for the game engine's side of ObvaLioActivity (see Engine): records the arguments and
// the lifecycle events that the activity hands to the engine.
package engine;

import com.obvalio.ObvaLioActivity;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(ObvaLioActivity.class)
public class ShadowObvaLioActivity extends ShadowActivity {

    @Implementation
    protected void onCreateNative(String[] arguments) {
        Engine.record("onCreateNative", Arrays.asList(arguments));
    }

    @Implementation
    protected void onDestroyNative() {
        Engine.record("onDestroyNative");
    }

    @Implementation
    protected void onPauseNative() {
        Engine.record("onPauseNative");
    }

    @Implementation
    protected void onResumeNative() {
        Engine.record("onResumeNative");
    }

    @Implementation
    protected void onLowMemNative() {
        Engine.record("onLowMemNative");
    }
}
