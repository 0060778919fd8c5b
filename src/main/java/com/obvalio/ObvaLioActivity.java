/*
 * Hosts the native game: onCreate loads the "main" library, starts an ObvaLioContext and passes
 * command-line style arguments to native code before the base SplashActivity setup. Lifecycle and
 * memory callbacks are forwarded to native methods, activity results go to the context, and when
 * the activity finishes it tears down native state and ends the whole process. The "-2x" argument
 * is given only on screens of at least 720x480 whose board is not in LOWEND_BOARDS.
 */
package com.obvalio;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ObvaLioActivity extends SplashActivity {
    private native void onCreateNative(String[] arguments);
    private native void onDestroyNative();
    private native void onPauseNative();
    private native void onResumeNative();
    private native void onLowMemNative();

    // Boards that don't get the "-2x" argument; searched with binarySearch, so kept sorted.
    private static final String LOWEND_BOARDS[] = {
        "7x27",
        "8x50",
        "A10",
        "A101IT",
        "A50",
        "A853",
        "BOARDIO",
        "E10i",
        "E15i",
        "EVE",
        "GT-I5500",
        "GT-I5500B",
        "GT-I5503",
        "GT-I5503T",
        "GT-I5508",
        "GT-I5700",
        "GT-I5800",
        "GT-I5801",
        "GT-I7680",
        "GT-I9088",
        "Jive",
        "LUSHAN",
        "MID",
        "MSM",
        "MULBERRY",
        "N600",
        "N80",
        "OMAP",
        "OMAP_SS",
        "OMS_TTD",
        "P722G",
        "P726CU",
        "P729B",
        "Picasso",
        "QSD8650A_ST1X",
        "S7",
        "SCH-R880",
        "SHI03",
        "SO-01B",
        "SPH-D700",
        "SPH-M910",
        "SPH-M920",
        "SonyEricssonE10a",
        "SonyEricssonE10i",
        "SonyEricssonE15i",
        "SonyEricssonSO-01B",
        "SonyEricssonX10a",
        "SonyEricssonX10i",
        "SonyEricssonX10iv",
        "U20a",
        "U20i",
        "U810",
        "U8220",
        "WT18i",
        "X10a",
        "X10i",
        "X8",
        "a1",
        "a10",
        "a50",
        "alessi",
        "aloha",
        "blade",
        "bravo",
        "calgary",
        "choles",
        "deb",
        "delta",
        "dream",
        "es209ra",
        "espresso",
        "eve",
        "g7a",
        "hero",
        "heroc",
        "imx51_BBG",
        "imx51_bbg",
        "inc",
        "joecdma",
        "k4",
        "latte",
        "legend",
        "lepad_001b",
        "lepad_001n",
        "lephone_001w",
        "lephone_002e",
        "lephone_002w",
        "liberty",
        "liquid_a1",
        "mahimahi",
        "marvel",
        "mooncake",
        "morr",
        "morrison",
        "motus",
        "msm",
        "msm7201a_surf",
        "msm7627_ffa",
        "passion",
        "pecan",
        "qilin",
        "qsd8250_surf",
        "qsd8650a_st1x",
        "qsd8k_s7",
        "raise",
        "reepad",
        "s7",
        "salsa",
        "sapphire",
        "sholes",
        "sholest",
        "shooter",
        "smdk6410",
        "streak",
        "supersonic",
        "swift",
        "tcc8900",
        "tcc8900_evm",
        "tg03",
        "thunderc",
        "thunderg",
        "titanium",
        "trout",
        "ttu_skt",
        "umts_sholes",
        "v9",
        "venue",
        "woody",
        "zii_lushan",
    };

    /**
     * Null when startup failed, which makes onDestroy and onActivityResult skip the native side.
     */
    private ObvaLioContext m_NativeContext;

    @Override protected void onCreate(Bundle savedInstanceState) {
        try {
            // Any Throwable in this block, such as an UnsatisfiedLinkError when the library cannot
            // load, clears the context and finishes the activity.
            System.loadLibrary("main");

            m_NativeContext = new ObvaLioContext(this);
            m_NativeContext.start();

            // The first argument is always the package name; "-2x" may follow.
            List args = new ArrayList();
            args.add(getPackageName());

            DisplayMetrics metrics = AndroidUtils.getDisplayMetrics(this);
            if (metrics.widthPixels >= 720 && metrics.heightPixels >= 480) {
                // Falls back to Build.DEVICE when the board reports "unknown". A 1280x720 device
                // whose board is "hero" is found in the list and gets no "-2x"; a board not in the
                // list gets it.
                String boardName = Build.BOARD.equals("unknown") ? Build.DEVICE : Build.BOARD;
                // binarySearch uses String ordering, where upper-case letters sort before
                // lower-case, so "X8" must precede "a1"; a negative result means the board was not
                // found.
                if (Arrays.binarySearch(LOWEND_BOARDS, boardName) < 0) {
                    args.add("-2x");
                }
            }

            onCreateNative((String[]) args.toArray(new String[args.size()]));
        } catch (Throwable e) {
            m_NativeContext = null;
            e.printStackTrace();
            finish();
        }
        // Runs after the native start, and also after a failed one that called finish.
        super.onCreate(savedInstanceState);
    }

    @Override protected void onDestroy() {
        // Native teardown runs first, when the start got through, and the context is stopped
        // next. System.exit then ends the whole process, so nothing after it runs.
        if (m_NativeContext != null) onDestroyNative();
        super.onDestroy();
        if (m_NativeContext != null) m_NativeContext.stop();

        System.runFinalization();
        System.exit(0);
    }

    /**
     * Native pause is always called; when the activity is finishing, onDestroy is posted to
     * m_Handler so it runs after this callback returns, ending the process then.
     */
    @Override protected void onPause() {
        onPauseNative();
        super.onPause();

        if (isFinishing()) {
            m_Handler.post(new Runnable() {
                @Override
                public void run() {
                    ObvaLioActivity.this.onDestroy();
                }
            });
        }
    }

    @Override protected void onResume() {
        onResumeNative();
        super.onResume();
    }

    /**
     * Results go only to the native context; the base class is not called.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (m_NativeContext != null) {
            m_NativeContext.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override public void onLowMemory() {
        onLowMemNative();
        super.onLowMemory();
    }

    /**
     * Every trim level, mild ones included, is passed to native code as low memory.
     */
    @Override public void onTrimMemory(int level) {
        onLowMemNative();
        super.onTrimMemory(level);
    }

    /**
     * Empty, so the back key does nothing in this activity.
     */
    @Override public void onBackPressed() {}
}
