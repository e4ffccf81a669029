/*
 * Runs `BaseApplication` startup, then logs that this class was used.
 */
package com.meldevo;

import android.util.Log;

public class VoiceApplication extends BaseApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("Application", "VoiceApplication");
    }
}
