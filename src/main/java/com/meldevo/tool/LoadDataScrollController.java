/*
 * Turns pull-to-refresh and scroll-to-bottom events into refresh() and loadMore() calls on one
 * listener. The same instance must be registered with both the SwipeRefreshLayout and the
 * RecyclerView. loadMore only fires when scrolling comes to rest with the last adapter item
 * visible. It then sets isLoadData, which blocks further calls until the caller clears it.
 */
package com.meldevo.tool;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

/**
 * 下拉刷新和上拉加载更多的控制器：作为 SwipeRefreshLayout 的刷新监听和 RecyclerView 的滚动监听，
 * 下拉时回调 refresh()，滚动停在最后一行时回调一次 loadMore()。
 * The caller marks the end of a load with setLoadDataStatus(false); until then no further
 * loadMore is sent.
 */
public class LoadDataScrollController extends RecyclerView.OnScrollListener implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Detected on the first check and cached, so the RecyclerView is assumed to keep the same kind
     * of layout manager afterwards.
     */
    private LayoutManagerType mLayoutManagerType;

    /**
     * 是否正在加载数据（加载更多进行中时为 true）
     */
    private boolean isLoadData = false;

    private OnRecycleRefreshListener mListener;

    public LoadDataScrollController(OnRecycleRefreshListener onRecycleRefreshListener) {
        this.mListener = onRecycleRefreshListener;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // Only the settle to idle counts, so a fling triggers at most one check when it stops. A
        // pending load or a missing listener ends the check here.
        if (newState != RecyclerView.SCROLL_STATE_IDLE || isLoadData || mListener == null) {
            return;
        }
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager == null) {
            return;
        }
        // getChildCount counts laid-out views. Zero, as with an empty list, means nothing is
        // shown, so no loadMore is sent.
        int visibleCount = layoutManager.getChildCount();
        int totalCount = layoutManager.getItemCount();
        // 停止滚动时最后一行已经可见，就加载更多
        if (visibleCount > 0 && totalCount > 0 && getLastVisibleItemPosition(layoutManager) >= totalCount - 1) {
            // The flag is set before the callback so that a scroll settling during loadMore cannot
            // trigger a second call.
            isLoadData = true;
            mListener.loadMore();
        }
    }

    private int getLastVisibleItemPosition(RecyclerView.LayoutManager layoutManager) {
        if (mLayoutManagerType == null) {
            // GridLayoutManager is tested before LinearLayoutManager because it extends it; the
            // other order would classify grids as linear.
            if (layoutManager instanceof GridLayoutManager) {
                mLayoutManagerType = LayoutManagerType.GRID_LAYOUT;
            } else if (layoutManager instanceof LinearLayoutManager) {
                mLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT;
            } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                mLayoutManagerType = LayoutManagerType.STAGGERED_GRID_LAYOUT;
            } else {
                throw new RuntimeException("LayoutManager should be LinearLayoutManager, GridLayoutManager or StaggeredGridLayoutManager");
            }
        }
        switch (mLayoutManagerType) {
            case STAGGERED_GRID_LAYOUT:
                // Passing null lets the manager allocate one entry per span. The largest is taken,
                // so last positions [8, 9, 7] give 9.
                int[] lastPositions = ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null);
                int max = lastPositions[0];
                for (int value : lastPositions) {
                    if (value > max) {
                        max = value;
                    }
                }
                return max;
            case GRID_LAYOUT:
            case LINEAR_LAYOUT:
            default:
                // The cast works for grids too, because GridLayoutManager is a
                // LinearLayoutManager.
                return ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }
    }

    /**
     * 设置是否正在加载数据；true 时不再回调 loadMore
     */
    public void setLoadDataStatus(boolean isLoadData) {
        // The caller must pass false once a load finishes, whether it succeeded or failed;
        // otherwise loadMore never fires again.
        this.isLoadData = isLoadData;
    }

    /**
     * 下拉刷新
     */
    @Override
    public void onRefresh() {
        // A refresh leaves isLoadData untouched, so a load-more still in progress keeps blocking
        // the next one.
        if (mListener != null) {
            mListener.refresh();
        }
    }

    /**
     * 数据加载接口回调
     */
    public interface OnRecycleRefreshListener {
        void refresh();

        void loadMore();
    }
}
