/*
 * Hall Activity. While it exists it marks the SDK screen as showing and receives connectivity
 * changes through the shared ConnectionChangeReceiver. On a fresh start it places MainFragment in
 * fl_view, carrying the launch enterType.
 */
package com.meldevo.activity;

import android.app.Activity;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.GCSDK;
import com.meldevo.fragment.MainFragment;
import com.meldevo.inf.ConnectionChangeReceiver;
import com.meldevo.util.ResUtil;

/**
 * 语音直播大厅的 Activity：fl_view 中放 MainFragment，直播间界面也加在 fl_view 中。
 */
public class LiveVoiceMainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResUtil.getLayoutId(this, "activity_live_voice_main"));
        // Set here and cleared in onDestroy, so the flag covers the Activity's whole lifetime.
        GCSDK.getInstance().isActivityRunning = true;
        registerReceiver(ConnectionChangeReceiver.getInstance(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // After recreation the fragment manager restores its fragments, so adding again would
        // stack a second MainFragment.
        if (savedInstanceState == null) {
            MainFragment fragment = new MainFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("enterType", getIntent().getIntExtra("enterType", 0));
            fragment.setArguments(bundle);
            getFragmentManager().beginTransaction().add(ResUtil.getId(this, "fl_view"), fragment).commit();
        }
    }

    @Override
    protected void onDestroy() {
        GCSDK.getInstance().isActivityRunning = false;
        // Unregisters the same singleton receiver registered in onCreate.
        unregisterReceiver(ConnectionChangeReceiver.getInstance());
        super.onDestroy();
    }
}
