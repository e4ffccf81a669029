/*
 * Runs the listener side of an anchor's live voice room: it starts stream playback through
 * LiveService, joins the room's IM voice group, loads room counters from the server, and shows
 * chat history from the local database alongside live messages. The user can send text and hearts,
 * and can collect or report the room. Server callbacks, Handler messages and click handlers all
 * share `roomModel` and the counts it holds. Sent messages are saved first and put on a FIFO
 * queue, and each send result later updates the oldest saved row. `initView(View, Bundle)` binds
 * views, shows the anchor, joins, plays and fetches room info before `initData` builds the chat
 * list, and `refreshAll` repeats that sequence for a new anchor.
 */
package com.meldevo.activity;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.GCSDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ilongyuan.global.LYIMConstant;
import com.ilongyuan.inter.LYIMCallback;
import com.ilongyuan.mamager.LYIMGroupManager;
import com.ilongyuan.mamager.LYIMUserManager;
import com.ilongyuan.model.IMUser;
import com.ilongyuan.mqttv3.msg.ext.PublishMessageExt;
import com.ilongyuan.util.L;
import com.meldevo.InitData;
import com.meldevo.adapter.ChatAdapter;
import com.meldevo.config.VoiceConstant;
import com.meldevo.dao.MessageDao;
import com.meldevo.dao.UsersDao;
import com.meldevo.fragment.BaseLiveFragment;
import com.meldevo.fragment.MainFragment;
import com.meldevo.inf.ConnectionChangeReceiver;
import com.meldevo.inf.ConnectionListener;
import com.meldevo.inf.CustomClickListener;
import com.meldevo.inf.GameRefreshRoomDataListener;
import com.meldevo.inf.LiveStatusCallBackListener;
import com.meldevo.inf.OnMsgReceivedListener;
import com.meldevo.model.AnchorModel;
import com.meldevo.model.LineRoomModel;
import com.meldevo.model.Messages;
import com.meldevo.model.Users;
import com.meldevo.model.VoiceMessageModel;
import com.meldevo.service.LiveService;
import com.meldevo.tool.LoadingDialogHelper;
import com.meldevo.tool.Logd;
import com.meldevo.tool.ToastTool;
import com.meldevo.tool.http.JsonReqHandler;
import com.meldevo.tool.http.LineVoiceApi;
import com.meldevo.tool.http.NetException;
import com.meldevo.tool.msg.MessageManager;
import com.meldevo.tool.sendGift.GiftFrameLayout;
import com.meldevo.tool.sendGift.GiftSendModel;
import com.meldevo.tool.sensitive.SensitivewordFilter;
import com.meldevo.util.DataModelUtil;
import com.meldevo.util.DensityUtil;
import com.meldevo.util.GlideUtils;
import com.meldevo.util.JsonUtil;
import com.meldevo.util.MsgUtil;
import com.meldevo.util.NetworkUtils;
import com.meldevo.util.ResUtil;
import com.meldevo.util.Utils;
import com.meldevo.widget.BottomDialog;
import com.meldevo.widget.BuyLoveBottomDialog;
import com.meldevo.widget.CustomDialog;
import com.meldevo.widget.FullyLinearLayoutManager;
import com.meldevo.widget.MarqueeTextView;

import ilongyuan.gamechat.mwdl.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as four kinds of listener: for messages from MessageManager, for network
 * changes from ConnectionChangeReceiver, for playback status from LiveService, and for room
 * refresh requests routed through GCSDK.
 */
public class WatchLineVoiceFragment extends BaseLiveFragment implements OnMsgReceivedListener, ConnectionListener, LiveStatusCallBackListener, GameRefreshRoomDataListener {

    private static final String TAG = "WatchLineVoiceFragment";
    View mainView;
    private Context mContext;
    private TextView tvReport;
    private TextView tvSend;
    private EditText etContent;
    private LinearLayout llSendView;
    private LinearLayout rlRootView;
    private ImageView ivAvatar;
    private TextView tvAnchorName;
    private MarqueeTextView tvAnchorTopic;
    private TextView tvLevel;
    private TextView tvLanguage;
    private LinearLayout llVoiceInfo;

    private RecyclerView chatRecyclerView;
    private LinearLayoutManager viewManager;

    //聊天adapter
    private ChatAdapter mAdapter;

    //下拉刷新
    private SwipeRefreshLayout swipeRefreshLayout;

    private TextView btnCollect;
    private TextView tvActiveCount;
    private TextView tvGiftCount;

    private RelativeLayout rlSendGift;
    private TextView tvMyGiftCount;
    /**
     * Stream URL copied from `anchorModel`; `startPlay` hands it to LiveService, and `refreshAll`
     * reloads it for a new anchor.
     */
    private String mAudioPath;
    /**
     * Stays null until the first successful `getRoomInfo`, so every click handler that reads it
     * checks for null first, and each server response replaces the whole object.
     */
    private LineRoomModel roomModel;
    private AnchorModel anchorModel;
    private ImageView ivVip;
    private List<String> reportList;

    //礼物动画
    private GiftFrameLayout giftFrameLayout1;
    private GiftFrameLayout giftFrameLayout2;
    /**
     * Holds gift animations that arrived while both gift frames were busy; the frame callbacks
     * take entries from the end of the list, so the newest waiting gift plays first.
     */
    List<GiftSendModel> giftSendModelList;
    private GiftSendModel lastGiftModel;

    private String msgString;
    private Messages tempMessage;
    String voiceTopic;
    private boolean isTipOver;
    private boolean isKeyBoardShow = false;
    private boolean isKeyBoardShow2 = false;
    /**
     * Static, so it outlives any one fragment instance; it hears about collect and uncollect
     * results and gets `onRefresh(null)` when the user leaves the room.
     */
    public static CustomClickListener collectClickListener;
    private CustomDialog reconnectTipDialog;
    private BuyLoveBottomDialog buyLoveDialog;
    private CustomDialog noNetDialog;
    private CustomDialog cancelCollectDialog;
    /**
     * When true on `onResume`, `refreshAll` rebuilds the room from
     * `GCSDK.getInstance().mLineAnchorModel`; `initData` sets it back to false.
     */
    public static boolean isExchangeData;
    private MessageDao messageDao;
    private UsersDao userDao;
    /**
     * Count of this topic's messages already accounted for, passed as the start position of the
     * next history page; sent, received, join and quit messages each add one.
     */
    private long msgTotalSize = 0;
    /**
     * Page size for each history load from `MessageDao`.
     */
    private static final long limit = 10;
    /**
     * Heart taps batched since the last send; the first tap of a batch schedules message 104, and
     * `sendLove` takes the whole batch and resets the count to zero.
     */
    private int LoveNum;
    /**
     * Attempts made by `JoinGroup` in the current session; `initData` resets it to 0, and failures
     * retry while it is below 5.
     */
    private int joinCount;

