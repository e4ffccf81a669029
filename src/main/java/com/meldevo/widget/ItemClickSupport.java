/*
 * Gives RecyclerView item views click handling that reports adapter positions. addTo keeps one
 * instance per RecyclerView in a static map. The constructor registers a child-attach listener so
 * views attached later get the shared click listener, while setOnItemClickListener also covers the
 * views already on screen. Each click looks up the view's adapter position at the moment of the
 * click.
 */
package com.meldevo.widget;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Adds item clicks to a RecyclerView: every attached item view gets a click listener that reports
 * the RecyclerView, the item view and its adapter position. One instance per RecyclerView.
 */
public class ItemClickSupport {

    /**
     * addTo consults this map, so repeated calls for one RecyclerView share one instance and
     * register only one attach listener.
     */
    private static final Map<RecyclerView, ItemClickSupport> sSupports = new WeakHashMap<>();

    private final RecyclerView mRecyclerView;
    private OnItemClickListener mOnItemClickListener;

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnItemClickListener == null) {
                return;
            }
            // The position is resolved at click time, not bound at attach, so it follows inserts
            // and moves; NO_POSITION is ignored.
            int position = mRecyclerView.getChildAdapterPosition(v);
            if (position != RecyclerView.NO_POSITION) {
                mOnItemClickListener.onItemClicked(mRecyclerView, v, position);
            }
        }
    };

    private final RecyclerView.OnChildAttachStateChangeListener mAttachListener
            = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View view) {
            // While no listener is set, attached views are left alone; setOnItemClickListener
            // later covers those already visible.
            if (mOnItemClickListener != null) {
                view.setOnClickListener(mOnClickListener);
            }
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        mRecyclerView.addOnChildAttachStateChangeListener(mAttachListener);
    }

    /**
     * Returns the RecyclerView's ItemClickSupport, creating it on the first call.
     */
    public static ItemClickSupport addTo(RecyclerView view) {
        ItemClickSupport support = sSupports.get(view);
        if (support == null) {
            support = new ItemClickSupport(view);
            sSupports.put(view, support);
        }
        return support;
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
        // 已经显示的子项也要加上点击
        for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
            // A null listener removes the click listener from visible children; a non-null one
            // installs the shared listener on each.
            mRecyclerView.getChildAt(i).setOnClickListener(listener == null ? null : mOnClickListener);
        }
        return this;
    }

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, View v, int position);
    }
}
