// Stand-in for the game engine, the closed native library "main". The shadows in this package
// implement its natives: they record here what the Java side hands to the engine, and answer
// from their input. The start and the tests read what was recorded.
package engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Engine {
    /** Every call into the engine, in order: its name followed by its arguments. */
    public static final List<Object[]> calls = Collections.synchronizedList(new ArrayList<Object[]>());
    /** The environment handed over through kdSetenvNative. */
    public static final Map<String, String> env = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    private Engine() {
    }

    public static void record(String name, Object... args) {
        Object[] call = new Object[args.length + 1];
        call[0] = name;
        System.arraycopy(args, 0, call, 1, args.length);
        calls.add(call);
    }

    /** The calls of one name, each as its arguments. */
    public static List<Object[]> calls(String name) {
        List<Object[]> found = new ArrayList<Object[]>();
        synchronized (calls) {
            for (Object[] call : calls) {
                if (call[0].equals(name)) {
                    Object[] args = new Object[call.length - 1];
                    System.arraycopy(call, 1, args, 0, args.length);
                    found.add(args);
                }
            }
        }
        return found;
    }

    public static void reset() {
        calls.clear();
        env.clear();
    }
}
