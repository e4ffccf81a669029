/*
 * Carries one RTMP play address for listening, through a plain getter and setter.
 */
package com.meldevo.model;

/**
 * 收听地址
 */
public class LineVoicePathModel {
    private String rtmpPlayURL;

    public String getRtmpPlayURL() {
        return rtmpPlayURL;
    }

    public void setRtmpPlayURL(String rtmpPlayURL) {
        this.rtmpPlayURL = rtmpPlayURL;
    }
}
