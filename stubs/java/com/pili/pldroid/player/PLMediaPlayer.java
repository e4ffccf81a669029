// Stand-in for the PLDroidPlayer SDK's PLMediaPlayer (com.pili.pldroid.player).
// Plain device/media stand-in: nothing is fetched, decoded or played. prepareAsync() answers later on the main
// Looper (the listeners touch UI, e.g. Toasts): onPrepared for a non-empty data source, onError(-2, invalid URL)
// for an empty one. start()/pause()/stop() only switch isPlaying(); release() drops the listeners and any answer
// still pending. Under Robolectric's paused main looper the answer comes when the main looper is idled.
package com.pili.pldroid.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;

public class PLMediaPlayer {
    private static final String TAG = "PLMediaPlayer";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AVOptions options;
    private volatile String dataSource;
    private volatile boolean prepared;
    private volatile boolean playing;
    private volatile boolean released;

    private OnPreparedListener onPreparedListener;
    /**
     * Stored but never called in this stub, so completion, info and buffering-update callbacks
     * never arrive, unlike the real player, which reports them while a stream plays.
     */
    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;
    private OnInfoListener onInfoListener;
    private OnBufferingUpdateListener onBufferingUpdateListener;

    public interface OnPreparedListener {
        void onPrepared(PLMediaPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(PLMediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(PLMediaPlayer mp, int errorCode);
    }

    public interface OnInfoListener {
        boolean onInfo(PLMediaPlayer mp, int what, int extra);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(PLMediaPlayer mp, int percent);
    }

    public PLMediaPlayer(Context context, AVOptions options) {
        this.options = options;
    }

    public void setOnPreparedListener(OnPreparedListener l) {
        onPreparedListener = l;
    }

    public void setOnCompletionListener(OnCompletionListener l) {
        onCompletionListener = l;
    }

    public void setOnErrorListener(OnErrorListener l) {
        onErrorListener = l;
    }

    public void setOnInfoListener(OnInfoListener l) {
        onInfoListener = l;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) {
        onBufferingUpdateListener = l;
    }

    /** No CPU work to keep alive, so no wake lock is taken. */
    public void setWakeMode(Context context, int mode) {
    }

    public void setDataSource(String path) throws IOException, IllegalArgumentException, IllegalStateException {
        checkNotReleased();
        dataSource = path;
        prepared = false;
    }

    public void prepareAsync() throws IllegalStateException {
        checkNotReleased();
        final String path = dataSource;
        Log.i(TAG, "prepareAsync " + path);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (released) {
                    return;
                }
                if (path == null || path.isEmpty()) {
                    if (onErrorListener != null) {
                        onErrorListener.onError(PLMediaPlayer.this, -2);
                    }
                    return;
                }
                prepared = true;
                if (options != null && options.getInteger("start-on-prepared", 0) == 1) {
                    playing = true;
                }
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(PLMediaPlayer.this);
                }
            }
        });
    }

    public void start() {
        if (prepared && !released) {
            playing = true;
        }
    }

    public void pause() {
        playing = false;
    }

    public void stop() {
        playing = false;
        prepared = false;
        mainHandler.removeCallbacksAndMessages(null);
    }

    public void release() {
        released = true;
        playing = false;
        prepared = false;
        mainHandler.removeCallbacksAndMessages(null);
        onPreparedListener = null;
        onCompletionListener = null;
        onErrorListener = null;
        onInfoListener = null;
        onBufferingUpdateListener = null;
    }

    public boolean isPlaying() {
        return playing;
    }

    private void checkNotReleased() {
        if (released) {
            throw new IllegalStateException("PLMediaPlayer released");
        }
    }
}
