// Small replacement of the com.ilongyuan IM SDK (MQTT over paho + a mosquitto broker): sending messages.
package com.ilongyuan.mamager;

import com.alibaba.fastjson.JSONObject;
import com.ilongyuan.global.LYIMConstant;
import com.ilongyuan.inter.LYIMCallback;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Publishes chat messages in this replacement's wire format (see PublishMessageExt).
 */
public class LYIMMessageManager {

    private static final String TAG = "LYIMMessageManager";

    /**
     * Publishes one message from the logged-in user on topic (QoS 1) and waits for the broker's
     * acknowledgement (at most a few seconds). The callback comes on the calling thread:
     * onSuccess(msgId) once the broker has it, onFail(reason) when not logged in or the publish
     * failed. The sender does not get its own message back through messageArrived.
     */
    public static void sendMessage(String topic, int actionType, int channelType, int contentType,
                                   int mediumType, String content, ArrayList<String> userlist, LYIMCallback cb) {
        MqttAsyncClient c = LYIMMqttManager.client();
        if (c == null || !c.isConnected() || LYIMConstant.clientId == null) {
            LYIMMqttManager.fail(cb, "sendMessage: not connected");
            return;
        }
        if (topic == null || topic.isEmpty()) {
            LYIMMqttManager.fail(cb, "sendMessage: no topic");
            return;
        }
        String msgId = UUID.randomUUID().toString();
        String error = null;
        try {
            LYIMMqttManager.publish(c, topic, payload(msgId, LYIMConstant.clientId, actionType, channelType,
                    contentType, mediumType, content, userlist), false);
        } catch (Exception e) {
            error = "sendMessage failed: " + LYIMMqttManager.reason(e);
        }
        if (error != null) {
            LYIMMqttManager.fail(cb, error);
        } else if (cb != null) {
            cb.onSuccess(msgId);
        }
    }

    /**
     * One message in the wire format; "from" is always the publishing (logged-in) client, while
     * senderId is the sender shown to others ("ly_im_system" for group notices).
     */
    static byte[] payload(String msgId, String senderId, int actionType, int channelType, int contentType,
                          int mediumType, String content, List<String> userlist) {
        JSONObject obj = new JSONObject(true);
        obj.put("clientId", senderId);
        obj.put("from", LYIMConstant.clientId);
        obj.put("msgId", msgId);
        obj.put("actionType", actionType);
        obj.put("channelType", channelType);
        obj.put("contentType", contentType);
        obj.put("mediumType", mediumType);
        obj.put("content", content == null ? "" : content);
        if (userlist != null) {
            obj.put("userlist", userlist);
        }
        obj.put("timeStamp", System.currentTimeMillis() / 1000);
        return obj.toJSONString().getBytes(StandardCharsets.UTF_8);
    }
}
