/*
 * Lays an adapter's items out in one horizontally scrolling row. init creates the inner horizontal
 * container. setAdapter moves the data observer to the new adapter and rebuilds, and the observer
 * rebuilds again whenever that adapter reports a change or invalidation. Each rebuild hands the
 * earlier children back to getView for reuse and gives every new child a click listener bound to
 * its own position.
 */
package com.meldevo.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 横向列表：一个 HorizontalScrollView 里放一个横向 LinearLayout，每次 setAdapter 或
 * notifyDataSetChanged 时按 adapter 重建全部子项。适合条目不多的列表（如收藏主播条）。
 * The item click listener gets null as its AdapterView, the item view, its position and
 * adapter.getItemId(position).
 */
public class HorizontalListView extends HorizontalScrollView {

    private LinearLayout mContainer;
    private ListAdapter mAdapter;
    private AdapterView.OnItemClickListener mOnItemClickListener;

    /**
     * Registered on at most one adapter at a time: setAdapter unregisters it from the previous
     * adapter first, so that adapter's changes no longer rebuild this row.
     */
    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }

        @Override
        public void onInvalidated() {
            rebuild();
        }
    };

    public HorizontalListView(Context context) {
        super(context);
        init(context);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HorizontalListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setHorizontalScrollBarEnabled(false);
        mContainer = new LinearLayout(context);
        mContainer.setOrientation(LinearLayout.HORIZONTAL);
        // The container is the scroll view's single direct child; its WRAP_CONTENT width lets it
        // grow wider than the view, which is what makes the row scroll.
        addView(mContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        // Clearing here leaves rebuild no old children, so a new adapter is never handed the
        // previous adapter's views as convertView.
        mContainer.removeAllViews();
        rebuild();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * 按 adapter 重建子项；旧的子项作为 convertView 交给 adapter 复用
     */
    private void rebuild() {
        // Old children are saved before removal so the view at index i can be passed as
        // convertView for position i. For example, going from 5 items to 3 reuses views 0 to 2 and
        // drops 3 and 4.
        List<View> oldViews = new ArrayList<>();
        for (int i = 0; i < mContainer.getChildCount(); i++) {
            oldViews.add(mContainer.getChildAt(i));
        }
        mContainer.removeAllViews();
        if (mAdapter == null) {
            return;
        }
        for (int i = 0; i < mAdapter.getCount(); i++) {
            View convertView = i < oldViews.size() ? oldViews.get(i) : null;
            final View child = mAdapter.getView(i, convertView, mContainer);
            if (child == null) {
                continue;
            }
            final int position = i;
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked against the adapter at click time: if the data shrank and this
                    // position is now at or past getCount(), the click is ignored.
                    if (mOnItemClickListener != null && mAdapter != null && position < mAdapter.getCount()) {
                        mOnItemClickListener.onItemClick(null, child, position, mAdapter.getItemId(position));
                    }
                }
            });
            mContainer.addView(child);
        }
    }
}
