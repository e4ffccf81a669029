/*
 * Popup holding one action label whose text comes from InitData's game hall function list. It is
 * stretched to full width and shown just above a given anchor view.
 */
package com.meldevo.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.meldevo.InitData;
import com.meldevo.tool.Logd;
import com.meldevo.util.ResUtil;
import com.meldevo.util.ScreenUtil;

public class GameChatPopupWindow extends PopupWindow {
    private TextView  btnArea;

    private View contentView;
    private Context mContext;

    public GameChatPopupWindow(Context mContext){
        this.mContext=mContext;
        this.setTouchable(true);
        setOutsideTouchable(false);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // The layout must be inflated and set before init() runs, because init looks up the label
        // inside it.
        contentView = LayoutInflater.from(mContext).inflate(ResUtil.getLayoutId(mContext,"ilong_chat_game_popupwindow"), null);
        this.setContentView(contentView);
        init();
    }

    private void init() {
        initView();
        initClick();
    }

    private void initView(){
        btnArea=(TextView)contentView.findViewById(ResUtil.getId(mContext,"tv_game_popupwindow_btn_area")) ;
        // Uses the first entry of the list for key 2, so that list must be non-empty when the
        // popup is built.
        btnArea.setText(InitData.getInstance().getGameHallfunctionLists(2).get(0));
    }

    private void initClick() {
        btnArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

    }


    public void show(View view) {
        ScreenUtil.measureWidthAndHeight(getContentView());
        int popHeight = getContentView().getMeasuredHeight();
        Logd.i("height=" + popHeight + "view.getMeasuredHeight()=" +view.getMeasuredHeight());
        // showAsDropDown places the popup below the anchor, so shifting it up by both heights puts
        // its bottom at the anchor's top. For example, a 120 px popup and a 48 px anchor give an
        // offset of -168.
        showAsDropDown(view, 0, -(popHeight+view.getMeasuredHeight()));
    }
}
