/*
 * Builds a bottom sheet for choosing a purchase quantity. A seek bar and minus and plus buttons
 * all drive one count, buyNum, which lives on the Builder and is shared by the listeners created
 * in create(). The seek bar's progress runs from 0 to its max and the count is always progress +
 * 1, so it runs from 1 to max + 1. Pressing the buy button hands the current count to
 * OnBuyButtonClickListener and closes the dialog; setBuyButton must be called before create() for
 * the button to respond.
 */
package com.meldevo.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.meldevo.tool.ToastTool;
import com.meldevo.util.ResUtil;

import ilongyuan.gamechat.mwdl.R;

import java.util.List;

public class BuyLoveBottomDialog extends Dialog {

    public BuyLoveBottomDialog(Context context) {
        super(context);
    }

    public BuyLoveBottomDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private Context context;
        private String title;
        private List<String> itemLists;
        private OnBuyButtonClickListener ButtonClickListener;
        private boolean isCancelBtn;
        /**
         * Holds the quantity currently chosen. The seek bar callback and the minus and plus
         * handlers write it, and the buy button reads it.
         */
        int buyNum;

        public Builder(Context context) {
            this.context = context;
        }


        public Builder setBuyButton(OnBuyButtonClickListener ButtonClickListener) {
            this.ButtonClickListener= ButtonClickListener;
            return this;
        }


        /**
         * Returns a new dialog on each call, laid out and animated the same way as the list bottom
         * dialog.
         */
        public BuyLoveBottomDialog create() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final BuyLoveBottomDialog bottomDialog = new BuyLoveBottomDialog(context, R.style.BottomDialog);
            View contentView = LayoutInflater.from(context).inflate(ResUtil.getLayoutId(context,"dialog_buy_love"), null);
            bottomDialog.setContentView(contentView);
            ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
            layoutParams.width = context.getResources().getDisplayMetrics().widthPixels;
            contentView.setLayoutParams(layoutParams);
            bottomDialog.getWindow().setGravity(Gravity.BOTTOM);
            bottomDialog.getWindow().setWindowAnimations(ResUtil.getStyleId(context,"BottomDialog_Animation"));
            bottomDialog.setCanceledOnTouchOutside(true);
            // Without a listener the buy button gets no click handler at all.
            if (ButtonClickListener!=null){
                ((LinearLayout)contentView.findViewById(ResUtil.getId(context,"ll_buy_love_btn"))).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ButtonClickListener.onlick(buyNum);
                        bottomDialog.dismiss();
                    }
                });
            }
            TextView tvSeekNum=   (TextView)contentView.findViewById(ResUtil.getId(context,"tv_buy_love_seeknum"));
            TextView tvbuyNum= (TextView)contentView.findViewById(ResUtil.getId(context,"tv_buy_love_btn_seeknum"));
            SeekBar seekBar = (SeekBar) contentView.findViewById(ResUtil.getId(context,"seekbar_buy_love"));
            // Seeds the count from the seek bar's starting progress, e.g. progress 0 gives a count
            // of 1.
            buyNum=seekBar.getProgress()+1;
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                    tvSeekNum.setText((progress+1)+"");
                    tvbuyNum.setText((progress+1)+"");
                    buyNum=progress+1;
                }
                @Override
                public void onStartTrackingTouch(SeekBar sb) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar sb) {
                }
            });

            ((ImageView)contentView.findViewById(ResUtil.getId(context,"btn_buy_love_cut"))).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A count of 1 is the floor; instead of dropping to 0 the user sees a toast.
                    if (buyNum<2){
                        ToastTool.showLongToast(context,ResUtil.getStringId(context,"tip_less_than"));
                        return;
                    }
                    buyNum--;
                    // Moving the bar re-enters onProgressChanged, which refreshes both labels and
                    // writes the same value back to buyNum.
                    seekBar.setProgress(buyNum-1);
                }
            });
            ((ImageView)contentView.findViewById(ResUtil.getId(context,"btn_buy_love_add"))).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With max 99 the count can reach 100. At 99 the check passes and the count
                    // rises to 100; at 100 the toast shows the limit, which is max + 1.
                    if (buyNum>seekBar.getMax()){
                        ToastTool.showLongToast(context,context.getResources().getString(ResUtil.getStringId(context,"tip_greater_than"))+(seekBar.getMax()+1));
                        return;
                    }
                    buyNum++;
                    seekBar.setProgress(buyNum-1);
                }
            });
            return bottomDialog;
        }
    }

    /**
     * Receives the chosen quantity, which is at least 1, when the buy button is tapped.
     */
    public   interface  OnBuyButtonClickListener{
        void onlick(int num);
    }

}
