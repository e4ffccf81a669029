// Small replacement of the com.ilongyuan IM SDK (MQTT over paho + a mosquitto broker): user profiles.
package com.ilongyuan.mamager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ilongyuan.global.LYIMConstant;
import com.ilongyuan.inter.LYIMCallback;
import com.ilongyuan.model.IMUser;
import com.ilongyuan.util.L;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Profiles of IM users. Every logged-in client publishes its profile retained on
 * LYIMConstant.TOPIC_PROFILE + id and subscribes all of them, so this cache holds everyone who
 * ever logged in on the broker. getUserInfoById answers from it; a profile not there yet is waited
 * for a few seconds on a background thread (answers keep the order of the requests).
 */
public class LYIMUserManager {

    private static final String TAG = "LYIMUserManager";
    private static final long LOOKUP_WAIT_MS = 3000;

    private static final LYIMUserManager INSTANCE = new LYIMUserManager();

    private final Map<String, IMUser> profiles = new HashMap<String, IMUser>();
    private final AtomicInteger pending = new AtomicInteger();
    private final ExecutorService lookups = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "lyim-user-lookup");
            t.setDaemon(true);
            return t;
        }
    });

    public static LYIMUserManager getInstance() {
        return INSTANCE;
    }

    /**
     * Answers onSuccess(IMUser) (a copy, with its id set) or onFail(reason) when no profile of that
     * user turns up.
     */
    public void getUserInfoById(final String id, final LYIMCallback cb) {
        if (id == null || id.isEmpty()) {
            LYIMMqttManager.fail(cb, "getUserInfoById: no id");
            return;
        }
        IMUser known = cached(id);
        if (known != null && pending.get() == 0) {
            if (cb != null) {
                cb.onSuccess(known);
            }
            return;
        }
        if (known == null && LYIMMqttManager.client() == null) {
            LYIMMqttManager.fail(cb, "getUserInfoById: not logged in");
            return;
        }
        pending.incrementAndGet();
        lookups.execute(new Runnable() {
            @Override
            public void run() {
                IMUser user;
                try {
                    user = await(id, LOOKUP_WAIT_MS);
                } finally {
                    pending.decrementAndGet();
                }
                if (user != null) {
                    if (cb != null) {
                        cb.onSuccess(user);
                    }
                } else {
                    LYIMMqttManager.fail(cb, "getUserInfoById: user " + id + " not found");
                }
            }
        });
    }

    private IMUser cached(String id) {
        synchronized (profiles) {
            IMUser u = profiles.get(id);
            return u == null ? null : copy(u);
        }
    }

    private IMUser await(String id, long waitMs) {
        long end = System.currentTimeMillis() + waitMs;
        synchronized (profiles) {
            while (true) {
                IMUser u = profiles.get(id);
                if (u != null) {
                    return copy(u);
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                try {
                    profiles.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
    }

    void putProfile(IMUser user) {
        if (user == null || user.getId() == null) {
            return;
        }
        synchronized (profiles) {
            profiles.put(user.getId(), copy(user));
            profiles.notifyAll();
        }
    }

    /** a retained/updated profile from the broker; an empty payload clears it */
    void onProfileMessage(String topic, byte[] payload) throws Exception {
        String id = URLDecoder.decode(topic.substring(LYIMConstant.TOPIC_PROFILE.length()), "UTF-8");
        if (payload == null || payload.length == 0) {
            synchronized (profiles) {
                profiles.remove(id);
            }
            return;
        }
        JSONObject obj = (JSONObject) JSON.parse(new String(payload, StandardCharsets.UTF_8));
        IMUser user = new IMUser(obj.getString("nick"), obj.getString("level"), obj.getString("avatar"));
        user.setId(obj.getString("id") != null ? obj.getString("id") : id);
        putProfile(user);
        L.i(TAG, "profile " + user);
    }

    private static IMUser copy(IMUser u) {
        IMUser c = new IMUser(u.getNick(), u.getLevel(), u.getAvatar());
        c.setId(u.getId());
        return c;
    }
}
