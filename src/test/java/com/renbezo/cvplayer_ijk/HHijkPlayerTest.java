/*
 * Robolectric tests that drive HHijkPlayer against the stub engine. Each test prepares a small MP4
 * from a file path, Uri, raw resource or local HTTP server, then advances the paused main looper
 * to run the engine's posted work and move its clock. It checks callbacks, timing and state.
 * Callbacks are collected as strings in events, so their order is asserted along with their
 * content, and private engine fields are read by reflection.
 */
package com.renbezo.cvplayer_ijk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.renbezo.hhplayer.common.bean.Type.PlayerPrePareState;
import com.renbezo.hhplayer.common.bean.Type.PlayerState;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HHijkPlayerTest {
    /**
     * Resolved against the working directory; the asserts expect it to probe as 2000 ms, 32x24,
     * with a 4:3 pixel aspect ratio.
     */
    private static final File CLIP = new File("src/test/res/raw/clip.mp4");
    private final HHijkPlayer player = new HHijkPlayer();
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        player.setContext(RuntimeEnvironment.getApplication());
        player.setOnCorePreparedListener(mp -> events.add("prepared"));
        player.setOnCoreCompletionListener(mp -> events.add("completion"));
        player.setOnCoreErrorListener(events::add);
        player.setOnCoreBufferingUpdateListener(percent -> events.add("buffering " + percent));
    }

    /**
     * The engine posts its preparation to the main looper, so play(0) runs it and all callbacks
     * have fired by the time this returns.
     */
    private void prepare(Object source) throws Exception {
        player.prepare(source);
        play(0);
    }

    private static void play(long ms) {
        // Advances Robolectric's paused looper clock and runs tasks due within it;
        // SystemClock.uptimeMillis moves too, which drives the stub's position clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Reads field name of the object held in HHijkPlayer's private mediaPlayer field; renaming
     * either field breaks these tests.
     */
    private Object engine(String name) throws Exception {
        Field engine = HHijkPlayer.class.getDeclaredField("mediaPlayer");
        engine.setAccessible(true);
        Field field = engine.getType().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(engine.get(player));
    }

    private void assertPreparedClip() {
        // Exactly one buffering event: the stub reports after each 8192-byte chunk, so this
        // expects the clip to arrive in one read, or else an unknown size, as with a Uri, which
        // gives a single 100 at the end.
        assertEquals(List.of("buffering 100", "prepared"), events);
        assertEquals(2000, player.getMediaDurationMS());
        assertEquals(32, player.getVideoWidth());
        assertEquals(24, player.getVideoHeight());
    }

    @Test
    public void playsLocalFileAndReadsItOut() throws Exception {
        prepare(CLIP.getPath());
        assertPreparedClip();
        assertEquals(PlayerPrePareState.PREPARING, player.getPlayerPrePareState());
        // Option keys are category plus name, here 4 for the player category, and the value is
        // stored as a Long.
        assertEquals(1L, ((Map<?, ?>) engine("options")).get("4:start-on-prepared"));
        // The engine starts on prepared; the player pauses it until the app starts.
        assertFalse(player.isPlaying());
        player.start();
        play(500);
        player.pause();
        play(500);
        assertFalse(player.isPlaying());
        // 500 ms played, then 500 ms paused, so the clock stays at 500.
        assertEquals(500, player.getCurrentPositionMS());
        assertEquals(4, player.getVideoSarNum());
        assertEquals(3, player.getVideoSarDen());
        assertEquals(0, player.getTcpSpeed());
        // Each engine takes the next number from a static counter, so a second player gets a
        // different id.
        assertNotEquals(new HHijkPlayer().getAudioSessionId(), player.getAudioSessionId());
        player.seekTo(5000);
        // Expects the player to clamp a seek past the 2000 ms duration to the end.
        assertEquals(2000, player.getCurrentPositionMS());
    }

    @Test
    public void playsUriAndRawResource() throws Exception {
        prepare(Uri.fromFile(CLIP));
        assertPreparedClip();
        events.clear();
        prepare("android.resource://com.renbezo.cvplayer_ijk.test/raw/clip");
        assertPreparedClip();
        // A missing raw resource throws from prepare itself instead of reaching the error
        // listener.
        assertThrows(FileNotFoundException.class, () -> player.prepare("android.resource://com.renbezo.cvplayer_ijk.test/raw/none"));
    }

    @Test
    public void sendsHeadersToNetworkSource() throws Exception {
        List<String> received = new ArrayList<>();
        // Port 0 lets the system pick a free port; the handler records the X-Token header of each
        // request.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/clip.mp4", exchange -> {
            received.add(exchange.getRequestHeaders().getFirst("X-Token"));
            exchange.sendResponseHeaders(200, CLIP.length());
            exchange.getResponseBody().write(Files.readAllBytes(CLIP.toPath()));
            exchange.close();
        });
        server.start();
        try {
            player.setHeaders(Map.of("X-Token", "secret"));
            prepare("http://127.0.0.1:" + server.getAddress().getPort() + "/clip.mp4");
        } finally {
            // Safe to stop here because prepare ran the looper, so the download has already
            // finished.
            server.stop(0);
        }
        assertEquals(List.of("secret"), received);
        assertPreparedClip();
        // Speed is bytes times 1e9 over elapsed nanoseconds and is set only for HttpURLConnection
        // sources, which is why the local file gives 0.
        assertTrue(player.getTcpSpeed() > 0);
    }

    @Test
    public void refusesOtherSourceTypes() throws Exception {
        player.prepare(42);
        assertEquals("不支持的地址", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void seekResumesPlayback() throws Exception {
        prepare(CLIP.getPath());
        player.seekTo(1000);
        play(0);
        // After prepare the player holds the engine paused, so this checks that seekTo restarts
        // it.
        assertTrue(player.isPlaying());
        play(200);
        // 1000 ms seek plus 200 ms at speed 1 gives 1200.
        assertEquals(1200, player.getCurrentPositionMS());
    }

    @Test
    public void stopResetReleaseAndResetPlayer() throws Exception {
        SurfaceHolder holder = new SurfaceView(RuntimeEnvironment.getApplication()).getHolder();
        Surface surface = new Surface(new SurfaceTexture(0));
        player.initView(holder);
        player.initView(surface);
        prepare(CLIP.getPath());
        assertSame(holder, engine("display"));
        assertSame(surface, engine("surface"));
        player.stop();
        assertEquals(PlayerPrePareState.NONE, player.getPlayerPrePareState());
        assertEquals(PlayerState.IDLE, player.getPlayerState());
        player.release();
        player.start();
        assertFalse(player.isPlaying());
        // After release, every one of these getters is expected to fall back to zero.
        assertEquals(0, player.getCurrentPositionMS() + player.getMediaDurationMS() + player.getAudioSessionId() + player.getTcpSpeed());
        // The engine's reset restores the aspect ratio to 1/1.
        assertEquals(1, player.getVideoSarNum() * player.getVideoSarDen());
        player.resetPlayer();
        events.clear();
        prepare(CLIP.getPath());
        assertPreparedClip();
    }

    @Test
    public void settingsApplyToPlayback() throws Exception {
        player.setVolume(0.5f);
        player.setLooping(true);
        player.setScalingMode(2);
        prepare(CLIP.getPath());
        // Volume set before prepare must still reach the engine.
        assertEquals(0.5f, engine("leftVolume"));
        assertEquals(2, player.getVideoScalingMode());
        player.setSpeed(2f);
        player.start();
        play(1250);
        // At speed 2 the end fires after 1000 ms; looping restarts at 0, and the remaining 250 ms
        // times 2 gives 500, with no completion.
        assertEquals(500, player.getCurrentPositionMS());
        assertFalse(events.contains("completion"));
    }

    @Test
    public void reportsCompletionAndErrors() throws Exception {
        prepare(CLIP.getPath());
        player.start();
        // The end fires at 2000 ms and parks the clock at the duration.
        play(2500);
        assertEquals("completion", events.get(events.size() - 1));
        assertEquals(2000, player.getCurrentPositionMS());
        events.clear();
        prepare("/no/such.mp4");
        // The error listener gets what 1 and extra -1004 for the failed open; the completion after
        // it shows the player's handler returned false, so the engine falls through to
        // onCompletion.
        assertEquals(List.of("ijk播放出错：1 -1004\n/no/such.mp4", "completion"), events);
    }
}
