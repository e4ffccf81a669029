package com.meldevo.inf;

/**
 * 网络变化的通知回调
 * 
 */
public interface ConnectionListener {
	/**
	 * 连接网络的回调
	 */
	void onChangedConnect();
	/**
	 * 断开网络的回调
	 */
	void onChangedDisConnect();

}
