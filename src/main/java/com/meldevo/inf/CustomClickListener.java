/*
 * Add, remove and refresh callbacks, each passing an untyped object to cast.
 */
package com.meldevo.inf;

/**
 * 监听recycleview中的点击事件
 *
 */
public interface CustomClickListener {
	void onAdd(Object obj);
	void onRemove(Object obj);
	void onRefresh(Object obj);
}
