// Stand-in for the PLDroidPlayer SDK's AVOptions (com.pili.pldroid.player): a key/value bag of player options.
package com.pili.pldroid.player;

import java.util.HashMap;
import java.util.Map;

public class AVOptions {
    private final Map<String, Integer> integers = new HashMap<String, Integer>();

    public void setInteger(String key, int value) {
        integers.put(key, value);
    }

    int getInteger(String key, int def) {
        Integer v = integers.get(key);
        return v == null ? def : v;
    }
}
