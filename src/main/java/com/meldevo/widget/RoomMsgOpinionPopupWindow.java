/*
 * Popup menu for a room chat message, built in one of three modes chosen by type. Types 1 and 2
 * use the translate layout, with a translate or original action plus a copy action. Type 3 uses a
 * different layout with a single gag action. Both actions call the OnclickWindowInterface given to
 * the constructor and then close the popup, which is shown just above the anchor.
 */
package com.meldevo.widget;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.meldevo.tool.Logd;
import com.meldevo.util.ResUtil;
import com.meldevo.util.ScreenUtil;

public class RoomMsgOpinionPopupWindow extends PopupWindow {
    private TextView  btnArea;
    private TextView  btnCopy;
    /**
     * Mode of the menu: 1 shows translate, 2 shows original and 3 shows gag. It picks the layout
     * and decides which buttons get wired.
     */
    private int type;
    private View contentView;
    private Context mContext;
    private OnclickWindowInterface onclickWindowInterface;

    public RoomMsgOpinionPopupWindow(Context mContext,int type,OnclickWindowInterface onclickWindowInterface){
        this.mContext=mContext;
        this.type=type;
        this.onclickWindowInterface=onclickWindowInterface;
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        setWidth(ActionBar.LayoutParams.WRAP_CONTENT);
        setHeight(ActionBar.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new BitmapDrawable());
        // Only type 3 loads the opinion layout; every other type loads the translate layout.
        if (type==3){
            contentView = LayoutInflater.from(mContext).inflate(ResUtil.getLayoutId(mContext,"view_room_msgopinion_popup"), null);
        }else {
            contentView = LayoutInflater.from(mContext).inflate(ResUtil.getLayoutId(mContext,"view_room_msgtranslate_popup"), null);
        }
        setContentView(contentView);
        init();
    }

    private void init() {
        initView();
        initClick();
    }

    private void initView(){
        // Both layouts supply tv_translate, and it serves as the main action button in every mode.
        btnArea=(TextView)contentView.findViewById(ResUtil.getId(mContext,"tv_translate")) ;
        if (type==1){
            btnArea.setText(ResUtil.getStringId(mContext,"tip_translate"));
            btnCopy=(TextView)contentView.findViewById(ResUtil.getId(mContext,"tv_copy")) ;
        }else if (type==2){
            btnArea.setText(ResUtil.getStringId(mContext,"tip_original"));
            btnCopy=(TextView)contentView.findViewById(ResUtil.getId(mContext,"tv_copy")) ;
        }else  if (type==3){
            btnArea.setText(ResUtil.getStringId(mContext,"tip_gag"));
        }

    }

    private void initClick() {
        btnArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
onclickWindowInterface.onWindowClick();
                dismiss();
            }
        });
        // Type 3 has no copy button, so the copy listener is set only for the other types.
        if (type!=3){
            btnCopy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onclickWindowInterface.onClickCopy();
                    dismiss();
                }
            });
        }

    }

    /**
     * Callbacks for the two actions. onWindowClick serves translate, original or gag depending on
     * type.
     */
    public interface OnclickWindowInterface {
      void onWindowClick();
      void onClickCopy();
    }

    public void show(View view) {
        ScreenUtil.measureWidthAndHeight(getContentView());
        int popHeight = getContentView().getMeasuredHeight();
        Logd.i("height=" + popHeight + "view.getMeasuredHeight()=" +view.getMeasuredHeight());
        // The offset lifts the popup by its own height plus the anchor's height, so the popup's
        // bottom meets the anchor's top.
        showAsDropDown(view, 0, -(popHeight+view.getMeasuredHeight()));
    }
}
