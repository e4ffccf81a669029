/*
 * Single callback reporting a status change as a plain int code.
 */
package com.meldevo.inf;

/**
 * 主播直播状态监听
 *
 */
public interface LiveCallBackListener {
    void onLiveStatusChange(int status);
}
