package com.meldevo;

import android.app.Application;

import com.meldevo.config.Constant;

/**
 * Keeps the application context in Constant for code that has no Context of its own.
 */
public class BaseApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Application context, so the static field holds no Activity.
        Constant.mContext = getApplicationContext();
    }
}
