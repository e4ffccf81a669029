package com.meldevo.tool;

import android.util.Log;

/**
 * SDK log helper on top of android.util.Log; the one-argument forms log under a fixed tag.
 */
public class Logd {

    public static final String TAG = "MeldeVo";

    public static void i(String msg) {
        // String.valueOf logs a null msg as "null" instead of passing null to Log.
        Log.i(TAG, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
