/*
 * Application subclass that only logs a line at error level when the process creates it.
 */
package com.meldevo;

import android.app.Application;
import android.util.Log;

public class TestApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("Application", "TestApplication");
    }
}
