/*
 * Two callbacks reporting push and pull status separately, each as an int.
 */
package com.meldevo.inf;

/**
 * 直播状态回调事件
 */
public interface LiveStatusCallBackListener {
    void onPushStatusChanged(int status);
    void onPullStatusChanged(int status);
}
