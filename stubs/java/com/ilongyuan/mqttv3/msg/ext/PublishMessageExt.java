// Small replacement of the com.ilongyuan IM SDK (MQTT over paho + a mosquitto broker): a received chat message.
package com.ilongyuan.mqttv3.msg.ext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * One message as published by LYIMMessageManager.sendMessage (or a group notice), parsed from the
 * MQTT topic and payload. Wire format of this replacement: a UTF-8 JSON object
 * <pre>
 * {"clientId":"&lt;sender id or ly_im_system&gt;", "from":"&lt;id of the publishing client&gt;",
 *  "msgId":"&lt;uuid&gt;", "actionType":0, "channelType":4, "contentType":0, "mediumType":0,
 *  "content":"&lt;text&gt;", "userlist":[...] (optional), "timeStamp":&lt;seconds&gt;}
 * </pre>
 * A payload that is not such an object throws IllegalArgumentException.
 */
public class PublishMessageExt {

    private final String topic;
    private final String clientId;
    private final String from;
    private final String msgId;
    private final int actionType;
    private final int channelType;
    private final int contentType;
    private final int mediumType;
    private final String content;
    private final long timeStamp;

    public PublishMessageExt(String topic, byte[] payload) {
        if (payload == null) {
            throw new IllegalArgumentException("empty payload");
        }
        JSONObject obj;
        try {
            Object parsed = JSON.parse(new String(payload, StandardCharsets.UTF_8));
            obj = parsed instanceof JSONObject ? (JSONObject) parsed : null;
        } catch (Exception e) {
            obj = null;
        }
        if (obj == null || obj.getString("clientId") == null) {
            throw new IllegalArgumentException("not an IM message on " + topic);
        }
        this.topic = topic;
        this.clientId = obj.getString("clientId");
        this.from = obj.containsKey("from") ? obj.getString("from") : clientId;
        this.msgId = obj.getString("msgId");
        this.actionType = obj.getIntValue("actionType");
        this.channelType = obj.getIntValue("channelType");
        this.contentType = obj.getIntValue("contentType");
        this.mediumType = obj.getIntValue("mediumType");
        this.content = obj.getString("content") == null ? "" : obj.getString("content");
        this.timeStamp = obj.getLongValue("timeStamp");
    }

    /** IM id of the sender; "ly_im_system" for group notices */
    public String getClientId() {
        return clientId;
    }

    public String getTopic() {
        return topic;
    }

    public String getContent() {
        return content;
    }

    public int getChannelType() {
        return channelType;
    }

    public int getContentType() {
        return contentType;
    }

    /** seconds */
    public long getTimeStamp() {
        return timeStamp;
    }

    @Override
    public String toString() {
        return "PublishMessageExt{topic='" + topic + "', clientId='" + clientId + "', from='" + from
                + "', msgId='" + msgId + "', actionType=" + actionType + ", channelType=" + channelType
                + ", contentType=" + contentType + ", mediumType=" + mediumType + ", content='" + content
                + "', timeStamp=" + timeStamp + "}";
    }
}
