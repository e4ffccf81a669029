/*
 * Shows a list of strings as rows for a bottom dialog. Rows are inflated once and then reused
 * through a ViewHolder kept in the view's tag, and each row's text is set from the list at its
 * position.
 */
package com.meldevo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meldevo.util.ResUtil;

import java.util.List;

/**
 * 底部弹窗列表适配器：每行一个文字（layout item_bottom_dialog，TextView tv_item_bottom_dialog）
 */
public class BottomDialogAdapter extends BaseAdapter {
    private Context context;
    private List<String> itemLists;

    /**
     * The list is kept by reference; a null list shows no rows.
     */
    public BottomDialogAdapter(Context context, List<String> itemLists) {
        this.context = context;
        this.itemLists = itemLists;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the list view asks for no items.
        return itemLists == null ? 0 : itemLists.size();
    }

    @Override
    public Object getItem(int position) {
        return itemLists.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Rows have no ids of their own, so the position is the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when there is no recycled view; a reused view already carries
        // its holder in the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(ResUtil.getLayoutId(context, "item_bottom_dialog"), parent, false);
            holder = new ViewHolder();
            holder.tvItem = (TextView) convertView.findViewById(ResUtil.getId(context, "tv_item_bottom_dialog"));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Set on every bind, because a reused row still shows the previous item's text.
        holder.tvItem.setText(itemLists.get(position));
        return convertView;
    }

    static class ViewHolder {
        TextView tvItem;
    }
}
