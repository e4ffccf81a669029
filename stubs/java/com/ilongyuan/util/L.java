// Small replacement of the com.ilongyuan IM SDK (MQTT over paho + a mosquitto broker): the SDK's logger.
package com.ilongyuan.util;

/**
 * Logs through android.util.Log when the Android runtime is there, else on System.err.
 */
public class L {

    public static void e(String tag, String msg) {
        try {
            android.util.Log.e(tag, String.valueOf(msg));
        } catch (Throwable t) {
            System.err.println("E/" + tag + ": " + msg);
        }
    }

    public static void i(String tag, String msg) {
        try {
            android.util.Log.i(tag, String.valueOf(msg));
        } catch (Throwable t) {
            System.out.println("I/" + tag + ": " + msg);
        }
    }
}
