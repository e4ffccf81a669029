package com.meldevo.config;

/**
 * Actions of LiveService, live status codes sent to Unity and message types of the room chat.
 */
public class VoiceConstant {
    public static final String ACTION_START_STREAMING = "com.meldevo.action.START_STREAMING";
    public static final String ACTION_STOP_STREAMING = "com.meldevo.action.STOP_STREAMING";
    public static final String ACTION_PAUSE_STREAMING = "com.meldevo.action.PAUSE_STREAMING";
    public static final String ACTION_RESUME_STREAMING = "com.meldevo.action.RESUME_STREAMING";
    public static final String ACTION_START_WATCHING = "com.meldevo.action.START_WATCHING";
    public static final String ACTION_STOP_WATCHING = "com.meldevo.action.STOP_WATCHING";

    // 直播状态 (sent to Unity as the "data" of type 1006)
    public static final int CODE_STARTLIVE = 1;
    /**
     * 1 and 2 start and end my own live; 3 and 4 start and end listening.
     */
    public static final int CODE_ENDTLIVE = 2;
    public static final int CODE_STARTLISTENLIVE = 3;
    public static final int CODE_ENDLISTENLIVE = 4;

    // 消息类型
    public static final String MSGTYPE_TEXT = "text";
    public static final String MSGTYPE_HEART = "heart";
    public static final String MSGTYPE_OFFLINE = "offline";
    public static final String MSGTYPE_ENTER = "enter";

    // 两条消息间隔多少秒显示时间
    public static final long TimeDiff = 5 * 60;
}
