// Small replacement of the com.ilongyuan IM SDK (MQTT over paho + a mosquitto broker): kinds of group.
package com.ilongyuan.mqttv3.msg.global;

public enum GroupType {
    /** voice (live room) group: topic LYIMConstant.TOPIC_VOICE + group id */
    VOICE
}
