/*
 * Drives the SDK from the game's side under Robolectric. SdkHost supplies a plain Activity.
 * initUnity logs a player in, and the test waits for a UnityPlayer message before asking for the
 * hall. It then waits until a newer Activity holds a room list with items and runs one more
 * second. It prints four text fields of each laid-out row and renders the hall's decor view into a
 * PNG.
 */
package com.meldevo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.UnityGCSDK;
import com.meldevo.util.ResUtil;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The game's part, and no more: log a made-up player in through UnityGCSDK, open the hall in
 * English, print what Unity received and the rooms the hall shows, and save a PNG of the hall.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class GameExample {

    @Test
    public void run() throws Exception {
        // Must run before initUnity: it starts the live-room server once and points the JVM-wide
        // live.api.base property at this sandbox's server.
        SdkHost.startServer();
        SdkHost host = new SdkHost();
        Activity game = host.game();

        UnityGCSDK.initUnity(game, false, "demo-game", "demo-token", "demo-channel", "viewer_01",
                "", "Player One", 12, 40, 5, 7);
        // Any message at all ends the wait. until returns false after 10 s rather than failing,
        // and that result is not checked here.
        host.until(() -> !UnityPlayer.SENT.isEmpty(), 10000);

        UnityGCSDK.showLiveVoiceMainActivity(game, "en");
        // The && order matters: getAdapter is only called once the hall, not the game, is on top
        // and its list view exists.
        host.until(() -> host.top() != game && rows(host.top()) != null
                && rows(host.top()).getAdapter().getItemCount() > 0, 20000);
        // The extra second lets the RecyclerView lay out. getChildCount then counts only rows
        // bound to views, so on a 720dp-tall screen only rows that fit are printed.
        host.run(1000);

        Activity hall = host.top();
        RecyclerView list = rows(hall);
        System.out.println("Hall rows:");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + text(hall, row, "tv_item_anchor_title") + " | " + text(hall, row, "tv_item_anchor_info")
                    + " | " + text(hall, row, "tv_item_anchor_language") + " | listeners " + text(hall, row, "tv_item_anchor_watch_num"));
        }

        View screen = hall.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory does not exist.
        File png = new File("target/hall.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Hall screen saved to " + png.getAbsolutePath());
    }

    private static RecyclerView rows(Activity activity) {
        // Looks the id up by name through ResUtil. findViewById gives null when the layout lacks
        // it, which the wait above relies on.
        return (RecyclerView) activity.findViewById(ResUtil.getId(activity, "lv_linevoice_anchor"));
    }

    private static String text(Activity activity, View row, String id) {
        // A row without one of the fields prints an empty string instead of throwing.
        TextView view = (TextView) row.findViewById(ResUtil.getId(activity, id));
        return view == null ? "" : String.valueOf(view.getText());
    }
}
