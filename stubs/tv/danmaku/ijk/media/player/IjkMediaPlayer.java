/*
 * Plain stand-in for ijkplayer's IjkMediaPlayer and its native FFmpeg engine, which no JVM can
 * load; an app links the real library instead. It plays nothing: it reads the whole source, probes
 * it with jcodec for duration, size and pixel aspect ratio, and keeps a clock for the position.
 * Only the members that the project calls.
 */
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.ByteBufferSeekableByteChannel;
import org.jcodec.common.model.Rational;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import tv.danmaku.ijk.media.player.misc.IMediaDataSource;

public class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;

    private static int lastAudioSessionId;
    private final int audioSessionId = ++lastAudioSessionId;
    private final Handler handler = new Handler(Looper.myLooper());
    private final Map<String, Object> options = new HashMap<>();
    private final Runnable end = this::end;
    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnBufferingUpdateListener onBufferingUpdateListener;
    private OnSeekCompleteListener onSeekCompleteListener;
    private OnErrorListener onErrorListener;
    private Callable<InputStream> opener;
    private IMediaDataSource dataSource;
    private boolean network;
    private long size;
    private Surface surface;
    private SurfaceHolder display;
    private boolean screenOnWhilePlaying;
    private float leftVolume = 1f, rightVolume = 1f;
    private float speed = 1f;
    private boolean looping;
    private int videoWidth, videoHeight, videoSarNum = 1, videoSarDen = 1;
    private long duration, tcpSpeed;
    private boolean playing;
    private long base, since;

    /**
     * Options are only recorded here, and only start-on-prepared is read back, whereas the real
     * player passes them to its FFmpeg engine.
     */
    public void setOption(int category, String name, long value) {
        options.put(category + ":" + name, value);
    }

    public void setOption(int category, String name, String value) {
        options.put(category + ":" + name, value);
    }

    public void setDataSource(String path) {
        setDataSource(path, null);
    }

    public void setDataSource(String path, Map<String, String> headers) {
        opener = () -> {
            URLConnection connection = (path.contains("://") ? new URL(path) : new File(path).toURI().toURL()).openConnection();
            if (headers != null) {
                headers.forEach(connection::setRequestProperty);
            }
            network = connection instanceof HttpURLConnection;
            size = connection.getContentLengthLong();
            return connection.getInputStream();
        };
    }

    public void setDataSource(Context context, Uri uri) {
        opener = () -> {
            size = -1;
            return context.getContentResolver().openInputStream(uri);
        };
    }

    public void setDataSource(IMediaDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void prepareAsync() {
        if (opener == null && dataSource == null) {
            throw new IllegalStateException("prepareAsync called with no data source");
        }
        handler.post(this::prepare);
    }

    private void prepare() {
        byte[] data;
        try {
            data = read();
        } catch (Exception e) {
            error(-1004);
            return;
        }
        try {
            DemuxerTrackMeta meta = MP4Demuxer.createMP4Demuxer(ByteBufferSeekableByteChannel.readFromByteBuffer(ByteBuffer.wrap(data))).getVideoTrack().getMeta();
            VideoCodecMeta video = meta.getVideoCodecMeta();
            duration = (long) (meta.getTotalDuration() * 1000);
            videoWidth = video.getSize().getWidth();
            videoHeight = video.getSize().getHeight();
            Rational ratio = video.getPixelAspectRatio();
            if (ratio != null) {
                videoSarNum = ratio.getNum();
                videoSarDen = ratio.getDen();
            }
        } catch (Exception e) {
            error(-1010);
            return;
        }
        if (Long.valueOf(1).equals(options.get(OPT_CATEGORY_PLAYER + ":start-on-prepared"))) {
            start();
        }
        onPreparedListener.onPrepared(this);
    }

    private byte[] read() throws Exception {
        long startNanos = System.nanoTime();
        InputStream input = opener != null ? opener.call() : null;
        long total = input != null ? size : dataSource.getSize();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int count;
        while ((count = input != null ? input.read(chunk) : dataSource.readAt(data.size(), chunk, 0, chunk.length)) > 0) {
            data.write(chunk, 0, count);
            if (total > 0) {
                onBufferingUpdateListener.onBufferingUpdate(this, (int) (data.size() * 100 / total));
            }
        }
        if (total <= 0) {
            onBufferingUpdateListener.onBufferingUpdate(this, 100);
        }
        if (input != null) {
            input.close();
        }
        tcpSpeed = network ? data.size() * 1_000_000_000L / Math.max(1, System.nanoTime() - startNanos) : 0;
        return data.toByteArray();
    }

    private void error(int extra) {
        if (!onErrorListener.onError(this, 1, extra)) {
            onCompletionListener.onCompletion(this);
        }
    }

    // The clock: base is the position at uptime since, moving at speed while playing.
    private void move(long position, boolean play) {
        base = position;
        since = SystemClock.uptimeMillis();
        playing = play;
        handler.removeCallbacks(end);
        if (play) {
            handler.postDelayed(end, (long) ((duration - position) / speed));
        }
    }

    private void end() {
        if (looping) {
            move(0, true);
        } else {
            move(duration, false);
            onCompletionListener.onCompletion(this);
        }
    }

    public void start() {
        move(getCurrentPosition(), true);
    }

    public void pause() {
        move(getCurrentPosition(), false);
    }

    public void seekTo(long position) {
        move(position, playing);
        handler.post(() -> onSeekCompleteListener.onSeekComplete(this));
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
        move(0, false);
    }

    public void reset() {
        stop();
        options.clear();
        opener = null;
        dataSource = null;
        network = false;
        surface = null;
        display = null;
        duration = videoWidth = videoHeight = 0;
        videoSarNum = videoSarDen = 1;
    }

    /**
     * Here release only resets, so the object stays usable, unlike the real player, which frees
     * its native instance.
     */
    public void release() {
        reset();
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getCurrentPosition() {
        return playing ? base + (long) ((SystemClock.uptimeMillis() - since) * speed) : base;
    }

    public long getDuration() {
        return duration;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getVideoSarNum() {
        return videoSarNum;
    }

    public int getVideoSarDen() {
        return videoSarDen;
    }

    public int getAudioSessionId() {
        return audioSessionId;
    }

    public long getTcpSpeed() {
        return tcpSpeed;
    }

    public void setSpeed(float speed) {
        long position = getCurrentPosition();
        this.speed = speed;
        move(position, playing);
    }

    /**
     * Volumes are only stored; the real player applies them to audio output.
     */
    public void setVolume(float leftVolume, float rightVolume) {
        this.leftVolume = leftVolume;
        this.rightVolume = rightVolume;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public void setDisplay(SurfaceHolder display) {
        this.display = display;
    }

    /**
     * Only stored here; the real player uses it to keep the screen on through the display holder
     * while playing.
     */
    public void setScreenOnWhilePlaying(boolean screenOn) {
        screenOnWhilePlaying = screenOn;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        onBufferingUpdateListener = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        onSeekCompleteListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }
}
