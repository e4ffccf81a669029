/*
 * Robolectric tests of the chat in the live-voice rooms. Each room test opens the SDK's screens
 * through SdkHost and uses a Peer, a plain MQTT client on the same broker, as the other user. The
 * tests then check three things: what the peer receives, what MessageDao has stored, and which
 * rows the ChatAdapter shows. The remaining tests call the word filter, the message and user
 * stores, the topic helpers and the message JSON envelope directly. freshProcess runs before every
 * test, and the helpers at the end look views up by resource name through ResUtil.
 */
package com.meldevo;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.GCSDK;
import com.UnityGCSDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ilongyuan.global.LYIMConstant;
import com.ilongyuan.model.IMUser;
import com.meldevo.activity.CreateLineVoiceFragment;
import com.meldevo.activity.MyLineVoiceFragment;
import com.meldevo.activity.WatchLineVoiceFragment;
import com.meldevo.adapter.ChatAdapter;
import com.meldevo.dao.DataBaseHelper;
import com.meldevo.dao.MessageDao;
import com.meldevo.dao.UsersDao;
import com.meldevo.model.Messages;
import com.meldevo.model.VoiceMessageModel;
import com.meldevo.tool.msg.MessageManager;
import com.meldevo.tool.sendGift.GiftFrameLayout;
import com.meldevo.tool.sensitive.SensitivewordFilter;
import com.meldevo.util.HelpUtil;
import com.meldevo.util.MsgUtil;
import com.meldevo.util.ResUtil;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chat in the watch room (1006 Minji) and in the user's own room, against the broker, with a second MQTT user. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class ChatTest {
    /**
     * Room topic that the watch-room peers publish and subscribe on, and that the store is queried
     * with for that room.
     */
    private static final String WATCH = "voice:5006";
    /**
     * hall is the activity the current room screen lives in; it is replaced when the screen is
     * reopened after the SDK closes it.
     */
    private final SdkHost host = new SdkHost();
    private Activity hall;

    /**
     * All test classes share one JVM: start as a fresh process would, with no room open and no database helper (nor
     * the message manager's Dao objects on it) left on an earlier test's Application. Robolectric gives each test a
     * new Application with its own files, and MsgUtil.ClearDB clears those of the current one; on a device they are
     * the same.
     */
    @Before
    public void freshProcess() throws Exception {
        // With both room models cleared, no room counts as open when a test starts.
        GCSDK.getInstance().mLineAnchorModel = null;
        GCSDK.getInstance().mLineRoomModel = null;
        // Sets the static field named instance on each class to null by reflection; if either
        // field is renamed, getDeclaredField throws NoSuchFieldException and every test in the
        // class fails here.
        for (Class<?> singleton : List.of(DataBaseHelper.class, MessageManager.class)) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    // ------------------------------------------------------------------ chat in the rooms

    @Test
    public void watchRoomSendsFilteredMessage() throws Exception {
        try (Peer peer = new Peer("chat_peer1", "Peer One", WATCH)) {
            View room = openWatch("chat_v1", peer).getView();
            // Counted before the empty send, so the test can show that the send stores nothing.
            int stored = store().getMsgByTopicAndPage(WATCH, 0L, 100L).size();
            // With the input still empty, the tap must only raise the watch room's empty-message
            // toast.
            view(room, "tv_listen_voice_send_text_btn").performClick();
            assertEquals(hall.getString(ResUtil.getStringId(hall, "tip_send_empty_msg")), ShadowToast.getTextOfLatestToast());
            assertEquals(stored, store().getMsgByTopicAndPage(WATCH, 0L, 100L).size());

            // The filter matches regardless of case, and the starred word keeps its four-letter
            // length.
            sendTyped(room, "you Shit head");
            // Beyond the peer receiving the starred text, assertSent also checks the list row and
            // the stored copy.
            assertSent(peer, room, "chat_v1", "you **** head", WATCH);
        }
    }

    /** "Keep listening" closes the SDK's screen; back in the room its rows come from the store as they were live. */
    @Test
    public void watchRoomHistoryShowsRowsAsTheyWereLive() throws Exception {
        try (Peer anchor = new Peer("anchor_ko_1", "Minji", WATCH)) {
            View room = openWatch("chat_v6", anchor).getView();
            sendTyped(room, "hi all");
            assertTrue(host.until(() -> "hi all".equals(lastRow(room).getContent()), 10000));
            anchor.say("text", "welcome", 0);
            assertTrue(host.until(() -> "welcome".equals(lastRow(room).getContent()), 10000));
            List<String> live = textRows(room);
            // The user's own row is type 7 with the nick set by openHall's flow, and the peer's
            // row is type 6 with its profile nick; textRows drops every other row type.
            assertEquals(List.of("7 chat_v6_nick hi all", "6 Minji welcome"), live);

            // Closing asks for confirmation; pressing positiveButton on the latest dialog leaves
            // the room, and the hall activity must then be destroyed.
            view(room, "iv_title_close").performClick();
            view(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "positiveButton").performClick();
            assertTrue(host.until(hall::isDestroyed, 5000));
            // Reopens the main screen from the first activity that host still holds, then waits
            // until a different top activity shows fl_living.
            UnityGCSDK.showLiveVoiceMainActivity(host.activities.get(0).get(), "en");
            assertTrue(host.until(() -> host.top() != hall && view(host.top().getWindow().getDecorView(), "fl_living") != null, 10000));
            hall = host.top();
            // the room data does not come (server out of reach) before someone joins
            System.setProperty("live.api.base", "http://127.0.0.1:1");
            // The peer joins only after the API base is unreachable, so the two rows can come only
            // from the local store.
            try (Peer other = new Peer("chat_peer7", "Peer Seven", WATCH)) {
                view(hall.getWindow().getDecorView(), "fl_living").performClick();
                assertTrue(host.until(() -> {
                    Fragment f = hall.getFragmentManager().findFragmentByTag(WatchLineVoiceFragment.class.getName());
                    return f != null && f.getView() != null && textRows(f.getView()).size() == 2;
                }, 10000));
                View again = hall.getFragmentManager().findFragmentByTag(WatchLineVoiceFragment.class.getName()).getView();
                assertEquals(live, textRows(again));
                // Once the join notice's bracketed row appears, the reopened room is shown to
                // still take live messages even without room data.
                other.notice("join");
                assertTrue(host.until(() -> "[Peer Seven]".equals(lastRow(again).getNick()), 10000));
            } finally {
                // Restored in finally so that later tests reach the test server again.
                System.setProperty("live.api.base", SdkHost.server.baseUrl());
            }
        }
    }

    @Test
    public void anchorRoomSendsFilteredMessage() throws Exception {
        View room = openMyRoom("chat_anchor").getView();
        // The anchor's topic is TOPIC_VOICE plus the IM group id of the room just created, so the
        // peer subscribes where this room publishes.
        String topic = LYIMConstant.TOPIC_VOICE + GCSDK.getInstance().mLineAnchorModel.getImGroupId();
        try (Peer peer = new Peer("chat_peer2", "Peer Two", topic)) {
            view(room, "tv_listen_voice_send_text_btn").performClick();
            // The anchor room's empty-send toast uses tip_no_content, not the watch room's
            // tip_send_empty_msg.
            assertEquals(hall.getString(ResUtil.getStringId(hall, "tip_no_content")), ShadowToast.getTextOfLatestToast());

            // Only the listed prefix is starred, which leaves "ING", as
            // filterStarsListedWordsByMatchType shows for match type 1.
            sendTyped(room, "FUCKING great");
            VoiceMessageModel row = assertSent(peer, room, "chat_anchor", "****ING great", topic);
            // In the user's own room, the own text row is type 6, whereas the watch room gives the
            // user's own rows type 7.
            assertEquals(6, row.getMessageType());
        }
    }

    @Test
    public void watchRoomShowsOthersMessagesNoticesAndHearts() throws Exception {
        try (Peer peer = new Peer("chat_peer3", "Peer Three", WATCH)) {
            View room = openWatch("chat_v3", peer).getView();
            int listeners = number(room, "tv_listen_voice_listen_num");
            // A join notice raises the listener count by one and appends a type-4 row: its nick is
            // the peer's name in brackets and its content is the enter-room string.
            peer.notice("join");
            assertTrue(host.until(() -> number(room, "tv_listen_voice_listen_num") == listeners + 1
                    && "[Peer Three]".equals(lastRow(room).getNick()), 10000));
            assertEquals(4, lastRow(room).getMessageType());
            assertEquals(hall.getString(ResUtil.getStringId(hall, "tv_linevoice_text_enterroom")), lastRow(room).getContent());

            // The row shows the nick from the profile that Peer published retained, and the same
            // nick is saved in UsersDao under the peer's client id.
            peer.say("text", "hello room", 0);
            assertTrue(host.until(() -> "hello room".equals(lastRow(room).getContent()), 10000));
            assertEquals("Peer Three", lastRow(room).getNick());
            assertEquals("Peer Three", new UsersDao(hall).queryByClientId("chat_peer3").get(0).getName());
            // Page offset 0 with size 1 is the newest stored row, following the order
            // storePagesNewestFirstEachPageOldestFirst checks.
            Messages saved = store().getMsgByTopicAndPage(WATCH, 0L, 1L).get(0);
            assertEquals("chat_peer3", saved.getClientId());
            assertEquals("hello room", MsgUtil.ConvertJsonToMsg(saved.getContent()));

            int hearts = number(room, "tv_listen_voice_collect_num");
            // A heart message with count 3 raises the collect count by 3 and shows the gift banner
            // with the sender's nick.
            peer.say("heart", "", 3);
            GiftFrameLayout banner = (GiftFrameLayout) view(room, "gift_layout1");
            assertTrue(host.until(() -> number(room, "tv_listen_voice_collect_num") == hearts + 3 && banner.isShowing(), 10000));
            assertEquals("Peer Three", banner.getSendModel().getNickname());

            // A quit notice brings the listener count back to where it was before the join.
            peer.notice("quit");
            assertTrue(host.until(() -> number(room, "tv_listen_voice_listen_num") == listeners, 10000));
        }
    }

    @Test
    public void pullToRefreshLoadsOlderMessagesTenAtATime() throws Exception {
        // The store is emptied so that the watch topic holds only the 25 seeded rows.
        MsgUtil.ClearDB();
        IMUser old = new IMUser("Peer Four", "3", "");
        old.setId("chat_peer4");
        // The user is saved so that rows from chat_peer4 can show the nick "Peer Four".
        new UsersDao(RuntimeEnvironment.getApplication()).add(HelpUtil.changUser(old));
        MessageDao dao = new MessageDao(RuntimeEnvironment.getApplication());
        // Every seeded row is 3600 before server time plus i, so i orders the rows and all of them
        // sort before anything sent live.
        long t = MsgUtil.getServerTime() - 3600;
        for (int i = 1; i <= 25; i++) { // every fifth one the user's own, as the room saves what the user sends
            // Rows 5, 10, 15, 20 and 25 carry the user's own client id; the others carry
            // chat_peer4's.
            dao.add(new Messages(i % 5 == 0 ? "chat_v4" : "chat_peer4", MessageManager.setJsonContent("ch", "old " + i, "text", "1.0", 0), WATCH, "7", (t + i) + ""));
        }
        try (Peer peer = new Peer("chat_peer5", "Peer Five", WATCH)) {
            View room = openWatch("chat_v4", peer).getView();
            // Opening shows only the newest ten, 16 to 25; row 25 is the user's own, so the last
            // row shows chat_v4_nick.
            assertEquals(range(16, 25), texts(room));
            assertEquals("chat_v4_nick", lastRow(room).getNick());
            // what arrives meanwhile is stored too and must not shift the pages
            peer.say("text", "live", 0);
            assertTrue(host.until(() -> "live".equals(lastRow(room).getContent()), 10000));
            // The join is followed by a quit so that the quit's effect, lowering the count by one,
            // can be seen; want lists no row for the quit.
            peer.notice("join");
            assertTrue(host.until(() -> "[Peer Five]".equals(lastRow(room).getNick()), 10000));
            int listeners = number(room, "tv_listen_voice_listen_num");
            peer.notice("quit");
            assertTrue(host.until(() -> number(room, "tv_listen_voice_listen_num") == listeners - 1, 10000));

            // The first refresh puts the ten next older rows, 6 to 15, ahead of 16 to 25, while
            // the live text and the join row stay at the end. For that to hold, the offset must
            // count only rows loaded from history.
            refresh(room);
            List<String> want = range(6, 25);
            want.add("live");
            want.add(hall.getString(ResUtil.getStringId(hall, "tv_linevoice_text_enterroom")));
            assertEquals(want, texts(room));
            // chatRow 0 is "old 6" from chat_peer4, so the stored user supplies the nick.
            assertEquals("Peer Four", chatRow(room, 0).getNick());
            // Only five older rows remain, so the second refresh adds 1 to 5; the third finds
            // nothing and leaves the list as it was.
            refresh(room);
            want.addAll(0, range(1, 5));
            assertEquals(want, texts(room));
            refresh(room);
            assertEquals(want, texts(room));
        }
    }

    // ------------------------------------------------------------------ word filter, message store and message content

    @Test
    public void filterStarsListedWordsByMatchType() {
        SensitivewordFilter filter = SensitivewordFilter.getInstance(RuntimeEnvironment.getApplication());
        // Match type 1 stars the shorter listed word inside "fucking", leaving "ing"; type 2 stars
        // all seven letters.
        assertEquals("****ing ok", filter.replaceSensitiveWord("fucking ok", 1, "*"));
        assertEquals("******* ok", filter.replaceSensitiveWord("fucking ok", 2, "*"));
        // Matching ignores case, and the punctuation between words is left as it is.
        assertEquals("****, *****!", filter.replaceSensitiveWord("SHIT, BiTcH!", 1, "*"));
        // Neither word is starred under type 2, empty input stays empty and null input returns
        // null.
        assertEquals("shiny bit", filter.replaceSensitiveWord("shiny bit", 2, "*"));
        assertEquals("", filter.replaceSensitiveWord("", 1, "*"));
        assertNull(filter.replaceSensitiveWord(null, 1, "*"));
    }

    @Test
    public void storePagesNewestFirstEachPageOldestFirst() {
        // Clearing first leaves only the rows added below; every topic gets 12 rows with times 1
        // to 12.
        MsgUtil.ClearDB();
        Application app = RuntimeEnvironment.getApplication();
        MessageDao dao = new MessageDao(app);
        for (int i = 1; i <= 12; i++) {
            dao.add(new Messages("a", "m" + i, "voice:1", "7", i + ""));
            dao.add(new Messages("a", "x" + i, "voice:2", "7", i + ""));
        }
        // Offset 0 with size 10 returns the newest ten, m3 to m12, in oldest-first order; offset
        // 10 gives the last two, and offset 12 or an unknown topic gives an empty list.
        assertEquals(List.of("m3", "m4", "m5", "m6", "m7", "m8", "m9", "m10", "m11", "m12"), contents(dao.getMsgByTopicAndPage("voice:1", 0L, 10L)));
        assertEquals(List.of("m1", "m2"), contents(dao.getMsgByTopicAndPage("voice:1", 10L, 10L)));
        assertTrue(dao.getMsgByTopicAndPage("voice:1", 12L, 10L).isEmpty());
        assertTrue(dao.getMsgByTopicAndPage("voice:3", 0L, 10L).isEmpty());
        Messages m = dao.getMsgByTopicAndPage("voice:1", 0L, 1L).get(0);
        // update writes the changed state back, which the next query then reads as "2".
        m.setMsgState("2");
        dao.update(m);
        assertEquals("2", dao.getMsgByTopicAndPage("voice:1", 0L, 1L).get(0).getMsgState());

        // Users can be added, queried and deleted by client id; after the delete, the query
        // returns an empty list.
        UsersDao users = new UsersDao(app);
        IMUser im = new IMUser("Nick", "4", "av");
        im.setId("chat_stored");
        users.add(HelpUtil.changUser(im));
        assertEquals("Nick", users.queryByClientId("chat_stored").get(0).getName());
        users.delUserByClientId("chat_stored");
        assertTrue(users.queryByClientId("chat_stored").isEmpty());

        // a conversation of a and b, newest first, the same on each call
        dao.add(new Messages("a", "to b", "chat:b", "7", "20"));
        dao.add(new Messages("b", "to a", "chat:a", "7", "21"));
        dao.add(new Messages("c", "to a", "chat:a", "7", "22"));
        assertEquals(List.of("to a", "to b"), contents(dao.getMsgByTopicAndClient("chat:", "b", "a")));
        assertEquals(List.of("to a", "to b"), contents(dao.getMsgByTopicAndClient("chat:", "b", "a")));

        // ClearDB also empties voice:2, which the earlier queries never touched.
        MsgUtil.ClearDB();
        assertTrue(dao.getMsgByTopicAndPage("voice:2", 0L, 10L).isEmpty());
    }

    @Test
    public void topicIds() {
        // As these cases show, topic2Id returns the part after the last colon and an empty string
        // for null. topic2Type returns the part before the last colon, and an empty string when
        // there is no colon.
        assertEquals("5006", HelpUtil.topic2Id("voice:5006"));
        assertEquals("15", HelpUtil.topic2Id("chatroom:538:15"));
        assertEquals("", HelpUtil.topic2Id(null));
        assertEquals("chatroom:538", HelpUtil.topic2Type("chatroom:538:15"));
        assertEquals("", HelpUtil.topic2Type("voice"));
    }

    @Test
    public void jsonContentCarriesHeartCountOnlyForHearts() {
        // The envelope has version at the top and data.server as the channel; data.content holds
        // msg, msgType and, for hearts only, heartCount.
        JSONObject heart = JSON.parseObject(MessageManager.setJsonContent("ch1", "", "heart", "1.0", 3));
        assertEquals("1.0", heart.getString("version"));
        assertEquals("ch1", heart.getJSONObject("data").getString("server"));
        assertEquals(3, heart.getJSONObject("data").getJSONObject("content").getIntValue("heartCount"));
        JSONObject text = JSON.parseObject(MessageManager.setJsonContent("ch1", "hi", "text", "1.0", 3)).getJSONObject("data").getJSONObject("content");
        assertEquals("hi", text.getString("msg"));
        assertEquals("text", text.getString("msgType"));
        // A text message built with a count of 3 still gets no heartCount key.
        assertFalse(text.containsKey("heartCount"));
    }

    @Test
    public void msgUtilReadsTheEnvelopeOrFallsBackToTheText() {
        String heart = MessageManager.setJsonContent("ch", "x", "heart", "1.0", 7);
        // The spaces around the JSON show that the converters trim before parsing.
        String text = " " + MessageManager.setJsonContent("ch", "hey", "text", "1.0", 0) + " ";
        assertEquals("hey", MsgUtil.ConvertJsonToMsg(text));
        assertEquals("text", MsgUtil.ConvertJsonToMsgType(text));
        assertEquals("7", MsgUtil.ConvertJsonToHeartCount(heart));
        // Content that is not a heart reads as a heart count of "0".
        assertEquals("0", MsgUtil.ConvertJsonToHeartCount(text));
        // Plain text that is not JSON comes back trimmed.
        assertEquals("plain", MsgUtil.ConvertJsonToMsg("  plain "));
        String notice = "{\"action\":\"join\",\"senderId\":\"a\"}";
        // JSON without the chat envelope, such as a join notice, comes back unchanged as both type
        // and message.
        assertEquals(notice, MsgUtil.ConvertJsonToMsgType(notice));
        assertEquals(notice, MsgUtil.ConvertJsonToMsg(notice));
    }

    // ------------------------------------------------------------------ helpers

    /** The other user in the room: a plain paho client that speaks the IM replacement's wire format. */
    private static class Peer implements AutoCloseable {
        final String id;
        final String topic;
        final MqttClient client;
        /**
         * Every message on the room topic is queued here, including those the SDK sends and the
         * peer's own.
         */
        final BlockingQueue<JSONObject> got = new LinkedBlockingQueue<>();

        Peer(String id, String nick, String topic) throws Exception {
            this.id = id;
            this.topic = topic;
            // A random client id keeps peers from clashing on the broker, where a second
            // connection with the same id would drop the first; MemoryPersistence writes no files.
            client = new MqttClient(LYIMConstant.brokerUrl(), "peer_" + UUID.randomUUID(), new MemoryPersistence());
            client.connect();
            JSONObject profile = new JSONObject();
            profile.put("id", id);
            profile.put("nick", nick);
            profile.put("level", "9");
            profile.put("avatar", "");
            // The profile is published retained with QoS 1, so any later subscriber to the profile
            // topic still gets this nick and level.
            client.publish(LYIMConstant.TOPIC_PROFILE + id, profile.toJSONString().getBytes(StandardCharsets.UTF_8), 1, true);
            // Payloads are decoded as UTF-8 and parsed as JSON; a payload that fails to parse
            // throws inside the callback and is not queued.
            client.subscribe(topic, 1, (t, m) -> got.add(JSON.parseObject(new String(m.getPayload(), StandardCharsets.UTF_8))));
        }

        void say(String msgType, String text, int hearts) throws Exception {
            // Chat messages go out under the peer's own client id, with the envelope that
            // setJsonContent builds.
            send(id, MessageManager.setJsonContent("ch", text, msgType, "1.0", hearts));
        }

        void notice(String action) throws Exception {
            // Notices go out under the system client id, with the action and the peer's id as
            // senderId.
            send(LYIMConstant.SYSTEM_CLIENT_ID, "{\"action\":\"" + action + "\",\"senderId\":\"" + id + "\"}");
        }

        private void send(String sender, String content) throws Exception {
            JSONObject o = new JSONObject();
            o.put("clientId", sender);
            // from is always the peer's id, while clientId is the sender, which is the system id
            // for notices.
            o.put("from", id);
            o.put("msgId", UUID.randomUUID().toString());
            o.put("channelType", 4);
            o.put("content", content);
            // The timestamp is in whole seconds.
            o.put("timeStamp", System.currentTimeMillis() / 1000);
            client.publish(topic, o.toJSONString().getBytes(StandardCharsets.UTF_8), 1, false);
        }

        /** Lets the SDK run until this user got a message that matches; takes it and those before it. */
        JSONObject next(SdkHost host, Predicate<JSONObject> match) {
            // A one-slot array lets the lambda hand the match back to the caller.
            JSONObject[] found = new JSONObject[1];
            assertTrue("nothing matching on " + topic, host.until(() -> {
                // Polls until a match is found or the queue is empty; messages that do not match
                // are removed and lost, so a later call cannot see them.
                for (JSONObject o; found[0] == null && (o = got.poll()) != null; ) {
                    found[0] = match.test(o) ? o : null;
                }
                return found[0] != null;
            }, 20000));
            return found[0];
        }

        @Override
        public void close() throws Exception {
            // Paho's close fails while the client is still connected, so disconnect must come
            // first.
            client.disconnect();
            client.close();
        }
    }

    /** Opens the hall as user, taps Minji's room and waits until the user has joined and the room data is in. */
    private Fragment openWatch(String user, Peer peer) throws Exception {
        // The test server is started before openHall, which opens the hall as the given user.
        SdkHost.startServer();
        hall = host.openHall(user, 10, 30);
        RecyclerView list = (RecyclerView) hall.findViewById(ResUtil.getId(hall, "lv_linevoice_anchor"));
        // Only the children the RecyclerView has laid out are checked, and each row titled
        // "Minji's Room" is tapped.
        for (int i = 0; i < list.getChildCount(); i++) {
            if ("Minji's Room".equals(((TextView) view(list.getChildAt(i), "tv_item_anchor_title")).getText().toString())) {
                list.getChildAt(i).performClick();
            }
        }
        // The user counts as joined once the peer sees a system notice whose content contains the
        // user's id.
        peer.next(host, o -> LYIMConstant.SYSTEM_CLIENT_ID.equals(o.getString("clientId")) && o.getString("content").contains(user));
        Fragment room = hall.getFragmentManager().findFragmentByTag(WatchLineVoiceFragment.class.getName());
        // The fragment must be visible with a listener count above zero before the room data
        // counts as loaded.
        assertTrue(host.until(() -> room.isVisible() && number(room.getView(), "tv_listen_voice_listen_num") > 0, 10000));
        return room;
    }

    /** Opens the hall as user and creates a room on the create page; returns my live room. */
    private Fragment openMyRoom(String user) {
        SdkHost.startServer();
        hall = host.openHall(user, 10, 30);
        // Sets the user's avatar and the nick user + "_nick", which is the nick that own rows are
        // checked against.
        UnityGCSDK.updateUserInfoUnity(SdkHost.server.baseUrl() + "/files/avatar/seed-1004.png", user + "_nick", 10, 30);
        view(hall.getWindow().getDecorView(), "rl_linevoice_footer_startLinevoice").performClick();
        assertTrue(host.until(() -> {
            Fragment f = hall.getFragmentManager().findFragmentByTag(CreateLineVoiceFragment.class.getName());
            return f != null && f.isVisible();
        }, 10000));
        host.run(300); // the page builds its RxPermissions 100 ms after it opens
        View page = hall.getWindow().getDecorView();
        ((EditText) view(page, "et_create_linevoice_info")).setText("chat test");
        // RECORD_AUDIO is granted just before the create tap.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        view(page, "rl_create_Linevoice").performClick();
        // myRoom returns null until the fragment is added, hence the null check before isVisible.
        assertTrue(host.until(() -> myRoom() != null && myRoom().isVisible(), 15000));
        return myRoom();
    }

    private Fragment myRoom() {
        return hall.getFragmentManager().findFragmentByTag(MyLineVoiceFragment.class.getName());
    }

    private void sendTyped(View room, String text) {
        ((EditText) view(room, "ilong_ac_send_message_et")).setText(text);
        view(room, "tv_listen_voice_send_text_btn").performClick();
    }

    /** The other user got the filtered text, the store has it as sent and the list shows it as the user's own row. */
    private VoiceMessageModel assertSent(Peer peer, View room, String user, String filtered, String topic) throws Exception {
        // The peer skips messages until it finds one whose clientId is the user, so the join
        // notice earlier on the topic is dropped.
        JSONObject got = peer.next(host, o -> user.equals(o.getString("clientId")));
        assertEquals(filtered, MsgUtil.ConvertJsonToMsg(got.getString("content")));
        assertEquals("text", MsgUtil.ConvertJsonToMsgType(got.getString("content")));
        assertTrue(host.until(() -> filtered.equals(lastRow(room).getContent()), 5000));
        assertEquals(user + "_nick", lastRow(room).getNick());
        Messages saved = store().getMsgByTopicAndPage(topic, 0L, 1L).get(0);
        assertEquals(user, saved.getClientId());
        assertEquals(filtered, MsgUtil.ConvertJsonToMsg(saved.getContent()));
        // A sent message is stored with state "1".
        assertEquals("1", saved.getMsgState());
        return lastRow(room);
    }

    /**
     * The layout's private mListener field is read by reflection and called as a swipe would call
     * it, which depends on that support-library field name. host then runs for 100 ms so the older
     * page can load.
     */
    private void refresh(View room) throws Exception {
        SwipeRefreshLayout srl = (SwipeRefreshLayout) view(room, "srl_listen_voice_message_list");
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(srl)).onRefresh();
        host.run(100);
    }

    private MessageDao store() {
        // A new MessageDao is built on the hall for each call.
        return new MessageDao(hall);
    }

    /** The list's message rows (time dividers left out), top to bottom. */
    private static List<String> texts(View room) {
        List<String> out = new ArrayList<>();
        for (Object o : chat(room).getDatas()) {
            if (((VoiceMessageModel) o).getMessageType() != 5) {
                out.add(((VoiceMessageModel) o).getContent());
            }
        }
        return out;
    }

    /** The list's text rows as "type nick content". */
    private static List<String> textRows(View room) {
        List<String> out = new ArrayList<>();
        for (Object o : chat(room).getDatas()) {
            VoiceMessageModel m = (VoiceMessageModel) o;
            // Only types 6 and 7 count as text rows; join rows of type 4 and time dividers are
            // left out.
            if (m.getMessageType() == 6 || m.getMessageType() == 7) {
                out.add(m.getMessageType() + " " + m.getNick() + " " + m.getContent());
            }
        }
        return out;
    }

    /**
     * i counts down only on rows that are not dividers; null is returned when the list has fewer
     * message rows than i + 1.
     */
    private static VoiceMessageModel chatRow(View room, int i) {
        for (Object o : chat(room).getDatas()) {
            if (((VoiceMessageModel) o).getMessageType() != 5 && i-- == 0) {
                return (VoiceMessageModel) o;
            }
        }
        return null;
    }

    /**
     * Both ends are included; for example, range(16, 25) gives ten strings.
     */
    private static List<String> range(int from, int to) {
        List<String> out = new ArrayList<>();
        for (int i = from; i <= to; i++) {
            out.add("old " + i);
        }
        return out;
    }

    private static List<String> contents(List<Messages> list) {
        List<String> out = new ArrayList<>();
        for (Messages m : list) {
            out.add(m.getContent());
        }
        return out;
    }

    private static ChatAdapter chat(View room) {
        return (ChatAdapter) ((RecyclerView) room.findViewById(ResUtil.getId(room.getContext(), "rv_listen_voice_message_list"))).getAdapter();
    }

    private static VoiceMessageModel lastRow(View room) {
        List<Object> all = chat(room).getDatas();
        // An empty list yields a blank model, so the predicates polled by host.until can call
        // getContent before the first row arrives.
        return all.isEmpty() ? new VoiceMessageModel(0, 0) : (VoiceMessageModel) all.get(all.size() - 1);
    }

    private static int number(View room, String id) {
        // The text is trimmed, and parseInt throws if the view holds anything but a number.
        return Integer.parseInt(((TextView) view(room, id)).getText().toString().trim());
    }

    private static View view(View root, String id) {
        // Resolves the id by name in the root's context; findViewById returns null when the view
        // is absent, which the fl_living check depends on.
        return root.findViewById(ResUtil.getId(root.getContext(), id));
    }
}
