/*
 * Single success callback with an untyped object; no failure method is declared.
 */
package com.meldevo.inf;

/**
 * 直播开启的通知回调
 *
 */
public interface StartLiveCallBackListener {

	void onSuccess(Object object);

}
