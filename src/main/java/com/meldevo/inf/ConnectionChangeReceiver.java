/*
 * Receives broadcasts and reacts to network availability. On every broadcast it checks
 * availability and tells each registered ConnectionListener whether the device is connected or
 * disconnected. Listeners are registered by adding them to the public mListeners list. When there
 * is no network, a short toast is shown before the listeners are notified.
 */
package com.meldevo.inf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.meldevo.tool.Logd;
import com.meldevo.tool.ToastTool;
import com.meldevo.util.ResUtil;
import com.meldevo.util.Utils;

import java.util.ArrayList;

/***
 * 网络连接变化的广播接收类
 * 
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

	public ArrayList<ConnectionListener> mListeners = new ArrayList<ConnectionListener>();

	/**
	 * Shared instance, created by getInstance.
	 */
	public static ConnectionChangeReceiver connectionChangeReceiver = null;

	/**
	 * Creates the shared instance on the first call and returns that same instance afterwards.
	 * Listeners added to its mListeners are notified only when this instance is the one that
	 * receives the broadcast.
	 */
	public static ConnectionChangeReceiver getInstance() {
		if (connectionChangeReceiver == null) {
			connectionChangeReceiver = new ConnectionChangeReceiver();
		}
		return connectionChangeReceiver;
	}

	/**
	 * The intent action is never checked. A repeated broadcast therefore repeats the callbacks
	 * even when the network state has not changed.
	 */
	public void onReceive(Context context, Intent intent) {
		Log.e("tag", "ConnectionChangeReceiver onReceive calling...."+mListeners.size());
		if (Utils.isNetworkAvailable(context)) {
			// Callbacks must not add or remove entries of mListeners, because the for-each loop
			// would then throw ConcurrentModificationException.
			for (ConnectionListener connListener : mListeners) {
				connListener.onChangedConnect();
			}
		} else {
			ToastTool.showShortToast(context,
					ResUtil.getStringId(context, "tip_no_network"));
			for (ConnectionListener connListener : mListeners) {
				connListener.onChangedDisConnect();
			}
			Logd.e("tag", "net work is unreachable...");
		}
	}
}
