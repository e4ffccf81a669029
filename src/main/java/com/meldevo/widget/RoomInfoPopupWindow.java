/*
 * Small popup that shows a gift count for the current session and a cumulative total. It drops
 * down below an anchor view, shifted to the left. The constructor finds both labels, so
 * setGiftCount can be called any time after construction.
 */
package com.meldevo.widget;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.meldevo.util.ResUtil;
import com.meldevo.util.ScreenUtil;

public class RoomInfoPopupWindow extends PopupWindow{
private TextView tvGiftThisTime;
private TextView tvGiftAllTime ;

    private View contentView;
    private Context mContext;

    public RoomInfoPopupWindow(Context mContext){
        this.mContext=mContext;
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        setWidth(ActionBar.LayoutParams.WRAP_CONTENT);
        setHeight(ActionBar.LayoutParams.WRAP_CONTENT);
        // A background is set so that touches outside the popup and the back key can dismiss it on
        // older platform versions.
        setBackgroundDrawable(new BitmapDrawable());
        contentView = LayoutInflater.from(mContext).inflate(ResUtil.getLayoutId(mContext,"view_anchor_statistics_popup"), null);
        setAnimationStyle(ResUtil.getStyleId(mContext,"ilong_chat_animdown"));//设置动画
        setContentView(contentView);
        init();
    }

    public void setGiftCount(int thisCount,int AllCount){
        // Each label is a localized prefix followed by the number, e.g. the session prefix then
        // 12.
        tvGiftThisTime.setText(mContext.getResources().getString(ResUtil.getStringId(mContext,"tip_this"))+thisCount);
        tvGiftAllTime.setText(mContext.getResources().getString(ResUtil.getStringId(mContext,"tip_cumulative"))+AllCount);
    }

    private void init() {
        initView();
        initClick();
    }

    private void initView(){
        tvGiftThisTime=(TextView)contentView.findViewById(ResUtil.getId(mContext,"tv_room_info_gift_thistime")) ;
        tvGiftAllTime=(TextView)contentView.findViewById(ResUtil.getId(mContext,"tv_room_info_gift_all")) ;
    }

    private void initClick() {
    }
    public void show(View view) {
        ScreenUtil.measureWidthAndHeight(getContentView());
        int popWidth = getContentView().getMeasuredWidth();
        // Shifts the popup left by two thirds of its width; integer math gives -200 for a popup
        // 300 px wide.
        showAsDropDown(view, -popWidth*2/3, 0);
    }
}
