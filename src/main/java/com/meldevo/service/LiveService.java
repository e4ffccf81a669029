/*
 * Runs live audio in a background service in two roles: pushing captured audio to a publish URL,
 * and pulling a stream for playback. The static action methods record a context and send an
 * intent, and onStart dispatches on its action. The push path builds a profile, then creates and
 * prepares a MediaStreamingManager, and starts streaming once the manager reports READY. The pull
 * path plays the given URL, or first asks the server for a play URL from an anchor id and room id,
 * then prepares a PLMediaPlayer. Both paths report progress to the SDK callback and to the static
 * listener list, and both share one Handler for toasts and player reconnects.
 */
package com.meldevo.service;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.GCSDK;
import com.ilongyuan.global.LYIMConstant;
import com.meldevo.config.VoiceConstant;
import com.meldevo.inf.LiveStatusCallBackListener;
import com.meldevo.model.LineVoicePathModel;
import com.meldevo.tool.Logd;
import com.meldevo.tool.ToastTool;
import com.meldevo.tool.http.JsonReqHandler;
import com.meldevo.tool.http.LineVoiceApi;
import com.meldevo.tool.http.NetException;
import com.meldevo.util.JsonUtil;
import com.meldevo.util.NetworkUtils;
import com.meldevo.util.ResUtil;
import com.meldevo.util.Utils;
import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLMediaPlayer;
import com.qiniu.pili.droid.streaming.AVCodecType;
import com.qiniu.pili.droid.streaming.MediaStreamingManager;
import com.qiniu.pili.droid.streaming.StreamingProfile;
import com.qiniu.pili.droid.streaming.StreamingSessionListener;
import com.qiniu.pili.droid.streaming.StreamingState;
import com.qiniu.pili.droid.streaming.StreamingStateChangedListener;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * 直播拉流推流
 * @ClassName: LiveService
 */
public class LiveService extends Service implements StreamingStateChangedListener, StreamingSessionListener {
    private static final String TAG = "LiveService";

    /**
     * Set by the action methods and used for every manager, player, system service and resource
     * lookup in this class, instead of the service's own context; it must be set before a start or
     * stop-watching command arrives.
     */
    private static Context mContext;

    /**
     * Built anew for each start-streaming command and handed to the manager in prepare.
     */
    protected StreamingProfile mProfile;
    protected String streamUrl;
    private MediaStreamingManager mMediaStreamingManager;

    /**
     * Play URL, taken from the intent or from the RTMP play URL in the server response; prepare
     * and every reconnect read it.
     */
    protected String mAudioPath;
    private PLMediaPlayer mMediaPlayer;
    private AVOptions mAVOptions;
    protected String anchorId;
    protected int roomId;
    private LineVoicePathModel voicePathModel;
    /**
     * Set by the stop-streaming command and read by message 104, so the disconnect toast shows
     * only after a stop that came through that command.
     */
    private boolean isCloseLive;
    /**
     * Both fields are non-null only while a call-state listener is registered;
     * stopTelephonyListener clears them together.
     */
    TelephonyManager mTelephonyManager;
    PhoneStateListener mPhoneStateListener;
    /**
     * True from a STREAMING state until SHUTDOWN, IOERROR or DISCONNECTED is reported.
     */
    public static boolean isSteraming = false;

    //直播的回调
    public static ArrayList<LiveStatusCallBackListener> mListeners = new ArrayList<LiveStatusCallBackListener>();

    /**
     * The url extra is the publish address that onStart stores in streamUrl.
     */
    public static void actionStartStreaming(Context ctx, String url) {
        if (ctx != null) {
            mContext = ctx;
        }
        Intent i = new Intent(ctx, LiveService.class);
        i.putExtra("url", url);
        i.setAction(VoiceConstant.ACTION_START_STREAMING);
        ctx.startService(i);
    }

    /**
     * Sends the play URL directly, so onStart skips the server lookup.
     */
    public static void actionStartWatchingByUrl(Activity ctx, String url) {
        Logd.i("actionStartWatchingByUrl=" + url);
        if (ctx != null) {
            mContext = ctx;
        }
        Intent i = new Intent(ctx, LiveService.class);
        i.putExtra("url", url);
        i.setAction(VoiceConstant.ACTION_START_WATCHING);
        ctx.startService(i);
    }

