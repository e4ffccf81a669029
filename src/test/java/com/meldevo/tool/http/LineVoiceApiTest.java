package com.meldevo.tool.http;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.GCSDK;
import com.alibaba.fastjson.JSON;
import com.ilongyuan.global.LYIMConstant;
import com.meldevo.SdkHost;
import com.meldevo.model.AnchorModel;
import com.meldevo.model.GameOrderInfoModel;
import com.meldevo.model.LineRoomModel;
import com.meldevo.model.LineVoicePathModel;
import com.meldevo.util.JsonUtil;
import com.meldevo.util.NetworkUtils;
import com.meldevo.util.ResUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The live-room API as the screens use it: LineVoiceApi calls against the in-process server
 * replacement, answers read through JsonReqHandler, NetworkUtils and JsonUtil as the fragments read
 * them, and the failure branches of JsonReqHandler.
 */
@RunWith(RobolectricTestRunner.class)
public class LineVoiceApiTest {
    private static final String GAME = "demo-game";

    private SdkHost host;
    private Activity ctx;
    private boolean wasRunning;

    /** What a screen's handler receives. */
    private static final class Reply extends JsonReqHandler {
        String body;
        NetException error;
        int errorCode = -1;
        boolean done;

        Reply(Context context) {
            super(context);
        }

        @Override
        public void ReqYes(String response) {
            body = response;
            done = true;
        }

        @Override
        public void ReqNo(NetException spException, int errorCode) {
            error = spException;
            this.errorCode = errorCode;
            done = true;
        }
    }

    @Before
    public void setUp() {
        SdkHost.startServer();
        host = new SdkHost();
        ctx = host.game();
        // toasts show only while the SDK's Activity runs (the hall Activity sets this flag)
        wasRunning = GCSDK.getInstance().isActivityRunning;
        GCSDK.getInstance().isActivityRunning = true;
    }

    @After
    public void tearDown() {
        GCSDK.getInstance().isActivityRunning = wasRunning;
    }

