/*
 * Wraps an IjkMediaPlayer engine behind the HHPlayerCore player API and forwards engine events to
 * the inherited callback listeners. The constructor and resetPlayer both create an engine, install
 * the listeners and apply a fixed set of format, player and codec options; reset applies those
 * options again and reattaches the stored surface or holder. prepare stops and resets the engine,
 * picks a data source from the path and starts asynchronous preparation. When preparation
 * finishes, onPrepared pauses the engine, records the video size, applies volume and looping and
 * notifies the caller, who then calls start. release frees the engine and drops the context;
 * within the same object only resetPlayer creates a new engine afterwards.
 */
package com.renbezo.cvplayer_ijk;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.renbezo.hhplayer.common.base.player.HHPlayerCore;
import com.renbezo.hhplayer.common.bean.Type.PlayerPrePareState;
import com.renbezo.hhplayer.common.bean.Type.PlayerState;

import java.lang.reflect.Method;
import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class HHijkPlayer extends HHPlayerCore {

    /**
     * Null after release until resetPlayer runs; most methods check for null and then do nothing
     * or return a default such as 0, 1 or false.
     */
    private IjkMediaPlayer mediaPlayer;
    /**
     * Kept so reset can reattach the output; release clears surface but leaves surfaceHolder set.
     */
    private Surface surface;
    private SurfaceHolder surfaceHolder;

    /**
     * Listeners and options are installed right away, so the engine is configured before any
     * prepare call.
     */
    public HHijkPlayer() {
        super();
        mediaPlayer = new IjkMediaPlayer();
        initListener();
    }

    /**
     * The surface is remembered only while an engine exists, so reset can hand it to the engine
     * again.
     */
    @Override
    public void initView(Surface surface) {
        if (mediaPlayer != null) {
            this.surface = surface;
            mediaPlayer.setSurface(surface);
        }
    }

    @Override
    public void initView(SurfaceHolder surfaceHolder) {
        if (mediaPlayer != null) {
            this.surfaceHolder = surfaceHolder;
            mediaPlayer.setDisplay(surfaceHolder);
        }
    }

    /**
     * Runs for each new engine (constructor and resetPlayer), routing every engine callback to the
     * matching inherited listener, and finishes by applying the options.
     */
    private void initListener() {
        if (mediaPlayer != null) {
            mediaPlayer.setScreenOnWhilePlaying(screenOnWhilePlaying);
            //播放器准备完毕
            mediaPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                // Pauses first so playback waits for an explicit start, then reapplies the stored
                // volume and looping so values set before preparation take effect on the prepared
                // stream.
                @Override
                public void onPrepared(IMediaPlayer iMediaPlayer) {
                    //先暂停，等待外部开始播放
                    pause();
                    //获取宽高
                    videoWidth = mediaPlayer.getVideoWidth();
                    videoHeight = mediaPlayer.getVideoHeight();
                    //视频音量设置
                    mediaPlayer.setVolume(volume, volume);
                    //设置是否循环（重播）
                    mediaPlayer.setLooping(isLooping);
                    //回调数据准备完毕
                    onCorePreparedListener.onListen(iMediaPlayer);
                    //打印视频信息
                    StringBuilder videoInfoLog = new StringBuilder("Prepared OK\n");
                    videoInfoLog.append("path: ").append(mediaPath).append("\n");
                    videoInfoLog.append("width: ").append(mediaPlayer.getVideoWidth()).append("\n");
                    videoInfoLog.append("height: ").append(mediaPlayer.getVideoHeight()).append("\n");
                    videoInfoLog.append("duration: ").append(mediaPlayer.getDuration()).append("\n");
                    videoInfoLog.append("tag: ").append(TAG);
                    Log.d(TAG, videoInfoLog.toString());
                }
            });
            //跳转完成后继续播放
            mediaPlayer.setOnSeekCompleteListener(new IMediaPlayer.OnSeekCompleteListener() {
                // Any finished seek calls start, so a seek made while paused ends with the player
                // running.
                @Override
                public void onSeekComplete(IMediaPlayer iMediaPlayer) {
                    start();
                    Log.d(TAG, "Seek Complete");
                }
            });
            //媒体播放完毕回调
            mediaPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(IMediaPlayer iMediaPlayer) {
                    onCoreCompletionListener.onListen(iMediaPlayer);
                }
            });
            //媒体播放时发生错误回调
            mediaPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
                // The message joins both codes and the path, e.g. what -10000 and extra 0 give
                // "ijk播放出错：-10000 0" and then the path on a new line; returning false marks the
                // error as not handled.
                @Override
                public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
                    String err = "ijk播放出错：" + what + " " + extra + "\n" + mediaPath;
                    onCoreErrorListener.onListen(err);
                    return false;
                }
            });
            //网络视频流缓冲变化时回调
            mediaPlayer.setOnBufferingUpdateListener(new IMediaPlayer.OnBufferingUpdateListener() {
                // percent is passed on unchanged to the inherited buffering listener.
                @Override
                public void onBufferingUpdate(IMediaPlayer iMediaPlayer, int percent) {
                    onCoreBufferingUpdateListener.onListen(percent);
                }
            });
            initSetting();
        }
    }

    @Override
    public int getAudioSessionId() {
        // 0 is returned once the engine has been released.
        if (mediaPlayer != null) {
            return mediaPlayer.getAudioSessionId();
        }
        return 0;
    }

    @Override
    public long getCurrentPositionMS() {
        if (mediaPlayer != null) {
            //当前位置不超过总时长
            if (mediaPlayer.getCurrentPosition() > getMediaDurationMS()) {
                return getMediaDurationMS();
            } else {
                return mediaPlayer.getCurrentPosition();
            }
        } else {
            return 0;
        }
    }

    /**
     * Not part of the overridden API; it reads the engine's TCP speed and returns 0 after release.
     */
    public long getTcpSpeed() {
        if (mediaPlayer != null) {
            return mediaPlayer.getTcpSpeed();
        }
        return 0;
    }

    @Override
    public long getMediaDurationMS() {
        // Returns 0 after release, which also makes the position clamp above return 0.
        if (mediaPlayer != null) {
            return mediaPlayer.getDuration();
        }
        return 0;
    }

    /**
     * stop and reset run before any source is set, so the engine always starts from a reset state;
     * an unsupported path type shows a toast and returns without calling prepareAsync.
     */
    @Override
    public void prepare(Object path) throws Exception {
        this.mediaPath = path;
        stop();
        reset();
        if (Uri.parse(String.valueOf(mediaPath)).getScheme() != null && Uri.parse(String.valueOf(mediaPath)).getScheme().equals("android.resource")) {
            // Needs a non-null context, which release sets to null; the descriptor is read through
            // RawDataSourceProvider.
            AssetFileDescriptor afd = context.getApplicationContext().getContentResolver().openAssetFileDescriptor(Uri.parse(String.valueOf(mediaPath)), "r");
            mediaPlayer.setDataSource(new RawDataSourceProvider(afd));
        } else if (getHeaders() != null) {
            // Headers take priority over the path type, and the two-argument overload is looked up
            // by reflection; invoke throws IllegalArgumentException if mediaPath is not a String,
            // and prepare's throws clause passes that to the caller.
            Method setDataSource = IjkMediaPlayer.class.getDeclaredMethod("setDataSource", String.class, Map.class);
            setDataSource.invoke(mediaPlayer, mediaPath, getHeaders());
        } else if (path instanceof Uri) {
            mediaPlayer.setDataSource(context, (Uri) path);
        } else if (path instanceof String) {
            mediaPlayer.setDataSource(String.valueOf(mediaPath));
        } else {
            Toast.makeText(context, "不支持的地址", Toast.LENGTH_SHORT).show();
            return;
        }
        // The state is marked PREPARING before prepareAsync; onPrepared reports the end of
        // preparation asynchronously.
        playerPrePareState = PlayerPrePareState.PREPARING;
        mediaPlayer.prepareAsync();
    }

    @Override
    public void start() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
            Log.d(TAG, "开始");
        }
    }

    @Override
    public void pause() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            Log.d(TAG, "暂停");
        }
    }

    @Override
    public void seekTo(long position) {
        if (mediaPlayer != null) {
            // The position is cast to int, so only values up to 2,147,483,647 ms (about 24.8 days)
            // pass through unchanged.
            mediaPlayer.seekTo((int) position);
        }
    }

    @Override
    public void stop() {
        // Besides stopping the engine, this returns the inherited prepare and play states to NONE
        // and IDLE.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            playerPrePareState = PlayerPrePareState.NONE;
            mPlayerState = PlayerState.IDLE;
            Log.d(TAG, "停止");
        }
    }

    @Override
    public void reset() {
        if (mediaPlayer != null) {
            // The output is reattached after the engine reset; a surface is used only while
            // isValid() is true.
            mediaPlayer.reset();
            // The engine's reset drops its options, so they are set again.
            initSetting();
            if (surface != null && surface.isValid()) {
                mediaPlayer.setSurface(surface);
                Log.d(TAG, "surface设置成功");
            }
            if (surfaceHolder != null) {
                mediaPlayer.setDisplay(surfaceHolder);
                Log.d(TAG, "surfaceHolder设置成功");
            }
            Log.d(TAG, "重置");
        }
    }

    @Override
    public void release() {
        // The surface reference is cleared even when no engine exists, but the context is cleared
        // only when an engine was released.
        surface = null;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            context = null;
            Log.d(TAG, "释放");
        }
    }

    @Override
    public void setVolume(float volume) {
        if (mediaPlayer != null) {
            // The value is stored only while an engine exists; onPrepared applies the stored value
            // again.
            this.volume = volume;
            mediaPlayer.setVolume(volume, volume);
            Log.d(TAG, "设置音量:" + volume);
        }
    }

    @Override
    public void setSpeed(float speed) {
        if (mediaPlayer != null) {
            // Speed is not stored, so unlike volume it is not applied again in onPrepared.
            mediaPlayer.setSpeed(speed);
        }
    }

    @Override
    public void setScalingMode(int scalingMode) {
        //只记录缩放模式
        if (videoScalingMode != scalingMode) {
            videoScalingMode = scalingMode;
        }
    }

    public int getVideoSarNum() {
        if (mediaPlayer != null) {
            // The engine's sample aspect ratio numerator; with the denominator below, 1/1 is
            // returned after release.
            return mediaPlayer.getVideoSarNum();
        }
        return 1;
    }

    public int getVideoSarDen() {
        if (mediaPlayer != null) {
            return mediaPlayer.getVideoSarDen();
        }
        return 1;
    }

    @Override
    public void resetPlayer() {
        // Builds a fresh engine with listeners and options, but does not reattach the surface
        // here; the next reset, which prepare calls, does that.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new IjkMediaPlayer();
        initListener();
    }

    @Override
    public boolean isPlaying() {
        // False after release because the engine reference is null.
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    //-----------------------------------------------------------
    private void initSetting() {
        // These options take effect only before prepareAsync; this runs right after each new
        // IjkMediaPlayer is created and after each reset.
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT,
                "analyzemaxduration", 100L);
        // Probe size is 2 * 1024 * 4 = 8192 bytes.
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT,
                "probesize", 2 * 1024 * 4);
        // flush_packets is set to 1 and packet-buffering below to 0.
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT,
                "flush_packets", 1L);
        // Later options set the connection timeout to 5,000,000 µs (5 s) and start-on-prepared to
        // 1, but onPrepared pauses immediately, so playback still waits for start().
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "packet-buffering", 0L);
        // 丢帧
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "framedrop", 1);
        // 使用硬件解码
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "mediacodec", 1);
        // 使用硬件解码 h265
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "mediacodec-hevc", 1);
        // 使用硬件解码
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "mediacodec_mpeg4", 1);
        // 自动旋转
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "mediacodec-auto-rotate", 1);
        // 视频大小变化的时候,重新初始化
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "mediacodec-handle-resolution-change", 1);

        // 不检测HTTP Range支持
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT,
                "http-detect-range-support", 0);

        // rtsp使用TCP传输
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT,"rtsp_transport", "tcp");

        // rtsp优先使用TCP
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT,"rtsp_flags", "prefer_tcp");

        // 快速seek
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT,
                "fflags", "fastseek");

        // 精确seek
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "enable-accurate-seek", 1);
        // 不缓冲
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fflags", "nobuffer");

        // 停止预缓冲所需的最少帧数
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "min-frames", 25);

        // 最大帧率
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-fps", 30);
        // 最大缓冲区大小为1MB
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-buffer-size", 1024 * 1024);

        // 断线重连
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "reconnect", 1);
        // 探测时长
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 1);
        // 最大探测时长
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzemaxduration", 100);
        // 音频拉伸
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "soundtouch", 1);
        // 不跳过环路滤波
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC,"skip_loop_filter", 0);
        // 准备完成后自动开始播放
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,"start-on-prepared", 1);
        // 设置连接超时，单位：微秒
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "timeout", "5000000");
        // 只加载视频流
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT,"allowed_media_types", "video");
        // 清理DNS缓存
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT,"dns_cache_clear", 1L);
        // 无限缓冲
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "infbuf", 1L);
        // 最大缓存时长
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max_cached_duration", 5000L);
        // 音量
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "vol", 512L);
        // 像素格式
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", "fcc-i420");
    }
}
