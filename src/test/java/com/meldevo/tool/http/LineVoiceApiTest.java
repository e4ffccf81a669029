/*
 * Sends a LineVoiceApi list request through a JsonReqHandler subclass under Robolectric and checks
 * both failure outcomes. With the API base pointed at a closed local port, ReqNo gets code 0 and
 * the data_anomaly text; once the active network is marked disconnected, it gets code 1 and
 * network_anomaly. In both cases the same text is the latest toast. setUp starts the SdkHost
 * server, takes its game Activity and forces the SDK's activity-running flag on; tearDown restores
 * that flag.
 */
package com.meldevo.tool.http;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.GCSDK;
import com.ilongyuan.global.LYIMConstant;
import com.meldevo.SdkHost;
import com.meldevo.util.ResUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The failure branches of JsonReqHandler under a LineVoiceApi call: no server, and no network.
 */
@RunWith(RobolectricTestRunner.class)
public class LineVoiceApiTest {
    private static final String GAME = "demo-game";

    private SdkHost host;
    private Activity ctx;
    /**
     * Flag value before setUp, put back in tearDown so later tests see it unchanged.
     */
    private boolean wasRunning;

    /** What a screen's handler receives. */
    private static final class Reply extends JsonReqHandler {
        NetException error;
        /**
         * Stays -1 unless ReqNo ran.
         */
        int errorCode = -1;
        /**
         * Set by both callbacks; call() polls it to know the request finished.
         */
        boolean done;

        Reply(Context context) {
            super(context);
        }

        @Override
        public void ReqYes(String response) {
            // A success only marks done, so error stays null and errorCode stays -1.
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
    public void failedRequestsReachReqNoWithTheNetworkState() throws Exception {
        String base = System.getProperty("live.api.base");
        int port;
        // Port 0 lets the OS pick a free loopback port; the socket closes when the try ends, so
        // nothing listens there and a request fails to connect.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        // The previous value is restored in the finally block even when an assertion fails.
        System.setProperty("live.api.base", "http://127.0.0.1:" + port);
        try {
            Reply down = call(h -> LineVoiceApi.getLineVoiceLists(ctx, GAME, "en", 0, 10, LYIMConstant.server, h));
            assertEquals(0, down.errorCode);
            assertEquals(text("data_anomaly"), down.error.getMessage());
            assertEquals(text("data_anomaly"), ShadowToast.getTextOfLatestToast());

            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With the active network reported as disconnected wifi, the same request is answered
            // with code 1 instead of 0.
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

    // ------------------------------------------------------------------ helpers

    private Reply call(Consumer<Reply> request) {
        Reply reply = new Reply(ctx);
        // Clears earlier toasts so getTextOfLatestToast reflects only this request.
        ShadowToast.reset();
        request.accept(reply);
        // Polls for up to 20000 ms until either callback runs.
        assertTrue("no answer", host.until(() -> reply.done, 20000));
        return reply;
    }

    private String text(String name) {
        // Looks the string up by resource name, so expected texts follow the app's own resources.
        return ctx.getString(ResUtil.getStringId(ctx, name));
    }
}
