/*
 * Delivers a PublishMessageExt to the implementer, which also supplies a string key through
 * getKey.
 */
package com.meldevo.inf;

import com.ilongyuan.mqttv3.msg.ext.PublishMessageExt;

public interface OnMsgReceivedListener {
    void onMsgReceived(PublishMessageExt mqttMessage);
    String getKey();
}
