/*
 * Checks that KDLauncherActivity starts the game after a delay when the main expansion file is
 * already in place. The test puts a 16-byte main OBB in the downloader's save path and advances
 * the main looper in two steps to show the launch lands between 400 and 600 ms. The launch must
 * pass the OBB path and the external files directory as extras, finish the launcher and start no
 * service.
 */
package com.obvalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launchesGameAfterDelayWhenExpansionFilesArePresent() throws Exception {
        // The file name follows the pattern main.<version>.<package>.obb, here version 1 and
        // package com.obvalio.
        File obb = new File(Helpers.getSaveFilePath(RuntimeEnvironment.getApplication()), "main.1.com.obvalio.obb");
        obb.getParentFile().mkdirs();
        RandomAccessFile file = new RandomAccessFile(obb, "rw");
        file.setLength(16);
        file.close();

        KDLauncherActivity launcher = Robolectric.buildActivity(KDLauncherActivity.class).setup().get();
        // Nothing has started after 400 ms. The extra 200 ms passes the launch delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull(shadowOf(launcher).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        Intent game = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ObvaLioActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(obb.getAbsolutePath(), game.getStringExtra("KD_OBB_PATH"));
        assertEquals(launcher.getExternalFilesDir(), game.getSerializableExtra("KD_LAUNCH_DATAPATH"));
        assertTrue(launcher.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
