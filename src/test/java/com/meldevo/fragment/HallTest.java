/*
 * Robolectric tests of the hall in LiveVoiceMainActivity against SdkHost's server: paging and the
 * language filter, load errors and retry, the user's own live room, tapping rooms while listening,
 * search, favourites, and the checks made before the create page. Sixteen rooms in "vi" are
 * created through the API once and kept in a static list shared by every test in the class. Most
 * steps end by waiting with host.until, because requests answer asynchronously. Touch helpers
 * dispatch real motion events for load-more and pull-to-refresh. The call helper turns a callback
 * request into a blocking wait. mLineAnchorModel and mFragment are cleared after each test.
 */
package com.meldevo.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.GCSDK;
import com.UnityGCSDK;
import com.alibaba.fastjson.JSON;
import com.meldevo.SdkHost;
import com.meldevo.activity.CreateLineVoiceFragment;
import com.meldevo.activity.WatchLineVoiceFragment;
import com.meldevo.adapter.ChatAdapter;
import com.meldevo.model.AnchorModel;
import com.meldevo.model.VoiceMessageModel;
import com.meldevo.tool.LoadingDialogHelper;
import com.meldevo.tool.http.JsonReqHandler;
import com.meldevo.tool.http.LineVoiceApi;
import com.meldevo.tool.http.NetException;
import com.meldevo.util.ResUtil;
import com.meldevo.widget.CannotLineVoiceDialog;
import com.meldevo.widget.CustomDialog;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The hall, its search and favourites screens and the create button, run through the fragments of
 * LiveVoiceMainActivity against the live-room server replacement. Rooms made here: hall_p01..hall_p16
 * live in "vi" (paging) and hall_own in "th"; rooms opened: 1002 (Bob) and 1003 (小龙).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class HallTest {
    private final SdkHost host = new SdkHost();
    /**
     * Static, so the rooms are created by the first setUp only; later test instances reuse the
     * ids.
     */
    private static List<Integer> viRooms;
    private Activity hall;

    @Before
    public void setUp() {
        SdkHost.startServer();
        GCSDK.getInstance().mLineAnchorModel = null;
        if (viRooms == null) {
            viRooms = new ArrayList<>();
            for (int i = 1; i <= 16; i++) {
                // %02d pads the number: 1 gives "hall_p01" and 16 gives "hall_p16".
                String anchor = String.format("hall_p%02d", i);
                // The reply's data field is a JSON string holding the room, hence the second
                // parse.
                String data = JSON.parseObject(call(h -> LineVoiceApi.createLineVoice(app(), anchor, "demo-game",
                        "Pager " + anchor, 6, "paging", "vi", "channel", "", anchor, h))).getString("data");
                viRooms.add(JSON.parseObject(data).getIntValue("roomId"));
            }
        }
    }

    @After
    public void tearDown() {
        GCSDK.getInstance().mLineAnchorModel = null;
        GCSDK.getInstance().mFragment = null;
    }

    @Test
    public void hallPagesByLanguageTipsAtTheEndAndPullReloadsFirstPage() {
        hall = host.openHall("hall_pager", 10, 10);
        RecyclerView rows = (RecyclerView) v(hall, "lv_linevoice_anchor");
        // A user with no favourites gets no favourites strip.
        assertEquals(View.GONE, v(hall, "rl_linevoice_head").getVisibility());

        pickLanguage("Vietnamese");
        // The first page shows 15 of the 16 rooms in "vi"; loading more adds the 16th.
        assertTrue(host.until(() -> count(rows) == 15, 5000));
        assertEquals("Vietnamese", text(hall, "tv_linevoice_language"));
        swipeToEnd(rows);
        // The next load-more needs the spinner closed first, as spinnerGone describes.
        assertTrue(host.until(() -> count(rows) == 16 && spinnerGone(), 5000));
        swipeToEnd(rows);
        // A third swipe at the end only shows the no-more tip; the count stays 16.
        assertTrue(host.until(() -> str("tip_nomore_data").equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(16, count(rows));
        // Pulling reloads only the first page, so 15 rows remain.
        pull((SwipeRefreshLayout) v(hall, "srl_linevoice_anchor"));
        assertTrue(host.until(() -> count(rows) == 15, 5000));

        pickLanguage(str("all_language"));
        assertTrue(host.until(() -> titles(rows).contains("小龙"), 5000));
        assertTrue(titles(rows).contains("Bob"));
    }

    @Test
    public void failedLoadShowsNoNetworkOnCode1AndLoadErrorOnCode0AndRetryReloads() throws Exception {
        // the first answer carries no data: the spinner closes and a pull loads the hall
        Activity game = host.game();
        int sent = UnityPlayer.SENT.size();
        UnityGCSDK.initUnity(game, false, "demo-game", "token", "channel", "hall_net", "", "hall_net_nick", 10, 10, 5, 7);
        // A message reaching the game marks the end of initialisation.
        assertTrue(host.until(() -> UnityPlayer.SENT.size() > sent, 10000));
        // Port 0 lets the OS choose a free loopback port. Every path answers code 200 with an
        // empty data string.
        HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        empty.createContext("/", ex -> {
            byte[] body = "{\"code\":200,\"msg\":\"success\",\"data\":\"\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        empty.start();
        // The API base is pointed at this empty server only while the hall opens.
        System.setProperty("live.api.base", "http://127.0.0.1:" + empty.getAddress().getPort());
        try {
            UnityGCSDK.showLiveVoiceMainActivity(game, "en");
            assertTrue(host.until(() -> host.top() != game && v(host.top(), "lv_linevoice_anchor") != null, 3000));
            hall = host.top();
            assertTrue(host.until(HallTest::spinnerGone, 3000));
        } finally {
            System.setProperty("live.api.base", SdkHost.server.baseUrl());
            empty.stop(0);
        }
        RecyclerView rows = (RecyclerView) v(hall, "lv_linevoice_anchor");
        assertEquals(0, count(rows));
        pull((SwipeRefreshLayout) v(hall, "srl_linevoice_anchor"));
        assertTrue(host.until(() -> count(rows) > 0, 8000));
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Nothing is expected to listen on port 1, so requests fail while the device still reports
        // a network.
        System.setProperty("live.api.base", "http://127.0.0.1:1");
        try {
            pull((SwipeRefreshLayout) v(hall, "srl_linevoice_anchor"));
            // With a network present, the failure shows the load-error view, not the no-network
            // one.
            assertTrue(host.until(() -> shown(v(hall, "ll_linevoice_loaderror")), 8000));
            assertFalse(shown(v(hall, "ll_linevoice_nonet")) || shown(rows));

            // With no active network, retrying shows the no-network view instead.
            shadowOf(cm).setActiveNetworkInfo(null);
            v(hall, "view_no_anchor_btn2").performClick();
            assertTrue(host.until(() -> shown(v(hall, "ll_linevoice_nonet")), 8000));
            assertFalse(shown(v(hall, "ll_linevoice_loaderror")));
        } finally {
            System.setProperty("live.api.base", SdkHost.server.baseUrl());
        }
        // The network is restored before the last retry, which loads from the real server again.
        shadowOf(cm).setActiveNetworkInfo(network);
        v(hall, "view_no_anchor_btn3").performClick();
        assertTrue(host.until(() -> shown(rows) && count(rows) > 0, 8000));
        assertFalse(shown(v(hall, "ll_linevoice_nonet")));
    }

    @Test
    public void ownRoomIsDroppedUntilLiveAddedWhenMissingAndLeftAfterConfirm() {
        AnchorModel own = JSON.parseObject(JSON.parseObject(call(h -> LineVoiceApi.createLineVoice(app(), "hall_own", "demo-game",
                "Owner", 6, "mine", "th", "channel", "", "hall_own", h))).getString("data"), AnchorModel.class);
        assertTrue(SdkHost.server.isLive(own.getRoomId()));
        hall = host.openHall("hall_own", 10, 10);
        RecyclerView rows = (RecyclerView) v(hall, "lv_linevoice_anchor");
        // listed by the server but not live here: dropped
        pickLanguage("Thai");
        assertTrue(host.until(() -> shown(v(hall, "ll_linevoice_noanchor")), 5000));

        // live here (as after starting the broadcast): kept, and added when the server lacks it
        own.setAnchorId("hall_own");
        own.setLiveLanguage("th");
        own.setAnchorName("Owner");
        // Setting the model the way starting a broadcast does makes the hall keep the room.
        GCSDK.getInstance().mLineAnchorModel = own;
        v(hall, "view_no_anchor_btn1").performClick();
        assertTrue(host.until(() -> shown(rows) && titles(rows).equals(List.of("Owner")), 5000));
        // Once the server has closed the room, the refreshed list still shows "Owner", so the hall
        // adds it itself when the server lacks it.
        call(h -> LineVoiceApi.closeLineVoice(app(), "hall_own", "demo-game", h));
        assertFalse(SdkHost.server.isLive(own.getRoomId()));
        SwipeRefreshLayout srl = (SwipeRefreshLayout) v(hall, "srl_linevoice_anchor");
        pull(srl);
        assertTrue(host.until(() -> !srl.isRefreshing(), 5000));
        assertEquals(List.of("Owner"), titles(rows));

        // another room while live: the stop-my-room confirm first
        pickLanguage(str("all_language"));
        assertTrue(host.until(() -> titles(rows).contains("Bob"), 5000));
        row(rows, "Bob").performClick();
        CustomDialog confirm = (CustomDialog) ShadowDialog.getLatestDialog();
        // The stop-my-room confirm has no title view.
        assertNull(confirm.findViewById(ResUtil.getId(hall, "title")));
        confirm.findViewById(ResUtil.getId(hall, "positiveButton")).performClick();
        assertTrue(host.until(() -> watching("anchor_en_2"), 8000));
    }

    @Test
    public void tappingRoomOpensWatchAndAnotherRoomAsksToLeaveFirst() {
        call(h -> LineVoiceApi.createLineVoice(app(), "hall_gone", "demo-game", "Gone", 6, "bye", "es", "channel", "", "hall_gone", h));
        hall = host.openHall("hall_tap", 10, 10);
        RecyclerView rows = (RecyclerView) v(hall, "lv_linevoice_anchor");
        // a room that ended since the list was loaded: the server answers 101 and nothing opens
        pickLanguage("Spanish");
        assertTrue(host.until(() -> titles(rows).equals(List.of("Gone")), 5000));
        // The room is closed after the list has loaded; the server answers with code 101, a toast
        // shows and no watch fragment is added.
        call(h -> LineVoiceApi.closeLineVoice(app(), "hall_gone", "demo-game", h));
        row(rows, "Gone").performClick();
        assertTrue(host.until(() -> str("tip_close_room").equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertNull(frag(WatchLineVoiceFragment.class));
        pickLanguage(str("all_language"));
        assertTrue(host.until(() -> titles(rows).contains("小龙"), 5000));
        row(rows, "Bob").performClick();
        assertTrue(host.until(() -> watching("anchor_en_2"), 8000));
        View room = frag(WatchLineVoiceFragment.class).getView();
        ((EditText) v(room, "ilong_ac_send_message_et")).setText("hi bob");
        v(room, "tv_listen_voice_send_text_btn").performClick();
        assertTrue(host.until(() -> chatTexts(room).equals(List.of("hi bob")), 5000));
        v(room, "iv_title_back").performClick();
        assertTrue(host.until(() -> MainFragment.instance.isVisible(), 3000));

        // While listening to Bob, tapping another room asks first; the negative button keeps Bob's
        // room as the current one.
        row(rows, "小龙").performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask instanceof CustomDialog && ask.isShowing());
        assertEquals(str("dialog_click_item_when_listen_title"), text(ask.findViewById(android.R.id.content), "title"));
        ask.findViewById(ResUtil.getId(hall, "negativeButton")).performClick();
        host.run(500);
        assertEquals("anchor_en_2", GCSDK.getInstance().mLineAnchorModel.getAnchorId());
        row(rows, "小龙").performClick();
        ShadowDialog.getLatestDialog().findViewById(ResUtil.getId(hall, "positiveButton")).performClick();
        assertTrue(host.until(() -> watching("anchor_zh_1"), 8000));
        // The new room starts with an empty chat.
        assertEquals(List.of(), chatTexts(room));
        // back in Bob's room, its history shows from the newest row again
        v(room, "iv_title_back").performClick();
        assertTrue(host.until(() -> MainFragment.instance.isVisible(), 3000));
        row(rows, "Bob").performClick();
        ShadowDialog.getLatestDialog().findViewById(ResUtil.getId(hall, "positiveButton")).performClick();
        assertTrue(host.until(() -> watching("anchor_en_2"), 8000));
        // Returning to Bob's room shows its earlier message again.
        assertEquals(List.of("hi bob"), chatTexts(room));

        v(room, "iv_title_back").performClick();
        assertTrue(host.until(() -> MainFragment.instance.isVisible(), 3000));
        // create while listening: the leave-the-room confirm first
        Dialog before = ShadowDialog.getLatestDialog();
        v(hall, "rl_linevoice_footer_startLinevoice").performClick();
        assertTrue(host.until(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog && ShadowDialog.getLatestDialog() != before, 5000));
        assertNull(frag(CreateLineVoiceFragment.class));
        ShadowDialog.getLatestDialog().findViewById(ResUtil.getId(hall, "positiveButton")).performClick();
        assertTrue(host.until(() -> frag(CreateLineVoiceFragment.class) != null, 5000));
        // Confirming leaves the room before the create page opens.
        assertNull(GCSDK.getInstance().mLineAnchorModel);
    }

    @Test
    public void searchListsMatchesOpensRoomAndBackReturnsToHallWithItsFavourite() {
        hall = host.openHall("hall_seek", 10, 10);
        v(hall, "ll_search_btn").performClick();
        host.run(300);
        Fragment search = frag(SearchAnchorLiveFragment.class);
        assertTrue(search.isVisible() && MainFragment.instance.isHidden());
        View page = search.getView();
        RecyclerView rows = (RecyclerView) v(page, "rv_search_anchor");

        search(page, "");
        // An empty name gives the toast at once, with no request made.
        assertEquals(str("search_anchor_empty_name"), ShadowToast.getTextOfLatestToast());
        search(page, "no-such-anchor");
        assertTrue(host.until(() -> shown(v(page, "ll_search_anchor_empty")), 5000));
        assertFalse(shown(rows));
        search(page, "ali");
        assertTrue(host.until(() -> shown(rows) && titles(rows).containsAll(List.of("Alice", "Alicia")), 5000));
        assertFalse(shown(v(page, "ll_search_anchor_empty")));
        // Matching ignores case: each title contains "ali" once lowercased.
        for (String name : titles(rows)) {
            assertTrue(name, name.toLowerCase().contains("ali"));
        }

        search(page, "Bob");
        assertTrue(host.until(() -> titles(rows).equals(List.of("Bob")), 5000));
        row(rows, "Bob").performClick();
        assertTrue(host.until(() -> watching("anchor_en_2"), 8000));
        View room = frag(WatchLineVoiceFragment.class).getView();
        assertTrue(host.until(() -> str("btn_collect").equals(text(room, "tv_listen_voice_collect_btn")), 5000));
        v(room, "tv_listen_voice_collect_btn").performClick();
        assertTrue(host.until(() -> str("btn_uncollect").equals(text(room, "tv_listen_voice_collect_btn")), 5000));
        // Back from a room opened in search returns to search, not to the hall.
        v(room, "iv_title_back").performClick();
        assertTrue(host.until(search::isVisible, 3000));
        v(page, "iv_title_back").performClick();
        assertTrue(host.until(() -> MainFragment.instance.isVisible(), 3000));
        // Back from search removes its fragment. The hall then shows Bob in the strip and the
        // floating icon, since the room is still playing.
        assertNull(frag(SearchAnchorLiveFragment.class));
        assertTrue(shown(v(hall, "rl_linevoice_head")));
        assertEquals("Bob", text(v(hall, "lv_linevoice_collect_anchor"), "tv_item_collect_anchor_name"));
        assertTrue(shown(v(hall, "fl_living")));
    }

    @Test
    public void favouritesStripAndScreenPageOpenRoomAndBackReturnsToHall() {
        // The 16 "vi" rooms plus room 1002 make 17 favourites, so the screen needs two pages: 15
        // and 2.
        for (int id : viRooms) {
            call(h -> LineVoiceApi.collectRoom(app(), "hall_fan", "demo-game", id, h));
        }
        call(h -> LineVoiceApi.collectRoom(app(), "hall_fan", "demo-game", 1002, h));
        hall = host.openHall("hall_fan", 10, 10);
        assertTrue(host.until(() -> shown(v(hall, "rl_linevoice_head")), 3000));
        assertEquals("Bob", text(v(hall, "lv_linevoice_collect_anchor"), "tv_item_collect_anchor_name"));

        v(hall, "ll_main_collect_btn").performClick();
        host.run(300);
        Fragment favourites = frag(MyCollectionLiveFragment.class);
        assertTrue(favourites.isVisible() && MainFragment.instance.isHidden());
        View page = favourites.getView();
        RecyclerView rows = (RecyclerView) v(page, "lv_linevoice_anchor");
        assertTrue(host.until(() -> count(rows) == 15, 5000));
        // a failed load-more keeps the list and asks for the same page next time
        System.setProperty("live.api.base", "http://127.0.0.1:1");
        try {
            swipeToEnd(rows);
            host.run(1200);
            assertTrue(host.until(HallTest::spinnerGone, 5000));
        } finally {
            System.setProperty("live.api.base", SdkHost.server.baseUrl());
        }
        assertTrue(shown(rows));
        swipeToEnd(rows);
        assertTrue(host.until(() -> count(rows) == 17, 5000));
        swipeToEnd(rows);
        assertTrue(host.until(() -> str("tip_nomore_data").equals(ShadowToast.getTextOfLatestToast()), 5000));
        // Pulling brings the list back to the first 15 rows.
        pull((SwipeRefreshLayout) v(page, "srl_linevoice_anchor"));
        assertTrue(host.until(() -> count(rows) == 15, 5000));

        row(rows, "Bob").performClick();
        assertTrue(host.until(() -> watching("anchor_en_2"), 8000));
        frag(WatchLineVoiceFragment.class).getView().findViewById(ResUtil.getId(hall, "iv_title_back")).performClick();
        assertTrue(host.until(favourites::isVisible, 3000));
        v(page, "iv_title_back").performClick();
        assertTrue(host.until(() -> MainFragment.instance.isVisible(), 3000));
        assertNull(frag(MyCollectionLiveFragment.class));
        assertTrue(shown(v(hall, "fl_living")));
    }

    @Test
    public void createChecksLevelAndDaysLimitsThenTheServerBeforeTheCreatePage() {
        // The user opens at level 3 with 10 days against limits of 5 and 7, so only the level
        // fails.
        hall = host.openHall("hall_maker", 3, 10);
        View create = v(hall, "rl_linevoice_footer_startLinevoice");
        create.performClick();
        assertLimitDialog(false, true);
        // Level 10 with 3 days: now only the days fail.
        UnityGCSDK.updateUserInfoUnity("", "hall_maker", 10, 3);
        create.performClick();
        assertLimitDialog(true, false);

        // Level 5 with 7 days passes both local checks, since meeting a limit is enough. The
        // server's ban check then decides.
        UnityGCSDK.updateUserInfoUnity("", "hall_maker", 5, 7);
        SdkHost.server.setBanned("hall_maker", true);
        create.performClick();
        assertTrue(host.until(() -> str("tip_cannot_startline").equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertNull(frag(CreateLineVoiceFragment.class));
        SdkHost.server.setBanned("hall_maker", false);
        create.performClick();
        assertTrue(host.until(() -> frag(CreateLineVoiceFragment.class) != null && frag(CreateLineVoiceFragment.class).isVisible(), 5000));
        assertTrue(MainFragment.instance.isHidden());
    }

    // ------------------------------------------------------------------ helpers

    private void assertLimitDialog(boolean levelOk, boolean daysOk) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof CannotLineVoiceDialog && d.isShowing());
        // The dialog shows the required level and days.
        assertEquals("5", text(d.findViewById(android.R.id.content), "tv_dialog_cannotvoice_limit_level"));
        assertEquals("7", text(d.findViewById(android.R.id.content), "tv_dialog_cannotvoice_limit_days"));
        // Each reason's icon is checked by the drawable resource it was created from: yes when
        // met, no when not.
        assertEquals(icon(levelOk), shadowOf(((ImageView) d.findViewById(ResUtil.getId(hall, "iv_dialog_cannotvoice_reason1"))).getDrawable()).getCreatedFromResId());
        assertEquals(icon(daysOk), shadowOf(((ImageView) d.findViewById(ResUtil.getId(hall, "iv_dialog_cannotvoice_reason2"))).getDrawable()).getCreatedFromResId());
        // Closing the dialog must not open the create page.
        d.findViewById(ResUtil.getId(hall, "positiveButton")).performClick();
        host.run(300);
        assertNull(frag(CreateLineVoiceFragment.class));
    }

    private int icon(boolean ok) {
        return ResUtil.getDrawableId(hall, ok ? "ilong_chat_yes" : "ilong_chat_no");
    }

    /**
     * The loading spinner is closed: the hall closes it with the favourites strip's answer, which comes after the rows
     * and is what lets the list load more again. On a device the spinner, a modal dialog, takes the swipes until then.
     */
    private static boolean spinnerGone() {
        try {
            Field dialog = LoadingDialogHelper.class.getDeclaredField("dialog");
            dialog.setAccessible(true);
            // A null static dialog means the spinner is closed.
            return dialog.get(null) == null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The watch room's chat rows, time rows left out. */
    private List<String> chatTexts(View room) {
        List<String> texts = new ArrayList<>();
        for (Object o : ((ChatAdapter) ((RecyclerView) v(room, "rv_listen_voice_message_list")).getAdapter()).getDatas()) {
            // Type 5 rows are the time rows.
            if (((VoiceMessageModel) o).getMessageType() != 5) {
                texts.add(((VoiceMessageModel) o).getContent());
            }
        }
        return texts;
    }

    /** Opens the language row's bottom list (all languages first) and taps the given one. */
    private void pickLanguage(String label) {
        v(hall, "ll_linevoice_select_language").performClick();
        host.run(100);
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(ResUtil.getId(hall, "lv_bottom_normal_dialog_listview"));
        // The first entry is always "all languages".
        assertEquals(str("all_language"), list.getAdapter().getItem(0));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                host.run(100);
                return;
            }
        }
        // Reached only when no entry has the given label.
        throw new AssertionError("no language " + label);
    }

    private void search(View page, String name) {
        ((EditText) v(page, "et_search_anchor_name")).setText(name);
        v(page, "tv_search_anchor_btn").performClick();
        host.run(100);
    }

    /** Swipes up until the last row shows and the list stops (the controller then loads more). */
    private void swipeToEnd(RecyclerView rv) {
        // At most 10 swipes: the first always runs, and later ones only while the list can still
        // scroll down.
        for (int k = 0; k < 10 && (k == 0 || rv.canScrollVertically(1)); k++) {
            long t = SystemClock.uptimeMillis();
            // Starts 10 px above the bottom. With a height of 720, y is 710 and each of the ten
            // moves goes up a further 71 px, reaching 0.
            float x = rv.getWidth() / 2f, y = rv.getHeight() - 10;
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            for (int i = 1; i <= 10; i++) {
                rv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y - i * y / 10, 0));
            }
            // The release comes 20 ms after the last move, at the top.
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, 0, 0));
            host.run(100);
        }
    }

    /**
     * Pulls the list down from its top. The spinner's end-of-animation call, which only a real draw
     * makes, is made here so that the layout tells its refresh listener.
     */
    private void pull(SwipeRefreshLayout srl) {
        RecyclerView rv = (RecyclerView) v(srl, "lv_linevoice_anchor");
        // SwipeRefreshLayout only takes the drag when its list cannot scroll up, so the list is
        // put at its top first.
        rv.scrollToPosition(0);
        host.run(100);
        long t = SystemClock.uptimeMillis();
        float x = srl.getWidth() / 2f;
        // An 800 px drag down, from 20 to 820, in ten steps of 80 px.
        srl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
        for (int i = 1; i <= 10; i++) {
            srl.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, 20 + i * 80, 0));
        }
        srl.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, 820, 0));
        // Releasing past the trigger distance starts the refresh.
        assertTrue(srl.isRefreshing());
        host.run(400);
        try {
            // onAnimationEnd is not public on View, so it is called through reflection.
            Method end = View.class.getDeclaredMethod("onAnimationEnd");
            end.setAccessible(true);
            for (int i = 0; i < srl.getChildCount(); i++) {
                // The spinner child is matched by its simple class name rather than by type.
                if (srl.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) {
                    end.invoke(srl.getChildAt(i));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The row whose title starts with the anchor name, scrolled into view. */
    private View row(RecyclerView rv, String name) {
        // Each title() call scrolls the row into view if needed, so the holder found here is
        // bound.
        for (int p = 0; p < count(rv); p++) {
            if (name.equals(title(rv, p))) {
                return rv.findViewHolderForAdapterPosition(p).itemView;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private List<String> titles(RecyclerView rv) {
        List<String> names = new ArrayList<>();
        for (int p = 0; p < count(rv); p++) {
            names.add(title(rv, p));
        }
        return names;
    }

    /** Anchor name of a row (its title is the name followed by the room word). */
    private String title(RecyclerView rv, int p) {
        // Scrolls only when the row has no holder yet; the short run then lets layout bind it.
        if (rv.findViewHolderForAdapterPosition(p) == null) {
            rv.scrollToPosition(p);
        }
        host.run(40);
        String title = text(rv.findViewHolderForAdapterPosition(p).itemView, "tv_item_anchor_title");
        // Drops the room word from the end: "Bob" followed by the room word gives "Bob".
        return title.substring(0, title.length() - str("tv_linevoice_room").length());
    }

    private boolean watching(String anchorId) {
        Fragment watch = frag(WatchLineVoiceFragment.class);
        // Watching means the fragment is visible and the current model belongs to that anchor.
        return watch != null && watch.isVisible() && GCSDK.getInstance().mLineAnchorModel != null
                && anchorId.equals(GCSDK.getInstance().mLineAnchorModel.getAnchorId());
    }

    private String call(Consumer<JsonReqHandler> request) {
        // A one-element array lets the anonymous handler hand back its result.
        String[] reply = {null};
        request.accept(new JsonReqHandler(app()) {
            @Override
            public void ReqYes(String content) {
                reply[0] = content;
            }

            @Override
            public void ReqNo(NetException e, int code) {
                // A failure also ends the wait, returning "" to the caller.
                reply[0] = "";
            }
        });
        // Waits up to 10 seconds for either answer.
        assertTrue(host.until(() -> reply[0] != null, 10000));
        return reply[0];
    }

    private Fragment frag(Class<?> cls) {
        return hall.getFragmentManager().findFragmentByTag(cls.getName());
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private String str(String name) {
        // Uses hall, so it can only be called once a hall is open.
        return hall.getString(ResUtil.getStringId(hall, name));
    }

    private static int count(RecyclerView rv) {
        return rv.getAdapter().getItemCount();
    }

    private static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    private static View v(Activity a, String id) {
        return a.findViewById(ResUtil.getId(a, id));
    }

    private static View v(View root, String id) {
        return root.findViewById(ResUtil.getId(root.getContext(), id));
    }

    private static String text(Activity a, String id) {
        return String.valueOf(((TextView) v(a, id)).getText());
    }

    private static String text(View root, String id) {
        return String.valueOf(((TextView) v(root, id)).getText());
    }
}
