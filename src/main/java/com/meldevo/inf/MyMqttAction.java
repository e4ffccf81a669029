/*
 * Reports success with a string payload or failure with a string reason.
 */
package com.meldevo.inf;

/**
 * MyMqttAction - 监听mqtt操作执行成功或失败
 *
 */
public interface MyMqttAction {
    void onSuccess(String str);
    void onFail(String errorReason);
}