    @Test
    public void hallListPagesFromZeroAndShowsOnlyLiveRoomsOfTheLanguage() {
        List<Integer> seen = new ArrayList<>();
        for (int page = 0; page < 20; page++) {
            List<AnchorModel> rows = hall("en", page, 2);
            if (rows.isEmpty()) {
                break;
            }
            assertTrue(rows.size() <= 2);
            for (AnchorModel row : rows) {
                assertTrue(row.getLiveLanguage(), "en".equalsIgnoreCase(row.getLiveLanguage()));
                assertEquals(1, row.getStatus());
                assertFalse("room on two pages: " + row.getId(), seen.contains(row.getId()));
                seen.add(row.getId());
            }
        }
        assertTrue(seen.toString(), seen.containsAll(Arrays.asList(1001, 1002, 1007)));

        // no language: every language, still only live rooms of this game
        List<Integer> all = ids(hall(null, 0, 100));
        assertTrue(all.toString(), all.containsAll(Arrays.asList(1001, 1003, 1004, 1006)));
        assertFalse(all.contains(1005));
        assertFalse(all.contains(2001));

        // tapping a row asks for the play address: a live room has one, a finished room answers 101
        Reply live = call(h -> LineVoiceApi.getWatchLineVoicePath(ctx, "anchor_ja_1", GAME, LYIMConstant.server, 1004, h));
        LineVoicePathModel path = JsonUtil.StringToObj(NetworkUtils.getReturnData(ctx, live.body), LineVoicePathModel.class);
        assertTrue(path.getRtmpPlayURL(), path.getRtmpPlayURL().startsWith("rtmp://"));
        Reply off = call(h -> LineVoiceApi.getWatchLineVoicePath(ctx, "anchor_es_1", GAME, LYIMConstant.server, 1005, h));
        assertNull(NetworkUtils.getReturnData(ctx, off.body));
        assertEquals(text("tip_close_room"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void collectStateIsKeptPerUser() {
        String me = "u4_fan";
        String other = "u4_passerby";
        LineRoomModel before = roomData(me, "anchor_ko_1", 1006);
        assertEquals(0, before.getCollectionStatus());

        assertTrue(succeeded(call(h -> LineVoiceApi.collectRoom(ctx, me, GAME, 1004, h))));
        assertTrue(succeeded(call(h -> LineVoiceApi.collectRoom(ctx, me, GAME, 1006, h))));
        LineRoomModel after = roomData(me, "anchor_ko_1", 1006);
        assertEquals(1, after.getCollectionStatus());
        assertEquals(before.getCollectionNum() + 1, after.getCollectionNum());
        assertEquals(0, roomData(other, "anchor_ko_1", 1006).getCollectionStatus());
        assertEquals(Arrays.asList(1006, 1004), ids(favourites(me)));
        assertTrue(favourites(other).isEmpty());

        assertTrue(succeeded(call(h -> LineVoiceApi.cancelCollectRoom(ctx, me, GAME, 1006, h))));
        assertEquals(0, roomData(me, "anchor_ko_1", 1006).getCollectionStatus());
        assertEquals(Collections.singletonList(1004), ids(favourites(me)));
    }

    @Test
    public void heartsComeFromPaidOrdersOnlyAndRunOutWith202() {
        String me = "u4_giver";
        Reply order = call(h -> LineVoiceApi.buyLove(ctx, GAME, me, "1", "爱心", 5, h));
        GameOrderInfoModel info = JsonUtil.StringToObj(NetworkUtils.getReturnData(ctx, order.body), GameOrderInfoModel.class);
        assertEquals(0, info.getStatus());
        assertEquals(5, info.getCount());
        assertEquals(me, info.getUserId());

        // the order stays unpaid: nothing to send yet
        assertNull(sendLove(me, 1));
        assertEquals(text("tip_no_love"), ShadowToast.getTextOfLatestToast());
        assertEquals(0, SdkHost.server.orderStatus(info.getOrderNo()));
        assertEquals(0, roomData(me, "anchor_en_1", 1001).getUserGiftNum());

        assertTrue(SdkHost.server.payOrder(info.getOrderNo()));
        LineRoomModel paid = roomData(me, "anchor_en_1", 1001);
        assertEquals(5, paid.getUserGiftNum());

        assertEquals(2, JSON.parseObject(sendLove(me, 3)).getIntValue("balance"));
        LineRoomModel sent = roomData(me, "anchor_en_1", 1001);
        assertEquals(2, sent.getUserGiftNum());
        assertEquals(paid.getRoomGiftNum() + 3, sent.getRoomGiftNum());

        assertNull(sendLove(me, 3));
        assertEquals(text("tip_no_love"), ShadowToast.getTextOfLatestToast());
        assertEquals(2, roomData(me, "anchor_en_1", 1001).getUserGiftNum());
    }

    @Test
    public void aUserReportsARoomOnceThen102() {
        String reason = "u4 spam";
        assertTrue(succeeded(report("u4_reporter", reason)));
        assertEquals(1, roomData("u4_reporter", "anchor_en_3", 1007).getReportStatus());

        assertFalse(succeeded(report("u4_reporter", reason)));
        assertEquals(text("tip_cannot_report"), ShadowToast.getTextOfLatestToast());
        assertEquals(1, Collections.frequency(SdkHost.server.reportsOf(1007), reason));

        assertTrue(succeeded(report("u4_reporter_2", reason)));
    }

    @Test
    public void failedRequestsReachReqNoWithTheNetworkState() throws Exception {
        String base = System.getProperty("live.api.base");
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        System.setProperty("live.api.base", "http://127.0.0.1:" + port);
        try {
            Reply down = call(h -> LineVoiceApi.getLineVoiceLists(ctx, GAME, "en", 0, 10, LYIMConstant.server, h));
            assertEquals(0, down.errorCode);
            assertEquals(text("data_anomaly"), down.error.getMessage());
            assertEquals(text("data_anomaly"), ShadowToast.getTextOfLatestToast());

            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
            Reply offline = call(h -> LineVoiceApi.getLineVoiceLists(ctx, GAME, "en", 0, 10, LYIMConstant.server, h));
            assertEquals(1, offline.errorCode);
            assertEquals(text("network_anomaly"), offline.error.getMessage());
            assertEquals(text("network_anomaly"), ShadowToast.getTextOfLatestToast());
        } finally {
            System.setProperty("live.api.base", base);
        }
    }

    @Test
    public void withoutTheSettingRequestsKeepTheCodesOwnAddress() {
        String base = System.getProperty("live.api.base");
        String reason = "u4 sent without live.api.base";
        System.clearProperty("live.api.base");
        try {
            ShadowLog.clear();
            call(h -> LineVoiceApi.reportRoom(ctx, reason, "u4_elsewhere", "1004", "test", "theme", h));
            assertTrue(ShadowLog.getLogsForTag("HttpUtil").stream()
                    .anyMatch(l -> l.msg.startsWith("POST https://live.sdk.example/clientUser/reportLiveRoom.do ")));
        } finally {
            System.setProperty("live.api.base", base);
        }
        assertFalse(SdkHost.server.reportsOf(1004).contains(reason));
    }

    // ------------------------------------------------------------------ helpers

    private Reply call(Consumer<Reply> request) {
        Reply reply = new Reply(ctx);
        ShadowToast.reset();
        request.accept(reply);
        assertTrue("no answer", host.until(() -> reply.done, 20000));
        return reply;
    }

    private boolean succeeded(Reply reply) {
        return reply.body != null && NetworkUtils.isReturnSuc(ctx, reply.body);
    }

    private List<AnchorModel> hall(String language, int page, int pageSize) {
        Reply r = call(h -> LineVoiceApi.getLineVoiceLists(ctx, GAME, language, page, pageSize, LYIMConstant.server, h));
        return JsonUtil.StringToList(NetworkUtils.getReturnData(ctx, r.body), AnchorModel.class);
    }

    private List<AnchorModel> favourites(String userId) {
        Reply r = call(h -> LineVoiceApi.getCollectList(ctx, GAME, userId, 0, 10, h));
        return JsonUtil.StringToList(NetworkUtils.getReturnData(ctx, r.body), AnchorModel.class);
    }

    private LineRoomModel roomData(String userId, String anchorId, int roomId) {
        Reply r = call(h -> LineVoiceApi.getLineRoomInfo(ctx, anchorId, GAME, userId, roomId, h));
        return JsonUtil.StringToObj(NetworkUtils.getReturnData(ctx, r.body), LineRoomModel.class);
    }

    private String sendLove(String userId, int count) {
        Reply r = call(h -> LineVoiceApi.sendLove(ctx, GAME, userId, 1001, "1", "爱心", count, h));
        return NetworkUtils.getReturnData(ctx, r.body);
    }

    private Reply report(String userId, String reason) {
        return call(h -> LineVoiceApi.reportRoom(ctx, reason, userId, "1007", "test", "New here, say hi", h));
    }

    private static List<Integer> ids(List<AnchorModel> rows) {
        List<Integer> ids = new ArrayList<>();
        for (AnchorModel row : rows) {
            ids.add(row.getId());
        }
        return ids;
    }

    private String text(String name) {
        return ctx.getString(ResUtil.getStringId(ctx, name));
    }
}
