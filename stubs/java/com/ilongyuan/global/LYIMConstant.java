// Small replacement of the com.ilongyuan IM SDK (MQTT over paho + a mosquitto broker): shared IM state and names.
package com.ilongyuan.global;

import com.ilongyuan.mamager.LYIMMqttManager;
import com.ilongyuan.model.IMUser;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;

/**
 * Process-wide IM state (one logged-in user per process) and the topic layout of this replacement:
 * <ul>
 * <li>voice group chat: {@code TOPIC_VOICE + groupId}, e.g. "voice:15" (HelpUtil.topic2Id gives "15");</li>
 * <li>user profiles: {@code TOPIC_PROFILE + urlEncoded(userId)}, retained, read by LYIMUserManager.</li>
 * </ul>
 */
public class LYIMConstant {

    /** broker address; the setting im.broker.url overrides it */
    public static final String DEFAULT_BROKER_URL = "tcp://127.0.0.1:1883";

    /** client id of notices a real IM server would send (join/quit of a group) */
    public static final String SYSTEM_CLIENT_ID = "ly_im_system";

    /** prefix of a voice group's topic; the group id follows */
    public static final String TOPIC_VOICE = "voice:";

    /** prefix of a user's (retained) profile topic; the url-encoded user id follows */
    public static final String TOPIC_PROFILE = "lyim/profile/";

    /** game server / channel the user plays on (set by the SDK at init, sent to the live-room API) */
    public static String server = "";

    /** IM id of the logged-in user (me.getId()) */
    public static String clientId;

    /** profile of the logged-in user */
    public static IMUser me;

    public static String brokerUrl() {
        String url = System.getProperty("im.broker.url");
        return url == null || url.trim().isEmpty() ? DEFAULT_BROKER_URL : url.trim();
    }

    /**
     * The connected MQTT client, null while not logged in (or after closeMqtt).
     */
    public static MqttAsyncClient getmClient() {
        return LYIMMqttManager.client();
    }
}
