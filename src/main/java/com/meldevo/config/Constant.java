package com.meldevo.config;

import android.content.Context;

/**
 * Process-wide values set when the application starts.
 */
public class Constant {
    /**
     * Set in BaseApplication.onCreate and null before that.
     */
    public static Context mContext;
}
