/*
 * Tests ObvaLioVideoWindow against ShadowMediaPlayer. Setup writes an asset whose text is "clip"
 * into KD_APP_PATH and gives both "clip" and URI a one-second duration. The fd transform maps a
 * file-descriptor source to its file's text, so an asset opened through the engine's kdOpenAssetFd
 * matches that media info. The created player's shadow is captured for state checks, and engine
 * calls are cleared after realize so each test sees only its own; calls() and idle() come from
 * WindowTest.
 */
package com.obvalio;

import static com.obvalio.WindowTest.*;
import static org.junit.Assert.*;
import static org.robolectric.shadows.ShadowMediaPlayer.State.*;

import android.view.Gravity;
import android.widget.*;
import engine.*;
import java.io.*;
import java.nio.file.*;
import java.util.List;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoWindowTest {
    static final String URI = "http://h/v";
    ObvaLioVideoWindow video;
    ShadowMediaPlayer player;

    @Before
    public void setUp() throws Exception {
        Engine.reset();
        Robolectric.buildActivity(ObvaLioActivity.class).setup();
        Files.write(Paths.get(Engine.env.get("KD_APP_PATH"), "intro.mp4"), "clip".getBytes());
        // an fd's source: its file's text
        DataSource.setFileDescriptorTransform((fd, at) -> {
            try { return new String(new FileInputStream(fd).readAllBytes()); } catch (IOException e) { return null; }
        });
        for (String source : new String[] { "clip", URI })
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
        video = ShadowObvaLioContext.current.kdCreateVideoWindow(3);
        video.realize();
        Engine.calls.clear();
    }

    void open(String url) {
        video.setURL(url);
        video.play();
        // Playback waits for the surface, so the test creates it as the host would before idling.
        video.surfaceCreated(video.getHolder()); // the host's surface
        idle(0);
    }

    @Test
    public void assetVideoOpensThroughEngineAndPlaysToEnd() {
        open("intro.mp4");
        assertEquals(STARTED, player.getState());
        // Advancing 1000 ms reaches the end, and completion is reported once with handle 3.
        idle(1000);
        assertEquals(List.of("kdOpenAssetFd", "intro.mp4", "kdHandlePlaybackFinished", 3), calls());
    }

    @Test
    public void uriVideoPausesOnFocusLossPlaysAndStops() {
        open(URI);
        video.onWindowFocusChanged(false);
        assertEquals(PAUSED, player.getState());
        video.onWindowFocusChanged(true);
        assertEquals(STARTED, player.getState());
        // After an explicit pause, losing and regaining focus must not resume playback.
        video.pause();
        video.onWindowFocusChanged(false);
        video.onWindowFocusChanged(true);
        assertEquals(PAUSED, player.getState());
        // stop ends the player and, once the looper idles, reports playback finished.
        video.stop();
        assertEquals(END, player.getState());
        idle(0);
        assertEquals(List.of("kdHandlePlaybackFinished", 3), calls());
    }

    @Test
    public void textAndErrorsLastUntilDestroy() {
        open(URI);
        video.setText("Skip");
        TextView text = video.m_TextView;
        assertEquals("Skip", video.getText());
        assertSame(video.getParent(), text.getParent());
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) text.getLayoutParams()).gravity);
        // The error is reported, and "gone.mp4" is then tried through the engine and reported as a
        // second error. After destroy, late completion and error calls add nothing, and both views
        // are detached.
        player.invokeErrorListener(1, 0);
        video.setURL("gone.mp4");
        video.stop();
        video.destroy();
        idle(0);
        video.onCompletion(null);
        video.onError(null, 1, 0);
        assertNull(text.getParent());
        assertNull(video.getParent());
        assertEquals(List.of("kdHandleError", 3, "kdOpenAssetFd", "gone.mp4", "kdHandleError", 3), calls());
    }
}
