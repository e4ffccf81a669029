/*
 * Generic callback handing the caller an untyped result plus an int code.
 */
package com.meldevo.inf;

/**
 * 通知回调事件
 * 
 */
public interface CallBackListener {
	void callBack(Object result, int code);

	}
