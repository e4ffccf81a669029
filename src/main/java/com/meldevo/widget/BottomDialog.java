/*
 * Builds a list dialog that sits at the bottom of the screen. A Builder collects a title, the item
 * strings, an item listener and a cancel-button flag, and create() inflates the layout, stretches
 * it to screen width and wires the list and buttons. Tapping a row reports its index to
 * OnBottomDialogItemClickListener and then closes the dialog, so callers map the index back into
 * the list they supplied. The setters must run before create(), which reads the fields only once.
 */
package com.meldevo.widget;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.meldevo.adapter.BottomDialogAdapter;
import com.meldevo.model.LanguageModel;
import com.meldevo.util.ResUtil;

import ilongyuan.gamechat.mwdl.R;

import java.util.ArrayList;
import java.util.List;

public class BottomDialog extends Dialog {

    public BottomDialog(Context context) {
        super(context);
    }

    public BottomDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private Context context;
        private String title;
        private List<String> itemLists;
        private OnBottomDialogItemClickListener listener;
        private boolean isCancelBtn;

        public Builder(Context context) {
            this.context = context;
        }

        public void setItemLists(List<String> itemLists){
            this.itemLists= itemLists;
        }

        /**
         * Copies each model's value into a new list in the same order, so the index later passed
         * to onItemClick matches the position in itemlanguageLists. This replaces any list given
         * to setItemLists; whichever of the two is called last wins.
         */
        public void setLanguageItemLists(List<LanguageModel> itemlanguageLists){
            List<String> itemLists=new ArrayList<>();
            for (LanguageModel model : itemlanguageLists){
                itemLists.add(model.getValue());
            }
            this.itemLists= itemLists;
        }

        public void setListener(OnBottomDialogItemClickListener listener){
            this.listener=listener;
        }
        /**
         * Only when this is set to true does create() show the cancel row; the flag defaults to
         * false.
         */
        public void isHasCancelBtn(boolean isCancelBtn){
            this.isCancelBtn=isCancelBtn;
        }

        public Builder setTitle(int title) {
            // Resolves the resource through the builder's context at call time and expects the
            // text to come back as a plain String.
            this.title = (String) context.getText(title);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }


        /**
         * Each call builds a fresh dialog and view tree from the builder's current fields.
         */
        public BottomDialog create() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final BottomDialog bottomDialog = new BottomDialog(context, R.style.BottomDialog);
            View contentView = LayoutInflater.from(context).inflate(ResUtil.getLayoutId(context,"dialog_content_bottom_list"), null);
            bottomDialog.setContentView(contentView);
            // This is read after setContentView because the view was inflated with no parent and
            // gets layout params only once the dialog holds it. The width is then forced to the
            // full screen width in pixels.
            ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
            layoutParams.width = context.getResources().getDisplayMetrics().widthPixels;
            contentView.setLayoutParams(layoutParams);
            // Anchors the window to the bottom of the screen and applies the enter and exit
            // animation style looked up by name.
            bottomDialog.getWindow().setGravity(Gravity.BOTTOM);
            bottomDialog.getWindow().setWindowAnimations(ResUtil.getStyleId(context,"BottomDialog_Animation"));
            bottomDialog.setCanceledOnTouchOutside(true);
            // A null title hides the header row; any non-null string, even an empty one, shows it.
            if (title!=null){
                ((TextView)contentView.findViewById(ResUtil.getId(context,"tv_bottom_normal_dialog_title"))).setText(title);
                ((TextView)contentView.findViewById(ResUtil.getId(context,"tv_bottom_normal_dialog_title"))).setVisibility(View.VISIBLE);
            }else {
                ((TextView)contentView.findViewById(ResUtil.getId(context,"tv_bottom_normal_dialog_title"))).setVisibility(View.GONE);
            }
            // The cancel row only closes the dialog; no listener is told about it.
            if (isCancelBtn){
                ((TextView)contentView.findViewById(ResUtil.getId(context,"tv_bottom_normal_dialog_cancel"))).setVisibility(View.VISIBLE);
                ((TextView)contentView.findViewById(ResUtil.getId(context,"tv_bottom_normal_dialog_cancel"))).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bottomDialog.dismiss();
                    }
                });
            }else{
                ((TextView)contentView.findViewById(ResUtil.getId(context,"tv_bottom_normal_dialog_cancel"))).setVisibility(View.GONE);
            }
            MaxListView listView= (MaxListView) contentView.findViewById(ResUtil.getId(context,"lv_bottom_normal_dialog_listview"));
            // Caps the list at 40% of the screen height so long lists scroll inside the dialog,
            // e.g. 800 px on a screen 2000 px tall.
            listView.setListViewHeight(0.4f);
            // The adapter gets whatever list was set last, from setItemLists or
            // setLanguageItemLists.
            BottomDialogAdapter adapter=new BottomDialogAdapter(context,itemLists);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Log.d("TAG","111111111+"+i);
                    // The listener gets the zero-based row index before the dialog is dismissed.
                    listener.onItemClick(i);
                    bottomDialog.dismiss();
                }
            });
            return bottomDialog;
        }
    }

    /**
     * Callback for a row tap; position is the zero-based index into the item list given to the
     * builder.
     */
    public   interface  OnBottomDialogItemClickListener{
        void onItemClick(int position);
    }

}
