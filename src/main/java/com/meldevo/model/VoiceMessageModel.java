package com.meldevo.model;

/**
 * 聊天列表的一行 (one row of the room chat). messageType is the row's view type in ChatAdapter:
 * 7 / 6 plain messages, 2 / 3 their translated forms, 5 a time divider, 4 a system line.
 * time is in seconds.
 */
public class VoiceMessageModel {

    private int messageType;
    private String level;
    private String nick;
    private String content;
    private String avatar;
    /**
     * Seconds, unlike GameOrderInfoModel.createTime in milliseconds; multiply by 1000 before
     * comparing with millisecond times.
     */
    private long time;
    /** 翻译后的内容, null while not translated */
    private String contentTranslate;

    /**
     * 时间分隔行等只有时间的行
     */
    public VoiceMessageModel(int type, long time) {
        // level, nick, content and avatar stay null in rows built this way.
        this.messageType = type;
        this.time = time;
    }

    public VoiceMessageModel(int type, String level, String nick, String content, String avatar, long time) {
        this.messageType = type;
        this.level = level;
        this.nick = nick;
        this.content = content;
        this.avatar = avatar;
        this.time = time;
    }

    public int getMessageType() {
        return messageType;
    }

    /**
     * Changing the type moves the row to another ChatAdapter view type, e.g. from a plain to a
     * translated form.
     */
    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public String getLevel() {
        return level;
    }

    public String getNick() {
        return nick;
    }

    public String getContent() {
        return content;
    }

    public String getAvatar() {
        return avatar;
    }

    public long getTime() {
        return time;
    }

    public String getContentTranslate() {
        return contentTranslate;
    }

    public void setContentTranslate(String contentTranslate) {
        this.contentTranslate = contentTranslate;
    }

    @Override
    public String toString() {
        return "VoiceMessageModel{messageType=" + messageType + ", level='" + level + "', nick='" + nick
                + "', content='" + content + "', avatar='" + avatar + "', time=" + time
                + ", contentTranslate='" + contentTranslate + "'}";
    }
}