    @Nullable
    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        mContext = mActivity;
        mainView = view;
        // The fragment expects an `AnchorModel` under "model"; without one `anchorModel` stays
        // null, and `initAnchorUI` and the later steps read it without checking.
        Bundle bundle = getArguments();
        if (bundle != null) {
            anchorModel = (AnchorModel) bundle.getSerializable("model");
            mAudioPath = anchorModel.getStreamUrl();
        }
        // Dismissed by `initRoomUI` once room info arrives, or by the failure path of
        // `getRoomInfo(0)`.
        LoadingDialogHelper.startProgressDialog(mContext);
        // Publishing the anchor on GCSDK lets `refreshAll` and other screens read the current
        // room; the leave paths in `closeLive` and the disconnect dialog set it back to null.
        GCSDK.getInstance().mLineAnchorModel = anchorModel;
        // Registered listeners, the refresh-room one on GCSDK included, are removed again in
        // onDestroy.
        ConnectionChangeReceiver.getInstance().mListeners.add(this);
        GCSDK.getInstance().setRefreshRoomDataListener(this);
        Logd.i("mAudioPath=" + mAudioPath);
        // Views must be bound before `initAnchorUI` writes to them. `initData` builds the adapter
        // and `voiceTopic`, which `onMsgReceived` reads once the asynchronous join registers the
        // receiver.
        initView(view);
        initAnchorUI();
        JoinGroup();
        startPlay();
        getRoomInfo(0);
        initData();
        initClick();
        initListener();
    }

    @Override
    protected int getLayoutId() {
        // The layout is looked up by name through ResUtil rather than through a generated R
        // constant.
        return ResUtil.getLayoutId(mActivity, "frag_listen_voice");
    }

    /**
     * 页面激活时触发
     */
    @Override
    public void onResume() {
        super.onResume();
        Logd.i("onResume");
        Logd.i("GCSDK.getInstance().mLineAnchorModel1" + (GCSDK.getInstance().mLineAnchorModel == null));
        // Each return to the page checks the network again and shows the shared no-network dialog
        // at most once at a time.
        if (!Utils.isNetworkAvailable(mContext)) {
            if (!noNetDialog.isShowing()) {
                noNetDialog.show();
            }
        }
        // Called on every resume because the root view must regain focus before it can receive the
        // Back key.
        handleBackBtn();

        if (isExchangeData){
            refreshAll();
        }
    }

    /**
     * Runs the same setup as `initView(View, Bundle)` for the anchor now stored on GCSDK, reusing
     * the views already bound. `initData` then builds a new adapter, resets the paging and join
     * counters, and reschedules the refresh timer.
     */
    private void refreshAll(){
        anchorModel = GCSDK.getInstance().mLineAnchorModel;
        mAudioPath = anchorModel.getStreamUrl();
        LoadingDialogHelper.startProgressDialog(mContext);
        initAnchorUI();
        JoinGroup();
        startPlay();
        getRoomInfo(0);
        initData();
        initClick();
        initListener();
    }

    private void initAnchorUI() {
        Logd.i("anchorModel.getLiveTheme()=" + anchorModel.getLiveTheme());
        // The page title is the anchor's name followed by the localized "tv_room_title" text.
        tvTitle.setText(anchorModel.getAnchorName() + mActivity.getResources().getString(ResUtil.getStringId(mContext, "tv_room_title")));
        GlideUtils.LoadDefaultOpinionCircleImage(mContext, anchorModel.getAvatarAdd(), ivAvatar);
        // Shows the name cut by `Utils.getShowStr` to 9 first, so something sensible appears
        // before layout; the posted runnable below then puts back the full name under a measured
        // width limit.
        tvAnchorName.setText(Utils.getShowStr(anchorModel.getAnchorName(), 9));
        tvAnchorTopic.setText(anchorModel.getLiveTheme());
        tvLevel.setText("Lv." + anchorModel.getAnchorLevel());
        tvLanguage.setText(InitData.getInstance().getLanguageStrByCode(anchorModel.getLiveLanguage()));

        // Posted so the widths are read after layout. The name may use the info row minus the
        // level and report views and 20 dp. For example, 600 px − 120 − 90 − 60 (20 dp at density
        // 3) gives 330 px.
        tvLevel.post(new Runnable() {
            @Override
            public void run() {
                int nameMaxWidth = llVoiceInfo.getWidth() - tvLevel.getWidth() - tvReport.getWidth() - DensityUtil.dp2px(mContext, 20);
                tvAnchorName.setMaxWidth(nameMaxWidth);
                tvAnchorName.setText(anchorModel.getAnchorName());
            }
        });
        // Anchor type 1 gets the VIP badge; every other type hides it.
        if (anchorModel.getType() == 1) {
            ivVip.setVisibility(View.VISIBLE);
        } else {
            ivVip.setVisibility(View.GONE);
        }
    }

    /**
     * Used for the first load (infoType 0): besides the counters it sets the collect button text,
     * where status 0 shows "collect" and anything else "uncollect", and it closes the loading
     * dialog.
     */
    private void initRoomUI() {
        tvActiveCount.setText(roomModel.getActive() + "");
        tvGiftCount.setText(roomModel.getRoomGiftNum() + "");
        tvMyGiftCount.setText("x" + roomModel.getUserGiftNum() + "");
        btnCollect.setText(roomModel.getCollectionStatus() == 0 ? mContext.getResources().getString(ResUtil.getStringId(mContext, "btn_collect")) : mContext.getResources().getString(ResUtil.getStringId(mContext, "btn_uncollect")));
        LoadingDialogHelper.stopProgressDialog();
    }

    /**
     * Used for periodic and external refreshes (infoType 1): it writes only the three counters and
     * leaves the button and the dialog alone.
     */
    private void updateRoomUI() {
        tvActiveCount.setText(roomModel.getActive() + "");
        tvGiftCount.setText(roomModel.getRoomGiftNum() + "");
        tvMyGiftCount.setText("x" + roomModel.getUserGiftNum() + "");
    }

    private void startPlay() {
        // Playback runs in LiveService; adding this fragment to its static listener list routes
        // pull and push status to `onPullStatusChanged` and `onPushStatusChanged`.
        LiveService.actionStartWatchingByUrl(mActivity, mAudioPath);
        Logd.i("LiveService.mListeners加了回调");
        LiveService.mListeners.add(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logd.i("onDestroy");
        ConnectionChangeReceiver.getInstance().mListeners.remove(this);
        LiveService.mListeners.remove(this);
        GCSDK.getInstance().setRefreshRoomDataListener(null);
        // The key from `getKey` is the class name, so this removes whichever receiver registered
        // under that name.
        MessageManager.getInstance(mActivity).removeListener(getKey());
        // Stops the three-minute room refresh; a cancelled java.util.Timer cannot schedule further
        // tasks.
        timer.cancel();
    }

    private void initView(View view) {
        tvReport = (TextView) view.findViewById(ResUtil.getId(mContext, "tv_listen_voice_report"));
        tvActiveCount = (TextView) view.findViewById(ResUtil.getId(mContext, "tv_listen_voice_listen_num"));
        tvGiftCount = (TextView) view.findViewById(ResUtil.getId(mContext, "tv_listen_voice_collect_num"));
        btnCollect = (TextView) view.findViewById(ResUtil.getId(mContext, "tv_listen_voice_collect_btn"));
        ivAvatar = (ImageView) view.findViewById(ResUtil.getId(mContext, "tv_listen_voice_avatar"));
        tvAnchorName = (TextView) view.findViewById(ResUtil.getId(mContext, "tv_listen_voice_name"));
        tvAnchorTopic = (MarqueeTextView) view.findViewById(ResUtil.getId(mContext, "tv_listen_voice_signature"));
        tvLevel = (TextView) view.findViewById(ResUtil.getId(mContext, "tv_listen_voice_level"));
        tvLanguage = (TextView) view.findViewById(ResUtil.getId(mContext, "tv_listen_voice_signature_language"));
        //礼物动画
        giftFrameLayout1 = (GiftFrameLayout) view.findViewById(ResUtil.getId(mContext, "gift_layout1"));
        giftFrameLayout2 = (GiftFrameLayout) view.findViewById(ResUtil.getId(mContext, "gift_layout2"));

        rlSendGift = (RelativeLayout) view.findViewById(ResUtil.getId(mContext, "rl_listen_voice_send_gift"));
        tvSend = (TextView) view.findViewById(ResUtil.getId(mContext, "tv_listen_voice_send_text_btn"));
        etContent = (EditText) view.findViewById(ResUtil.getId(mContext, "ilong_ac_send_message_et"));
        chatRecyclerView = (RecyclerView) view.findViewById(ResUtil.getId(mContext, "rv_listen_voice_message_list"));
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(ResUtil.getId(mContext, "srl_listen_voice_message_list"));
        llSendView = (LinearLayout) view.findViewById(ResUtil.getId(mContext, "rl_listen_voice_layout_bottom"));
        rlRootView = (LinearLayout) view.findViewById(ResUtil.getId(mContext, "chat_view"));
        tvMyGiftCount = (TextView) view.findViewById(ResUtil.getId(mContext, "tv_listen_voice_send_gift_num"));
        ivVip = (ImageView) view.findViewById(ResUtil.getId(mContext, "tv_listen_voice_vip_log"));
        llVoiceInfo = (LinearLayout) view.findViewById(ResUtil.getId(mContext, "ll_listen_voice_info"));
        // The swipe layout gets its listener here, once per view binding, not again in
        // `refreshAll`.
        initSwipeRefreshLayout();
    }

    private void initData() {
        // Resetting the join counter gives a rebuilt room a fresh set of 5 join attempts.
        joinCount = 0;
        // Paging starts again from position 0 for the new topic.
        msgTotalSize = 0;
        messageDao = new MessageDao(getActivity());
        userDao = new UsersDao(getActivity());
        isExchangeData = false;
        //解决软键盘收起- -问题
        controlKeyboardLayout(rlRootView);

        viewManager = new FullyLinearLayoutManager(mContext);
        chatRecyclerView.setLayoutManager(viewManager);
        // A new adapter is made on every call, so `refreshAll` starts with an empty chat list
        // before loading history.
        mAdapter = new ChatAdapter(mContext);
        chatRecyclerView.setAdapter(mAdapter);

        reportList = DataModelUtil.getReportList(mContext);
        giftSendModelList = new ArrayList<GiftSendModel>();
        // The topic is a fixed prefix plus the IM group id. It filters incoming messages, keys the
        // database pages and is the publish target, so all three stay consistent.
        voiceTopic = LYIMConstant.TOPIC_VOICE + anchorModel.getImGroupId();

        loadHistoryMsg();

        // The previous task is cancelled first so `refreshAll` does not leave two refresh tasks
        // running on the shared timer.
        if (task != null) {
            task.cancel();
        }
        // The TimerTask runs on the Timer's own thread; it only posts to `timeHandler` so that
        // `getRoomInfo(1)` and the view updates run on the main thread.
        task = new TimerTask() {
            public void run() {
                timeHandler.sendEmptyMessage(0);
            }
        };
        // First run at delay 0, then every 180000 ms (3 minutes).
        timer.schedule(task, 0L, 1000 * 60 * 3);

        // Each dialog builder returns early once its dialog exists, so only the first `initData`
        // creates them.
        createliveTips();
        createCancelCollectTip();
    }

    /**
     * 处理数据库实体，使之转换成显示实体
     *
     * @param msg 数据库实体
     * @return 显示实体，无法转换时为null
     */
    private VoiceMessageModel dealDBMsg(Messages msg) {
        // Type and text both come from the stored JSON content. Rows of other types, including
        // offline, and rows from other users missing from UsersDao give null, which
        // `loadHistoryMsg` skips.
        VoiceMessageModel temp = null;
        String msgType = MsgUtil.ConvertJsonToMsgType(msg.getContent());
        String msgContent = MsgUtil.ConvertJsonToMsg(msg.getContent());
        Log.e(TAG, "msgType:" + msgType);
        Log.e(TAG, "msgContent:" + msgContent);
        if (msgType.equals(VoiceConstant.MSGTYPE_TEXT)) {
            // As live: the anchor's rows are type 6 and everyone else's 7; the user's own rows
            // keep the user's own level, nick and avatar.
            if (msg.getClientId().equals(LYIMConstant.clientId)) {
                temp = new VoiceMessageModel(7, LYIMConstant.me.getLevel(), LYIMConstant.me.getNick(),
                        msgContent, LYIMConstant.me.getAvatar(), Long.valueOf(msg.getTime()));
            } else {
                List<Users> tempUser = userDao.queryByClientId(msg.getClientId());
                if (tempUser.size() != 0) {
                    temp = new VoiceMessageModel(msg.getClientId().equals(anchorModel.getImUserId()) ? 6 : 7,
                            tempUser.get(0).getLevel(), tempUser.get(0).getName(),
                            msgContent, tempUser.get(0).getAvatar(), Long.valueOf(msg.getTime()));
                }
            }
        } else if (msgType.equals(VoiceConstant.MSGTYPE_HEART)) {
            // Heart rows become a sentence: sender + "tip_give" + anchor + "tip_send" + count +
            // "tip_love", the same shape used for live hearts.
            String count = MsgUtil.ConvertJsonToHeartCount(msg.getContent());
            if (msg.getClientId().equals(LYIMConstant.clientId)) {
                String contentStr = LYIMConstant.me.getNick() +
                        mActivity.getResources().getString(ResUtil.getStringId(mContext, "tip_give")) +
                        anchorModel.getAnchorName() +
                        mActivity.getResources().getString(ResUtil.getStringId(mContext, "tip_send")) +
                        count + mActivity.getResources().getString(ResUtil.getStringId(mContext, "tip_love"));
                temp = new VoiceMessageModel(7, LYIMConstant.me.getLevel(), LYIMConstant.me.getNick(),
                        contentStr, LYIMConstant.me.getAvatar(), Long.valueOf(msg.getTime()));
            } else {
                List<Users> tempUser = userDao.queryByClientId(msg.getClientId());
                if (tempUser.size() != 0) {
                    String contentStr = tempUser.get(0).getName() +
                            mActivity.getResources().getString(ResUtil.getStringId(mContext, "tip_give")) +
                            anchorModel.getAnchorName() +
                            mActivity.getResources().getString(ResUtil.getStringId(mContext, "tip_send")) +
                            count + mActivity.getResources().getString(ResUtil.getStringId(mContext, "tip_love"));
                    temp = new VoiceMessageModel(7, tempUser.get(0).getLevel(), tempUser.get(0).getName(),
                            contentStr, tempUser.get(0).getAvatar(), Long.valueOf(msg.getTime()));
                }
            }
        } else if (msgType.equals(VoiceConstant.MSGTYPE_OFFLINE)) {
        }
        return temp;
    }

    /**
     * 加载历史消息，默认为加载最新limit条
     */
    private void loadHistoryMsg() {
        ArrayList<Object> datas = new ArrayList<>();
        // For example, the first call reads from position 0 up to 10 rows; `msgTotalSize` becomes
        // 10, so the next pull-to-refresh reads from position 10.
        List<Messages> temps = messageDao.getMsgByTopicAndPage(voiceTopic, msgTotalSize, limit);
        Log.e(TAG, "msgTotalSize:" + msgTotalSize + "limit:" + limit);
        // The offset advances by the rows fetched, not the rows shown, so rows dropped by
        // `dealDBMsg` are not fetched again. An empty page leaves the offset unchanged.
        msgTotalSize = msgTotalSize + temps.size();
        for (Messages msg : temps) {
            VoiceMessageModel temp = dealDBMsg(msg);
            if (temp == null) {
                continue;
            }
            datas.add(temp);
        }
        mAdapter.addDatas(datas);
        // Scrolls to the position equal to the page size, with a 20 px offset; where the rows land
        // in the list depends on `ChatAdapter.addDatas`.
        viewManager.scrollToPositionWithOffset(temps.size(), 20);
    }

    private void initClick() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backMainFragment();
                GCSDK.clickButtonData("clickListenLivePageBack");
            }
        });
        tvReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks made before room info has loaded only show "tip_data_error".
                if (roomModel == null){
                    ToastTool.showShortToast(mContext,ResUtil.getStringId(mContext,"tip_data_error"));
                    return;
                }
                // A non-zero report status means this room was already reported; `ReportRoom` sets
                // it to 1 after a successful report.
                if (roomModel.getReportStatus() != 0) {
                    ToastTool.showShortToast(mContext, ResUtil.getStringId(mContext, "tip_cannot_report"));
                    return;
                }
                showReportDialog();
                GCSDK.clickButtonData("clickListenLivePageReport");
            }
        });
        btnCollect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (roomModel == null){
                    ToastTool.showShortToast(mContext,ResUtil.getStringId(mContext,"tip_data_error"));
                    return;
                }
                // Collecting needs no confirmation; uncollecting opens `cancelCollectDialog`,
                // whose positive button calls `cancelCollect`.
                if (roomModel.getCollectionStatus() == 0) {
                    collect();
                    GCSDK.clickButtonData("clickListenLivePageCollect");
                } else {
                    if (!cancelCollectDialog.isShowing()) {
                        cancelCollectDialog.show();
                    }
                    GCSDK.clickButtonData("clickListenLivePageCancelCollect");
                }
            }
        });
        rlSendGift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (roomModel == null){
                    ToastTool.showShortToast(mContext,ResUtil.getStringId(mContext,"tip_data_error"));
                    return;
                }
                if (!Utils.isNetworkAvailable(mContext)) {
                    ToastTool.showShortToast(mContext, ResUtil.getStringId(mContext, "network_anomaly"));
                    return;
                }
                // The check uses the local balance, which `sendOneLove` lowers on every tap, so
                // taps stop sending once the local count reaches 0 even before the server answers.
                if (roomModel.getUserGiftNum() <= 0) {
                    ToastTool.showShortToast(mContext, ResUtil.getStringId(mContext, "tip_buy_lover"));
                } else {
                    // Taps are batched. For example, three taps within two seconds: the first
                    // posts 104 with a 2000 ms delay, and `LoveNum` reaches 3 before `sendLove`
                    // sends all 3 in one request.
                    if (LoveNum > 0) {
                        LoveNum++;
                    } else {
                        handler.sendEmptyMessageDelayed(104, 2 * 1000);
                        LoveNum++;
                    }

                    sendOneLove();
                }
                GCSDK.clickButtonData("clickListenLivePageSendGift");
            }
        });
        tvSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Text is refused while offline, before `doSendMsg` saves anything to the
                // database.
                if (!Utils.isNetworkAvailable(mContext)) {
                    ToastTool.showShortToast(mContext, ResUtil.getStringId(mContext, "network_anomaly"));
                    return;
                }
                doSendMsg();
                GCSDK.clickButtonData("clickListenLivePageSendMsg");
            }
        });
    }

    @Override
    public void initBaseClick() {
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Type 1 opens the cancelable dialog that offers leaving the room or only closing
                // the activity.
                closeLive(1);
            }
        });
    }

    private boolean mIsRefreshing = false;

    private void initListener() {
        chatRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mIsRefreshing) {
                    return true;
                }
                return false;
            }
        });
        etContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // A non-empty input swaps the heart button for the send button; clearing the
                // input, as `doSendMsg` does, swaps them back.
                if (charSequence.length() > 0) {
                    Logd.i("charSequence.length()>0");
                    rlSendGift.setVisibility(View.GONE);
                    tvSend.setVisibility(View.VISIBLE);
                } else {
                    Logd.i("charSequence.length()<=0");
                    rlSendGift.setVisibility(View.VISIBLE);
                    tvSend.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        chatRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                /**按下消息列表时关闭键盘*/
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (view.getId() == ResUtil.getId(mContext, "rv_listen_voice_message_list")) {
                        hideInput();
                    }
                }
                return false;
            }
        });
        mainView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                //点击其他空白区域 关闭键盘
                hideInput();
                return false;
            }
        });
        etContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Logd.i("hasFocus=" + hasFocus);
                if (hasFocus) {
                    // Focusing the input scrolls the chat to its newest item.
                    removeLastItem();
                }
            }
        });
        chatRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A smaller bottom edge means the list was squeezed, as when the keyboard opens,
                // so the chat scrolls to its newest item; a larger bottom clears the flag.
                if (bottom < oldBottom) {
                    isKeyBoardShow2 = true;
                    removeLastItem();
                } else if (bottom > oldBottom) {
                    isKeyBoardShow2 = false;
                }
            }
        });
    }

    private void initSwipeRefreshLayout() {
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary, R.color.colorPrimaryDark);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // `loadHistoryMsg` reads the database synchronously, so the spinner is cleared in
                // the same call once the older page has been added.
                swipeRefreshLayout.setRefreshing(true);
                loadHistoryMsg();
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Updates the counters at once for a single tap. The room total and the on-count both rise by
     * 1, the user's balance drops by 1, and one animation starts. `sendLove` later overwrites the
     * balance with the server's value.
     */
    private void sendOneLove() {
        roomModel.setRoomGiftNum(roomModel.getRoomGiftNum() + 1);
        roomModel.setRoomGiftOnNum(roomModel.getRoomGiftOnNum() + 1);
        tvGiftCount.setText(roomModel.getRoomGiftNum() + "");

        int userGiftNum = roomModel.getUserGiftNum() - 1;
        roomModel.setUserGiftNum(userGiftNum);
        tvMyGiftCount.setText("x" + userGiftNum);
        starGiftAnimation(new GiftSendModel(1, LYIMConstant.me.getNick(), LYIMConstant.clientId));
    }

    private void getRoomInfo(final int infoType) {
        // infoType 0 is the first or reconnect load: it shows the full room UI and closes the
        // loading dialog. infoType 1 is a timer or external refresh that updates only the
        // counters.
        LineVoiceApi.getLineRoomInfo(mContext, anchorModel.getAnchorId(), GCSDK.getInstance().gameKey, GCSDK.getInstance().anchorId, anchorModel.getId(), new JsonReqHandler(mContext) {
            @Override
            public void ReqYes(String content) {
                String jsonStr = NetworkUtils.getReturnData(mContext, content);
                Logd.i("getLineRoomInfojsonStr=" + jsonStr);

                // A null or empty data string leaves `roomModel` and the screen as they were.
                if (jsonStr == null || jsonStr.isEmpty()) {
                    return;
                }
                // Replacing the whole model discards counts changed locally since the last
                // response, such as hearts or joins, in favour of the server's numbers.
                roomModel = JsonUtil.StringToObj(jsonStr, LineRoomModel.class);
                if (infoType == 1) {
                    updateRoomUI();
                } else {
                    initRoomUI();
                }

            }

            @Override
            public void ReqNo(NetException slException, int errorCode) {
                slException.printStackTrace();
                // Failed background refreshes stay silent; only the first load needs its loading
                // dialog closed.
                if (infoType == 1) {
                    return;
                }
                LoadingDialogHelper.stopProgressDialog();
            }
        });
    }

    private void collect() {
        LoadingDialogHelper.startProgressDialog(mContext);
        LineVoiceApi.collectRoom(mContext, GCSDK.getInstance().anchorId, GCSDK.getInstance().gameKey, anchorModel.getId(), new JsonReqHandler(mContext) {
            @Override
            public void ReqYes(String content) {
                LoadingDialogHelper.stopProgressDialog();
                // Label, status and listener change only when the server reports success; any
                // other response just closes the dialog.
                if (NetworkUtils.isReturnSuc(mContext, content)) {
                    ToastTool.showShortToast(mContext, ResUtil.getStringId(mContext, "tip_collect"));
                    btnCollect.setText(ResUtil.getStringId(mContext, "btn_uncollect"));
                    roomModel.setCollectionStatus(1);
                    if (collectClickListener != null) {
                        // Lets the screen that registered the static listener add this anchor to
                        // its collected list.
                        collectClickListener.onAdd(anchorModel);
                    }
                }
            }

            @Override
            public void ReqNo(NetException slException, int errorCode) {
                LoadingDialogHelper.stopProgressDialog();
                slException.printStackTrace();
            }
        });
    }

    private void cancelCollect() {
        LoadingDialogHelper.startProgressDialog(mContext);
        LineVoiceApi.cancelCollectRoom(mContext, GCSDK.getInstance().anchorId, GCSDK.getInstance().gameKey, anchorModel.getId(), new JsonReqHandler(mContext) {

            @Override
            public void ReqYes(String content) {
                LoadingDialogHelper.stopProgressDialog();
                // Mirrors `collect`: on success status returns to 0 and the listener removes the
                // anchor.
                if (NetworkUtils.isReturnSuc(mContext, content)) {
                    ToastTool.showShortToast(mContext, ResUtil.getStringId(mContext, "tip_uncollect"));
                    btnCollect.setText(ResUtil.getStringId(mContext, "btn_collect"));
                    roomModel.setCollectionStatus(0);
                    if (collectClickListener != null) {
                        Logd.i("collectClickListener!=null");
                        collectClickListener.onRemove(anchorModel);
                    }
                }
            }

            @Override
            public void ReqNo(NetException slException, int errorCode) {
                LoadingDialogHelper.stopProgressDialog();
                slException.printStackTrace();
            }
        });
    }

    private void buyLove(int buyCount) {
        LineVoiceApi.buyLove(mContext, GCSDK.getInstance().gameKey, GCSDK.getInstance().anchorId, "1", "爱心", buyCount, new JsonReqHandler(mContext) {
            @Override
            public void ReqYes(String content) {
                if (NetworkUtils.isReturnSuc(mContext, content)) {

                }
            }

            @Override
            public void ReqNo(NetException slException, int errorCode) {
                slException.printStackTrace();
            }
        });
    }

    private void sendLove() {
        // The batch is taken and LoveNum reset when the request goes out, so taps while it is in
        // flight, or after it failed, start a new batch and schedule a new 104.
        final int sendNum = LoveNum;
        // `sendNum` holds the batch for the callback below, so the heart message announces exactly
        // the count that was charged.
        LoveNum = 0;
        LineVoiceApi.sendLove(mContext, GCSDK.getInstance().gameKey, GCSDK.getInstance().anchorId, anchorModel.getId(), "1", "爱心", sendNum, new JsonReqHandler(mContext) {
            @Override
            public void ReqYes(String content) {
                String jsonStr = NetworkUtils.getReturnData(mContext, content);
                if (jsonStr == null || jsonStr.isEmpty()) {
                    return;
                }
                JSONObject object = JSON.parseObject(jsonStr);
                // The server's "balance" replaces the local balance that `sendOneLove` had been
                // lowering per tap.
                roomModel.setUserGiftNum(object.getIntValue("balance"));
                tvMyGiftCount.setText("x" + object.getIntValue("balance"));
                // The chat line and the IM broadcast follow only a successful charge; a failed
                // request sends no heart message.
                doSendHeart(sendNum);
            }

            @Override
            public void ReqNo(NetException slException, int errorCode) {
                slException.printStackTrace();
            }
        });
    }

    private void ReportRoom(String reason) {
        LineVoiceApi.reportRoom(mContext, reason, GCSDK.getInstance().anchorId, anchorModel.getId() + "", "test", anchorModel.getLiveTheme(), new JsonReqHandler(mContext) {
            @Override
            public void ReqYes(String content) {
                if (NetworkUtils.isReturnSuc(mContext, content)) {
                    ToastTool.showShortToast(mContext, ResUtil.getStringId(mContext, "tip_report"));
                    // Marking the room reported makes the report button refuse further reports
                    // locally for the rest of the session.
                    roomModel.setReportStatus(1);
                }
            }

            @Override
            public void ReqNo(NetException slException, int errorCode) {
                slException.printStackTrace();
            }
        });
    }

    private void showReportDialog() {
        BottomDialog.Builder dialog = new BottomDialog.Builder(mContext);
        dialog.isHasCancelBtn(true);
        dialog.setTitle(ResUtil.getStringId(mContext, "tip_dialog_title"));
        dialog.setItemLists(reportList);
        dialog.setListener(new BottomDialog.OnBottomDialogItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The chosen position indexes `reportList`, so the reason sent is the text of that
                // list item.
                ReportRoom(reportList.get(position));
            }
        });
        dialog.create().show();
    }


    private void starGiftAnimation(GiftSendModel model) {
        // Gifts are routed in order. A gift from the sender already shown in frame 1 or frame 2
        // (nicknames compared ignoring case) adds to that frame's count. Otherwise it takes a free
        // frame, with frame 1 first. If both frames are busy with other senders it waits in
        // `giftSendModelList`.
        if (giftFrameLayout1.isShowing() && giftFrameLayout1.getSendModel() != null
                && giftFrameLayout1.getSendModel().getNickname().equalsIgnoreCase(model.getNickname())) {
            Logd.i("3333");
            giftFrameLayout1.addNumAnimation();
        } else if (giftFrameLayout2.isShowing() && giftFrameLayout2.getSendModel() != null
                && giftFrameLayout2.getSendModel().getNickname().equalsIgnoreCase(model.getNickname())) {
            Logd.i("4444");
            giftFrameLayout2.addNumAnimation();
        } else if (!giftFrameLayout1.isShowing()) {
            Logd.i("1111");
            sendGiftAnimation1(giftFrameLayout1, model);
        } else if (!giftFrameLayout2.isShowing()) {
            Logd.i("2222");
            sendGiftAnimation2(giftFrameLayout2, model);
        } else {
            Logd.i("5555");

            giftSendModelList.add(model);
        }
        // Records the latest gift whichever branch handled it.
        lastGiftModel = model;
    }

    private void sendGiftAnimation1(GiftFrameLayout view, GiftSendModel model) {
        view.setSendModel(model);
        // The callback passed here decides which frame plays the next waiting gift once this frame
        // finishes.
        view.startAnimation(model, giftinterface1);
    }

    private void sendGiftAnimation2(GiftFrameLayout view, GiftSendModel model) {
        view.setSendModel(model);
        view.startAnimation(model, giftinterface2);
    }

    GiftFrameLayout.Giftinterface giftinterface1 = new GiftFrameLayout.Giftinterface() {

        @Override
        public void finishAllAnimation() {
            // When frame 1 finishes, it plays the newest waiting gift and removes it, so with
            // waiting gifts A then B, B plays first.
            synchronized (giftSendModelList) {
                if (giftSendModelList.size() > 0) {
                    giftFrameLayout1
                            .startAnimation(
                                    giftSendModelList.get(giftSendModelList
                                            .size() - 1), giftinterface1);
                    giftSendModelList.remove(giftSendModelList.size() - 1);
                }
            }
        }
    };

    GiftFrameLayout.Giftinterface giftinterface2 = new GiftFrameLayout.Giftinterface() {

        @Override
        public void finishAllAnimation() {
            // Same as frame 1's callback, sharing the waiting list, so either frame can take the
            // next gift.
            synchronized (giftSendModelList) {
                if (giftSendModelList.size() > 0) {
                    giftFrameLayout2
                            .startAnimation(
                                    giftSendModelList.get(giftSendModelList
                                            .size() - 1), giftinterface2);
                    giftSendModelList.remove(giftSendModelList.size() - 1);
                }
            }
        }
    };

    private void JoinGroup() {
        // Attempts are counted before the call. Failures 1 to 4 retry at once, and the fifth
        // failure posts 106, so a session makes at most 5 attempts.
        joinCount++;
        Logd.i("准备加入讨论组" + anchorModel.getImGroupId());
        LYIMGroupManager.getInstance().acceptJoinVoiceGroup(anchorModel.getImGroupId() + "", new LYIMCallback() {
            @Override
            public void onSuccess(Object msg) {
                Logd.i("加入讨论组成功");
                // Going through `handler` runs the success toast on the thread that created the
                // handler.
                handler.sendEmptyMessage(105);
                // Live messages are received only after the join succeeds; `onDestroy` removes the
                // receiver using the same key.
                MessageManager.getInstance(mActivity)
                        .addReceiver(WatchLineVoiceFragment.this); // 添加消息监听接口
                Logd.i("GCSDK.getInstance().mLineAnchorModel5" + (GCSDK.getInstance().mLineAnchorModel == null));
            }

            @Override
            public void onFail(Object msg) {
                if (joinCount < 5) {
                    JoinGroup();
                } else {
                    handler.sendEmptyMessage(106);
                }
                Logd.i("加入讨论组失败" + msg.toString() + "—重连次数：" + joinCount);
            }
        });
    }

    private void ExitGroup() {
        Logd.i("准备退出讨论组" + anchorModel.getImGroupId());
        // The toast appears before the quit request; the quit result is only logged.
        ToastTool.showShortToast(mContext, ResUtil.getStringId(mContext, "tip_back_live"));
        LYIMGroupManager.getInstance().quitVoiceGroup(anchorModel.getImGroupId() + "", new LYIMCallback() {
            @Override
            public void onSuccess(Object msg) {
                Logd.i("退出讨论组成功");
            }

            @Override
            public void onFail(Object msg) {
                Logd.i("退出讨论组失败" + msg.toString());
            }
        });
    }

    private void doSendMsg() {
        // Scrolls the chat first, even when the message is then refused as blank.
        removeLastItem();
        msgString = etContent.getText().toString();
        if (msgString.trim().isEmpty()) {
            ToastTool.showShortToast(mContext, ResUtil.getStringId(mContext, "tip_send_empty_msg"));
            return;
        }
        // The sensitive-word filter masks the text before it is saved and sent, so the database
        // and the broadcast both hold the masked version.
        String civilizedWord = inflateMsg(msgString);
        sendMessageSuccess(civilizedWord, 0, MsgUtil.getServerTime(), VoiceConstant.MSGTYPE_TEXT, 0);
        msgString = "";
        // Clearing the field triggers the text watcher, which brings back the heart button.
        etContent.setText("");
    }

    private void doSendHeart(final int num) {
        // Hearts carry empty text plus the count. This also clears any text the user was typing,
        // since it resets the same input field.
        removeLastItem();
        sendMessageSuccess("", 0, MsgUtil.getServerTime(), VoiceConstant.MSGTYPE_HEART, num);
        msgString = "";
        etContent.setText("");
    }

    private String inflateMsg(String str) {
        String msg = "";
        try {
            // If the filter throws, the unfiltered text is used so the send still goes ahead.
            SensitivewordFilter filter = SensitivewordFilter.getInstance(mActivity);
            msg = filter.replaceSensitiveWord(str, 1, "*");
        } catch (Exception e) {
            e.printStackTrace();
            msg = str;
        }
        return msg;
    }

    /**
     * 发送消息
     *
     * @param msg 消息内容
     */
    private void sendMessageSuccess(String msg, int contentType, long time, String msgType, int lovenum) {
        // The row starts with state "0". `saveMsgtoDB` must run before `publishMsg` so that the
        // queue entry exists when the send callback polls it.
        tempMessage = new Messages(LYIMConstant.clientId, msg, voiceTopic, "0", time + "");
        Log.e(TAG, "发送：" + tempMessage.toString());
        tempMessage.setContentType(contentType);
        saveMsgtoDB(tempMessage, msgType, lovenum);
        publishMsg(tempMessage, 4, contentType, msg, msgType, lovenum);
    }

    private void publishMsg(final Messages messages, int channelType, int contentType, final String msgContent, final String msgType, final int lovenum) {
        // With no client, the send fails at once and the oldest queued row is marked failed.
        if (LYIMConstant.getmClient() != null) {
            try {
                if (msgType.equalsIgnoreCase(VoiceConstant.MSGTYPE_HEART)) {
                    // Hearts go through `sendGiftMessage` with the count; the chat line for the
                    // user's own heart is added only after the send succeeds.
                    MessageManager.sendGiftMessage(voiceTopic, 0, channelType, contentType, 0, msgContent, null, msgType, new LYIMCallback() {
                        @Override
                        public void onSuccess(Object msg) {
                            updataMsgStateSuccess(true);
                            Log.e(TAG, "发送成功" + msg);
                            String contentStr = LYIMConstant.me.getNick() +
                                    mActivity.getResources().getString(ResUtil.getStringId(mContext, "tip_give")) +
                                    anchorModel.getAnchorName() +
                                    mActivity.getResources().getString(ResUtil.getStringId(mContext, "tip_send")) +
                                    lovenum + mActivity.getResources().getString(ResUtil.getStringId(mContext, "tip_love"));

                            mAdapter.addData(new VoiceMessageModel(7, LYIMConstant.me.getLevel(), LYIMConstant.me.getNick(),
                                    contentStr, LYIMConstant.me.getAvatar(), Long.valueOf(messages.getTime())));
                            // `sendEmptyMessage` carries no "num", so case 102 adds 0 here;
                            // `sendOneLove` has already counted each heart.
                            handler.sendEmptyMessage(102);
                            removeLastItem();
                        }

                        @Override
                        public void onFail(Object msg) {
                            updataMsgStateSuccess(false);
                            if (!Utils.isNetworkAvailable(mContext)) {
                                ToastTool.showShortToast(mContext, ResUtil.getStringId(mContext, "network_anomaly"));
                            } else {
                                ToastTool.showShortToast(mContext, ResUtil.getStringId(mContext, "tip_send_fail"));
                            }
                            Log.e(TAG, "发送失败" + msg);
                        }
                    }, lovenum);
                } else {
                    // Text is added to the chat only on success, so the user's own line appears
                    // after the round trip.
                    MessageManager.sendMessage(voiceTopic, 0, channelType, contentType, 0, msgContent, null, msgType, new LYIMCallback() {

                        @Override
                        public void onSuccess(Object msg) {
                            updataMsgStateSuccess(true);
                            Log.e(TAG, "发送成功" + msg);
                            mAdapter.addData(new VoiceMessageModel(7, LYIMConstant.me.getLevel(), LYIMConstant.me.getNick(),
                                    msgContent, LYIMConstant.me.getAvatar(), Long.valueOf(messages.getTime())));
                            removeLastItem();
                        }

                        @Override
                        public void onFail(Object msg) {
                            updataMsgStateSuccess(false);
                            if (!Utils.isNetworkAvailable(mContext)) {
                                ToastTool.showShortToast(mContext, ResUtil.getStringId(mContext, "network_anomaly"));
                            } else {
                                ToastTool.showShortToast(mContext, ResUtil.getStringId(mContext, "tip_send_fail"));
                            }
                            Log.e(TAG, "发送失败" + msg);
                        }
                    });
                }
            } catch (Exception e) {
                // Any exception while sending marks the oldest queued row as failed.
                updataMsgStateSuccess(false);
                e.printStackTrace();
            }
        } else {
            updataMsgStateSuccess(false);
        }
    }

    private void saveMsgtoDB(Messages msg, String msgType, int giftNum) {
        // The stored content is the JSON envelope built by `setJsonContent`, which `dealDBMsg`
        // later parses for type, text and heart count.
        String formContent = MessageManager.setJsonContent(LYIMConstant.server, msg.getContent(), msgType, "1.0", giftNum);
        Messages tempMsg = new Messages(LYIMConstant.clientId, formContent, msg.getTopic(),
                7 + "", MsgUtil.getServerTime() + "");
        tempMsg.setContentType(msg.getContentType());
        messageDao.add(tempMsg);
        // Every saved row is queued so its send result can be written back later.
        queue.offer(tempMsg);
        L.e(TAG, "保存到消息队列");
        // Counting the new row in `msgTotalSize` keeps it inside the paging offset for later
        // history loads.
        msgTotalSize = msgTotalSize + 1;
    }

    /**
     * Results are matched to rows by order, not identity. Each `updataMsgStateSuccess` polls the
     * oldest row, so callbacks must complete in send order for each result to reach its own row.
     */
    Queue<Messages> queue = new LinkedList<Messages>();

    /**
     * 更新数据库消息状态
     *
     * @param isSuccess 是否发送成功
     */
    private void updataMsgStateSuccess(boolean isSuccess) {
        Messages messages = queue.poll();
        if (isSuccess) {
            // State "1" marks a sent row and "2" a failed one; the row is updated in the database
            // in place.
            messages.setMsgState(1 + "");
        } else {
            messages.setMsgState(2 + "");
        }
        L.e(TAG, "消息状态已经更新" + messages.toString());
        messageDao.update(messages);
    }

    @Override
    public void onMsgReceived(PublishMessageExt pme) {
        Logd.i("PublishMessageExt=" + pme.toString());
        String clientId = pme.getClientId();
        String topic = pme.getTopic();
        long msgTime = pme.getTimeStamp();

        // The topic comparison ignores case; messages for any other topic are ignored and not
        // counted.
        if (!topic.equalsIgnoreCase(voiceTopic)) {// 接收到其他包推送过来的消息
            return;
        }
        String content = pme.getContent();
        Logd.i("LYIMConstant.clientId=" + LYIMConstant.clientId + "_Constant.SYSTEM_CLIENT_ID=" + "ly_im_system");
        // System messages with action "join" or "quit" adjust the active count through messages
        // 100 and 101 and return early. Other system messages fall through to the type checks
        // below.
        if (clientId.equals("ly_im_system")) {//系统消息
            if ("join".equalsIgnoreCase(getActionType(content))) {
                Logd.i("来人啦！！！！！！");

                handler.sendEmptyMessage(100);
                // A join also fetches the newcomer's profile, so an entry line can show their nick
                // and avatar.
                getOtherInfo(getSenderId(content), 4, "", VoiceConstant.MSGTYPE_ENTER, msgTime, 0);
                msgTotalSize = msgTotalSize + 1;
                removeLastItem();
                return;
            } else if ("quit".equalsIgnoreCase(getActionType(content))) {
                Logd.i("人走啦！！！！！！");
                handler.sendEmptyMessage(101);
                msgTotalSize = msgTotalSize + 1;
                return;
            }
        }

        if (getJsonContent(content, 2).equalsIgnoreCase(VoiceConstant.MSGTYPE_TEXT)) {
            String msgContent = getJsonContent(content, 1);
            if (clientId.equals("ly_im_system")) {
                // System text has no sender profile, so it is shown with empty level, nick and
                // avatar.
                mAdapter.addData(new VoiceMessageModel(7, "", "", msgContent, "", msgTime));
            } else {
                int MessageType;
                // The anchor's own messages use type 6 and everyone else's type 7, matching
                // `dealDBMsg`.
                if (clientId.equals(anchorModel.getImUserId())) {

                    MessageType = 6;
                } else {

                    MessageType = 7;
                }
                getOtherInfo(clientId, MessageType, msgContent, VoiceConstant.MSGTYPE_TEXT, msgTime, 0);
            }
        } else if (getJsonContent(content, 2).equalsIgnoreCase(VoiceConstant.MSGTYPE_HEART)) {
            getOtherInfo(clientId, 7, "", VoiceConstant.MSGTYPE_HEART, msgTime, getGiftNum(content));
        } else if (getJsonContent(content, 2).equalsIgnoreCase(VoiceConstant.MSGTYPE_OFFLINE)) {
            // An offline notice closes the room after 5 seconds through message 103, unless
            // `BackActivity` removes it first.
            handler.sendEmptyMessageDelayed(103, 5 * 1000);
        }
        // Every other message on this topic, of any type, counts toward the paging offset.
        msgTotalSize = msgTotalSize + 1;
        removeLastItem();
    }

    private String getJsonContent(String content, int type) {
        String msg;
        String msgType;
        try {
            // Expects `{"data":{"content":{"msg":..., "msgType":...}}}`. type 1 returns msg and
            // any other value returns msgType; if either key is missing, both results are "".
            org.json.JSONObject object = new org.json.JSONObject(content);
            msg = object.getJSONObject("data").getJSONObject("content").getString("msg");
            msgType = object.getJSONObject("data").getJSONObject("content").getString("msgType");
            if (type == 1) {
                return msg;
            } else {
                return msgType;
            }
        } catch (Exception e) {
            return "";
        }
    }

    private int getGiftNum(String content) {
        try {
            org.json.JSONObject object = new org.json.JSONObject(content);
            // Reads data.content.heartCount and returns 0 when it is missing or unreadable, so a
            // malformed heart shows zero and starts no animations.
            return object.getJSONObject("data").getJSONObject("content").getInt("heartCount");
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 根据json字符串获取其中action属性
     *
     * @param content json串
     * @return action属性，返回null为错误状况
     */
    private String getActionType(String content) {
        try {
            org.json.JSONObject ContentJson = new org.json.JSONObject(content);
            return ContentJson.getString("action");
        } catch (Exception e) {
            // Returning null is safe for the callers because they compare with
            // `"join".equalsIgnoreCase(...)`, which is false for null.
            return null;
        }
    }

    private String getSenderId(String content) {
        try {
            // The content is trimmed before parsing; a failed parse returns null as the client id
            // passed to `getOtherInfo`.
            org.json.JSONObject ContentJson = new org.json.JSONObject(content.trim());
            return ContentJson.getString("senderId");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 获取发送者信息并展示消息
     */
    private void getOtherInfo(String clientId, final int MessageType, final String content, final String msgType, final long msgTime, final int giftNum) {

        LYIMUserManager.getInstance().getUserInfoById(clientId, new LYIMCallback() {
            @Override
            public void onSuccess(Object msg) {
                Logd.i("msg==" + msg);
                final IMUser user = (IMUser) msg;
                // The profile arrives in a callback, and the adapter and views are touched only on
                // the UI thread.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (msgType.equalsIgnoreCase(VoiceConstant.MSGTYPE_TEXT)) {
                            mAdapter.addData(new VoiceMessageModel(MessageType, user.getLevel(), user.getNick(),
                                    content, user.getAvatar(), msgTime));
                        } else if (msgType.equalsIgnoreCase(VoiceConstant.MSGTYPE_ENTER)) { // 进入直播间消息
                            String userEnterTip = getResources().getString(ResUtil.getStringId(mContext, "tv_linevoice_text_enterroom"));
                            mAdapter.addData(new VoiceMessageModel(MessageType, user.getLevel(), "[" + user.getNick() + "]",
                                    userEnterTip, user.getAvatar(), msgTime));
                        } else { // 接收到礼物数
                            Logd.i("来爱心啦！！！！！！");
                            // The heart count travels in the message's "num" extra, so case 102
                            // adds it to the room total; for example, 3 raises the total by 3.
                            Message giftmsg = new Message();
                            giftmsg.what = 102;
                            Bundle bundle = new Bundle();
                            bundle.putInt("num", giftNum);
                            giftmsg.setData(bundle);
                            handler.sendMessage(giftmsg);
                            //礼物动画
                            String contentStr = user.getNick() +
                                    mActivity.getResources().getString(ResUtil.getStringId(mContext, "tip_give")) +
                                    anchorModel.getAnchorName() +
                                    mActivity.getResources().getString(ResUtil.getStringId(mContext, "tip_send")) +
                                    giftNum + mActivity.getResources().getString(ResUtil.getStringId(mContext, "tip_love"));

                            mAdapter.addData(new VoiceMessageModel(MessageType, user.getLevel(), user.getNick(),
                                    contentStr, user.getAvatar(), msgTime));
                            // One call per heart. For example, with 3 hearts the first takes a
                            // free frame and the next two add to that frame's count, because the
                            // nickname matches.
                            for (int i = 0; i < giftNum; i++) {
                                starGiftAnimation(new GiftSendModel(1, user.getNick(), user.getId()));
                            }

                        }
                    }
                });
            }

            @Override
            public void onFail(Object msg) {
                // If the profile lookup fails, the message is only logged and never shown.
                Log.e(TAG, "onFail=" + msg + "");
            }
        });
    }

    @Override
    public String getKey() {
        // The key is the class name, so every instance of this fragment shares one MessageManager
        // key.
        return this.getClass().getName();
    }

    @Override
    public void onPause() {
        super.onPause();
        hideInput();
    }

    private void controlKeyboardLayout(final View root) {
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                root.getWindowVisibleDisplayFrame(rect);

                //根布局被遮挡的高度
                int rootInVisibleHeigh = root.getRootView().getHeight() - rect.bottom;
                if (rootInVisibleHeigh > 100) {
                    //键盘弹出之后
                    if (isKeyBoardShow) {
                        return;
                    }
                    isKeyBoardShow = true;

                    int[] location = new int[2];
                    llSendView.getLocationInWindow(location);
                    // The root scrolls by the amount the send bar's bottom sits below the visible
                    // area. For example, a bar at y 1800 with height 120 and a visible bottom of
                    // 1200 gives a scroll of 720.
                    int srollHeight = location[1] + llSendView.getHeight() - rect.bottom;

                    root.scrollTo(0, srollHeight);
                    removeLastItem();
                } else {
                    //键盘隐藏
                    isKeyBoardShow = false;
                    // After a 50 ms delay the root scrolls back to its top.
                    root.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            root.scrollTo(0, 0);
                        }
                    }, 50);
                }

            }
        });
    }

    private void closeLive(int type) {
        CustomDialog.Builder dialog = new CustomDialog.Builder(mContext);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Type 1 is cancelable. Its negative button quits the group, clears the anchor, stops
        // playback, clears the message database and finishes the activity. Its positive button
        // only runs `Utils.isNetWorkToast` and finishes the activity.
        if (type == 1) {
            dialog.setCancel(true);
            dialog.setContentView(inflater.inflate(ResUtil.getLayoutId(mContext, "dialog_closelive_layout"), null));
            dialog.setHasColseBtn(true);
            dialog.setNegativeButton("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    ExitGroup();
                    GCSDK.getInstance().mLineAnchorModel = null;
                    LiveService.actionStopWatching(mContext);
                    MsgUtil.ClearDB();
                    mActivity.finish();
                }
            });
            dialog.setPositiveButton("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Utils.isNetWorkToast(mContext);
                    mActivity.finish();
                }
            });
        } else if (type == 2) {
            dialog.setContentView(inflater.inflate(ResUtil.getLayoutId(mContext, "dialog_closelivebyoffline_layout"), null));
            dialog.setCancel(false);
            dialog.setPositiveButton("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    ExitGroup();
                    GCSDK.getInstance().mLineAnchorModel = null;
                    MsgUtil.ClearDB();
                    LiveService.actionStopWatching(mContext);
                    BackActivity();
                }
            });
        }
        dialog.create().show();
    }

    private void createCancelCollectTip() {
        // Built once and reused for every uncollect click; only the positive button acts.
        if (cancelCollectDialog != null) {
            return;
        }
        CustomDialog.Builder dialog = new CustomDialog.Builder(mContext);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialog.setContentView(inflater.inflate(ResUtil.getLayoutId(mContext, "dialog_cancel_collect_layout"), null));
        dialog.setCancel(false);
        dialog.setNegativeButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        dialog.setPositiveButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                cancelCollect();
            }
        });
        cancelCollectDialog = dialog.create();
    }

    private void createLiveDisconnectTip() {
        if (reconnectTipDialog != null) {
            return;
        }
        CustomDialog.Builder dialog = new CustomDialog.Builder(mContext);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialog.setContentView(inflater.inflate(ResUtil.getLayoutId(mContext, "dialog_live_disconnect_layout"), null));
        dialog.setCancel(false);
        dialog.setNegativeButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ExitGroup();
                GCSDK.getInstance().mLineAnchorModel = null;
                MsgUtil.ClearDB();
                LiveService.actionStopWatching(mContext);
                BackActivity();
            }
        });
        dialog.setPositiveButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        reconnectTipDialog = dialog.create();
    }

    private void createliveTips() {
        // This one dialog is shared by `onResume`, `onHiddenChanged` and `onChangedDisConnect`,
        // which all check `isShowing` before showing it.
        if (noNetDialog != null) {
            return;
        }
        CustomDialog.Builder dialog = new CustomDialog.Builder(mContext);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialog.setCancel(true);
        dialog.setContentView(inflater.inflate(ResUtil.getLayoutId(mContext, "dialog_no_net_layout"), null));
        dialog.setPositiveButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        noNetDialog = dialog.create();
    }

    /**
     * Scrolls to the newest item without removing anything. The size is read inside the runnable,
     * so items added during the 250 ms delay are included.
     */
    private void removeLastItem() {
        Logd.i("移动到最后一项");
        if (mAdapter.getDatas().size() == 0) {
            return;
        }
        chatRecyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                chatRecyclerView.smoothScrollToPosition(mAdapter.getDatas().size() - 1);
            }
        }, 250);
    }

    /**
     * 隐藏软键盘
     */
    public void hideInput() {
        InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard using the input field's window token, and only when the input method
        // is active.
        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(etContent.getApplicationWindowToken(), 0);
        }
    }

    //退出当前直播
    private void BackActivity() {
        if (buyLoveDialog != null && buyLoveDialog.isShowing()) {
            buyLoveDialog.dismiss();
        }
        if (collectClickListener != null) {
            collectClickListener.onRefresh(null);
        }
        // Drops a pending offline close so `closeLive(2)` cannot appear after the user has already
        // left.
        handler.removeMessages(103);
        // The pop is done immediately so the previous fragment returns in the same call.
        mActivity.getFragmentManager().popBackStackImmediate();
    }

    /**
     * Created on the fragment's thread, so posts from IM and network callbacks run here on the
     * main thread. Codes 100–102 change counters; 103–106 close the room, send hearts and show
     * join results.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // roomModel is set only once getRoomInfo succeeds, and join, quit or gift messages
            // can arrive before that; the room info then brings the counts that include them.
            if (roomModel == null && msg.what <= 102) {
                return;
            }
            switch (msg.what) {
                case 100: //来人
                    roomModel.setActive(roomModel.getActive() + 1);
                    tvActiveCount.setText(roomModel.getActive() + "");
                    break;
                case 101: //走人
                    // The active count never drops below 0; a quit at 0 changes nothing.
                    if (roomModel.getActive() < 1) {
                        return;
                    }
                    roomModel.setActive(roomModel.getActive() - 1);
                    tvActiveCount.setText(roomModel.getActive() + "");
                    break;
                case 102: //打赏礼物
                    int giftNum = msg.getData().getInt("num");
                    roomModel.setRoomGiftNum(roomModel.getRoomGiftNum() + giftNum);
                    roomModel.setRoomGiftOnNum(roomModel.getRoomGiftOnNum() + giftNum);
                    tvGiftCount.setText(roomModel.getRoomGiftNum() + "");
                    break;
                case 103: //退出房间
                    // The offline dialog appears only while the activity window has focus;
                    // otherwise message 103 is dropped.
                    if (mActivity.hasWindowFocus()) {
                        closeLive(2);
                    }
                    break;
                case 104: //触发送爱心
                    sendLove();
                    break;
                case 105: //加入房间成功
                    ToastTool.showPersonalShortToast(mContext, ResUtil.getStringId(mContext, "tip_joinroom_suc"));
                    break;
                case 106: //加入房间失败
                    ToastTool.showShortToast(mContext, ResUtil.getStringId(mContext, "tip_joinroom_fail"));
                    break;
                default:
                    break;
            }
        }
    };

    public static void setCollectClickListener(CustomClickListener clickListener) {
        collectClickListener = clickListener;
    }

    private void backMainFragment() {
        hideInput();
        Logd.i("GCSDK.getInstance().mLineAnchorModel3" + (GCSDK.getInstance().mLineAnchorModel == null));
        if (collectClickListener != null) {
            collectClickListener.onRefresh(null);
        }
        FragmentTransaction ts = mActivity.getFragmentManager().beginTransaction();
        // Shows the fragment stored on GCSDK, or `MainFragment.instance` when none is stored, and
        // hides this one. Playback and group membership keep running.
        if (GCSDK.getInstance().mFragment != null) {
            ts.show(GCSDK.getInstance().mFragment);
        } else {
            ts.show(MainFragment.instance);
        }
        ts.hide(this);
        ts.commit();
    }

    private void handleBackBtn() {
        this.getView().setFocusableInTouchMode(true);
        this.getView().requestFocus();
        this.getView().setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_UP is handled, so one Back press moves back once; the event is
                // consumed so the activity does not handle it too.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    backMainFragment();
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    @Override
    public void onChangedConnect() {
        // A reconnect reloads with infoType 0, so the collect label is refreshed as well.
        getRoomInfo(0);
    }

    @Override
    public void onChangedDisConnect() {
        // The no-network dialog appears only when the window has focus and the dialog is not
        // already showing.
        if (mActivity.hasWindowFocus() && !noNetDialog.isShowing()){
            noNetDialog.show();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            Logd.i("onHiddenChanged=" + hidden);
        } else {
            // When the fragment is shown again, the network is checked and the dialog shown if it
            // is down.
            if (!Utils.isNetworkAvailable(mContext)) {
                if (!noNetDialog.isShowing()) {
                    noNetDialog.show();
                }
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        Logd.i("onStop");
        hideInput();
        // The buy dialog is dismissed whenever the fragment stops.
        if (buyLoveDialog != null && buyLoveDialog.isShowing()) {
            buyLoveDialog.dismiss();
        }
    }

    // 定时刷新房间信息
    private Handler timeHandler = new Handler() {
        // Runs on the thread that created the handler, turning each timer tick into a
        // counters-only refresh.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Logd.i("定时任务！！！");
            getRoomInfo(1);
        }
    };
    /**
     * A daemon timer, so its thread does not keep the process alive.
     */
    private Timer timer = new Timer(true);
    private TimerTask task;

    @Override
    public void onPullStatusChanged(int code) {
        switch (code) {
            case -5:
                // Code −5 shows a disconnect toast only while the network is up; with no network
                // the no-network dialog covers it.
                if (Utils.isNetworkAvailable(mContext)) {
                    ToastTool.showShortToast(mContext, ResUtil.getStringId(mContext, "tip_disconnect_voice"));
                }
                break;
            case 10002:
                isTipOver = false;
                break;
            default:
                break;
        }
    }

    @Override
    public void onPushStatusChanged(int code) {

    }

    @Override
    public void onRefresh() {
        // Outside refresh requests through GCSDK update only the counters.
        getRoomInfo(1);
    }
}
