/*
 * Drives the Unity bridge under Robolectric with an SdkHost and its server, and checks both SDK
 * state and the JSON messages recorded in UnityPlayer.SENT. Before each call under test a test
 * takes the size of SENT as a mark, then await waits for a message of the expected type sent after
 * that mark to the MeldeVo object's onMessageReceived. setUp resets the database helper singleton
 * and logs out so no earlier session or room remains. tearDown logs out again, finishes the host's
 * activities newest first and calls host.run.
 */
package com;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ilongyuan.global.LYIMConstant;
import com.ilongyuan.inter.LYIMCallback;
import com.ilongyuan.mamager.LYIMUserManager;
import com.ilongyuan.model.IMUser;
import com.meldevo.SdkHost;
import com.meldevo.activity.LiveVoiceMainActivity;
import com.meldevo.activity.WatchLineVoiceFragment;
import com.meldevo.config.Constant;
import com.meldevo.dao.DataBaseHelper;
import com.meldevo.fragment.MainFragment;
import com.meldevo.inf.ConnectionChangeReceiver;
import com.meldevo.inf.ConnectionListener;
import com.meldevo.model.Messages;
import com.meldevo.model.Users;
import com.meldevo.tool.http.JsonReqHandler;
import com.meldevo.tool.http.LineVoiceApi;
import com.meldevo.tool.http.NetException;
import com.meldevo.util.ResUtil;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The Unity bridge as the game calls it: each UnityGCSDK entry point and what Unity receives.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGCSDKTest {
    private SdkHost host;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        SdkHost.startServer();
        host = new SdkHost();
        game = host.game();
        // as a fresh process: no database helper left on an earlier test's Application (see ChatTest)
        Field helper = DataBaseHelper.class.getDeclaredField("instance");
        // The field is not public, so access must be opened first; passing null as the target
        // works because the field is static.
        helper.setAccessible(true);
        helper.set(null, null);
        UnityGCSDK.logout(game); // no session or room left by an earlier test
    }

    @After
    public void tearDown() {
        UnityGCSDK.logout(game);
        // Goes from the last activity back to the first, so the most recently opened one is
        // finished first.
        for (int i = host.activities.size() - 1; i >= 0; i--) {
            host.activities.get(i).get().finish();
        }
        host.run(100);
    }

    @Test
    public void initUnityStoresTheUserAndLogsInToIm() throws Exception {
        // login waits for the type 1003 reply. Code 1 means success, and the checks below trace
        // each argument: the 12 and 40 from login return as anchor level and register days, and
        // the 5 and 7 as the game data's limit level and limit register days.
        JSONObject msg = login("unity_init");
        assertEquals(1, msg.getInt("code"));
        GCSDK sdk = GCSDK.getInstance();
        assertEquals("unity_init", sdk.mUser.getAnchorId());
        assertEquals("unity_init_nick", sdk.mUser.getAnchorName());
        assertEquals("http://avatar/unity_init.png", sdk.mUser.getAvatarAdd());
        assertEquals(12, sdk.mUser.getAnchorLevel());
        assertEquals(40, sdk.mUser.getRegisterDays());
        assertEquals("demo-game", sdk.mUser.getGameKey());
        assertEquals(5, sdk.mGameDataModel.getLimitLevel());
        assertEquals(7, sdk.mGameDataModel.getLimitRegisterDays());
        // The IM client must be connected, with the user id as its client id.
        assertTrue(LYIMConstant.getmClient().isConnected());
        assertEquals("unity_init", LYIMConstant.clientId);
    }

    @Test
    public void initUnityReportsCode0WhenTheBrokerIsUnreachable() throws Exception {
        String broker = System.getProperty("im.broker.url");
        // Port 1 on loopback normally refuses connections, so the IM login fails; initUnity must
        // then report code 0 and leave no client.
        System.setProperty("im.broker.url", "tcp://127.0.0.1:1");
        try {
            assertEquals(0, login("unity_nobroker").getInt("code"));
            assertNull(LYIMConstant.getmClient());
        } finally {
            // Restores the earlier value, or clears it when there was none, so later tests use the
            // normal broker.
            if (broker == null) {
                System.clearProperty("im.broker.url");
            } else {
                System.setProperty("im.broker.url", broker);
            }
        }
    }

    @Test
    public void updateUserInfoUnityChangesTheUserAndTheImProfile() throws Exception {
        login("unity_update");
        // The mark is taken after login so await skips the login reply.
        int mark = UnityPlayer.SENT.size();
        UnityGCSDK.updateUserInfoUnity("http://avatar/new.png", "unity_new_nick", 21, 45);
        assertEquals(1, await(mark, 1005).getInt("code"));
        GCSDK sdk = GCSDK.getInstance();
        assertEquals("http://avatar/new.png", sdk.mUser.getAvatarAdd());
        assertEquals("unity_new_nick", sdk.mUser.getAnchorName());
        assertEquals(21, sdk.mUser.getAnchorLevel());
        assertEquals(45, sdk.mUser.getRegisterDays());
        // Reads the profile back through the IM user manager. Either callback fills answer, which
        // ends the wait; the cast below expects onSuccess to have delivered an IMUser.
        AtomicReference<Object> answer = new AtomicReference<>();
        LYIMUserManager.getInstance().getUserInfoById("unity_update", new LYIMCallback() {
            @Override
            public void onSuccess(Object o) {
                answer.set(o);
            }

            @Override
            public void onFail(Object o) {
                answer.set(o);
            }
        });
        assertTrue(host.until(() -> answer.get() != null, 5000));
        IMUser profile = (IMUser) answer.get();
        assertEquals("unity_new_nick", profile.getNick());
        // The IM profile holds the level as text, so 21 comes back as "21".
        assertEquals("21", profile.getLevel());
        assertEquals("http://avatar/new.png", profile.getAvatar());

        // After logout the same call must still answer with type 1005, but with code 0.
        UnityGCSDK.logout(game);
        mark = UnityPlayer.SENT.size();
        UnityGCSDK.updateUserInfoUnity("http://avatar/late.png", "unity_late_nick", 22, 46);
        assertEquals(0, await(mark, 1005).getInt("code"));
    }

    @Test
    public void getGiftLoveOrderInfoUnityCreatesAnUnpaidOrder() throws Exception {
        login("unity_buyer");
        int mark = UnityPlayer.SENT.size();
        UnityGCSDK.getGiftLoveOrderInfoUnity("love_10", "10 hearts", 10);
        JSONObject msg = await(mark, 1004);
        assertEquals(1, msg.getInt("code"));
        // data arrives as a JSON string inside the message, so it is parsed a second time.
        JSONObject order = new JSONObject(msg.getString("data"));
        assertEquals("unity_buyer", order.getString("userId"));
        assertEquals("demo-game", order.getString("gameKey"));
        assertEquals("love_10", order.getString("productId"));
        assertEquals(10, order.getInt("count"));
        // Creating the order must not charge: the server keeps it at status 0 and the buyer's
        // balance stays 0.
        assertEquals(0, SdkHost.server.orderStatus(order.getString("orderNo")));
        assertEquals(0, SdkHost.server.balanceOf("unity_buyer"));
    }

    @Test
    public void getGiftLoveOrderInfoUnitySendsCode0WhenTheServerRefuses() throws Exception {
        login("unity_buyer0");
        int mark = UnityPlayer.SENT.size();
        // With a count of 0 the server refuses the order, so the reply has code 0 and no data key.
        UnityGCSDK.getGiftLoveOrderInfoUnity("love_0", "no hearts", 0);
        JSONObject msg = await(mark, 1004);
        assertEquals(0, msg.getInt("code"));
        assertFalse(msg.has("data"));
    }

    @Test
    public void showLiveVoiceMainActivityOpensTheHallWithItsReceiver() throws Exception {
        login("unity_hall");
        AtomicInteger reached = new AtomicInteger();
        // Counts connectivity callbacks of either kind, so each broadcast that reaches a listener
        // adds 1.
        ConnectionListener probe = new ConnectionListener() {
            @Override
            public void onChangedConnect() {
                reached.incrementAndGet();
            }

            @Override
            public void onChangedDisConnect() {
                reached.incrementAndGet();
            }
        };
        // Added straight to the receiver's list, and removed in finally so a failed assertion does
        // not leave the probe behind for later tests.
        ConnectionChangeReceiver.getInstance().mListeners.add(probe);
        try {
            UnityGCSDK.showLiveVoiceMainActivity(game, "zh-CN");
            assertTrue(host.until(() -> host.top() instanceof LiveVoiceMainActivity, 5000));
            Activity hall = host.top();
            assertEquals("zh-CN", GCSDK.selectLanguage);
            assertTrue(hall.getFragmentManager().findFragmentById(ResUtil.getId(hall, "fl_view")) instanceof MainFragment);
            assertTrue(GCSDK.getInstance().isActivityRunning);
            // One broadcast while the hall is open reaches the probe once, which shows the
            // receiver is registered.
            connectivityBroadcast();
            assertEquals(1, reached.get());

            hall.finish();
            host.run(200);
            assertTrue(hall.isDestroyed());
            assertFalse(GCSDK.getInstance().isActivityRunning);
            // After the hall is destroyed, a second broadcast must leave the count at 1: the
            // receiver no longer passes events on.
            connectivityBroadcast();
            assertEquals(1, reached.get());
        } finally {
            ConnectionChangeReceiver.getInstance().mListeners.remove(probe);
        }
    }

    @Test
    public void getLiveAnchorAvatarUnityAnswersWhileARoomIsOpen() throws Exception {
        Activity hall = host.openHall("unity_avatar", 10, 30);
        int mark = UnityPlayer.SENT.size();
        UnityGCSDK.getLiveAnchorAvatarUnity();
        // With no room open, the avatar query answers type 1000 with code 0 and no data.
        JSONObject none = await(mark, 1000);
        assertEquals(0, none.getInt("code"));
        assertFalse(none.has("data"));

        // Once room 1004 is open, the same query answers code 1 with that anchor's avatar path.
        openYukisRoom(hall);
        mark = UnityPlayer.SENT.size();
        UnityGCSDK.getLiveAnchorAvatarUnity();
        JSONObject avatar = await(mark, 1000);
        assertEquals(1, avatar.getInt("code"));
        assertTrue(new JSONObject(avatar.getString("data")).getString("avatar").endsWith("/files/avatar/seed-1004.png"));
    }

    @Test
    public void refreshRoomDataFetchesTheOpenRoomAgain() throws Exception {
        Activity hall = host.openHall("unity_refresh", 10, 30);
        openYukisRoom(hall);
        // another user sends hearts: the open room shows them after the game asks for a refresh
        int before = Integer.parseInt(giftCount(hall));
        SdkHost.server.setBalance("unity_fan", 3);
        AtomicReference<String> sent = new AtomicReference<>();
        // The hearts are sent straight to the server as another user for room 1004, outside the
        // open room, so the room's counter can change only when the room data is fetched again.
        LineVoiceApi.sendLove(game, "demo-game", "unity_fan", 1004, "love_1", "heart", 3, new JsonReqHandler(game) {
            @Override
            public void ReqYes(String response) {
                sent.set(response);
            }

            @Override
            public void ReqNo(NetException e, int errorCode) {
                sent.set("failed " + errorCode);
            }
        });
        assertTrue(host.until(() -> sent.get() != null, 5000));
        // The extra run shows the count does not change by itself; only refreshRoomData below
        // brings it to before + 3, for example 12 becomes 15.
        host.run(300);
        assertEquals(before, Integer.parseInt(giftCount(hall)));
        UnityGCSDK.refreshRoomData();
        assertTrue(host.until(() -> Integer.parseInt(giftCount(hall)) == before + 3, 5000));
    }

    @Test
    public void onDestroyLeavesTheRoomAndClearsTheSession() throws Exception {
        Activity hall = host.openHall("unity_destroy", 10, 30);
        int mark = UnityPlayer.SENT.size();
        openYukisRoom(hall);
        // Opening the room must send type 1006 with data "3" before onDestroy is tested.
        await(mark, 1006, "3");
        // Seeds one message row and one user row so the emptying of the tables can be observed.
        DataBaseHelper db = messageTables("unity_destroy");
        mark = UnityPlayer.SENT.size();
        UnityGCSDK.onDestroy(game);
        assertNull(GCSDK.getInstance().mLineAnchorModel);
        assertNull(GCSDK.getInstance().mLineRoomModel);
        assertEquals(0, db.getMessagesDao().countOf());
        assertEquals(0, db.getUserDao().countOf());
        db.close();
        assertNull(LYIMConstant.getmClient());
        // Each await scans from the same mark, so both the "2" and the "4" messages must have been
        // sent after onDestroy, in either order.
        await(mark, 1006, "2");
        await(mark, 1006, "4");
    }

    @Test
    public void logoutClearsTheSessionAndANullActivityChangesNothing() throws Exception {
        login("unity_logout");
        DataBaseHelper db = messageTables("unity_logout");
        // With a null activity, both calls must change nothing: the IM client stays connected and
        // the seeded message row remains.
        UnityGCSDK.onDestroy(null);
        UnityGCSDK.logout(null);
        assertTrue(LYIMConstant.getmClient().isConnected());
        assertEquals(1, db.getMessagesDao().countOf());

        int mark = UnityPlayer.SENT.size();
        // logout with the game activity empties both tables, drops the IM client and sends type
        // 1006 with data "4".
        UnityGCSDK.logout(game);
        assertEquals(0, db.getMessagesDao().countOf());
        assertEquals(0, db.getUserDao().countOf());
        db.close();
        assertNull(LYIMConstant.getmClient());
        await(mark, 1006, "4");
    }

    // ---- helpers

    private JSONObject login(String userId) throws JSONException {
        // The mark is taken before initUnity so its reply is found and earlier replies are
        // ignored.
        int mark = UnityPlayer.SENT.size();
        UnityGCSDK.initUnity(game, false, "demo-game", "token", "channel", userId, "http://avatar/" + userId + ".png",
                userId + "_nick", 12, 40, 5, 7);
        return await(mark, 1003);
    }

    /** The first message of that type (and data, when given) Unity received after mark; fails when none comes. */
    private JSONObject await(int mark, int type) throws JSONException {
        // A null data matches a message of that type whatever its data is.
        return await(mark, type, null);
    }

    private JSONObject await(int mark, int type, String data) throws JSONException {
        AtomicReference<JSONObject> found = new AtomicReference<>();
        // until repeats the check for up to 10000; its result is not used, so a timeout shows up
        // as the assertNotNull failure below.
        host.until(() -> {
            // Holds SENT's lock during the scan, so writers that also lock it cannot append
            // mid-iteration; subList from mark skips older messages.
            synchronized (UnityPlayer.SENT) {
                for (UnityPlayer.Message m : UnityPlayer.SENT.subList(mark, UnityPlayer.SENT.size())) {
                    try {
                        JSONObject o = new JSONObject(m.message);
                        if ("MeldeVo".equals(m.gameObject) && "onMessageReceived".equals(m.method)
                                && o.getInt("type") == type && (data == null || data.equals(o.optString("data")))) {
                            found.set(o);
                            return true;
                        }
                    } catch (JSONException e) {
                        // A message that is not valid JSON fails the wait at once instead of being
                        // skipped.
                        throw new IllegalStateException(e);
                    }
                }
            }
            return false;
        }, 10000);
        assertNotNull("no message of type " + type + " reached Unity", found.get());
        return found.get();
    }

    /** Taps Yuki's row (room 1004) and waits until the watch room shows its counts. */
    private void openYukisRoom(Activity hall) {
        tapRoom(hall, "Yuki");
        // A non-empty count means the watch fragment exists, has its view and has filled its
        // counter.
        assertTrue(host.until(() -> giftCount(hall) != null && !giftCount(hall).isEmpty(), 10000));
    }

    /**
     * A message and a user row in the tables MsgUtil.ClearDB empties (the database of Constant.mContext: Robolectric
     * gives each test a new Application while the Dao classes' shared helper may keep an earlier test's).
     */
    private static DataBaseHelper messageTables(String userId) throws Exception {
        DataBaseHelper db = new DataBaseHelper(Constant.mContext);
        db.getMessagesDao().create(new Messages(userId, "{}", "voice:5004", "text", "1"));
        db.getUserDao().create(new Users(userId + "_nick", userId, "1", ""));
        return db;
    }

    private void connectivityBroadcast() {
        // host.run afterwards lets the broadcast be delivered before the caller checks the probe
        // count.
        game.getApplicationContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.run(100);
    }

    /** Taps the hall row of that anchor as a user would, scrolling the list to it. */
    private void tapRoom(Activity hall, String anchorName) {
        RecyclerView list = (RecyclerView) hall.findViewById(ResUtil.getId(hall, "lv_linevoice_anchor"));
        // Each position is scrolled into view and given a short run before its view holder is
        // read, since only rows on screen have views.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            host.run(40);
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            TextView title = (TextView) row.findViewById(ResUtil.getId(hall, "tv_item_anchor_title"));
            // startsWith lets the title hold more text after the anchor's name.
            if (String.valueOf(title.getText()).startsWith(anchorName)) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row of " + anchorName + " in the hall");
    }

    private static WatchLineVoiceFragment watchRoom(Activity hall) {
        // The watch room fragment is looked up by its class name, used as its tag.
        return (WatchLineVoiceFragment) hall.getFragmentManager().findFragmentByTag(WatchLineVoiceFragment.class.getName());
    }

    private static String giftCount(Activity hall) {
        WatchLineVoiceFragment room = watchRoom(hall);
        // null until the room fragment exists and has created its view; openYukisRoom polls on
        // this.
        if (room == null || room.getView() == null) {
            return null;
        }
        TextView count = (TextView) room.getView().findViewById(ResUtil.getId(hall, "tv_listen_voice_collect_num"));
        return String.valueOf(count.getText());
    }
}
