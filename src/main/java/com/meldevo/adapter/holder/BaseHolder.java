package com.meldevo.adapter.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * RecyclerView holder that inflates its own row layout; the adapter passes each item to
 * refreshData together with its position.
 */
public abstract class BaseHolder extends RecyclerView.ViewHolder {

    protected Context mContext;
    protected int mViewType;

    public BaseHolder(int layoutId, ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches holder views itself.
        super(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
        this.mContext = parent.getContext();
        // The view type is kept so subclasses can act per row kind, as ChatHolder does for long
        // press.
        this.mViewType = viewType;
    }

    /**
     * 刷新当前行的数据
     *
     * @param data     该行的数据
     * @param position 该行在适配器中的位置
     */
    public abstract void refreshData(Object data, int position);
}
