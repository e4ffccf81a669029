// Small replacement of the com.ilongyuan IM SDK (MQTT over paho + a mosquitto broker): log-in / log-out.
package com.ilongyuan.mamager;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ilongyuan.global.LYIMConstant;
import com.ilongyuan.inter.LYIMCallback;
import com.ilongyuan.model.IMUser;
import com.ilongyuan.util.L;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Connection of the logged-in user to the MQTT broker (setting im.broker.url, default
 * tcp://127.0.0.1:1883). One user per process: state lives in LYIMConstant.
 * <p>
 * The MqttCallback given to login receives every chat message and group notice of the joined
 * voice groups, except those this client published itself (the screens show their own messages
 * when sendMessage succeeds), and except payloads that are not in this replacement's format.
 * Profiles (topic LYIMConstant.TOPIC_PROFILE + id, retained) go to LYIMUserManager instead.
 */
public class LYIMMqttManager {

    private static final String TAG = "LYIMMqttManager";

    static final int QOS = 1;
    /** longest wait for one broker round trip (connect, subscribe, publish) */
    static final long WAIT_MS = 5000;

    private static final Object LOCK = new Object();
    private static volatile MqttAsyncClient sClient;

    /** the connected client, null while logged out */
    public static MqttAsyncClient client() {
        return sClient;
    }

    /**
     * Logs in: sets LYIMConstant.me / clientId (= me.getId()) at once, then on a background thread
     * connects, setCallback(callback), subscribes the profiles, publishes me as this user's profile
     * and reports cb.onSuccess(me), or cb.onFail(reason) (no id, broker unreachable...).
     * A previous session of this process is closed first.
     */
    public static void login(Context ctx, final IMUser me, final MqttCallback callback, final LYIMCallback cb) {
        if (me == null || me.getId() == null || me.getId().trim().isEmpty()) {
            fail(cb, "login: user or user id missing");
            return;
        }
        LYIMConstant.me = me;
        LYIMConstant.clientId = me.getId();
        LYIMUserManager.getInstance().putProfile(me);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                doLogin(me, callback, cb);
            }
        }, "lyim-login");
        t.setDaemon(true);
        t.start();
    }

    private static void doLogin(IMUser me, MqttCallback callback, LYIMCallback cb) {
        String error = null;
        synchronized (LOCK) {
            closeClient(sClient, false);
            sClient = null;
            MqttAsyncClient c = null;
            try {
                String mqttId = "lyim_" + me.getId() + "_" + UUID.randomUUID().toString().substring(0, 8);
                c = new MqttAsyncClient(LYIMConstant.brokerUrl(), mqttId, new MemoryPersistence());
                c.setCallback(new Dispatcher(c, me.getId(), callback));
                MqttConnectOptions options = new MqttConnectOptions();
                options.setCleanSession(true);
                options.setAutomaticReconnect(true);
                options.setConnectionTimeout(5);
                options.setKeepAliveInterval(30);
                c.connect(options).waitForCompletion(WAIT_MS + 1000);
                subscribeProfiles(c, true);
                publish(c, profileTopic(me.getId()), profilePayload(me), true);
                sClient = c;
                L.i(TAG, "logged in as " + me.getId() + " on " + LYIMConstant.brokerUrl());
            } catch (Exception e) {
                error = "login failed: " + reason(e);
                closeClient(c, false);
            }
        }
        if (error != null) {
            L.e(TAG, error);
            fail(cb, error);
        } else if (cb != null) {
            cb.onSuccess(me);
        }
    }

    /**
     * Replaces the logged-in user's profile (LYIMConstant.me) and publishes it again;
     * onFail when not logged in. The id stays the logged-in one.
     */
    public static void updateUser(IMUser me, LYIMCallback cb) {
        MqttAsyncClient c = sClient;
        if (c == null || LYIMConstant.clientId == null) {
            fail(cb, "updateUser: not logged in");
            return;
        }
        if (me == null) {
            fail(cb, "updateUser: no user");
            return;
        }
        me.setId(LYIMConstant.clientId);
        String error = null;
        try {
            publish(c, profileTopic(me.getId()), profilePayload(me), true);
            LYIMConstant.me = me;
            LYIMUserManager.getInstance().putProfile(me);
        } catch (Exception e) {
            error = "updateUser failed: " + reason(e);
        }
        if (error != null) {
            fail(cb, error);
        } else if (cb != null) {
            cb.onSuccess(me);
        }
    }

    /**
     * Logs out: tells the joined voice groups that this user quit, disconnects and forgets the
     * client (LYIMConstant.getmClient() becomes null). onSuccess also when nothing was connected.
     */
    public static void closeMqtt(LYIMCallback cb) {
        MqttAsyncClient c;
        synchronized (LOCK) {
            c = sClient;
            sClient = null;
        }
        if (c != null) {
            closeClient(c, true);
            L.i(TAG, "IM connection closed");
        }
        if (cb != null) {
            cb.onSuccess(c != null ? "closed" : "not connected");
        }
    }

    private static void closeClient(MqttAsyncClient c, boolean quitGroups) {
        if (c == null) {
            return;
        }
        if (quitGroups) {
            LYIMGroupManager.getInstance().quitAll(c);
        } else {
            LYIMGroupManager.getInstance().forgetAll();
        }
        try {
            c.disconnect(500).waitForCompletion(2000);
        } catch (Exception e) {
            try {
                c.disconnectForcibly(0, 500);
            } catch (Exception ignored) {
            }
        }
        try {
            c.close(true);
        } catch (Exception ignored) {
        }
    }

    // ---- helpers shared by the managers ----

    static void subscribeProfiles(MqttAsyncClient c, boolean wait) throws MqttException {
        IMqttToken token = c.subscribe(LYIMConstant.TOPIC_PROFILE + "+", QOS, new IMqttMessageListener() {
            @Override
            public void messageArrived(String topic, MqttMessage message) {
                try {
                    LYIMUserManager.getInstance().onProfileMessage(topic, message.getPayload());
                } catch (Throwable t) {
                    L.e(TAG, "bad profile on " + topic + ": " + t);
                }
            }
        });
        if (wait) {
            token.waitForCompletion(WAIT_MS);
            checkGranted(token);
        }
    }

    static void checkGranted(IMqttToken token) throws MqttException {
        int[] granted = token.getGrantedQos();
        if (granted != null) {
            for (int q : granted) {
                if (q == 0x80) {
                    throw new MqttException(MqttException.REASON_CODE_SUBSCRIBE_FAILED);
                }
            }
        }
    }

    static void publish(MqttAsyncClient c, String topic, byte[] payload, boolean retained) throws MqttException {
        MqttMessage message = new MqttMessage(payload);
        message.setQos(QOS);
        message.setRetained(retained);
        c.publish(topic, message).waitForCompletion(WAIT_MS);
    }

    static String profileTopic(String id) {
        try {
            return LYIMConstant.TOPIC_PROFILE + URLEncoder.encode(id, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** profile wire format: {"id","nick","level","avatar","timeStamp"(seconds)} */
    static byte[] profilePayload(IMUser me) {
        JSONObject obj = new JSONObject();
        obj.put("id", me.getId());
        obj.put("nick", me.getNick());
        obj.put("level", me.getLevel());
        obj.put("avatar", me.getAvatar());
        obj.put("timeStamp", System.currentTimeMillis() / 1000);
        return obj.toJSONString().getBytes(StandardCharsets.UTF_8);
    }

    static String reason(Throwable e) {
        String msg = e.getMessage();
        return msg == null ? e.toString() : e.getClass().getSimpleName() + ": " + msg;
    }

    static void fail(LYIMCallback cb, String reason) {
        if (cb != null) {
            cb.onFail(reason);
        }
    }

    /**
     * Sits between paho and the caller's MqttCallback: drops this client's own publications and
     * foreign payloads, keeps an exception of the caller from killing the connection (paho closes
     * the connection when messageArrived throws), and re-subscribes after an automatic reconnect.
     */
    private static class Dispatcher implements MqttCallbackExtended {
        private final MqttAsyncClient owner;
        private final String ownId;
        private final MqttCallback target;

        Dispatcher(MqttAsyncClient owner, String ownId, MqttCallback target) {
            this.owner = owner;
            this.ownId = ownId;
            this.target = target;
        }

        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            if (!reconnect) {
                return;
            }
            L.i(TAG, "reconnected to " + serverURI + ", subscribing again");
            try {
                subscribeProfiles(owner, false);
                LYIMGroupManager.getInstance().resubscribe(owner);
            } catch (Exception e) {
                L.e(TAG, "resubscribe failed: " + reason(e));
            }
        }

        @Override
        public void connectionLost(Throwable cause) {
            L.e(TAG, "connection lost: " + cause);
            if (target != null) {
                try {
                    target.connectionLost(cause);
                } catch (Throwable t) {
                    L.e(TAG, "connectionLost handler threw " + t);
                }
            }
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            JSONObject obj;
            try {
                Object parsed = JSON.parse(new String(message.getPayload(), StandardCharsets.UTF_8));
                obj = parsed instanceof JSONObject ? (JSONObject) parsed : null;
            } catch (Exception e) {
                obj = null;
            }
            if (obj == null || obj.getString("clientId") == null) {
                L.e(TAG, "dropped a message in an unknown format on " + topic);
                return;
            }
            String from = obj.containsKey("from") ? obj.getString("from") : obj.getString("clientId");
            if (ownId.equals(from)) {
                return; // own message: the sender shows it when sendMessage succeeds
            }
            if (target != null) {
                try {
                    target.messageArrived(topic, message);
                } catch (Throwable t) {
                    L.e(TAG, "message handler threw " + t);
                }
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            if (target != null) {
                try {
                    target.deliveryComplete(token);
                } catch (Throwable t) {
                    L.e(TAG, "deliveryComplete handler threw " + t);
                }
            }
        }
    }
}
