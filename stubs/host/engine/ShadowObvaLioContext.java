// Stand-in for the game engine's side of ObvaLioContext (see Engine): records the environment and
// the calls it is handed, keeps the context it was started with, and opens asset files from the
// engine's data folder (KD_APP_PATH) as the engine opens them from its own data.
package engine;

import android.os.Looper;

import com.obvalio.ObvaLioContext;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(ObvaLioContext.class)
public class ShadowObvaLioContext {
    /** The context that the engine was last started with (kdInitNative). */
    public static ObvaLioContext current;

    @RealObject
    private ObvaLioContext realContext;

    /** Records whether the invocation ran on the main thread. */
    @Implementation
    protected static void dispatchInvoke(int context, int function) {
        Engine.record("dispatchInvoke", context, function, Looper.myLooper() == Looper.getMainLooper());
    }

    @Implementation
    protected void kdInitNative() {
        current = realContext;
        Engine.record("kdInitNative");
    }

    /** Opens the file and hands over its descriptor, offset and length, or -1 when it is missing. */
    @Implementation
    protected int kdOpenAssetFd(String name, long[] offsetLength) {
        Engine.record("kdOpenAssetFd", name);
        File file = new File(Engine.env.get("KD_APP_PATH"), name);
        try {
            RandomAccessFile opened = new RandomAccessFile(file, "r");
            offsetLength[0] = 0;
            offsetLength[1] = opened.length();
            // The descriptor now belongs to the caller, as the engine's does: the JVM must not close it.
            ReflectionHelpers.callInstanceMethod(opened.getFD(), "unregisterCleanup");
            return (Integer) ReflectionHelpers.getField(opened.getFD(), "fd");
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected int kdSetenvNative(String name, String value) {
        Engine.env.put(name, value);
        return 0;
    }

    @Implementation
    protected void kdShowMessageNative(int result) {
        Engine.record("kdShowMessageNative", result);
    }

    @Implementation
    protected void kdShutdownNative() {
        Engine.record("kdShutdownNative");
    }
}
