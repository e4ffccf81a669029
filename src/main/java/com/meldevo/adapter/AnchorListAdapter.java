/*
 * Shows one row per anchor room from a list the adapter keeps by reference, so callers changing
 * that list must notify the adapter. Layouts, view ids, drawables and strings are all resolved by
 * name through `ResUtil`. The room language code is turned into text through `InitData`, so the
 * language list must be loaded first. VIP rows (type 1) get a badge and a different background,
 * and the title width is set after layout.
 */
package com.meldevo.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldevo.InitData;
import com.meldevo.model.AnchorModel;
import com.meldevo.tool.Logd;
import com.meldevo.util.GlideUtils;
import com.meldevo.util.ResUtil;

import java.util.List;

/**
 * 主播列表适配器
 */
public class AnchorListAdapter extends RecyclerView.Adapter<AnchorListAdapter.MyViewHolder> {
    private static final String TAG = "AnchorListAdapter";
    /**
     * Stored as passed in, not copied.
     */
    private List<AnchorModel> mDatas;
    private Context context;

    public AnchorListAdapter(Context context, List<AnchorModel> mDatas) {
        this.mDatas = mDatas;
        this.context = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int mainViewID = ResUtil.getLayoutId(context, "item_anchor_list");
        // Inflating with a null parent means the item root's layout_width/height attributes are
        // not applied to the row.
        View mainView = LayoutInflater.from(context).inflate(mainViewID, null);
        return new MyViewHolder(mainView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final AnchorModel model = mDatas.get(position);
        // An unknown or unloaded language code shows as empty text.
        holder.tvLanguage.setText(InitData.getInstance().getLanguageStrByCode(model.getLiveLanguage()));
        holder.tvSignature.setText(model.getLiveTheme());
        holder.tvLevel.setText("Lv." + model.getAnchorLevel());
        holder.tvWatchNum.setText(model.getActive() + "");
        Logd.i("model.getAvatarAdd()=" + model.getAvatarAdd());
        GlideUtils.LoadDefaultOpinionCircleImage(context, model.getAvatarAdd(), holder.ivAvatar);
        // Both branches set the badge and background because holders are recycled; setting them
        // only for VIP rows would leave the badge on reused normal rows.
        if (model.getType() == 1) {
            holder.ivViplog.setVisibility(View.VISIBLE);
            holder.mainView.setBackgroundDrawable(context.getResources().getDrawable(ResUtil.getDrawableId(context, "vip_anchor_item_bg")));
        } else {
            holder.ivViplog.setVisibility(View.GONE);
            holder.mainView.setBackgroundDrawable(context.getResources().getDrawable(ResUtil.getDrawableId(context, "ilong_chat_anchor_list_item_background")));
        }
        //计算主播名称最大宽度
        holder.tvLevel.post(new Runnable() {
            @Override
            public void run() {
                //60子控件距离
                int nameMaxWidth = holder.llTitle.getWidth() - holder.tvLevel.getWidth() - 60;
                holder.tvTitle.setMaxWidth(nameMaxWidth);
                // The name is set only after the max width, so it is measured against the new
                // limit.
                holder.tvTitle.setText(model.getAnchorName() + context.getResources().getString(ResUtil.getStringId(context, "tv_linevoice_room")));
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    /**
     * Inner (non-static) class so it can use the adapter's context to resolve view ids by name.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout mainView;

        ImageView ivAvatar;
        ImageView ivViplog;

        LinearLayout llTitle;//主播名称父视图
        TextView tvWatchNum;//房间在线人数
        TextView tvTitle;//房间名称
        TextView tvSignature;//房间简介
        TextView tvLevel;//主播等级
        TextView tvLanguage;//房间语言

        public MyViewHolder(View itemView) {
            super(itemView);
            tvLevel = (TextView) itemView.findViewById(ResUtil.getId(context, "tv_item_anchor_level"));
            tvTitle = (TextView) itemView.findViewById(ResUtil.getId(context, "tv_item_anchor_title"));
            tvWatchNum = (TextView) itemView.findViewById(ResUtil.getId(context, "tv_item_anchor_watch_num"));
            tvLanguage = (TextView) itemView.findViewById(ResUtil.getId(context, "tv_item_anchor_language"));
            tvSignature = (TextView) itemView.findViewById(ResUtil.getId(context, "tv_item_anchor_info"));
            ivAvatar = (ImageView) itemView.findViewById(ResUtil.getId(context, "iv_item_anchor"));
            mainView = (RelativeLayout) itemView.findViewById(ResUtil.getId(context, "iv_item_main_view"));
            ivViplog = (ImageView) itemView.findViewById(ResUtil.getId(context, "iv_item_anchor_vip"));
            llTitle = (LinearLayout) itemView.findViewById(ResUtil.getId(context, "ll_item_anchor_title"));
        }

    }
}
