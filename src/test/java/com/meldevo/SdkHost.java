package com.meldevo;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import android.support.v7.widget.RecyclerView;

import com.UnityGCSDK;
import com.meldevo.service.LiveService;
import com.meldevo.util.ResUtil;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import liveroom.LiveRoomServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of Android and the game around the SDK under Robolectric: starts the live-room
 * server replacement, builds each Activity and feeds each service Intent that the SDK asks the
 * system for, and lets the main looper and time run.
 */
public class SdkHost {
    /**
     * Static, so every SdkHost in one Robolectric sandbox shares one server; startServer starts it
     * only once.
     */
    public static LiveRoomServer server;

    /**
     * Kept in build order: index 0 is the game's Activity when game() is called first, and top()
     * takes the last one. Finished Activities stay in the list.
     */
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * One service instance takes every started Intent, as the system keeps a single running
     * service. startId counts up from 1.
     */
    private ServiceController<LiveService> service;
    private int startId;

    public static void startServer() {
        if (server == null) {
            server = LiveRoomServer.start(0);
        }
        // each Robolectric sandbox has its own server; the property is the JVM's
        System.setProperty("live.api.base", server.baseUrl());
    }

    /** The game's own Activity, which hands itself to UnityGCSDK. */
    public Activity game() {
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        activities.add(game);
        return game.get();
    }

    /**
     * Logs the user in as the game does (gameKey demo-game of the server's seed), waits for the
     * log-in answer, opens the hall in English and waits until it shows its first page.
     */
    public Activity openHall(String userId, int level, int registerDays) {
        Activity game = game();
        // The log-in counts as answered only by a message sent after this point, so messages from
        // an earlier log-in do not satisfy the wait.
        int sent = UnityPlayer.SENT.size();
        UnityGCSDK.initUnity(game, false, "demo-game", "token", "channel", userId, "", userId + "_nick",
                level, registerDays, 5, 7);
        until(() -> UnityPlayer.SENT.size() > sent, 10000);
        UnityGCSDK.showLiveVoiceMainActivity(game, "en");
        // top() is read again on every check because each step may build a newer Activity.
        until(() -> top() != game && top().findViewById(ResUtil.getId(top(), "lv_linevoice_anchor")) != null
                && ((RecyclerView) top().findViewById(ResUtil.getId(top(), "lv_linevoice_anchor"))).getAdapter().getItemCount() > 0, 20000);
        return top();
    }

    /** The newest Activity the SDK opened (or the game's when none). */
    public Activity top() {
        // Throws when no Activity has been built. It can return an Activity that is already
        // destroyed.
        return activities.get(activities.size() - 1).get();
    }

    /** Runs the system for a while: looper tasks, delayed posts, Activities and services asked for. */
    public void run(long millis) {
        // Wall-clock time, not looper time. At least one step runs even when millis is 0.
        long end = System.currentTimeMillis() + millis;
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the system until the condition holds; false when it did not within the time. */
    public boolean until(BooleanSupplier condition, long millis) {
        // With millis of 0 or less, no step runs and the result is false. The condition is checked
        // only after a step.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    private void step() {
        // Advances the paused main looper's clock by 20 ms and runs the tasks that are due, so
        // delayed posts fire over a series of steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        // Robolectric only records startActivity; the Activity exists and resumes only once it is
        // built here. Intents the test takes off the queue first are never built.
        while ((intent = app.getNextStartedActivity()) != null) {
            activities.add(buildActivity(intent));
        }
        while ((intent = app.getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(LiveService.class).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        // finish() only marks an Activity. The controller has to drive pause, stop and destroy
        // before isDestroyed() turns true and onDestroy code runs.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        try {
            // Gives real threads, such as HTTP and MQTT callbacks, time to post back to the looper
            // between steps.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @SuppressWarnings("unchecked")
    private ActivityController<? extends Activity> buildActivity(Intent intent) {
        try {
            // Only explicit Intents work here: an Intent without a component throws a
            // NullPointerException.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
