package com.meldevo.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Vertical LinearLayoutManager that measures its RecyclerView by its content (auto-measure, which
 * support 25.3.1 provides), so the list also fits a wrap_content parent.
 */
public class FullyLinearLayoutManager extends LinearLayoutManager {

    public FullyLinearLayoutManager(Context context) {
        super(context);
        // With auto-measure, a wrap_content RecyclerView takes its size from the items it lays
        // out.
        setAutoMeasureEnabled(true);
    }
}
