// Stand-in for the Qiniu/Pili streaming SDK's StreamingProfile (com.qiniu.pili.droid.streaming): keeps the
// settings LiveService makes; the stand-in MediaStreamingManager only reads the publish URL.
package com.qiniu.pili.droid.streaming;

import java.net.URI;
import java.net.URISyntaxException;

public class StreamingProfile {
    int audioQuality;
    StreamStatusConfig streamStatusConfig;
    SendingBufferProfile sendingBufferProfile;
    String publishUrl;

    public StreamingProfile setAudioQuality(int quality) {
        audioQuality = quality;
        return this;
    }

    public StreamingProfile setStreamStatusConfig(StreamStatusConfig config) {
        streamStatusConfig = config;
        return this;
    }

    public StreamingProfile setSendingBufferProfile(SendingBufferProfile profile) {
        sendingBufferProfile = profile;
        return this;
    }

    /** The URL must parse as a URI (e.g. rtmp://host/app/stream); null or malformed throws. */
    public StreamingProfile setPublishUrl(String url) throws URISyntaxException {
        if (url == null || url.isEmpty()) {
            throw new URISyntaxException(String.valueOf(url), "empty publish url");
        }
        new URI(url);
        publishUrl = url;
        return this;
    }

    /** How often (seconds) stream status would be reported. */
    public static class StreamStatusConfig {
        final int intervalSecs;

        public StreamStatusConfig(int intervalSecs) {
            this.intervalSecs = intervalSecs;
        }
    }

    /** Sending buffer thresholds (low/high watermark, duration limit in s, low threshold timeout in ms). */
    public static class SendingBufferProfile {
        final float lowThreshold;
        final float highThreshold;
        final float durationLimit;
        final long lowThresholdTimeout;

        public SendingBufferProfile(float lowThreshold, float highThreshold, float durationLimit, long lowThresholdTimeout) {
            this.lowThreshold = lowThreshold;
            this.highThreshold = highThreshold;
            this.durationLimit = durationLimit;
            this.lowThresholdTimeout = lowThresholdTimeout;
        }
    }
}
