/*
 * Abstract base that stores what an app sets on any player (context, headers, looping, volume,
 * listeners) and the values an engine-specific subclass fills in (video size, scaling mode,
 * prepare and player state), while declaring the playback controls that subclass must supply.
 * Settings go in through setters before or between prepare calls, and results come back through
 * the getters and the four OnCoreListener callbacks, each of which stays null until its setter
 * runs.
 */
package com.renbezo.hhplayer.common.base.player;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.renbezo.hhplayer.common.bean.Type.PlayerPrePareState;
import com.renbezo.hhplayer.common.bean.Type.PlayerState;

import java.util.Map;

/**
 * Base class of the players: holds what the app hands in and what the player records, and
 * declares the controls that each engine implements.
 */
public abstract class HHPlayerCore {

    /**
     * A single method, so a lambda or method reference fits; T is the payload, such as an Integer
     * percent for buffering or a String message for errors.
     */
    public interface OnCoreListener<T> {
        void onListen(T value);
    }

    /**
     * Taken from the runtime class, so a subclass logs under its own simple name rather than
     * HHPlayerCore.
     */
    protected String TAG = getClass().getSimpleName();
    protected Context context;
    protected Object mediaPath;
    protected boolean screenOnWhilePlaying = true;
    protected boolean isLooping;
    protected float volume = 1f;
    protected int videoWidth;
    protected int videoHeight;
    protected int videoScalingMode;
    /**
     * Start as NONE and IDLE; in the test a subclass moves the prepare state to PREPARING on
     * prepare and back to NONE and IDLE on stop.
     */
    protected PlayerPrePareState playerPrePareState = PlayerPrePareState.NONE;
    protected PlayerState mPlayerState = PlayerState.IDLE;
    protected OnCoreListener<Object> onCorePreparedListener;
    protected OnCoreListener<Object> onCoreCompletionListener;
    protected OnCoreListener<String> onCoreErrorListener;
    protected OnCoreListener<Integer> onCoreBufferingUpdateListener;
    /**
     * Private, so subclasses reach it only through getHeaders; null until setHeaders is called.
     */
    private Map<String, String> headers;

    public HHPlayerCore() {
    }

    public abstract void initView(Surface surface);

    public abstract void initView(SurfaceHolder surfaceHolder);

    public abstract int getAudioSessionId();

    public abstract long getCurrentPositionMS();

    public abstract long getMediaDurationMS();

    /**
     * Takes Object so one call covers several source kinds; the test passes file paths,
     * android.resource and http strings, and a Uri.
     */
    public abstract void prepare(Object path) throws Exception;

    public abstract void start();

    public abstract void pause();

    public abstract void seekTo(long position);

    public abstract void stop();

    public abstract void reset();

    public abstract void release();

    public abstract void setVolume(float volume);

    public abstract void setSpeed(float speed);

    public abstract void setScalingMode(int scalingMode);

    /**
     * Separate from reset: in the test, calling it after release lets prepare work again.
     */
    public abstract void resetPlayer();

    public abstract boolean isPlaying();

    public void setContext(Context context) {
        this.context = context;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Keeps the caller's map reference, so later changes to that map are seen here.
     */
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public void setLooping(boolean looping) {
        isLooping = looping;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getVideoScalingMode() {
        return videoScalingMode;
    }

    public PlayerPrePareState getPlayerPrePareState() {
        return playerPrePareState;
    }

    public PlayerState getPlayerState() {
        return mPlayerState;
    }

    public void setOnCorePreparedListener(OnCoreListener<Object> listener) {
        onCorePreparedListener = listener;
    }

    public void setOnCoreCompletionListener(OnCoreListener<Object> listener) {
        onCoreCompletionListener = listener;
    }

    public void setOnCoreErrorListener(OnCoreListener<String> listener) {
        onCoreErrorListener = listener;
    }

    public void setOnCoreBufferingUpdateListener(OnCoreListener<Integer> listener) {
        onCoreBufferingUpdateListener = listener;
    }
}
