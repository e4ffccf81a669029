/*
 * Hosting a voice room is tested end to end. Each test logs in a fresh user through
 * SdkHost.openHall and taps create. It then drives the create page, my live room fragment and
 * LiveService with clicks, granted or denied permissions, answered activity results and
 * connectivity broadcasts. Views, toasts and dialogs are read by resource name through ResUtil and
 * Robolectric shadows. The server side is checked through SdkHost.server and HTTP calls made as
 * other users. The hall field is state shared by every helper; leave() closes the SDK screens and
 * logs out after each test.
 */
package com.meldevo.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.GCSDK;
import com.UnityGCSDK;
import com.alibaba.fastjson.JSON;
import com.ilongyuan.global.LYIMConstant;
import com.meldevo.SdkHost;
import com.meldevo.config.VoiceConstant;
import com.meldevo.fragment.MainFragment;
import com.meldevo.model.AnchorModel;
import com.meldevo.service.LiveService;
import com.meldevo.tool.LoadingDialogHelper;
import com.meldevo.util.ResUtil;
import com.meldevo.widget.RoomInfoPopupWindow;
import com.unity3d.player.UnityPlayer;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Create a room and host it: the create page, my live room and LiveService, as the hall opens them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class HostRoomTest {
    /**
     * The one colour written into every photo the tests supply; shows() compares an image's centre
     * pixel to it.
     */
    private static final int PHOTO = Color.rgb(20, 200, 60);
    /** Colour the server paints the seeded avatar of Yuki (anchor_ja_1) with. */
    private static final int SEED_AVATAR = "anchor_ja_1".hashCode() & 0xFFFFFF;
    /**
     * Its activities list starts with the game's Activity, so index 0 is the game and later
     * entries are screens the SDK opened.
     */
    private final SdkHost host = new SdkHost();
    /**
     * Set by openCreatePage and replaced when a test reopens the hall. view, str, id, myRoom and
     * createPage all resolve against it.
     */
    private Activity hall;
    /**
     * The connected NetworkInfo captured on the first network() call, kept so it can be restored
     * after being set to none.
     */
    private NetworkInfo online;

    /**
     * Skipped when a test failed before any Activity was built.
     */
    @After
    public void leave() {
        // the player leaves as the game lets them: the SDK's screens close and the game logs out
        if (!host.activities.isEmpty()) {
            // Starts at 1 so the game's Activity stays alive to call logout on.
            for (int i = 1; i < host.activities.size(); i++) {
                host.activities.get(i).get().finish();
            }
            UnityGCSDK.logout(host.activities.get(0).get());
            // Waits up to 5 s for streaming to stop, then runs 200 ms more so the finished
            // Activities are destroyed by SdkHost.step.
            host.until(() -> !LiveService.isSteraming, 5000);
            host.run(200);
        }
    }

    @Test
    public void createPageOpensMyLiveRoomWithCameraPhoto() throws Exception {
        openCreatePage("host_create", true);
        View page = createPage().getView();
        ImageView face = (ImageView) view(page, "iv_create_linevoice_avatar");
        // With withAvatar, the page first loads the account avatar set in openCreatePage, so its
        // centre pixel matches SEED_AVATAR before any photo is picked.
        assertTrue(host.until(() -> shows(face, SEED_AVATAR), 10000));
        // The counter shows letters left, starting from 30 with nothing typed.
        assertEquals("30", text(page, "tv_create_voice_available_num"));
        EditText topic = (EditText) view(page, "et_create_linevoice_info");
        topic.setText("abcdefghij abcdefghij abcdefghij"); // 30 letters, the most
        topic.setSelection(0);
        // append writes at the end whatever the selection is. The page's watcher then removes the
        // 31st letter.
        topic.append("x"); // past the limit with the cursor at the start: cut again
        assertEquals("abcdefghij abcdefghij abcdefghij", topic.getText().toString());
        topic.setText("ab cd");
        // Spaces are not counted: "ab cd" has 4 letters, and 30 − 4 = 26.
        assertEquals("26", text(page, "tv_create_voice_available_num"));
        view(page, "rl_create_linevoice_language").performClick();
        pick("Japanese");
        assertEquals("Japanese", text(page, "tv_right_select_language"));

        // Camera and storage are needed to take a photo. Audio is needed later to create the room;
        // without it the voice permission dialog appears instead, as in the refused-permissions
        // test.
        grant(true, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // Without mounted storage, choosing the camera stops at the no-SD-card toast instead of
        // starting the camera.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        face.performClick();
        pick(str("select_photo_camera"));
        IntentForResult camera = nextForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The page names the file the camera must write. The PNG is written there before the
        // result is delivered, so the empty data Intent below carries nothing.
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePhoto(new File(out.getPath()));
        shadowOf(hall).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        assertTrue(host.until(() -> shows(face, PHOTO), 10000));

        view(page, "rl_create_Linevoice").performClick();
        MyLineVoiceFragment room = waitMyRoom();
        AnchorModel anchor = GCSDK.getInstance().mLineAnchorModel;
        // The Japanese row picked above is stored as the code ja, and the topic is stored as
        // typed.
        assertTrue(SdkHost.server.isLive(anchor.getRoomId()));
        assertEquals("ja", anchor.getLiveLanguage());
        assertEquals("ab cd", anchor.getLiveTheme());
        // the room's avatar is the uploaded camera photo, read back from the server
        assertTrue(anchor.getAvatarAdd().startsWith(SdkHost.server.baseUrl() + "/files/avatar/u"));
        ImageView roomFace = (ImageView) view(room.getView(), "tv_listen_voice_avatar");
        // The room screen loads the uploaded photo from the server URL and shows the same colour.
        assertTrue(host.until(() -> shows(roomFace, PHOTO), 10000));
    }

    @Test
    public void createRefusesNoPhotoNoLanguageEmptyTopicAndEmoji() throws Exception {
        // The default is restored in finally, right after the page opens, so a failing
        // openCreatePage still leaves later tests with the JVM locale.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.ROOT); // a device locale without a language gives no default room language
        try {
            openCreatePage("host_checks", false);
        } finally {
            Locale.setDefault(locale);
        }
        View page = createPage().getView();
        // Camera permission is not granted because this test uses the album path.
        grant(true, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        ((EditText) view(page, "et_create_linevoice_info")).setText("   ");
        View create = view(page, "rl_create_Linevoice");
        // The create checks run in order: photo, language, empty topic, emoji. Each step below
        // fixes one and expects the next toast.
        create.performClick();
        assertEquals(str("tip_upload_photo"), ShadowToast.getTextOfLatestToast());

        view(page, "iv_create_linevoice_avatar").performClick();
        pick(str("select_photo_album"));
        IntentForResult album = nextForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, album.intent.getAction());
        assertEquals("image/*", album.intent.getType());
        File photo = File.createTempFile("host_photo", ".png");
        writePhoto(photo);
        // Unlike the camera path, the album answer carries the picked file as the data Uri.
        shadowOf(hall).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        create.performClick();
        assertEquals(str("tip_select_language"), ShadowToast.getTextOfLatestToast());

        view(page, "rl_create_linevoice_language").performClick();
        pick("English");
        create.performClick();
        // A topic of only spaces counts as empty even though the field is not.
        assertEquals(str("tip_create_empty_signature"), ShadowToast.getTextOfLatestToast());

        ((EditText) view(page, "et_create_linevoice_info")).setText("hi \uD83D\uDE00");
        create.performClick();
        assertEquals(str("tip_create_emoji_signature"), ShadowToast.getTextOfLatestToast());
        // Half a second lets any request run. No room fragment and no anchor model prove that
        // refused checks create nothing.
        host.run(500);
        assertNull(myRoom());
        assertNull(GCSDK.getInstance().mLineAnchorModel);

        // the server makes no room: the spinner closes and the toast says why
        SdkHost.server.setBanned("host_checks", true);
        try {
            ((EditText) view(page, "et_create_linevoice_info")).setText("hi");
            create.performClick();
            assertTrue(host.until(() -> str("tip_cannot_startline").equals(ShadowToast.getTextOfLatestToast()), 5000));
            // No LoadingDialogHelper still showing means the spinner was dismissed on the refusal.
            assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof LoadingDialogHelper && d.isShowing()));
            assertNull(myRoom());
        } finally {
            SdkHost.server.setBanned("host_checks", false);
        }
    }

    @Test
    public void cancelledCameraLeavesTheAccountAvatarForTheRoom() throws Exception {
        openCreatePage("host_cancel", true);
        View page = createPage().getView();
        grant(true, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        view(page, "iv_create_linevoice_avatar").performClick();
        pick(str("select_photo_camera"));
        // A cancelled result with null data leaves no photo chosen, so the room falls back to the
        // account avatar URL from updateUserInfoUnity.
        shadowOf(hall).receiveResult(nextForResult().intent, Activity.RESULT_CANCELED, null);
        ((EditText) view(page, "et_create_linevoice_info")).setText("Evening chat");
        view(page, "rl_create_Linevoice").performClick();
        waitMyRoom();
        assertEquals(SdkHost.server.baseUrl() + "/files/avatar/seed-1004.png", GCSDK.getInstance().mLineAnchorModel.getAvatarAdd());
    }

    @Test
    public void refusedPermissionsShowTheSettingsDialog() throws Exception {
        openCreatePage("host_denied", true);
        View page = createPage().getView();
        View face = view(page, "iv_create_linevoice_avatar");
        // Denying all three sends each photo choice through a permission dialog first.
        grant(false, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        face.performClick();
        pick(str("select_photo_album"));
        // The positive button of the photo permission dialog opens this app's details page in
        // system settings.
        click(dialog("dialog_permission_photo_title"), "positiveButton");
        IntentForResult settings = nextForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        // The data Uri is package: followed by the package name, the form the details-settings
        // action takes.
        assertEquals("package:" + hall.getPackageName(), settings.intent.getDataString());

        grant(true, Manifest.permission.READ_EXTERNAL_STORAGE); // storage alone is not enough for the camera
        face.performClick();
        pick(str("select_photo_camera"));
        // The negative button only dismisses. The later peek shows nothing was started.
        click(dialog("dialog_permission_takephoto_title"), "negativeButton");

        grant(true, Manifest.permission.CAMERA);
        // Camera and storage are now granted, but the removed card still keeps the camera from
        // being started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        face.performClick();
        pick(str("select_photo_camera"));
        assertEquals(str("tip_no_sdcard"), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()); // no camera

        ((EditText) view(page, "et_create_linevoice_info")).setText("Quiet room");
        view(page, "rl_create_Linevoice").performClick();
        // RECORD_AUDIO is still denied, so create asks for voice permission, and no room is made.
        assertTrue(dialog("dialog_permission_voice_title") != null);
        host.run(500);
        assertNull(myRoom());
    }

    @Test
    public void myLiveRoomStreamsShowsTheRoomAndGoesBackToTheHall() throws Exception {
        View room = hostRoom("host_host").getView();
        // The hall's main fragment is hidden while my room is shown over it.
        assertTrue(MainFragment.instance.isHidden());
        AnchorModel anchor = GCSDK.getInstance().mLineAnchorModel;
        View mic = view(room, "listen_voice_closevoice_layout");
        // hostRoom returns before the STREAMING report arrives. The mic layout turns visible only
        // when it does, on a later looper turn.
        assertTrue(host.until(() -> mic.getVisibility() == View.VISIBLE, 10000));
        assertTrue(LiveService.isSteraming);
        // The trailing space makes the match stop at the exact room id, so an id sharing its
        // prefix cannot match.
        assertTrue(logged("startStreaming rtmp://127.0.0.1/live/" + anchor.getRoomId() + " "));
        assertEquals(str("tip_streaming_success"), ShadowToast.getTextOfLatestToast());
        // The name is openHall's userId plus _nick, and Lv.10 comes from the level 10 that
        // openCreatePage passes.
        assertTrue(host.until(() -> "host_host_nick".equals(text(room, "tv_listen_voice_name")), 5000));
        assertEquals("Evening chat", text(room, "tv_listen_voice_signature"));
        assertEquals("Lv.10", text(room, "tv_listen_voice_level"));
        assertEquals("English", text(room, "tv_listen_voice_signature_language"));
        assertEquals(View.GONE, view(room, "tv_listen_voice_vip_log").getVisibility());
        assertEquals("0", text(room, "tv_listen_voice_love_num"));
        assertEquals("0", text(room, "tv_listen_voice_star_num"));

        // Each tap toggles mute. The toast changes at once, while the logged mute call waits for
        // the service.
        mic.performClick();
        assertEquals(str("tip_close_voice"), ShadowToast.getTextOfLatestToast());
        assertTrue(host.until(() -> logged("mute true"), 5000));
        mic.performClick();
        assertEquals(str("tip_streaming_success"), ShadowToast.getTextOfLatestToast());
        assertTrue(host.until(() -> logged("mute false"), 5000));

        // a listener favours the room and gives 3 hearts; the room data timer (every 3 min) picks it up
        SdkHost.server.setBalance("host_fan", 3);
        // Query shared by both calls below: game key, the fan's user id and this room's id.
        String fan = "&gameKey=demo-game&userId=host_fan&roomId=" + anchor.getRoomId();
        call("/clientUser/collectLiveRoom.do?service=channel" + fan);
        call("/gift/send.do?productId=love&productName=love&count=3" + fan);
        // The private timer task is run directly through reflection instead of waiting for its
        // schedule. It refreshes the counts from the server.
        Field task = MyLineVoiceFragment.class.getDeclaredField("task");
        task.setAccessible(true);
        ((TimerTask) task.get(myRoom())).run();
        assertTrue(host.until(() -> "3".equals(text(room, "tv_listen_voice_love_num")), 5000));
        // One collect call gives a star count of 1.
        assertEquals("1", text(room, "tv_listen_voice_star_num"));
        view(room, "tv_listen_voice_love_info").performClick();
        RoomInfoPopupWindow stats = myRoom().roomInfoPopupWindow;
        assertTrue(stats.isShowing());
        // The strings tip_this and tip_cumulative prefix the count. Both read 3 because these
        // hearts are all the room has had.
        assertEquals(str("tip_this") + 3, text(stats.getContentView(), "tv_room_info_gift_thistime"));
        assertEquals(str("tip_cumulative") + 3, text(stats.getContentView(), "tv_room_info_gift_all"));

        view(room, "iv_title_back").performClick();
        View hallView = hall.getWindow().getDecorView();
        // Going back hides my room without ending it. The hall shows the fl_living shortcut and
        // hides the start button.
        assertTrue(host.until(() -> myRoom().isHidden() && view(hallView, "fl_living").isShown(), 5000));
        assertEquals(View.INVISIBLE, view(hallView, "rl_linevoice_footer_startLinevoice").getVisibility());
        view(hallView, "fl_living").performClick();
        assertTrue(host.until(() -> myRoom().isVisible(), 5000));
    }

    @Test
    public void closeDialogKeepsOrEndsTheLiveAndUnityHearsOfIt() throws Exception {
        // Marks where this test's messages begin in the static SENT list, so earlier tests'
        // messages are skipped below.
        int sent = UnityPlayer.SENT.size();
        View room = hostRoom("host_end").getView();
        AnchorModel anchor = GCSDK.getInstance().mLineAnchorModel;
        assertTrue(host.until(() -> LiveService.isSteraming, 10000));
        List<String> heard = new CopyOnWriteArrayList<>();
        // Subscribes to the room's IM group topic before any close, so the offline message cannot
        // be missed.
        MqttClient ear = listen(LYIMConstant.TOPIC_VOICE + anchor.getImGroupId(), heard);

        view(room, "iv_title_close").performClick(); // keep live: the screen closes, the room stays on air
        click(dialog("lbl_endlive_title"), "positiveButton");
        // Keeping the live finishes the hall Activity, while the server room and LiveService stay
        // on.
        assertTrue(host.until(() -> hall.isDestroyed(), 5000));
        assertTrue(SdkHost.server.isLive(anchor.getRoomId()));
        assertTrue(LiveService.isSteraming);

        // Reopened from the game Activity at index 0. The new hall shows fl_living because the
        // room is still live.
        UnityGCSDK.showLiveVoiceMainActivity(host.activities.get(0).get(), "en");
        assertTrue(host.until(() -> host.top() != hall && host.top().findViewById(id("fl_living")) != null
                && host.top().findViewById(id("fl_living")).getVisibility() == View.VISIBLE, 10000));
        // Repointed so every helper now works on the new hall Activity.
        hall = host.top();
        view(hall.getWindow().getDecorView(), "fl_living").performClick();
        assertTrue(host.until(() -> myRoom() != null && myRoom().isVisible(), 5000));
        view(myRoom().getView(), "iv_title_close").performClick(); // end live
        click(dialog("lbl_endlive_title"), "negativeButton");
        assertTrue(host.until(() -> hall.isDestroyed() && !LiveService.isSteraming, 10000));
        assertFalse(SdkHost.server.isLive(anchor.getRoomId()));
        assertNull(GCSDK.getInstance().mLineAnchorModel);
        // The offline message may arrive after the service stops, so the check waits up to 5 s on
        // the MQTT listener's list.
        assertTrue(host.until(() -> heard.stream().anyMatch(m -> m.contains(VoiceConstant.MSGTYPE_OFFLINE)), 5000));
        ear.disconnect();
        ear.close();
        List<String> status = new ArrayList<>();
        // Collects the data of type 1006 messages in send order. Exactly two arrive, 1 then 2.
        for (UnityPlayer.Message m : UnityPlayer.SENT.subList(sent, UnityPlayer.SENT.size())) {
            if (m.message.contains("\"type\":1006")) {
                status.add(JSON.parseObject(m.message).getString("data"));
            }
        }
        assertEquals(Arrays.asList("1", "2"), status);
    }

    @Test
    public void reconnectRestartsTheStreamAndItsCheckTakesABannedAnchorOffAir() throws Exception {
        View room = hostRoom("host_banned").getView();
        int roomId = GCSDK.getInstance().mLineAnchorModel.getRoomId();
        assertTrue(host.until(() -> view(room, "listen_voice_closevoice_layout").getVisibility() == View.VISIBLE, 10000));
        host.run(300);
        assertNull(dialog("tip_forbid_voice")); // the check after STREAMING lets this anchor go on
        // Going offline only toasts. The ban is set while offline, so the check after the next
        // STREAMING refuses this anchor.
        network(false);
        assertEquals(str("tip_no_network"), ShadowToast.getTextOfLatestToast());
        SdkHost.server.setBanned("host_banned", true);
        try {
            network(true);
            click(dialog("lbl_reconnect_title"), "positiveButton"); // restart streaming: SHUTDOWN, READY, STREAMING
            assertTrue(host.until(() -> dialog("tip_forbid_voice") != null, 10000));
            click(dialog("tip_forbid_voice"), "positiveButton");
            // Confirming the forbid dialog stops the service and removes my room fragment from the
            // hall.
            assertTrue(host.until(() -> !LiveService.isSteraming && myRoom() == null, 10000));
            // SHUTDOWN after the user's close tells so
            assertTrue(host.until(() -> str("tip_streaming_disconnect").equals(ShadowToast.getTextOfLatestToast()), 5000));
            assertTrue(host.until(() -> !SdkHost.server.isLive(roomId), 5000));
            // With no room live, the hall hides its fl_living shortcut.
            assertEquals(View.INVISIBLE, view(hall.getWindow().getDecorView(), "fl_living").getVisibility());
        } finally {
            SdkHost.server.setBanned("host_banned", false);
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Opens the hall for a fresh user (with Yuki's avatar as theirs when asked) and taps create. */
    private void openCreatePage(String user, boolean withAvatar) {
        // Called for every test, so the property always points at this sandbox's server.
        SdkHost.startServer();
        // Level 10 and 30 register days; the room later shows the level as Lv.10.
        hall = host.openHall(user, 10, 30);
        if (withAvatar) {
            // Gives the account a seeded avatar, which the create page shows and the room uses
            // when no photo is picked.
            UnityGCSDK.updateUserInfoUnity(SdkHost.server.baseUrl() + "/files/avatar/seed-1004.png", user + "_nick", 10, 30);
        }
        view(hall.getWindow().getDecorView(), "rl_linevoice_footer_startLinevoice").performClick();
        assertTrue(host.until(() -> createPage() != null && createPage().isVisible(), 10000));
        host.run(200); // RxPermissions is built 100 ms after the page opens
    }

    /**
     * Creates a room with the user's own avatar on the create page; returns my live room in the step
     * it is built, which is before LiveService's STREAMING report reaches it (next looper turn).
     */
    private MyLineVoiceFragment hostRoom(String user) {
        openCreatePage(user, true);
        // No photo is picked, so only audio is needed to create the room.
        grant(true, Manifest.permission.RECORD_AUDIO);
        ((EditText) view(createPage().getView(), "et_create_linevoice_info")).setText("Evening chat");
        view(createPage().getView(), "rl_create_Linevoice").performClick();
        // Waits only for the fragment to exist, not for it to be visible or streaming.
        assertTrue(host.until(() -> myRoom() != null, 15000));
        return myRoom();
    }

    private CreateLineVoiceFragment createPage() {
        // Fragments are looked up with their class name as tag; this is null until the hall adds
        // the page.
        return (CreateLineVoiceFragment) hall.getFragmentManager().findFragmentByTag(CreateLineVoiceFragment.class.getName());
    }

    private MyLineVoiceFragment myRoom() {
        return (MyLineVoiceFragment) hall.getFragmentManager().findFragmentByTag(MyLineVoiceFragment.class.getName());
    }

    private MyLineVoiceFragment waitMyRoom() {
        assertTrue(host.until(() -> myRoom() != null && myRoom().isVisible(), 15000));
        return myRoom();
    }

    private int id(String name) {
        return ResUtil.getId(hall, name);
    }

    private View view(View root, String id) {
        return root.findViewById(id(id));
    }

    private String text(View root, String id) {
        return String.valueOf(((TextView) view(root, id)).getText());
    }

    private String str(String name) {
        // String resources are resolved by name, like ids, through ResUtil.
        return hall.getString(ResUtil.getStringId(hall, name));
    }

    /** Whether the streaming stand-in logged this. */
    private static boolean logged(String text) {
        // Scans every captured log line under that tag for the text as a substring.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MediaStreamingManager")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Another user's call to the live-room server. */
    private static void call(String pathAndQuery) throws Exception {
        try (InputStream in = new URL(SdkHost.server.baseUrl() + pathAndQuery).openStream()) {
            // Passes only when the reply body contains code 200.
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("\"code\":200"));
        }
    }

    /** The dialog on screen that shows this string resource, null when none. */
    private Dialog dialog(String name) {
        // Goes through every dialog shown so far, skips any no longer showing, and returns the
        // first holding a view whose text contains the string.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            ArrayList<View> found = new ArrayList<>();
            if (dialog.isShowing()) {
                dialog.getWindow().getDecorView().findViewsWithText(found, str(name), View.FIND_VIEWS_WITH_TEXT);
            }
            if (!found.isEmpty()) {
                return dialog;
            }
        }
        return null;
    }

    /** The device loses or gets back its network; the system tells the registered receivers. */
    private void network(boolean up) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected info is captured only once, because after a null it could not be read
        // back.
        if (online == null) {
            online = manager.getActiveNetworkInfo();
        }
        shadowOf(manager).setActiveNetworkInfo(up ? online : null);
        // Sent from the hall so its registered receivers see the change, then given 100 ms of
        // looper time.
        hall.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.run(100);
    }

    private void click(Dialog dialog, String button) {
        // Finds the button by resource name inside the dialog. A null dialog throws here.
        dialog.findViewById(id(button)).performClick();
    }

    /** Another MQTT client, which adds what the topic carries from now on to heard. */
    private static MqttClient listen(String topic, List<String> heard) throws Exception {
        // nanoTime makes the client id unique. Memory persistence writes nothing to disk.
        MqttClient ear = new MqttClient(LYIMConstant.brokerUrl(), "host_ear_" + System.nanoTime(), new MemoryPersistence());
        ear.connect();
        // heard is filled from the MQTT callback thread while the test thread reads it, so callers
        // pass a CopyOnWriteArrayList.
        ear.subscribe(topic, (t, message) -> heard.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
        return ear;
    }

    /** Taps the row with this text in the bottom list dialog that is showing. */
    private void pick(String label) {
        // Relies on the bottom list dialog being the latest dialog shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(id("lv_bottom_normal_dialog_listview"));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(list.getAdapter().getItem(i))) {
                // There is no row view to pass, so null is given with position and id both i.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** The Intent the page started for a result; the test answers it, so SdkHost must not build it. */
    private IntentForResult nextForResult() {
        IntentForResult started = shadowOf(hall).getNextStartedActivityForResult(); // Robolectric gives the newest
        // A non-negative request code shows it was started for a result.
        assertTrue(started.requestCode >= 0);
        // Also removes the same Intent from the application's queue, so SdkHost.step never builds
        // the camera, album or settings Activity.
        assertEquals(started.intent, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        return started;
    }

    private static void grant(boolean granted, String... permissions) {
        Application app = RuntimeEnvironment.getApplication();
        if (granted) {
            shadowOf(app).grantPermissions(permissions);
        } else {
            shadowOf(app).denyPermissions(permissions);
        }
    }

    private static void writePhoto(File file) throws Exception {
        // A 40×60 bitmap of one colour, so any decoded scale still has PHOTO at its centre.
        Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(PHOTO);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Whether the ImageView shows this colour in its centre (Glide decodes to RGB 565, hence the margin). */
    private static boolean shows(ImageView view, int rgb) {
        Drawable d = view.getDrawable();
        if (d == null) {
            return false;
        }
        // Draws into an 8×8 bitmap and reads pixel (4,4). Each channel may be off by up to 8. For
        // example, red 20 kept in RGB 565's five bits comes back as a multiple of 8 such as 16.
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, 8, 8);
        d.draw(new Canvas(b));
        int c = b.getPixel(4, 4);
        return Math.abs(Color.red(c) - Color.red(rgb)) < 9 && Math.abs(Color.green(c) - Color.green(rgb)) < 9
                && Math.abs(Color.blue(c) - Color.blue(rgb)) < 9;
    }
}
