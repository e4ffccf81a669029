// Small replacement of the com.ilongyuan IM SDK (MQTT over paho + a mosquitto broker): result callback.
package com.ilongyuan.inter;

/**
 * Result of an IM call. onFail always gets a non-null reason (callers call toString on it).
 * Callbacks may come on a background thread (log-in, user look-ups that wait for a profile).
 */
public interface LYIMCallback {
    void onSuccess(Object result);

    void onFail(Object error);
}
