// Small replacement of the com.ilongyuan IM SDK (MQTT over paho + a mosquitto broker): voice groups.
package com.ilongyuan.mamager;

import com.alibaba.fastjson.JSONObject;
import com.ilongyuan.global.LYIMConstant;
import com.ilongyuan.inter.LYIMCallback;
import com.ilongyuan.mqttv3.msg.global.GroupType;
import com.ilongyuan.util.L;

import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Joining a voice group subscribes its topic (LYIMConstant.TOPIC_VOICE + id); quitting
 * unsubscribes it. There is no IM server here, so the notice it would send to the others in the
 * group is published by the joining/quitting client itself, as sender "ly_im_system", channel
 * type 4, content {"action":"join"|"quit","senderId":"&lt;user id&gt;"}. The client's own notices are
 * not delivered back to it. Callbacks come on the calling thread.
 */
public class LYIMGroupManager {

    private static final String TAG = "LYIMGroupManager";
    private static final int CHANNEL_VOICE = 4;

    private static final LYIMGroupManager INSTANCE = new LYIMGroupManager();

    /** ids of the voice groups this client has joined */
    private final Set<String> joined = new LinkedHashSet<String>();

    public static LYIMGroupManager getInstance() {
        return INSTANCE;
    }

    /**
     * Joins voice group id: onSuccess(id) once subscribed (the join notice goes out the first time),
     * onFail(reason) when not logged in or the broker refused.
     */
    public void acceptJoinVoiceGroup(String id, LYIMCallback cb) {
        MqttAsyncClient c = LYIMMqttManager.client();
        if (c == null || !c.isConnected()) {
            LYIMMqttManager.fail(cb, "joinGroup: not connected");
            return;
        }
        if (id == null || id.isEmpty()) {
            LYIMMqttManager.fail(cb, "joinGroup: no group id");
            return;
        }
        String error = null;
        try {
            IMqttToken token = c.subscribe(LYIMConstant.TOPIC_VOICE + id, LYIMMqttManager.QOS);
            token.waitForCompletion(LYIMMqttManager.WAIT_MS);
            LYIMMqttManager.checkGranted(token);
            boolean isNew;
            synchronized (joined) {
                isNew = joined.add(id);
            }
            if (isNew) {
                publishNotice(c, id, "join");
            }
        } catch (Exception e) {
            error = "joinGroup " + id + " failed: " + LYIMMqttManager.reason(e);
        }
        if (error != null) {
            L.e(TAG, error);
            LYIMMqttManager.fail(cb, error);
        } else if (cb != null) {
            cb.onSuccess(id);
        }
    }

    /** Leaves group id of the given type (only voice groups exist here). */
    public void quitGroup(String id, GroupType type, LYIMCallback cb) {
        quitVoiceGroup(id, cb);
    }

    /**
     * Leaves voice group id: the quit notice goes out if it was joined, then the topic is
     * unsubscribed. onSuccess(id), or onFail(reason) when not logged in or the broker failed.
     */
    public void quitVoiceGroup(String id, LYIMCallback cb) {
        MqttAsyncClient c = LYIMMqttManager.client();
        if (c == null || !c.isConnected()) {
            LYIMMqttManager.fail(cb, "quitGroup: not connected");
            return;
        }
        if (id == null || id.isEmpty()) {
            LYIMMqttManager.fail(cb, "quitGroup: no group id");
            return;
        }
        String error = null;
        try {
            boolean wasJoined;
            synchronized (joined) {
                wasJoined = joined.remove(id);
            }
            if (wasJoined) {
                publishNotice(c, id, "quit");
            }
            c.unsubscribe(LYIMConstant.TOPIC_VOICE + id).waitForCompletion(LYIMMqttManager.WAIT_MS);
        } catch (Exception e) {
            error = "quitGroup " + id + " failed: " + LYIMMqttManager.reason(e);
        }
        if (error != null) {
            L.e(TAG, error);
            LYIMMqttManager.fail(cb, error);
        } else if (cb != null) {
            cb.onSuccess(id);
        }
    }

    private void publishNotice(MqttAsyncClient c, String id, String action) throws MqttException {
        JSONObject content = new JSONObject(true);
        content.put("action", action);
        content.put("senderId", LYIMConstant.clientId);
        LYIMMqttManager.publish(c, LYIMConstant.TOPIC_VOICE + id,
                LYIMMessageManager.payload(UUID.randomUUID().toString(), LYIMConstant.SYSTEM_CLIENT_ID, 0,
                        CHANNEL_VOICE, 0, 0, content.toJSONString(), null), false);
    }

    /** log-out: quit notices to every joined group (best effort), then forget them */
    void quitAll(MqttAsyncClient c) {
        for (String id : snapshot()) {
            try {
                if (c.isConnected()) {
                    publishNotice(c, id, "quit");
                }
            } catch (Exception e) {
                L.e(TAG, "quit notice for " + id + " failed: " + LYIMMqttManager.reason(e));
            }
        }
        forgetAll();
    }

    void forgetAll() {
        synchronized (joined) {
            joined.clear();
        }
    }

    /** after an automatic reconnect (clean session): subscribe the joined groups again */
    void resubscribe(MqttAsyncClient c) throws MqttException {
        for (String id : snapshot()) {
            c.subscribe(LYIMConstant.TOPIC_VOICE + id, LYIMMqttManager.QOS);
        }
    }

    private List<String> snapshot() {
        synchronized (joined) {
            return new ArrayList<String>(joined);
        }
    }
}
