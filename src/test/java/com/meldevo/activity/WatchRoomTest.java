/*
 * Robolectric tests that drive a listener's room from the hall, run against the local server that
 * SdkHost starts. Each room test first calls openRoom, which taps the anchor's row and waits until
 * the room has loaded and no HTTP answer is still pending. A second MQTT client, peer, either
 * listens on a room topic (its messages collect in heard) or publishes messages as the anchor.
 * Messages sent to the game are checked by remembering the size of UnityPlayer.SENT before an
 * action and searching only what was added after it. The shared mLineAnchorModel on the GCSDK
 * singleton is cleared before and after each test. The last test builds a chat list on its own,
 * without any room.
 */
package com.meldevo.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.GCSDK;
import com.UnityGCSDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ilongyuan.global.LYIMConstant;
import com.loopj.android.http.AsyncHttpClient;
import com.meldevo.SdkHost;
import com.meldevo.adapter.ChatAdapter;
import com.meldevo.config.VoiceConstant;
import com.meldevo.model.VoiceMessageModel;
import com.meldevo.tool.http.HttpUtil;
import com.meldevo.tool.msg.MessageManager;
import com.meldevo.tool.sendGift.GiftFrameLayout;
import com.meldevo.util.ResUtil;
import com.meldevo.util.TimeDateUtils;
import com.meldevo.widget.FullyLinearLayoutManager;
import com.unity3d.player.UnityPlayer;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Watching someone else's room (WatchLineVoiceFragment and its chat list) as a listener. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class WatchRoomTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own host.
     */
    private final SdkHost host = new SdkHost();
    /**
     * Set by openRoom; tearDown finishes it if it is still open.
     */
    private Activity hall;
    /**
     * Only set by listen, so it stays null in tests that never call it, and tearDown skips it
     * then.
     */
    private MqttClient peer;
    /**
     * Paho delivers messages on its own thread while the test thread reads this list through
     * heartsHeard and the until waits, hence a copy-on-write list.
     */
    private final List<JSONObject> heard = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        SdkHost.startServer();
        // A model left over from an earlier test would make the hall treat this user as already in
        // a room.
        GCSDK.getInstance().mLineAnchorModel = null;
    }

    @After
    public void tearDown() throws Exception {
        // Paho refuses to close a client that is still connected, so disconnect comes first.
        if (peer != null) {
            peer.disconnect();
            peer.close();
        }
        // The isFinishing check avoids a second finish; the short run lets the finish take effect
        // before the next test starts.
        if (hall != null && !hall.isFinishing()) {
            hall.finish();
            host.run(100);
        }
        // The singleton outlives the test, so the current room and any room-data listener
        // registered on it are dropped here.
        GCSDK.getInstance().mLineAnchorModel = null;
        GCSDK.getInstance().setRefreshRoomDataListener(null);
    }

    @Test
    public void openingRoomPlaysJoinsAndFillsRoomDataAndRefreshes() throws Exception {
        // Only messages added after this point belong to this test.
        int sent = UnityPlayer.SENT.size();
        // The count is read from the server before the join, so the join itself accounts for the
        // +1 below.
        int listeners = roomData(1001, "watch_open").getIntValue("active");
        View room = openRoom("watch_open", 7, "Alice");

        assertTrue(ShadowToast.showedToast(str("tip_joinroom_suc")));
        // The join is reported to the game as type 1006 with data "3".
        assertTrue(UnityPlayer.SENT.subList(sent, UnityPlayer.SENT.size()).toString().contains("\"data\":\"3\",\"type\":1006"));
        JSONObject data = roomData(1001, "watch_open");
        // The expression is evaluated left to right: with 4 listeners before, 4 + 1 gives 5, then
        // + "" gives "5".
        assertEquals(listeners + 1 + "", text(room, "tv_listen_voice_listen_num"));
        assertEquals(data.getString("roomGiftNum"), text(room, "tv_listen_voice_collect_num"));
        assertEquals(str("btn_collect"), text(room, "tv_listen_voice_collect_btn"));

        // The new balance only shows once refreshRoomData makes the room fetch its data again.
        SdkHost.server.setBalance("watch_open", 9);
        UnityGCSDK.refreshRoomData();
        assertTrue(host.until(() -> text(room, "tv_listen_voice_send_gift_num").equals("x9"), 5000));
    }

    @Test
    public void heartTapsCountAtOnceAndGoToServerAsOneSendPerBatch() throws Exception {
        View room = openRoom("watch_hearts", 5, "Alice");
        // The room's messages are heard on this topic, so the heart batch sent to the room can be
        // checked.
        listen("voice:5001");
        View heart = view(room, "rl_listen_voice_send_gift");
        int roomHearts = Integer.parseInt(text(room, "tv_listen_voice_collect_num"));

        // The first tap shows the gift banner at once, before anything reaches the server.
        heart.performClick();
        GiftFrameLayout banner = (GiftFrameLayout) view(room, "gift_layout1");
        assertTrue(banner.isShowing());
        assertEquals("watch_hearts_nick", text(banner, "gift_usernickname_tv"));
        host.run(300);
        heart.performClick();
        heart.performClick();
        // With 5 hearts, three taps leave x2 locally, and the room's count rises by 3 without
        // waiting for the server.
        assertEquals("x2", text(room, "tv_listen_voice_send_gift_num"));
        assertEquals(roomHearts + 3 + "", text(room, "tv_listen_voice_collect_num"));

        // spent elsewhere meanwhile: the balance the server answers is what shows
        SdkHost.server.setBalance("watch_hearts", 4);
        assertTrue(host.until(() -> text(banner, "animation_num").equals("3"), 8000));
        assertTrue(host.until(() -> lastChatText(room).equals("watch_hearts_nick gave Alice 3 hearts")
                && text(room, "tv_listen_voice_send_gift_num").equals("x1"), 8000));
        assertEquals(1, SdkHost.server.balanceOf("watch_hearts"));
        assertTrue(host.until(() -> !heartsHeard().isEmpty(), 3000));
        // The three taps arrive in the room as a single message whose heartCount is 3.
        assertEquals(List.of(3), heartsHeard());

        // gone on the server too: the send is refused with 202 and nothing reaches the room
        SdkHost.server.setBalance("watch_hearts", 0);
        // The local count still shows one heart, so this tap goes to the server, which refuses it.
        heart.performClick();
        assertTrue(host.until(() -> str("tip_no_love").equals(ShadowToast.getTextOfLatestToast()), 8000));
        assertEquals(List.of(3), heartsHeard());
        // With zero hearts left locally, the buy tip appears at once, with no server round trip.
        heart.performClick();
        assertEquals(str("tip_buy_lover"), ShadowToast.getTextOfLatestToast());
        assertEquals("x0", text(room, "tv_listen_voice_send_gift_num"));

        // bought again: the refused batch does not hold up the next one
        SdkHost.server.setBalance("watch_hearts", 2);
        UnityGCSDK.refreshRoomData();
        assertTrue(host.until(() -> text(room, "tv_listen_voice_send_gift_num").equals("x2"), 5000));
        heart.performClick();
        // The next batch carries 1 heart, and nothing from the refused batch is sent with it.
        assertTrue(host.until(() -> heartsHeard().equals(List.of(3, 1)), 8000));
    }

    @Test
    public void favouriteAndUnfavouriteChangeButtonAndHallStrip() {
        View room = openRoom("watch_fav", 0, "Alice");
        // The strip lives in the hall's window, not in the room's view. It is hidden while the
        // user has no favourites.
        View strip = view(hall.getWindow().getDecorView(), "rl_linevoice_head");
        assertEquals(View.GONE, strip.getVisibility());
        TextView button = (TextView) view(room, "tv_listen_voice_collect_btn");

        button.performClick();
        assertTrue(host.until(() -> button.getText().toString().equals(str("btn_uncollect")), 5000));
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertEquals("Alice", favourites().get(0));

        button.performClick();
        // Unfavouriting asks for confirmation first; the negative button leaves the favourite in
        // place.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        view(confirm.getWindow().getDecorView(), "negativeButton").performClick();
        host.run(500);
        assertEquals(str("btn_uncollect"), button.getText().toString());

        button.performClick();
        view(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "positiveButton").performClick();
        assertTrue(host.until(() -> button.getText().toString().equals(str("btn_collect")), 5000));
        assertTrue(favourites().isEmpty());
        assertEquals(View.GONE, strip.getVisibility());
    }

    @Test
    public void reportSendsChosenReasonOnceThenRefuses() {
        View room = openRoom("watch_report", 0, "Alice");
        // Reports from earlier tests may already exist for room 1001, so only the increase is
        // checked.
        int reports = SdkHost.server.reportsOf(1001).size();

        view(room, "tv_listen_voice_report").performClick();
        Dialog reasons = ShadowDialog.getLatestDialog();
        ListView list = (ListView) view(reasons.getWindow().getDecorView(), "lv_bottom_normal_dialog_listview");
        assertEquals(5, list.getAdapter().getCount());
        String reason = (String) list.getAdapter().getItem(1);
        assertEquals(str("report_reason_abuse"), reason);
        // Position and id 1 both pick the abuse reason read above.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertTrue(host.until(() -> str("tip_report").equals(ShadowToast.getTextOfLatestToast()), 5000));
        List<String> after = SdkHost.server.reportsOf(1001);
        assertEquals(reports + 1, after.size());
        assertEquals(reason, after.get(after.size() - 1));

        view(room, "tv_listen_voice_report").performClick();
        // The second report is refused locally: the toast appears at once, no new dialog opens,
        // and after 300 ms the server still has the same count.
        assertEquals(str("tip_cannot_report"), ShadowToast.getTextOfLatestToast());
        assertSame(reasons, ShadowDialog.getLatestDialog());
        host.run(300);
        assertEquals(reports + 1, SdkHost.server.reportsOf(1001).size());
    }

    @Test
    public void longPressTranslatesShowsOriginalAndCopies() {
        View room = openRoom("watch_translate", 0, "Alice");
        ((EditText) view(room, "ilong_ac_send_message_et")).setText("hello there");
        view(room, "tv_listen_voice_send_text_btn").performClick();
        RecyclerView chat = (RecyclerView) view(room, "rv_listen_voice_message_list");
        assertTrue(host.until(() -> lastChatText(room).equals("hello there"), 5000));
        int last = chat.getAdapter().getItemCount() - 1;
        // Every row must be laid out, so findViewHolderForAdapterPosition finds the last row
        // below.
        assertEquals(chat.getAdapter().getItemCount(), chat.getChildCount());

        // popupAction reads the label before clicking. The first action on a row is translate, and
        // the next is show original.
        assertEquals(str("tip_translate"), popupAction(chat, last, "tv_translate"));
        assertTrue(host.until(() -> "[en] hello there".equals(translation(chat, last)), 5000));
        assertEquals(str("tip_original"), popupAction(chat, last, "tv_translate"));
        host.run(100);
        assertNull(translation(chat, last));
        assertEquals("hello there", lastChatText(room));

        popupAction(chat, last, "tv_copy");
        ClipboardManager clipboard = (ClipboardManager) hall.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello there", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void anchorOfflineClosesRoomAfterFiveSecondsWithItsDialog() throws Exception {
        View room = openRoom("watch_offline", 0, "Alicia");
        int listeners = Integer.parseInt(text(room, "tv_listen_voice_listen_num"));
        // Connects without subscribing; the client is used only to publish as the anchor.
        listen(null);
        JSONObject join = new JSONObject();
        join.put("action", "join");
        join.put("senderId", "anchor_en_3");
        // The join notice comes from the system client id, and its senderId names who entered.
        say("voice:5007", LYIMConstant.SYSTEM_CLIENT_ID, join.toJSONString());
        // The offline notice adds no chat row of its own; the row before the last text is the
        // entry notice (type 4), with the nick in brackets.
        say("voice:5007", "anchor_en_3", MessageManager.setJsonContent("", "", VoiceConstant.MSGTYPE_OFFLINE, "1.0", 0));
        say("voice:5007", "anchor_en_3", MessageManager.setJsonContent("", "bye all", VoiceConstant.MSGTYPE_TEXT, "1.0", 0));
        assertTrue(host.until(() -> lastChatText(room).equals("bye all"), 8000));
        List<Object> rows = ((ChatAdapter) ((RecyclerView) view(room, "rv_listen_voice_message_list")).getAdapter()).getDatas();
        VoiceMessageModel entered = (VoiceMessageModel) rows.get(rows.size() - 2);
        assertEquals(4, entered.getMessageType());
        assertEquals("[anchor_en_3_nick]", entered.getNick());
        assertEquals(6, ((VoiceMessageModel) rows.get(rows.size() - 1)).getMessageType());
        assertEquals(listeners + 1 + "", text(room, "tv_listen_voice_listen_num"));
        Dialog before = ShadowDialog.getLatestDialog();

        // 3500 ms is still under five seconds, so no new dialog yet; adding 1700 ms reaches 5200
        // ms, and the close dialog has appeared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertSame(before, ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1700));
        Dialog closed = ShadowDialog.getLatestDialog();
        assertNotSame(before, closed);
        assertTrue(closed.isShowing());

        int sent = UnityPlayer.SENT.size();
        view(closed.getWindow().getDecorView(), "positiveButton").performClick();
        host.run(300);
        assertNull(watch());
        assertNull(GCSDK.getInstance().mLineAnchorModel);
        // Leaving is reported to the game as type 1006 with data "4".
        assertTrue(UnityPlayer.SENT.subList(sent, UnityPlayer.SENT.size()).toString().contains("\"data\":\"4\",\"type\":1006"));
    }

    @Test
    public void closeButtonLeavesGroupStopsPlayingAndFinishes() throws Exception {
        View room = openRoom("watch_close", 0, "Alice");
        listen("voice:5001");
        int sent = UnityPlayer.SENT.size();
        view(room, "iv_title_close").performClick();
        // In this dialog the negative button is the one that leaves the room.
        view(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "negativeButton").performClick();
        assertTrue(host.until(() -> hall.isDestroyed() && !heard.isEmpty(), 5000));
        // The quit notice published to the room carries its own JSON in content, with the leaving
        // user as senderId.
        assertEquals("quit", JSON.parseObject(heard.get(0).getString("content")).getString("action"));
        assertEquals("watch_close", JSON.parseObject(heard.get(0).getString("content")).getString("senderId"));
        assertTrue(UnityPlayer.SENT.subList(sent, UnityPlayer.SENT.size()).toString().contains("\"data\":\"4\",\"type\":1006"));
        assertNull(GCSDK.getInstance().mLineAnchorModel);
    }

    @Test
    public void backKeepsListeningWithFloatingIconAndLostNetworkShowsItsDialog() {
        View room = openRoom("watch_back", 0, "Alice");
        int sent = UnityPlayer.SENT.size();
        view(room, "iv_title_back").performClick();
        host.run(200);
        // Back only hides the room: the model stays set, the floating icon appears, and nothing is
        // sent to the game.
        assertTrue(watch().isHidden());
        View floating = view(hall.getWindow().getDecorView(), "fl_living");
        assertEquals(View.VISIBLE, floating.getVisibility());
        assertEquals("Alice", GCSDK.getInstance().mLineAnchorModel.getAnchorName());
        assertEquals(sent, UnityPlayer.SENT.size());

        floating.performClick();
        host.run(200);
        assertFalse(watch().isHidden());
        ConnectivityManager cm = (ConnectivityManager) hall.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network alone does nothing until the connectivity broadcast reaches
        // the room's receiver.
        shadowOf(cm).setActiveNetworkInfo(null);
        hall.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.run(200);
        Dialog noNet = ShadowDialog.getLatestDialog();
        assertTrue(noNet.isShowing());
        assertEquals(str("lbl_no_net_title"), text(noNet.getWindow().getDecorView(), "title"));
    }

    /** A time row comes before a message at least TimeDiff seconds after the one before it (never for time 0). */
    @Test
    @Config(qualifiers = "w360dp-h1600dp")
    public void chatAdapterPutsTimeRowsByTimeDiffAndEveryRowShows() {
        RecyclerView list = chatList();
        ChatAdapter adapter = (ChatAdapter) list.getAdapter();
        List<String> inserted = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                // Each insert is recorded as "start+count".
                inserted.add(start + "+" + count);
            }
        });
        long t = 1_700_000_000L;
        long diff = VoiceConstant.TimeDiff;
        adapter.addData(message(7, t));
        // This message is 1 second short of TimeDiff after the first, so it takes no time row and
        // only one row is inserted.
        adapter.addData(message(6, t + diff - 1));
        assertEquals(List.of("0+2", "2+1"), inserted); // a message and its time row come in together
        // The gap from the previous message is exactly TimeDiff, so it gets a time row. Time 0
        // then gets none, and the message at t after it gets one.
        adapter.addData(message(7, t + 2 * diff - 1));
        adapter.addData(message(7, 0));
        adapter.addData(message(7, t));
        ArrayList<Object> history = new ArrayList<>();
        history.add(message(7, t - 600));
        history.add(message(7, t - 599));
        // addDatas puts the history at the top, with one time row before it; t - 599 is 1 second
        // after t - 600 and takes none.
        adapter.addDatas(history);
        shadowOf(Looper.getMainLooper()).idle();

        // Rows in order: time, t-600, t-599, time, t, t+diff-1, time, t+2diff-1, 0, time, t.
        int[] types = {5, 7, 7, 5, 7, 6, 5, 7, 7, 5, 7};
        assertEquals(types.length, list.getChildCount());
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], list.getChildViewHolder(list.getChildAt(i)).getItemViewType());
        }
        // The top time row is formatted from the first history message.
        assertEquals(TimeDateUtils.getParseMsgTime(list.getContext(), t - 600), text(list.getChildAt(0), "tv_chat_msg_time"));
    }

    // ---- helpers

    /** Opens the hall as user, taps the anchor's row and waits until the room plays and shows its data, all of it come in. */
    private View openRoom(String user, int hearts, String anchor) {
        // The balance is set before the hall opens, so the room shows "x" followed by that count.
        SdkHost.server.setBalance(user, hearts);
        hall = host.openHall(user, 10, 10);
        // The newest activity is told it has window focus before any row is tapped.
        host.activities.get(host.activities.size() - 1).windowFocusChanged(true);
        RecyclerView rows = (RecyclerView) view(hall.getWindow().getDecorView(), "lv_linevoice_anchor");
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            // Scrolling to the row and running briefly binds its holder, so it is not null below.
            rows.scrollToPosition(i);
            host.run(40);
            View row = rows.findViewHolderForAdapterPosition(i).itemView;
            // The apostrophe separates close names: "Alice'" does not match a title starting
            // "Alicia'".
            if (text(row, "tv_item_anchor_title").startsWith(anchor + "'")) {
                row.performClick();
                break;
            }
        }
        // The room counts as open once its fragment has a view, the heart count matches, and the
        // in-line toast has shown.
        assertTrue(host.until(() -> watch() != null && watch().getView() != null
                && text(watch().getView(), "tv_listen_voice_send_gift_num").equals("x" + hearts)
                && str("tip_anchor_inline").equals(ShadowToast.getTextOfLatestToast()), 15000));
        assertTrue(host.until(WatchRoomTest::answered, 10000));
        return watch().getView();
    }

    /**
     * No request of the SDK waits for its answer and no answer waits on the main looper. A room asks for its data twice
     * as it opens (first load and its timer's refresh), and the later answer resets the heart count tapped since.
     */
    private static boolean answered() {
        try {
            Field client = HttpUtil.class.getDeclaredField("client");
            client.setAccessible(true);
            ThreadPoolExecutor pool = (ThreadPoolExecutor) ((AsyncHttpClient) client.get(null)).getThreadPool();
            // A finished request posts its answer to the main looper, so an idle pool alone could
            // miss an answer that is queued but not yet handled.
            return pool.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A chat list as the room builds it, in an Activity of its own. */
    private static RecyclerView chatList() {
        GCSDK.selectLanguage = "en";
        // setup() takes the activity through to resumed, so the list can lay out once it is set as
        // the content view.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new FullyLinearLayoutManager(activity));
        list.setAdapter(new ChatAdapter(activity));
        activity.setContentView(list);
        return list;
    }

    private Fragment watch() {
        // Fragments are looked up by their class name as the tag; the result is null when none is
        // added.
        return hall.getFragmentManager().findFragmentByTag(WatchLineVoiceFragment.class.getName());
    }

    private List<String> favourites() {
        // The strip's first child holds one child per favourite, in the order shown.
        ViewGroup strip = (ViewGroup) ((ViewGroup) view(hall.getWindow().getDecorView(), "lv_linevoice_collect_anchor")).getChildAt(0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) {
            names.add(text(strip.getChildAt(i), "tv_item_collect_anchor_name"));
        }
        return names;
    }

    private static String lastChatText(View room) {
        ChatAdapter adapter = (ChatAdapter) ((RecyclerView) view(room, "rv_listen_voice_message_list")).getAdapter();
        List<Object> items = adapter.getDatas();
        // Returns "" on an empty list, so the until conditions can compare text without throwing.
        return items.isEmpty() ? "" : String.valueOf(((VoiceMessageModel) items.get(items.size() - 1)).getContent());
    }

    /** Long-presses chat row position, clicks the popup's button and returns the button's text. */
    private String popupAction(RecyclerView chat, int position, String button) {
        // The long press opens the row's popup, which is then found as the latest popup of the
        // application.
        chat.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        TextView action = (TextView) view(popup.getContentView(), button);
        String label = action.getText().toString();
        action.performClick();
        assertFalse(popup.isShowing());
        return label;
    }

    /** The visible translation under chat row position, null when the row shows none. */
    private static String translation(RecyclerView chat, int position) {
        RecyclerView.ViewHolder holder = chat.findViewHolderForAdapterPosition(position);
        // The holder is null when the row is not laid out; the text is read only while the view is
        // visible.
        View view = holder == null ? null : view(holder.itemView, "tv_chat_msg_translate");
        return view == null || view.getVisibility() != View.VISIBLE ? null : text(holder.itemView, "tv_chat_msg_translate");
    }

    private static VoiceMessageModel message(int type, long time) {
        // The content is "hi " followed by the time, so rows can be told apart.
        return new VoiceMessageModel(type, "1", "Ann", "hi " + time, "", time);
    }

    /** A second IM client on the broker; topic (may be null) is listened to. */
    private void listen(String topic) throws Exception {
        // A client id made unique with nanoTime keeps this client from clashing with an earlier
        // session that used the same id.
        peer = new MqttClient(LYIMConstant.brokerUrl(), "watch_peer_" + System.nanoTime(), new MemoryPersistence());
        peer.connect();
        if (topic != null) {
            // QoS 1; each payload is decoded as UTF-8 JSON.
            peer.subscribe(topic, 1, (t, m) -> heard.add(JSON.parseObject(new String(m.getPayload(), StandardCharsets.UTF_8))));
        }
    }

    /** Publishes a room message of user from in the IM replacement's wire format (and the anchor's profile first). */
    private void say(String topic, String from, String content) throws Exception {
        JSONObject o = new JSONObject();
        o.put("id", "anchor_en_3");
        o.put("nick", "anchor_en_3_nick");
        // The anchor's profile is published before the message, so the nick can be shown as
        // "[anchor_en_3_nick]".
        peer.publish(LYIMConstant.TOPIC_PROFILE + "anchor_en_3", o.toJSONString().getBytes(StandardCharsets.UTF_8), 1, false);
        o = new JSONObject();
        o.put("clientId", from);
        o.put("from", from);
        // Each message gets its own msgId, and the timestamp is in seconds.
        o.put("msgId", "u8-" + System.nanoTime());
        o.put("channelType", 4);
        o.put("content", content);
        o.put("timeStamp", System.currentTimeMillis() / 1000);
        peer.publish(topic, o.toJSONString().getBytes(StandardCharsets.UTF_8), 1, false);
    }

    /** heartCount of each heart message heard in the room so far. */
    private List<Integer> heartsHeard() {
        List<Integer> counts = new ArrayList<>();
        for (JSONObject m : heard) {
            JSONObject content = JSON.parseObject(m.getString("content"));
            // Only heart messages carry a data object; join and quit notices carry none and are
            // skipped.
            if (content.containsKey("data")) {
                counts.add(content.getJSONObject("data").getJSONObject("content").getIntValue("heartCount"));
            }
        }
        return counts;
    }

    private static JSONObject roomData(int roomId, String user) throws Exception {
        URL url = new URL(SdkHost.server.baseUrl() + "/clientRealtime/liveRoomData.do?roomId=" + roomId + "&userId=" + user);
        try (InputStream in = url.openStream()) {
            // The answer's data field is itself a JSON string, so it is parsed a second time.
            return JSON.parseObject(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("data"));
        }
    }

    private static String str(String name) {
        Context app = RuntimeEnvironment.getApplication();
        // Strings and ids are looked up by resource name through ResUtil.
        return app.getString(ResUtil.getStringId(app, name));
    }

    private static View view(View root, String id) {
        return root.findViewById(ResUtil.getId(root.getContext(), id));
    }

    private static String text(View root, String id) {
        return String.valueOf(((TextView) view(root, id)).getText());
    }
}
