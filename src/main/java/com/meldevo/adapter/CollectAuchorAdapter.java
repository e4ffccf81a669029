/*
 * Feeds the hall's favourite-anchor strip. Each row is inflated once and reused through a
 * ViewHolder held in its tag. On every bind the row gets a circular avatar loaded by GlideUtils
 * and the anchor's name from the AnchorModel at that position. The list is the caller's own, so
 * the strip follows its changes.
 */
package com.meldevo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldevo.model.AnchorModel;
import com.meldevo.util.GlideUtils;
import com.meldevo.util.ResUtil;

import java.util.List;

/**
 * 大厅顶部收藏主播条的适配器：头像和主播名（layout item_collect_anchor，
 * ImageView iv_item_collect_anchor_avatar，TextView tv_item_collect_anchor_name）
 */
public class CollectAuchorAdapter extends BaseAdapter {
    private Context context;
    private List<AnchorModel> mDatas;

    /**
     * The list is kept by reference, so changes by the caller show up after notifyDataSetChanged.
     */
    public CollectAuchorAdapter(Context context, List<AnchorModel> mDatas) {
        this.context = context;
        this.mDatas = mDatas;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so nothing is drawn before data exists.
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Anchors are not given stable ids here; the position serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when there is no recycled view to reuse.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(ResUtil.getLayoutId(context, "item_collect_anchor"), parent, false);
            holder = new ViewHolder();
            holder.ivAvatar = (ImageView) convertView.findViewById(ResUtil.getId(context, "iv_item_collect_anchor_avatar"));
            holder.tvName = (TextView) convertView.findViewById(ResUtil.getId(context, "tv_item_collect_anchor_name"));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        AnchorModel model = mDatas.get(position);
        // The avatar is reloaded on every bind, so a reused row does not keep the previous
        // anchor's picture.
        GlideUtils.LoadDefaultOpinionCircleImage(context, model.getAvatarAdd(), holder.ivAvatar);
        holder.tvName.setText(model.getAnchorName());
        return convertView;
    }

    static class ViewHolder {
        ImageView ivAvatar;
        TextView tvName;
    }
}
