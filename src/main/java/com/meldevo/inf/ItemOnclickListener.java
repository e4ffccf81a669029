/*
 * Click callback carrying the view, its data object, an int type and position.
 */
package com.meldevo.inf;

import android.view.View;

/**
 * ItemOnclickListener - 监听recycleview中的点击事件
 */
public interface ItemOnclickListener {
	void onClick(View view, Object data, int type, int position);
}