    /**
     * Sends no url extra, so onStart finds mAudioPath empty and resolves the play URL from these
     * ids.
     */
    public static void actionStartWatchingByAnchorId(Context ctx, String anchorid, int roomId) {
        if (ctx != null) {
            mContext = ctx;
        }
        Intent i = new Intent(ctx, LiveService.class);
        i.putExtra("anchorid", anchorid);
        i.putExtra("roomId", roomId);
        i.setAction(VoiceConstant.ACTION_START_WATCHING);
        ctx.startService(i);
    }

    public static void actionStopStreaming(Context ctx) {
        if (ctx != null) {
            mContext = ctx;
        }
        Intent i = new Intent(ctx, LiveService.class);
        i.setAction(VoiceConstant.ACTION_STOP_STREAMING);
        ctx.startService(i);
    }

    /**
     * Unlike the other action methods, this replaces mContext even when ctx is null.
     */
    public static void actionStopWatching(Context ctx) {
        mContext = ctx;
        Intent i = new Intent(ctx, LiveService.class);
        i.setAction(VoiceConstant.ACTION_STOP_WATCHING);
        ctx.startService(i);
    }

    /**
     * Pausing only mutes the manager, so the push connection stays open; this does not update
     * mContext, and mute needs no context.
     */
    public static void actionPauseStreaming(Context ctx) {
        Intent i = new Intent(ctx, LiveService.class);
        i.setAction(VoiceConstant.ACTION_PAUSE_STREAMING);
        ctx.startService(i);
    }

