package com.meldevo.util;

import android.content.Context;

/**
 * Finds resources by name at run time, so the SDK code does not depend on the R class of the
 * package it is built into. A name that does not exist gives 0.
 */
public class ResUtil {

    /**
     * 按名称和类型获取资源id
     */
    public static int getResId(Context context, String name, String type) {
        // getIdentifier searches only the host app's package, so the SDK's resources must be
        // merged into that app under these names.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * Each wrapper gives 0 when the host package has no resource of that name, so callers must
     * test for 0 before using the id.
     */
    public static int getId(Context context, String name) {
        return getResId(context, name, "id");
    }

    public static int getLayoutId(Context context, String name) {
        return getResId(context, name, "layout");
    }

    public static int getStringId(Context context, String name) {
        return getResId(context, name, "string");
    }

    public static int getDrawableId(Context context, String name) {
        return getResId(context, name, "drawable");
    }

    public static int getColorId(Context context, String name) {
        return getResId(context, name, "color");
    }

    public static int getStyleId(Context context, String name) {
        return getResId(context, name, "style");
    }
}
