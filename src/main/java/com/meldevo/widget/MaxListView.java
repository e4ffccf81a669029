/*
 * List view whose measured height can be capped at a fixed pixel value or at a fraction of the
 * screen height.
 */
package com.meldevo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

public class MaxListView extends ListView {
  private Context mContext;

	private int listViewHeight;

	public int getListViewHeight() {
		return listViewHeight;
	}

	public void setListViewHeight(int listViewHeight) {
		this.listViewHeight = listViewHeight;
	}

	/**
	 * Converts the fraction to pixels from the default display height and truncates the result,
	 * e.g. 0.4 on a 1920 px screen gives 768.
	 */
	public void setListViewHeight(float heightPercent) {
		
		  // 得到窗口管理器
        WindowManager wm = (WindowManager) getContext().getSystemService(
                Context.WINDOW_SERVICE);
        // 通过管理器，得到默认显示大小，即得到屏幕高度信息
        int height = wm.getDefaultDisplay().getHeight();

		this.listViewHeight = (int) (height * heightPercent);
	}
	public MaxListView(Context context) {
        super(context);
        mContext = context;
    }

    public MaxListView(Context context, AttributeSet attrs,
                            int defStyle) {
        super(context, attrs, defStyle);
    }

    public MaxListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	int height = heightMeasureSpec;
    	// Any value of zero or more replaces the parent's height spec with an AT_MOST cap, so the
    	// list wraps its rows but never grows past the cap. A negative value keeps the parent's
    	// spec.
    	if (listViewHeight > -1) {
        height = View.MeasureSpec.makeMeasureSpec(listViewHeight,
                View.MeasureSpec.AT_MOST);
    	}
        super.onMeasure(widthMeasureSpec, height);
    }
}