    public static void actionResumeStreaming(Context ctx) {
        Intent i = new Intent(ctx, LiveService.class);
        i.setAction(VoiceConstant.ACTION_RESUME_STREAMING);
        ctx.startService(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Handles every command; onStartCommand forwards here through the default Service
     * implementation.
     */
    @Deprecated
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // A null intent, such as a sticky restart delivers, or an intent without an action does
        // nothing.
        if (intent == null || intent.getAction() == null) {
            return;
        }

        if (intent.getAction().equals(VoiceConstant.ACTION_START_STREAMING)) {
            GCSDK.getInstance().getLiveCallBackListener().onLiveStatusChange(VoiceConstant.CODE_STARTLIVE);
            streamUrl = intent.getStringExtra("url");
            Logd.i("开始推流streamUrl==" + streamUrl);
            startStreaming();

        } else if (intent.getAction().equals(VoiceConstant.ACTION_STOP_STREAMING)) {
            GCSDK.getInstance().getLiveCallBackListener().onLiveStatusChange(VoiceConstant.CODE_ENDTLIVE);
            // Set before stopping, so a SHUTDOWN that reaches the handler after this stop shows
            // the disconnect toast.
            isCloseLive = true;
            stopStreaming();
            // onDestroy runs after this and calls stopStreaming again, which does nothing once the
            // manager is null.
            stopSelf();
        } else if (intent.getAction().equals(VoiceConstant.ACTION_PAUSE_STREAMING)) {
            pauseStreaming();
        } else if (intent.getAction().equals(VoiceConstant.ACTION_RESUME_STREAMING)) {
            resumeStreaming();
        } else if (intent.getAction().equals(VoiceConstant.ACTION_START_WATCHING)) {
            GCSDK.getInstance().getLiveCallBackListener().onLiveStatusChange(VoiceConstant.CODE_STARTLISTENLIVE);
            //直接根据url就播放
            mAudioPath = intent.getStringExtra("url");
            Logd.i("开始拉流mAudioPath==" + mAudioPath);
            // A missing or empty url selects the lookup path; a missing roomId extra becomes 0.
            if (mAudioPath == null || mAudioPath.isEmpty()) {
                // 主播id
                anchorId = intent.getStringExtra("anchorid");
                // 房间id
                roomId = intent.getIntExtra("roomId", 0);
                getAudioPath();
            } else {
                startPullStream();
            }
        } else if (intent.getAction().equals(VoiceConstant.ACTION_STOP_WATCHING)) {
            GCSDK.getInstance().getLiveCallBackListener().onLiveStatusChange(VoiceConstant.CODE_ENDLISTENLIVE);
            stopPullStream();
            stopSelf();
        }
    }

    /*****推流分割线*******/
    private void startStreaming() {
        // Any running push is stopped and its manager released first, so a repeated start action
        // does not leave the old manager streaming or holding its capture and encoder.
        stopStreaming();
        mProfile = new StreamingProfile();
        initEncodingProfile();
    }

    /**
     * Stops the push, pauses capture, destroys the manager, then nulls it, so a second call, as
     * from onDestroy, does nothing.
     */
    private void stopStreaming() {
        if (mMediaStreamingManager != null) {
            mMediaStreamingManager.stopStreaming();
            mMediaStreamingManager.pause();
            mMediaStreamingManager.destroy();
            mMediaStreamingManager = null;
        }
    }

    /**
     * Muting keeps the stream connected but sends silence; resumeStreaming undoes it.
     */
    private void pauseStreaming() {
        if (mMediaStreamingManager != null) {
            mMediaStreamingManager.mute(true);
        }
    }

    private void resumeStreaming() {
        if (mMediaStreamingManager != null) {
            mMediaStreamingManager.mute(false);
        }
    }

    /**
     * Fills the profile, then creates the manager; the numeric settings are passed to the
     * streaming library as they stand.
     */
    private void initEncodingProfile() {
        Logd.i("初始化配置文件initEncodingProfile");
        mProfile.setAudioQuality(20);

        //设置自定义状态信息
        StreamingProfile.StreamStatusConfig streamStatusConfig = new StreamingProfile.StreamStatusConfig(3);
        mProfile.setStreamStatusConfig(streamStatusConfig)
                .setSendingBufferProfile(new StreamingProfile.SendingBufferProfile(0.2f, 0.8f, 3.0f, 20 * 1000));
        // A malformed streamUrl is only printed; the manager is still created and prepared with
        // this profile.
        try {
            // 推流地址
            mProfile.setPublishUrl(streamUrl);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        initStreamingManager();
    }

    private void initStreamingManager() {
        Logd.i("初始化直播流管理initStreamingManager");
        // Software audio encoding only; no camera or video codec is set up, which is why preview
        // size and camera callbacks do nothing.
        mMediaStreamingManager = new MediaStreamingManager(mContext, AVCodecType.SW_AUDIO_CODEC); // soft codec
        // 设置档次
        mMediaStreamingManager.prepare(mProfile);
        //设置编码的回调
        mMediaStreamingManager.setStreamingSessionListener(this);
        //设置状态改变的回调
        mMediaStreamingManager.setStreamingStateListener(this);
        if (mMediaStreamingManager != null) {
            mMediaStreamingManager.resume();
        }
    }

    /**
     * 状态改变的回调
     *
     * @param streamingState
     * @param o
     */
    @Override
    public void onStateChanged(StreamingState streamingState, Object o) {
        // Drives the push: READY starts streaming, and STREAMING and SHUTDOWN are passed on to the
        // toast handler and the listeners.
        Logd.i("onStateChanged" + "streamingState=" + streamingState + "o=" + o);
        switch (streamingState) {
            case PREPARING:
                Logd.i("PREPARING");
                break;
            case READY:
                Logd.i("READY");
                // startStreaming runs on a new thread, which keeps the connection attempt off the
                // thread that delivered this callback.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean res = mMediaStreamingManager.startStreaming();
                        Logd.i("res==" + res);
                    }
                }).start();
                break;
            case CONNECTING:
                Logd.i("CONNECTING");
                break;
            case STREAMING:
                Logd.i("STREAMING");
                isSteraming = true;
                // Message 100 shows the success toast on the handler's thread, and each listener
                // receives 1001.
                mHandler.sendEmptyMessage(100);
                for (LiveStatusCallBackListener liveListener : mListeners) {
                    liveListener.onPushStatusChanged(1001);
                }
                break;
            case SHUTDOWN:
                Logd.i("SHUTDOWN");
                isSteraming = false;
                // Message 104 shows a disconnect toast only if isCloseLive is set; each listener
                // receives 1002.
                mHandler.sendEmptyMessage(104);
                for (LiveStatusCallBackListener liveListener : mListeners) {
                    liveListener.onPushStatusChanged(1002);
                }
                break;
            case IOERROR:
                Logd.i("IOERROR");
                isSteraming = false;
                break;
            case OPEN_CAMERA_FAIL:
                Logd.i("OPEN_CAMERA_FAIL");
                break;
            case DISCONNECTED:
                Logd.i("DISCONNECTED");
                isSteraming = false;
                break;
        }
    }

    @Override
    public boolean onRestartStreamingHandled(int i) {
        Logd.i(TAG, "重连..");
        return mMediaStreamingManager.startStreaming();
    }

    @Override
    public Camera.Size onPreviewSizeSelected(List<Camera.Size> list) {
        return null;
    }

    @Override
    public boolean onRecordAudioFailedHandled(int i) {
        return false;
    }

    /*****拉流分割线*******/
    private void startPullStream() {
        // A player from an earlier watch action is released, so prepare builds a fresh one for the
        // new source. The telephony listener is registered after playback is prepared, so incoming
        // calls can pause the player.
        releasePalyer();
        initAudio();
        startTelephonyListener();
    }

    /**
     * The call-state listener goes first, so a call can no longer restart a player that is being
     * released; focus is then returned with the same null listener it was requested with.
     */
    private void stopPullStream() {
        stopTelephonyListener();
        releasePalyer();
        // Needs mContext; a stop-watching command sets it from its own context before this runs.
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(null);
    }


    /**
     * Asks the server for a play URL from the anchor id, game key, server and room id; only a
     * successful, non-empty reply starts playback.
     */
    private void getAudioPath() {
        LineVoiceApi.getWatchLineVoicePath(mContext, anchorId, GCSDK.getInstance().gameKey, LYIMConstant.server, roomId, new JsonReqHandler(mContext) {
            @Override
            public void ReqYes(String content) {
                // The raw reply is unwrapped first; a null or empty payload ends here without
                // playing.
                String jsonStr = NetworkUtils.getReturnData(mContext, content);
                Logd.i("getWatchLineVoicePathjsonStr=" + jsonStr);
                if (jsonStr == null || jsonStr.isEmpty()) {
                    return;
                }
                voicePathModel = JsonUtil.StringToObj(jsonStr, LineVoicePathModel.class);
                // The RTMP play URL becomes mAudioPath, and playback follows the same path as a
                // URL passed in the intent.
                mAudioPath = voicePathModel.getRtmpPlayURL();
                startPullStream();
            }

            @Override
            public void ReqNo(NetException slException, int errorCode) {
                // A failed request is only printed; no retry or playback follows.
                slException.printStackTrace();
            }
        });
    }

    /**
     * 通过 PLMediaPlayer 播放 url 或 文件
     */
    private void initAudio() {
        // Sets player options and requests audio focus before prepare builds or reuses the player.
        mAVOptions = new AVOptions();

        //是否是 直播流
        int isLiveStreaming = 0;

        //设置 获取 frame 的超时时间
        mAVOptions.setInteger("get-av-frame-timeout", 10 * 1000);

        // 探测大小
        mAVOptions.setInteger("probesize", 128 * 1024);

        mAVOptions.setInteger("timeout", 10 * 1000);
        mAVOptions.setInteger("live-streaming", isLiveStreaming);
        // isLiveStreaming is 0 here, so delay-optimization is not set.
        if (isLiveStreaming == 1) {
            mAVOptions.setInteger("delay-optimization", 1);
        }

        Logd.i("mContext==" + (mContext == null));

        int mediacodec = 0;
        mAVOptions.setInteger("mediacodec", mediacodec);
        mAVOptions.setInteger("start-on-prepared", 1);
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested with a null listener, so focus changes from other apps are not
        // reported here.
        audioManager.requestAudioFocus(null,
                AudioManager.STREAM_MUSIC,        //音频流类型
                AudioManager.AUDIOFOCUS_GAIN);    //需永久获取音频焦点。
        prepare();
    }

    /**
     * Builds a player with all listeners and a partial wake lock only when none exists; the
     * reconnect message calls this after onError has released the player, so each retry gets a new
     * one.
     */
    private void prepare() {
        if (mMediaPlayer == null) {
            Log.d(TAG, "prepare: prepareprepare");
            mMediaPlayer = new PLMediaPlayer(mContext.getApplicationContext(), null);

            mMediaPlayer.setOnPreparedListener(mOnPreparedListener);
            mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
            mMediaPlayer.setOnErrorListener(mOnErrorListener);
            mMediaPlayer.setOnInfoListener(mOnInfoListener);
            mMediaPlayer.setOnBufferingUpdateListener(mOnBufferingUpdateListener);

            /**
             * 可选项，给 PLMediaPlayer 设置唤醒锁，可以保证锁屏后 CPU 仍然工作
             */
            mMediaPlayer.setWakeMode(mContext.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        }

        // setDataSource and prepareAsync failures are only logged; no error callback or reconnect
        // follows from them.
        try {
            mMediaPlayer.setDataSource(mAudioPath);
            mMediaPlayer.prepareAsync();
        } catch (IllegalArgumentException ex) {
            Log.d(TAG, "IllegalArgumentException: " + ex);
            ex.printStackTrace();
        } catch (IllegalStateException ex) {
            Log.d(TAG, "IllegalStateException: " + ex);
            ex.printStackTrace();
        } catch (IOException ex) {
            Log.d(TAG, "IOException: " + ex);
            ex.printStackTrace();
        }

    }


    /**
     * Starts playback when preparation finishes, shows the anchor-online toast, and reports 10002
     * to each listener.
     */
    private PLMediaPlayer.OnPreparedListener mOnPreparedListener = new PLMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(PLMediaPlayer mp) {
            Log.i(TAG, "On Prepared !");
            mMediaPlayer.start();
            ToastTool.showShortToast(mContext, ResUtil.getStringId(mContext, "tip_anchor_inline"));
            for (LiveStatusCallBackListener liveListener : mListeners) {
                liveListener.onPullStatusChanged(10002);
            }

        }
    };

    /**
     * Only logs the buffering and rendering codes as labelled and returns true for every code.
     */
    private PLMediaPlayer.OnInfoListener mOnInfoListener = new PLMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(PLMediaPlayer mp, int what, int extra) {
            Log.i(TAG, "OnInfo, what = " + what + ", extra = " + extra);
            switch (what) {
                case 701:
                    Logd.i(TAG, "MEDIA_INFO_BUFFERING_START");
                    break;
                case 702:
                case 10002:
                    Logd.i("MEDIA_INFO_AUDIO_RENDERING_START !");
                    break;
                default:
                    break;
            }
            return true;
        }
    };


    private PLMediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener = new PLMediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(PLMediaPlayer mp, int percent) {
            Log.d(TAG, "onBufferingUpdate: " + percent + "%");
        }
    };

    private PLMediaPlayer.OnCompletionListener mOnCompletionListener = new PLMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(PLMediaPlayer plMediaPlayer) {
            Log.d(TAG, "Play Completed !");
        }
    };

    /**
     * Every error releases the player, and only the timeout, disconnect, I/O and prepare or read
     * timeout codes schedule a reconnect. For example, -110 logs the connection timeout, releases
     * the player, then posts message 102 after 500 ms.
     */
    private PLMediaPlayer.OnErrorListener mOnErrorListener = new PLMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(PLMediaPlayer mp, int errorCode) {
            Log.e(TAG, "Error happened, errorCode = " + errorCode);
            boolean isNeedReconnect = false;
            switch (errorCode) {
                case -2:
                    Logd.i("Invalid URL !");
                    break;
                case -875574520:
                    Logd.i("404 resource not found !");
                    break;
                case -111:
                    Logd.i("Connection refused !");
                    break;
                case -110:
                    Logd.i("Connection timeout !");
                    isNeedReconnect = true;
                    break;
                case -541478725:
                    Logd.i("Empty playlist !");
                    break;
                case -11:
                    Logd.i("Stream disconnected !");
                    isNeedReconnect = true;
                    break;
                case -5:
                    Logd.i("ERROR_CODE_IO_ERROR Error !");
                    // Only the I/O error is reported to the listeners, as -5.
                    for (LiveStatusCallBackListener liveListener : mListeners) {
                        Logd.i("mListenersSend");
                        liveListener.onPullStatusChanged(-5);
                    }
                    isNeedReconnect = true;
                    break;
                case -825242872:
                    Logd.i("Unauthorized Error !");
                    break;
                case -2001:
                    Logd.i("Prepare timeout !");
                    isNeedReconnect = true;
                    break;
                case -2002:
                    Logd.i("Read frame timeout !");
                    isNeedReconnect = true;
                    break;
                case -1:
                    break;
                default:
                    Logd.i("unknown error !");
                    break;
            }
            releasePalyer();

            if (isNeedReconnect) {
                sendReconnectMessage();
            }
            return true;
        }
    };

    /**
     * Removing every pending message first leaves one reconnect queued even after repeated errors;
     * this also drops any pending toast messages.
     */
    private void sendReconnectMessage() {
        Logd.i("正在重连...");
        mHandler.removeCallbacksAndMessages(null);
        // Message 102 calls prepare if the network is up, or calls this again otherwise, so it
        // retries every 500 ms until the network returns.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(102), 500);
    }

    /**
     * Nulling the field makes the next prepare build a fresh player; calling this with no player
     * does nothing.
     */
    public void releasePalyer() {

        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Pauses playback while a call is in progress and restarts it when the line goes idle.
     */
    private void startTelephonyListener() {
        // A listener left from an earlier watch action is unregistered before it is replaced.
        stopTelephonyListener();
        mTelephonyManager = (TelephonyManager) mContext.getSystemService(android.content.Context.TELEPHONY_SERVICE);
        if (mTelephonyManager == null) {
            Log.e(TAG, "Failed to initialize TelephonyManager!!!");
            return;
        }

        mPhoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);
                switch (state) {
                    // IDLE restarts any existing player, whether or not a call paused it.
                    case TelephonyManager.CALL_STATE_IDLE:
                        Log.d(TAG, "PhoneStateListener: CALL_STATE_IDLE");
                        if (mMediaPlayer != null) {
                            mMediaPlayer.start();
                        }
                        break;
                    // Pauses only a player that is playing, so the IDLE branch resumes it after
                    // the call.
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        Log.d(TAG, "PhoneStateListener: CALL_STATE_OFFHOOK");
                        // There is a conversation between multiple parties,
                        // that is, the phone has a talk in progress
                        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                            mMediaPlayer.pause();
                        }
                        break;
                    // A ringing phone only logs; playback continues until the call is answered.
                    case TelephonyManager.CALL_STATE_RINGING:
                        Log.d(TAG, "PhoneStateListener: CALL_STATE_RINGING: " + incomingNumber);
                        // Indicates incoming call, but the call is not connected
                        break;
                    default:
                        break;
                }
            }
        };
        // A registration failure is only printed, and the listener fields stay set.
        try {
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing unless both fields are set, so calling it when no listener is registered is
     * harmless.
     */
    private void stopTelephonyListener() {
        if (mTelephonyManager != null && mPhoneStateListener != null) {
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            mTelephonyManager = null;
            mPhoneStateListener = null;
        }
    }


    // 推流提示与拉流重连
    private Handler mHandler = new Handler() {
        // The Handler is created with the service, so these toasts and reconnects run on the
        // thread that built it, even when a state callback arrives on another thread.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:
                    ToastTool.showPersonalShortToast(mContext, ResUtil.getStringId(mContext, "tip_streaming_success"));
                    break;
                case 101:
                    ToastTool.showShortToast(mContext, ResUtil.getStringId(mContext, "tip_streaming_fail"));
                    break;
                // Waits out a lost network by rescheduling itself instead of preparing.
                case 102:
                    //重连
                    if (!Utils.isNetworkAvailable(mContext)) {
                        sendReconnectMessage();
                    } else {
                        prepare();
                    }
                    break;
                // isCloseLive is checked first, so this toast shows only after a stop-streaming
                // command; the toast then depends on whether the network is reachable.
                case 104:
                    // 仅在主动关闭直播后提示
                    if (!isCloseLive) {
                        break;
                    }
                    if (!Utils.isNetworkAvailable(mContext)) {
                        ToastTool.showShortToast(mContext, ResUtil.getStringId(mContext, "network_anomaly"));
                    } else {
                        ToastTool.showShortToast(mContext, ResUtil.getStringId(mContext, "tip_streaming_disconnect"));
                    }
                    break;
            }
        }
    };

    /**
     * The default implementation forwards to onStart, where the actions are handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Stops both paths, so destroying the service ends push and playback and releases focus and
     * the call listener.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopStreaming();
        stopPullStream();
        // A pending reconnect would build a new player for a service that is gone.
        mHandler.removeMessages(102);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
