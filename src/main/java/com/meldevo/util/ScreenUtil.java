package com.meldevo.util;

import android.view.View;

/**
 * 视图尺寸
 */
public class ScreenUtil {

    /**
     * Measures a view that is not laid out yet (e.g. a popup's content) at its wanted size, so
     * getMeasuredWidth()/getMeasuredHeight() can be read before it is shown.
     */
    public static void measureWidthAndHeight(View view) {
        // UNSPECIFIED in both directions lets the view take the size its content asks for; a
        // match_parent child has no parent size to fill here.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
    }
}
