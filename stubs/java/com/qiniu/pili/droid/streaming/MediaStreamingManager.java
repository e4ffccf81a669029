// Stand-in for the Qiniu/Pili streaming SDK's MediaStreamingManager (com.qiniu.pili.droid.streaming).
// Plain device/media stand-in: no audio is captured, encoded or sent. It only walks the state machine LiveService
// expects and reports each state to the StreamingStateChangedListener:
//   resume()         -> PREPARING, READY        (after prepare(profile))
//   startStreaming() -> CONNECTING, STREAMING   (only from READY and with a publish URL; else returns false)
//   stopStreaming()  -> SHUTDOWN                (from READY, CONNECTING or STREAMING; resume() arms it again)
//   pause()          -> stops as stopStreaming() and leaves the manager idle until resume()
//   destroy()        -> pauses and drops the profile, so the manager cannot be resumed again
// States are reported in order on one background event thread (as the real SDK reports from its worker thread),
// never while a lock is held, so a listener may call back into the manager (e.g. startStreaming on READY).
package com.qiniu.pili.droid.streaming;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MediaStreamingManager {
    private static final String TAG = "MediaStreamingManager";

    /** One event thread for all managers, so every state is delivered in the order it was entered. */
    private static final ThreadPoolExecutor EVENTS = new ThreadPoolExecutor(1, 1, 2, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "streaming-stand-in-events");
            t.setDaemon(true);
            return t;
        }
    });

    static {
        EVENTS.allowCoreThreadTimeOut(true);
    }

    private final Context context;
    private final AVCodecType codecType;
    private StreamingProfile profile;
    private StreamingState state;
    private volatile boolean muted;
    private volatile StreamingStateChangedListener stateListener;
    private volatile StreamingSessionListener sessionListener;

    public MediaStreamingManager(Context context, AVCodecType codecType) {
        this.context = context;
        this.codecType = codecType;
    }

    public synchronized boolean prepare(StreamingProfile profile) {
        this.profile = profile;
        return profile != null;
    }

    public void setStreamingStateListener(StreamingStateChangedListener listener) {
        stateListener = listener;
    }

    public void setStreamingSessionListener(StreamingSessionListener listener) {
        sessionListener = listener;
    }

    public synchronized void resume() {
        if (profile == null || state == StreamingState.READY
                || state == StreamingState.CONNECTING || state == StreamingState.STREAMING) {
            return;
        }
        enter(StreamingState.PREPARING);
        enter(StreamingState.READY);
    }

    public synchronized boolean startStreaming() {
        if (state != StreamingState.READY || profile.publishUrl == null) {
            Log.i(TAG, "startStreaming refused in state " + state);
            return false;
        }
        Log.i(TAG, "startStreaming " + profile.publishUrl + " codec=" + codecType);
        enter(StreamingState.CONNECTING);
        enter(StreamingState.STREAMING);
        return true;
    }

    public synchronized boolean stopStreaming() {
        if (state != StreamingState.READY && state != StreamingState.CONNECTING && state != StreamingState.STREAMING) {
            return false;
        }
        enter(StreamingState.SHUTDOWN);
        return true;
    }

    public synchronized void pause() {
        stopStreaming();
        state = null;
    }

    public synchronized void destroy() {
        pause();
        profile = null;
    }

    /** Muting only flips a flag: nothing is captured anyway. */
    public void mute(boolean mute) {
        muted = mute;
        Log.i(TAG, "mute " + mute);
    }

    /** Called with the lock held: records the state and queues its report. */
    private void enter(final StreamingState newState) {
        state = newState;
        EVENTS.execute(new Runnable() {
            @Override
            public void run() {
                StreamingStateChangedListener l = stateListener;
                if (l != null) {
                    l.onStateChanged(newState, null);
                }
            }
        });
    }
}
