/*
 * Runs the host's own voice-room screen: it reads the anchor, room, stream URL and create flag
 * from its arguments, binds the header and chat views, joins the room's voice group, and starts
 * pushing the stream when the create flag is 1. Outgoing text is filtered, saved to the local
 * database, queued, then published, and the publish callback pops the queue to mark the saved row
 * as sent or failed. Incoming messages on the room topic change the header counters through the
 * main handler, add chat rows after a profile lookup, and feed two gift-animation slots with an
 * overflow list. A timer refreshes room info every three minutes, while push-status and
 * connectivity callbacks show the reconnect and forbid dialogs.
 */
package com.meldevo.activity;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.ilongyuan.global.LYIMConstant;
import com.ilongyuan.inter.LYIMCallback;
import com.ilongyuan.mamager.LYIMGroupManager;
import com.ilongyuan.mamager.LYIMUserManager;
import com.ilongyuan.model.IMUser;
import com.ilongyuan.mqttv3.msg.ext.PublishMessageExt;
import com.ilongyuan.mqttv3.msg.global.GroupType;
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
import com.meldevo.util.DensityUtil;
import com.meldevo.util.GlideUtils;
import com.meldevo.util.HelpUtil;
import com.meldevo.util.JsonUtil;
import com.meldevo.util.MsgUtil;
import com.meldevo.util.NetworkUtils;
import com.meldevo.util.ResUtil;
import com.meldevo.util.Utils;
import com.meldevo.widget.CustomDialog;
import com.meldevo.widget.FullyLinearLayoutManager;
import com.meldevo.widget.MarqueeTextView;
import com.meldevo.widget.RoomInfoPopupWindow;

import ilongyuan.gamechat.mwdl.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Listens to three sources: the message manager (registered only after the group join succeeds),
 * the connection change receiver (registered in initData) and the live service (registered in
 * startStream); onDestroy removes all three registrations.
 */
public class MyLineVoiceFragment extends BaseLiveFragment implements OnMsgReceivedListener, ConnectionListener, LiveStatusCallBackListener {
    private static final String TAG = "MyLineVoiceFragment";
    private Context mContext;

    private AnchorModel anchorModel;
    private LineRoomModel roomModel;
    private String streamUrl;

    private ImageView ivAvatar;
    private TextView tvAnchorName;
    private MarqueeTextView tvAnchorTopic;
    private TextView tvLevel;
    private TextView tvLanguage;
    private ImageView ivGiftInfo;
    private TextView tvActiveCount;
    private TextView tvCollectCount;
    private TextView tvGiftCount;
    private RelativeLayout btnCloseVoice;
    private TextView tvCloseVoive;
    private TextView tvOpenVoive;
    private TextView tvSend;

    private EditText etContent;
    private LinearLayout rlRootView;
    private RecyclerView chatRecyclerView;
    private LinearLayoutManager viewManager;
    private ChatAdapter mAdapter;
    private LinearLayout llSendView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ImageView ivVip;
    private LinearLayout llVoiceInfo;

    private GiftFrameLayout giftFrameLayout1;
    private GiftFrameLayout giftFrameLayout2;
    List<GiftSendModel> giftSendModelList;

    private CustomDialog reConnectDialog;
    private CustomDialog forbidDialog;

    private String msgString;
    private Messages tempMessage;

    String voiceTopic;
    RoomInfoPopupWindow roomInfoPopupWindow;

    /**
     * Gate for the reconnect dialog: onChangedConnect clears it when it shows the dialog, and push
     * status 1002 sets it again, so the dialog appears at most once between two stream stops.
     */
    private boolean isShowTips = true;

    /**
     * Set by the root's global layout listener in controlKeyboardLayout; it stops repeated layout
     * passes from scrolling the root again while the keyboard stays open.
     */
    private boolean isKeyBoardShow = false;
    /**
     * Set from size changes of the chat list; the gift info button reads it so that a tap while
     * the keyboard is open only hides the keyboard.
     */
    private boolean isKeyBoardShow2 = false;

    /**
     * Set by the first disconnect event and cleared nowhere in this class, so onChangedConnect
     * ignores connect events until a disconnect has been seen.
     */
    private boolean isDisConnect = false;
    /**
     * Static and set from outside; backFragment calls its onRefresh(null), so it must be set
     * before FinishLineVoice(2) runs.
     */
    public static CustomClickListener collectClickListener;

    public static void setCollectClickListener(CustomClickListener collectClickListener) {
        MyLineVoiceFragment.collectClickListener = collectClickListener;
    }


    private MessageDao messageDao;
    private UsersDao userDao;
    /**
     * 1 makes startStream begin pushing to streamUrl; it stays 0 when the argument is missing.
     */
    private int isCreate;

    /**
     * Becomes true either when the service already reports streaming in initData or on push status
     * 1001 through handler case 103.
     */
    private boolean isStreaming;
    /**
     * Toggle state for the pause/resume button: false means the next tap pauses, true means it
     * resumes.
     */
    private boolean isPauseBtn;

    private int enterType;
    View mainView;

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        this.mContext = mActivity;
        this.mainView = view;
        // Without arguments the models stay null, but initData dereferences anchorModel and
        // roomModel directly, so callers must pass "anchor" and "room".
        Bundle bundle = getArguments();
        if (bundle != null) {
            anchorModel = (AnchorModel) bundle.getSerializable("anchor");
            roomModel = (LineRoomModel) bundle.getSerializable("room");
            streamUrl = bundle.getString("streamUrl");
            isCreate = bundle.getInt("isCreate",0);
        }
        // Order matters: views are bound first, initData then creates the DAOs, the adapter and
        // the dialogs that the listeners and message callbacks use, and only after that does the
        // fragment join the group and start streaming.
        initView(view);
        initData();
        initClick();
        initListener();
        JoinGroup();
        startStream();
    }

    @Override
    protected int getLayoutId() {
        return ResUtil.getLayoutId(mActivity, "frag_live_voice");
    }

    private void initView(View view) {
        // Every view id is resolved by name through ResUtil at runtime rather than through
        // generated R ids.
        ivAvatar = (ImageView) view.findViewById(ResUtil.getId(mContext, "tv_listen_voice_avatar"));
        tvAnchorName = (TextView) view.findViewById(ResUtil.getId(mContext, "tv_listen_voice_name"));
        tvAnchorTopic = (MarqueeTextView) view.findViewById(ResUtil.getId(mContext, "tv_listen_voice_signature"));
        tvLevel = (TextView) view.findViewById(ResUtil.getId(mContext, "tv_listen_voice_level"));
        tvLanguage = (TextView) view.findViewById(ResUtil.getId(mContext, "tv_listen_voice_signature_language"));

        tvActiveCount = (TextView) view.findViewById(ResUtil.getId(mContext, "tv_listen_voice_listen_num"));
        tvCollectCount = (TextView) view.findViewById(ResUtil.getId(mContext, "tv_listen_voice_star_num"));
        tvGiftCount = (TextView) view.findViewById(ResUtil.getId(mContext, "tv_listen_voice_love_num"));
        ivGiftInfo = (ImageView) view.findViewById(ResUtil.getId(mContext, "tv_listen_voice_love_info"));
        ivVip = (ImageView) view.findViewById(ResUtil.getId(mContext, "tv_listen_voice_vip_log"));
        llVoiceInfo = (LinearLayout) view.findViewById(ResUtil.getId(mContext, "ll_listen_voice_info"));

        tvSend = (TextView) view.findViewById(ResUtil.getId(mContext, "tv_listen_voice_send_text_btn"));
        etContent = (EditText) view.findViewById(ResUtil.getId(mContext, "ilong_ac_send_message_et"));
        rlRootView = (LinearLayout) view.findViewById(ResUtil.getId(mContext, "chat_view"));
        chatRecyclerView = (RecyclerView) view.findViewById(ResUtil.getId(mContext, "rv_listen_voice_message_list"));
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(ResUtil.getId(mContext, "srl_listen_voice_message_list"));
        llSendView = (LinearLayout) view.findViewById(ResUtil.getId(mContext, "rl_listen_voice_layout_bottom"));

        giftFrameLayout1 = (GiftFrameLayout) view.findViewById(ResUtil.getId(mContext, "gift_layout1"));
        giftFrameLayout2 = (GiftFrameLayout) view.findViewById(ResUtil.getId(mContext, "gift_layout2"));

        btnCloseVoice = (RelativeLayout) view.findViewById(ResUtil.getId(mContext, "listen_voice_closevoice_layout"));
        tvCloseVoive = (TextView) view.findViewById(ResUtil.getId(mContext, "tv_listen_voice_closevoice_btn"));
        tvOpenVoive = (TextView) view.findViewById(ResUtil.getId(mContext, "tv_listen_voice_openvoice_btn"));
        initSwipeRefreshLayout();
    }

    private void initData() {
        messageDao = new MessageDao(getActivity());
        userDao = new UsersDao(getActivity());
        // Puts this fragment on the receiver's shared listener list; onDestroy takes it off again.
        ConnectionChangeReceiver.getInstance().mListeners.add(this);

        controlKeyboardLayout(rlRootView);
        // The chat list needs its layout manager and adapter before loadHistoryMsg, further down,
        // adds rows and scrolls.
        viewManager = new FullyLinearLayoutManager(mContext);
        chatRecyclerView.setLayoutManager(viewManager);
        mAdapter = new ChatAdapter(mContext);
        chatRecyclerView.setAdapter(mAdapter);

        Logd.i("anchorModel.getAvatarAdd()=" + anchorModel.getAvatarAdd());
        // The avatar load is delayed by 300 ms and uses the application context.
        ivAvatar.postDelayed(new Runnable() {
            @Override
            public void run() {
                GlideUtils.LoadDefaultOpinionCircleImage(mContext.getApplicationContext(), anchorModel.getAvatarAdd(), ivAvatar);
            }
        }, 300);
        tvTitle.setText(mActivity.getResources().getString(ResUtil.getStringId(mContext, "tv_myroom_title")));
        tvAnchorTopic.setText(anchorModel.getLiveTheme());
        tvLevel.setText("Lv." + anchorModel.getAnchorLevel() + "");
        // Posting delays the width maths until after layout, so the widths are measured and the
        // close button visibility set later in this method is already applied. Example: info width
        // 600 px, level width 80 px, 5 dp = 10 px, giving a name limit of 510 px; when the button
        // is hidden, 100 dp is reserved instead.
        tvLevel.post(new Runnable() {
            @Override
            public void run() {
                Log.e("lztest", llVoiceInfo.getWidth() + "_" + tvLevel.getWidth());
                int nameMaxWidth = 0;
                if (btnCloseVoice.getVisibility() == View.VISIBLE) {
                    nameMaxWidth = llVoiceInfo.getWidth() - tvLevel.getWidth() - DensityUtil.dp2px(mContext, 5);
                } else {
                    nameMaxWidth = llVoiceInfo.getWidth() - tvLevel.getWidth() - DensityUtil.dp2px(mContext, 100);
                }
                tvAnchorName.setMaxWidth(nameMaxWidth);
                tvAnchorName.setText(anchorModel.getAnchorName());
            }
        });
        // The language label is filled only when the language list is already loaded; otherwise it
        // keeps its layout text.
        if (InitData.getInstance().getLanguageLists() != null) {
            tvLanguage.setText(InitData.getInstance().getLanguageStrByCode(anchorModel.getLiveLanguage()));
        }

        // Anchor type 1 shows the VIP badge, and any other value hides it.
        if (anchorModel.getType() == 1) {
            ivVip.setVisibility(View.VISIBLE);
        } else {
            ivVip.setVisibility(View.GONE);
        }

        tvActiveCount.setText(roomModel.getActive() + "");
        tvGiftCount.setText(roomModel.getRoomGiftNum() + "");
        tvCollectCount.setText(roomModel.getCollectionNum() + "");
        // The room topic built here filters incoming messages, addresses outgoing ones and keys
        // the local history pages, so it must be set before loadHistoryMsg and before any send.
        voiceTopic = LYIMConstant.TOPIC_VOICE + anchorModel.getImGroupId();

        tvSend.setVisibility(View.VISIBLE);
        giftSendModelList = new ArrayList<GiftSendModel>();

        // Fires at once and then every 180000 ms (three minutes); the task only posts to
        // timehandler, so getRoomInfo runs on the handler's thread and not on the timer thread.
        timer.schedule(task, 0, 3 * 60 * 1000);
        // Both dialogs are built ahead of time because onChangedConnect and checkIsForbid show
        // them later without creating them.
        createLiveDisconnectTip();
        createFobidliveTips();
        loadHistoryMsg();

        //监听当前状态
        if (LiveService.isSteraming) {
            // Applies the same UI state as handler case 103, so the screen matches a stream that
            // is already running without waiting for a 1001 status.
            isStreaming = true;
            tvOpenVoive.setBackgroundResource(ResUtil.getDrawableId(mContext, "collect_btn"));
            tvCloseVoive.setBackgroundColor(mActivity.getResources().getColor(ResUtil.getColorId(mContext, "ilong_chat_transparent")));
            btnCloseVoice.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws the three counters from roomModel after getRoomInfo has replaced it with server
     * data.
     */
    private void updateRoomUI() {
        tvActiveCount.setText(roomModel.getActive() + "");
        tvGiftCount.setText(roomModel.getRoomGiftNum() + "");
        tvCollectCount.setText(roomModel.getCollectionNum() + "");
    }

    private void initClick() {
        // Back hides this fragment rather than ending the room, so streaming and the timer keep
        // running.
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backMainFragment();
                GCSDK.clickButtonData("clickLivePageBack");
            }
        });
        tvSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is trimmed, so input made only of whitespace is rejected as empty.
                msgString = etContent.getText().toString().trim();
                if (msgString.isEmpty()) {
                    ToastTool.showShortToast(mContext, ResUtil.getStringId(mContext, "tip_no_content"));
                    return;
                }
                if (!Utils.isNetworkAvailable(mContext)) {
                    ToastTool.showShortToast(mContext, ResUtil.getStringId(mContext, "network_anomaly"));
                    return;
                }
                doSendMsg();
                GCSDK.clickButtonData("clickLivePageSendMsg");
            }
        });
        ivGiftInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While the keyboard is up, the first tap only closes it; a second tap opens the
                // popup.
                if (isKeyBoardShow2) {
                    hideInput();
                } else {
                    // A new popup is built on each tap; the field keeps the latest one so that
                    // onPause and the keyboard listener can dismiss it.
                    roomInfoPopupWindow = new RoomInfoPopupWindow(mContext);
                    roomInfoPopupWindow.setGiftCount(roomModel.getRoomGiftOnNum(), roomModel.getRoomGiftNum());
                    roomInfoPopupWindow.show(ivGiftInfo);
                }
                GCSDK.clickButtonData("clickLivePageGiftInfo");
            }
        });

        btnCloseVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pausing and resuming are sent to the service as actions, and the two labels swap
                // the highlight drawable to show which state is active.
                if (!isPauseBtn) {
                    //暂停推流
                    LiveService.actionPauseStreaming(mContext);
                    isPauseBtn = true;
                    tvCloseVoive.setBackgroundResource(ResUtil.getDrawableId(mContext, "collect_btn"));
                    tvOpenVoive.setBackgroundColor(mActivity.getResources().getColor(ResUtil.getColorId(mContext, "ilong_chat_transparent")));
                    ToastTool.showShortToast(mContext, ResUtil.getStringId(mContext, "tip_close_voice"));
                } else {
                    //重新开始推流
                    LiveService.actionResumeStreaming(mContext);
                    isPauseBtn = false;
                    tvOpenVoive.setBackgroundResource(ResUtil.getDrawableId(mContext, "collect_btn"));
                    tvCloseVoive.setBackgroundColor(mActivity.getResources().getColor(ResUtil.getColorId(mContext, "ilong_chat_transparent")));
                    ToastTool.showShortToast(mContext, ResUtil.getStringId(mContext, "tip_streaming_success"));
                }
                GCSDK.clickButtonData("clickLivePageCloseLive");
            }
        });

    }

    @Override
    public void initBaseClick() {
        // The end-live dialog has empty button labels, so its wording comes from the inflated
        // layout. The negative button runs the full shutdown with server close (type 1); the
        // positive button only checks the network and finishes the activity.
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomDialog.Builder dialog = new CustomDialog.Builder(mContext);
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                dialog.setContentView(inflater.inflate(ResUtil.getLayoutId(
                        mContext, "dialog_endlive_layout"), null));
                dialog.setHasColseBtn(true);
                dialog.setNegativeButton("", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        FinishLineVoice(1);
                    }
                });
                dialog.setPositiveButton("", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Utils.isNetWorkToast(mContext);
                        mActivity.finish();
                    }
                });
                dialog.create().show();
            }
        });
    }


    private boolean mIsRefreshing = false;

    private void initListener() {
        chatRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (mIsRefreshing) {
                    return true;
                }
                return false;
            }
        });
        // Hides the keyboard on touch-down inside the chat list and returns false, so the list
        // still scrolls.
        chatRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (view.getId() == ResUtil.getId(mContext, "rv_listen_voice_message_list")) {
                        hideInput();
                    }
                }
                return false;
            }
        });
        // Any touch on the root view closes the keyboard; returning false lets the event carry on
        // to its normal handling.
        mainView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideInput();
                return false;
            }
        });

        // Gaining focus scrolls to the newest message, so the latest chat stays visible above the
        // keyboard.
        etContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                Logd.i("hasFocus=" + hasFocus);
                if (hasFocus) {
                    removeLastItem();
                }
            }
        });
        // A shrinking bottom edge is taken as the keyboard opening: the flag is set, the info
        // popup is closed and the list scrolls to the end. A growing bottom clears the flag, and
        // an unchanged bottom leaves it as it is.
        chatRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (bottom < oldBottom) {
                    isKeyBoardShow2 = true;
                    if (roomInfoPopupWindow != null && roomInfoPopupWindow.isShowing()) {
                        roomInfoPopupWindow.dismiss();
                    }
                    removeLastItem();
                } else if (bottom > oldBottom) {
                    isKeyBoardShow2 = false;
                }
            }
        });
    }

    /**
     * Only a created room (isCreate 1) starts the push, but the listener is registered in every
     * case so the push-status callbacks still arrive; the reconnect dialog's positive button calls
     * this method again.
     */
    private void startStream() {
        if (isCreate == 1) {
            LiveService.actionStartStreaming(mContext, streamUrl);
        }
        LiveService.mListeners.add(this);
    }

    /**
     * The message receiver is added only in the success callback, so nothing from the room reaches
     * onMsgReceived before the join completes; a failed join is only logged.
     */
    private void JoinGroup() {
        Logd.i("准备加入讨论组" + anchorModel.getImGroupId());
        LYIMGroupManager.getInstance().acceptJoinVoiceGroup(anchorModel.getImGroupId() + "", new LYIMCallback() {
            @Override
            public void onSuccess(Object msg) {
                Logd.i("加入讨论组成功");
                MessageManager.getInstance(mActivity).addReceiver(MyLineVoiceFragment.this);
            }

            @Override
            public void onFail(Object msg) {
                Logd.i("加入讨论组失败" + msg.toString());
            }
        });
    }

    /**
     * Leaves the voice group with the VOICE group type; success and failure are only logged.
     */
    private void ExitGroup() {
        Logd.i("准备退出讨论组" + anchorModel.getImGroupId());
        LYIMGroupManager.getInstance().quitGroup(anchorModel.getImGroupId() + "", GroupType.VOICE, new LYIMCallback() {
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

    /**
     * 发送消息
     */
    private void doSendMsg() {
        //滑动到底部
        removeLastItem();
        // Sensitive words are masked before the text is saved or published, so the local row and
        // the sent text match.
        String civilizedWord = inflateMsg(msgString);
        sendMessageSuccess(civilizedWord, 0, MsgUtil.getServerTime(), VoiceConstant.MSGTYPE_TEXT);
        // Both the cached text and the input box are cleared once the message is queued for
        // publishing, before the publish result is known.
        msgString = "";
        etContent.setText("");
    }

    /**
     * Sends an empty offline notice of type MSGTYPE_OFFLINE through the same save-and-publish
     * path; FinishLineVoice uses it to announce the end of the room.
     */
    private void doSendOfflineMsg() {
        sendMessageSuccess("", 0, MsgUtil.getServerTime(), VoiceConstant.MSGTYPE_OFFLINE);
        msgString = "";
        etContent.setText("");
    }

    /**
     * 消息修饰
     */
    private String inflateMsg(String str) {
        // Replaces matched words with "*" using match type 1; if the filter throws, the original
        // text is returned unchanged.
        String msg = "";
        try {
            SensitivewordFilter filter = SensitivewordFilter.getInstance(mActivity);
            msg = filter.replaceSensitiveWord(str,
                    1, "*");
        } catch (Exception e) {
            e.printStackTrace();
            msg = str;
        }
        return msg;
    }

    private void sendMessageSuccess(String msg, int contentType, long time, String msgType) {
        HelpUtil.changUser(LYIMConstant.me);
        // The message starts in state "0" and carries the server time as a string.
        tempMessage = new Messages(LYIMConstant.clientId, msg, this.voiceTopic, "0", time + "");
        Logd.i("发送时间：" + time);
        tempMessage.setContentType(contentType);
        // Saving must come before publishing: saveMsgtoDB pushes the row onto the queue that the
        // publish callback polls to record the outcome.
        saveMsgtoDB(tempMessage, msgType);
        // Passes 4 as the channel type to publishMsg.
        publishMsg(tempMessage, 4, contentType, msg, msgType);
    }

    /**
     * Each outcome (callback success, callback failure, thrown exception, no client) polls the
     * queue to record the result; with no client the row is marked failed at once without sending.
     */
    private void publishMsg(final Messages messages, int channelType, final int contentType, final String msgContent, final String msgType) {
        if (LYIMConstant.getmClient() != null) {
            try {
                MessageManager.sendMessage(this.voiceTopic, 0, channelType, contentType, 0, msgContent, null, msgType, new LYIMCallback() {
                    @Override
                    public void onSuccess(Object msg) {
                        Logd.i("发送成功" + msg + "_" + LYIMConstant.me.getNick());
                        updataMsgStateSuccess(true);
                        // Only text messages add a chat row (view type 6, drawn from the local
                        // profile); the offline notice is recorded but not shown.
                        if (msgType.equalsIgnoreCase(VoiceConstant.MSGTYPE_TEXT)) {
                            mAdapter.addData(new VoiceMessageModel(6, LYIMConstant.me.getLevel(), LYIMConstant.me.getNick(), msgContent, LYIMConstant.me.getAvatar(), Long.valueOf(messages.getTime())));
                        }
                        removeLastItem();
                    }

                    @Override
                    public void onFail(Object msg) {
                        Logd.i("发送失败" + msg);
                        updataMsgStateSuccess(false);
                        // The failure toast tells a lost network apart from any other send
                        // failure.
                        if (!Utils.isNetworkAvailable(mContext)) {
                            ToastTool.showShortToast(mContext, ResUtil.getStringId(mContext, "network_anomaly"));
                        } else {
                            ToastTool.showShortToast(mContext, ResUtil.getStringId(mContext, "tip_send_fail"));
                        }

                    }
                });
            } catch (Exception e) {
                updataMsgStateSuccess(false);
                e.printStackTrace();
            }
        } else {
            updataMsgStateSuccess(false);
        }
    }

    /**
     * Turns a stored row back into a chat item: own rows use the local profile with view type 6,
     * and other senders come from the users table with view type 7. It returns null for a sender
     * missing from that table and for offline or unknown types, and loadHistoryMsg skips those
     * rows.
     */
    private VoiceMessageModel dealDBMsg(Messages msg) {
        VoiceMessageModel temp = null;
        String msgType = MsgUtil.ConvertJsonToMsgType(msg.getContent());
        String msgContent = MsgUtil.ConvertJsonToMsg(msg.getContent());
        Log.e(TAG, "msgType:" + msgType);
        Log.e(TAG, "msgContent:" + msgContent);
        if (msgType.equals(VoiceConstant.MSGTYPE_TEXT)) {
            if (msg.getClientId().equals(LYIMConstant.clientId)) {
                temp = new VoiceMessageModel(6, LYIMConstant.me.getLevel(), LYIMConstant.me.getNick(), msgContent, LYIMConstant.me.getAvatar(), Long.valueOf(msg.getTime()));
            } else {
                List<Users> tempUser = userDao.queryByClientId(msg.getClientId());
                if (tempUser.size() != 0) {
                    temp = new VoiceMessageModel(7, tempUser.get(0).getLevel(), tempUser.get(0).getName(), msgContent, tempUser.get(0).getAvatar(), Long.valueOf(msg.getTime()));
                }
            }
        } else if (msgType.equals(VoiceConstant.MSGTYPE_HEART)) {
            // The heart count stays a string because it is only joined into the sentence.
            String count = MsgUtil.ConvertJsonToHeartCount(msg.getContent());
            if (msg.getClientId().equals(LYIMConstant.clientId)) {
                // Joins resource strings into a sentence: tip_you_give, anchor name, tip_send,
                // count, tip_love; for other senders the sender's name and tip_give take the place
                // of tip_you_give.
                String contentStr = mActivity.getResources().getString(ResUtil.getStringId(mContext, "tip_you_give"))
                        + anchorModel.getAnchorName()
                        + mActivity.getResources().getString(ResUtil.getStringId(mContext, "tip_send")) + count
                        + mActivity.getResources().getString(ResUtil.getStringId(mContext, "tip_love"));
                temp = new VoiceMessageModel(6, LYIMConstant.me.getLevel(), LYIMConstant.me.getNick(), contentStr,
                        LYIMConstant.me.getAvatar(), Long.valueOf(msg.getTime()));
            } else {
                List<Users> tempUser = userDao.queryByClientId(msg.getClientId());
                if (tempUser.size() != 0) {
                    String contentStr = tempUser.get(0).getName()
                            + mActivity.getResources().getString(ResUtil.getStringId(mContext, "tip_give"))
                            + anchorModel.getAnchorName()
                            + mActivity.getResources().getString(ResUtil.getStringId(mContext, "tip_send")) + count
                            + mActivity.getResources().getString(ResUtil.getStringId(mContext, "tip_love"));
                    temp = new VoiceMessageModel(7, tempUser.get(0).getLevel(), tempUser.get(0).getName(), contentStr,
                            tempUser.get(0).getAvatar(), Long.valueOf(msg.getTime()));
                }
            }
        } else if (msgType.equals(VoiceConstant.MSGTYPE_OFFLINE)) {

        }
        return temp;
    }

    /**
     * 加载消息
     */
    private long msgTotalSize = 0;
    /**
     * Page size for each history load.
     */
    private final static long limit = 10;

    private void loadHistoryMsg() {
        ArrayList<Object> datas = new ArrayList<>();
        List<Messages> temps = messageDao.getMsgByTopicAndPage(this.voiceTopic,
                msgTotalSize, limit);
        Log.e(TAG, "msgTotalSize:" + msgTotalSize + "limit:" + limit);
        // The offset grows by the raw row count, including rows dealDBMsg drops, so dropped rows
        // are not fetched again.
        msgTotalSize += temps.size();
        for (Messages msg : temps) {
            VoiceMessageModel temp = dealDBMsg(msg);
            if (temp == null) {
                continue;
            }
            datas.add(temp);
        }
        mAdapter.addDatas(datas);
        // Scrolls so that position temps.size() sits 20 px from the top after the rows are added.
        viewManager.scrollToPositionWithOffset(temps.size(), 20);
    }

    /**
     * 保存到本地数据库
     */
    private static final String CONTENT_SERVER = "1.0";

    /**
     * The content is wrapped in the JSON form that MsgUtil parses in dealDBMsg, stored with state
     * "6" and a fresh server time, and the same object is queued so updataMsgStateSuccess later
     * updates this row.
     */
    private void saveMsgtoDB(Messages msg, String msgType) {
        String formContent = MessageManager.setJsonContent(LYIMConstant.server,
                msg.getContent(), msgType, CONTENT_SERVER, 0);
        Messages tempMsg = new Messages(LYIMConstant.clientId, formContent,
                msg.getTopic(), "6", MsgUtil.getServerTime() + "");
        tempMsg.setContentType(msg.getContentType());
        messageDao.add(tempMsg);
        queue.offer(tempMsg);
        L.e(TAG, "保存到消息队列");
        // Own messages count toward the paging offset like received ones.
        msgTotalSize += 1;
    }

    /**
     * FIFO pairing of saved rows with publish results; it relies on publish callbacks returning in
     * send order, because each result updates whichever row is at the head.
     */
    Queue<Messages> queue = new LinkedList<Messages>();

    /**
     * Takes the oldest pending row, sets its state to "1" on success or "2" on failure, and writes
     * it back to the database.
     */
    private void updataMsgStateSuccess(boolean isSuccess) {
        Messages messages = queue.poll();
        if (isSuccess) {
            messages.setMsgState("1");
        } else {
            messages.setMsgState("2");
        }
        L.e(TAG, "消息状态已经更新" + messages.toString());
        messageDao.update(messages);
    }

    private void initSwipeRefreshLayout() {
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary,
                R.color.colorPrimaryDark);
        // loadHistoryMsg runs synchronously on the UI thread, so the refresh indicator is set and
        // cleared within the same call.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(true);
                loadHistoryMsg();
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * 关闭连线家族收播
     */
    private void FinishLineVoice(final int type) {
        // Cancels the room-info timer first; a cancelled Timer cannot be scheduled again, so this
        // fragment cannot restart the polling afterwards.
        timer.cancel();
        //请求服务器
        LiveService.actionStopStreaming(mContext);
        // The offline notice is published before the server close request.
        doSendOfflineMsg();
        // Type 1 waits for a successful server reply, then clears both cached line models,
        // finishes the activity and clears the message DB; a failed request leaves the screen
        // open.
        if (type == 1) {
            LineVoiceApi.closeLineVoice(mContext, GCSDK.getInstance().anchorId, GCSDK.getInstance().gameKey,
                    new JsonReqHandler(mContext) {
                        @Override
                        public void ReqYes(String content) {
                            if (NetworkUtils.isReturnSuc(mContext, content)) {
                                GCSDK.getInstance().mLineAnchorModel = null;
                                GCSDK.getInstance().mLineRoomModel = null;
                                mActivity.finish();
                                MsgUtil.ClearDB();
                            }
                        }

                        @Override
                        public void ReqNo(NetException slException, int errorCode) {
                            slException.printStackTrace();
                        }
                    });
        } else if (type == 2) {
            LineVoiceApi.closeLineVoice(mContext, GCSDK.getInstance().anchorId, GCSDK.getInstance().gameKey,
                    new JsonReqHandler(mContext) {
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
            GCSDK.getInstance().mLineAnchorModel = null;
            backFragment();
        }
    }

    /**
     * 滚动到最后一条
     */
    private void removeLastItem() {
        Logd.i("移动到最后一项");
        if (mAdapter.getDatas().size() == 0) {
            return;
        }
        // 最后一个条目
        chatRecyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                chatRecyclerView.smoothScrollToPosition(mAdapter.getDatas().size() - 1);
            }
        }, 250);
    }

    /**
     * 键盘显示监听
     */
    private void controlKeyboardLayout(final View root) {
        root.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        root.getWindowVisibleDisplayFrame(r);

                        int rootInVisibleHeigh = root.getRootView().getHeight()
                                - r.bottom;
                        if (rootInVisibleHeigh > 100) {
                            if (isKeyBoardShow) {
                                return;
                            }
                            isKeyBoardShow = true;
                            int[] location = new int[2];
                            llSendView.getLocationInWindow(location);
                            int srollHeight = (location[1] + llSendView
                                    .getHeight())
                                    - r.bottom;

                            root.scrollTo(0, srollHeight);
                            removeLastItem();
                        } else {
                            isKeyBoardShow = false;
                            // Closing resets the scroll after 50 ms instead of at once.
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

    /**
     * 隐藏键盘
     */
    public void hideInput() {
        InputMethodManager inputMethodManager = (InputMethodManager) mActivity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden using the input box's window token, and only when the input
        // method reports it is active.
        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(
                    etContent.getApplicationWindowToken(), 0);
        }
    }

    /**
     * json转码消息
     */
    private String getJsonContent(String content, int type) {
        try {
            JSONObject object = new JSONObject(content);
            String msg = object.getJSONObject("data").getJSONObject("content")
                    .getString("msg");
            String msgType = object.getJSONObject("data")
                    .getJSONObject("content").getString("msgType");
            if (type == 1) {
                return msg;
            }
            return msgType;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns data.content.heartCount, or 0 when parsing fails.
     */
    private int getGiftNum(String content) {
        try {
            JSONObject object = new JSONObject(content);
            return object.getJSONObject("data").getJSONObject("content")
                    .getInt("heartCount");
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns the top-level "action" value, or null on failure; callers compare with the constant
     * on the left, so null simply matches nothing.
     */
    private String getActionType(String content) {
        try {
            JSONObject ContentJson = new JSONObject(content.trim());
            return ContentJson.getString("action");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the top-level "senderId" value, or null on failure.
     */
    private String getSenderId(String content) {
        try {
            JSONObject ContentJson = new JSONObject(content.trim());
            return ContentJson.getString("senderId");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fetches the sender's profile asynchronously, then builds the row on the UI thread: text
     * becomes a normal row, enter becomes a row with the nickname in brackets, and any other type
     * is handled as hearts. A failed lookup only logs, so that message never appears.
     */
    private void getOtherInfo(String clientId, final int MessageType, final String content, final String msgType,
                              final long msgTime, final int giftNum) {
        LYIMUserManager.getInstance().getUserInfoById(clientId, new LYIMCallback() {
            @Override
            public void onSuccess(Object msg) {
                Logd.i("msg==" + msg);
                final IMUser user = (IMUser) msg;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (msgType.equalsIgnoreCase(VoiceConstant.MSGTYPE_TEXT)) {
                            mAdapter.addData(new VoiceMessageModel(MessageType, user.getLevel(), user.getNick(), content, user.getAvatar(), msgTime));
                        } else if (msgType.equalsIgnoreCase(VoiceConstant.MSGTYPE_ENTER)) {
                            String userEnterTip = mActivity.getResources().getString(ResUtil.getStringId(mContext, "tv_linevoice_text_enterroom"));
                            mAdapter.addData(new VoiceMessageModel(MessageType, user.getLevel(), "[" + user.getNick() + "]", userEnterTip, user.getAvatar(), msgTime));
                        } else {
                            // Hearts go to handler case 102 to add giftNum to the room's gift
                            // totals before the summary row is added.
                            Message giftmsg = new Message();
                            giftmsg.what = 102;
                            Bundle bundle = new Bundle();
                            bundle.putInt("num", giftNum);
                            giftmsg.setData(bundle);
                            handler.sendMessage(giftmsg);

                            String contentStr = user.getNick() + mActivity.getResources().getString(ResUtil.getStringId(mContext, "tip_give"))
                                    + anchorModel.getAnchorName()
                                    + mActivity.getResources().getString(ResUtil.getStringId(mContext, "tip_send")) + giftNum
                                    + mActivity.getResources().getString(ResUtil.getStringId(mContext, "tip_love"));
                            mAdapter.addData(new VoiceMessageModel(MessageType, user.getLevel(), user.getNick(), contentStr, user.getAvatar(), msgTime));
                            // Starts one animation per heart. Example: 3 hearts from the same
                            // sender take one slot with the first call and bump its counter with
                            // the next two.
                            for (int i = 0; i < giftNum; i++) {
                                starGiftAnimation(new GiftSendModel(1, user.getNick(), user.getId()));
                            }
                        }
                    }
                });
            }

            @Override
            public void onFail(Object msg) {
                Logd.i("onFail=" + msg + "");
            }
        });
    }

    /**
     * Chooses where a gift goes: a slot already showing the same nickname (compared without case)
     * gets a count bump; otherwise the first free slot starts it; if both slots are busy with
     * other senders, it waits in giftSendModelList.
     */
    private void starGiftAnimation(GiftSendModel model) {
        if (giftFrameLayout1.isShowing() && giftFrameLayout1.getSendModel() != null &&
                giftFrameLayout1.getSendModel().getNickname().equalsIgnoreCase(model.getNickname())) {
            Logd.i("3333");
            giftFrameLayout1.addNumAnimation();
        } else if (giftFrameLayout2.isShowing() && giftFrameLayout2.getSendModel() != null &&
                giftFrameLayout2.getSendModel().getNickname().equalsIgnoreCase(model.getNickname())) {
            Logd.i("4444");
            giftFrameLayout2.addNumAnimation();
        } else {
            if (!giftFrameLayout1.isShowing()) {
                Logd.i("1111");
                sendGiftAnimation1(giftFrameLayout1, model);
            } else if (!giftFrameLayout2.isShowing()) {
                Logd.i("2222");
                sendGiftAnimation2(giftFrameLayout2, model);
            } else {
                Logd.i("5555");
                giftSendModelList.add(model);
            }
        }
    }

    private void sendGiftAnimation1(GiftFrameLayout view, GiftSendModel model) {
        view.setSendModel(model);
        view.startAnimation(model, giftinterface1);
    }

    private void sendGiftAnimation2(GiftFrameLayout view, GiftSendModel model) {
        view.setSendModel(model);
        view.startAnimation(model, giftinterface2);
    }

    /**
     * When slot 1 ends, it starts the newest waiting gift (the end of the list) and removes it, so
     * waiting gifts play last-in-first-out; the list is locked while it is read and trimmed.
     */
    GiftFrameLayout.Giftinterface giftinterface1 = new GiftFrameLayout.Giftinterface() {
        @Override
        public void finishAllAnimation() {
            synchronized (giftSendModelList) {
                if (giftSendModelList.size() > 0) {
                    giftFrameLayout1.startAnimation(giftSendModelList.get(giftSendModelList.size() - 1), giftinterface1);
                    giftSendModelList.remove(giftSendModelList.size() - 1);
                }
            }
        }
    };

    /**
     * Same hand-off for slot 2, drawing from the same shared list.
     */
    GiftFrameLayout.Giftinterface giftinterface2 = new GiftFrameLayout.Giftinterface() {
        @Override
        public void finishAllAnimation() {
            synchronized (giftSendModelList) {
                if (giftSendModelList.size() > 0) {
                    giftFrameLayout2.startAnimation(giftSendModelList.get(giftSendModelList.size() - 1), giftinterface2);
                    giftSendModelList.remove(giftSendModelList.size() - 1);
                }
            }
        }
    };

    @Override
    public void onMsgReceived(PublishMessageExt pme) {
        Logd.i("PublishMessageExt=" + pme.toString() + "_id=");
        Logd.i("voiceTopic=" + voiceTopic);
        String clientId = pme.getClientId();
        String topic = pme.getTopic();
        long msgTime = pme.getTimeStamp();
        // Messages on other topics are dropped before any parsing or counting.
        if (!topic.equalsIgnoreCase(voiceTopic)) {
            return;
        }
        String content = pme.getContent();

        // 服务通知：进退房间数量变化
        Logd.i("LYIMConstant.clientId=" + LYIMConstant.clientId + "_" +
                "Constant.SYSTEM_CLIENT_ID=" + "ly_im_system");
        // System joins and quits only change the listener count through handler cases 100 and 101;
        // both return early and so skip the shared counter update at the end of the method.
        if (clientId.equals("ly_im_system")) {
            if ("join".equalsIgnoreCase(getActionType(content))) {
                Logd.i("来人啦！！！！！！" + content);
                handler.sendEmptyMessage(100);
                // A join also adds an enter row (view type 4) after the joining user's profile is
                // fetched by senderId.
                getOtherInfo(getSenderId(content), 4, "", VoiceConstant.MSGTYPE_ENTER, msgTime, 0);
                msgTotalSize += 1;
                removeLastItem();
                return;
            } else if ("quit".equalsIgnoreCase(getActionType(content))) {
                Logd.i("人走啦！！！！！！");
                handler.sendEmptyMessage(101);
                msgTotalSize += 1;
                return;
            }
        }
        // The content is parsed again for each check; system text is shown at once as view type 4,
        // while user text waits for a profile lookup and uses type 7.
        if (getJsonContent(content, 2).equalsIgnoreCase(VoiceConstant.MSGTYPE_TEXT)) {
            String msgContent = getJsonContent(content, 1);
            if (clientId.equals("ly_im_system")) {
                mAdapter.addData(new VoiceMessageModel(4, "", "", msgContent, "", msgTime));
            } else {
                getOtherInfo(clientId, 7, msgContent, VoiceConstant.MSGTYPE_TEXT, msgTime, 0);
            }
        } else if (getJsonContent(content, 2).equalsIgnoreCase(VoiceConstant.MSGTYPE_HEART)) {
            getOtherInfo(clientId, 7, "", VoiceConstant.MSGTYPE_HEART, msgTime, getGiftNum(content));
        }
        // Every other message on this topic, including unparsed ones, advances the paging offset
        // by one.
        msgTotalSize += 1;
        removeLastItem();
    }

    /**
     * Replaces roomModel with the server copy and redraws the counters; a null or empty data field
     * keeps the current model, and local join, quit and gift adjustments are overwritten by server
     * values.
     */
    private void getRoomInfo() {
        LineVoiceApi.getLineRoomInfo(mContext, anchorModel.getAnchorId(), GCSDK.getInstance().gameKey,
                GCSDK.getInstance().anchorId, anchorModel.getRoomId(), new JsonReqHandler(mContext) {
                    @Override
                    public void ReqYes(String content) {
                        String jsonStr = NetworkUtils.getReturnData(mContext, content);
                        Logd.i("getLineRoomInfojsonStr=" + jsonStr);
                        if (jsonStr == null || jsonStr.isEmpty()) {
                            return;
                        }
                        roomModel = JsonUtil.StringToObj(jsonStr, LineRoomModel.class);
                        updateRoomUI();
                    }

                    @Override
                    public void ReqNo(NetException slException, int errorCode) {
                        slException.printStackTrace();
                    }
                });
    }

    /**
     * Refreshes the outside listener, clears the message DB, then pops the back stack right away.
     */
    private void backFragment() {
        collectClickListener.onRefresh(null);
        MsgUtil.ClearDB();
        getFragmentManager().popBackStackImmediate();
    }

    /**
     * Runs on each resume: the root view must be focusable and focused to receive key events, and
     * only the key-up of Back is consumed (it hides this fragment); every other key passes
     * through.
     */
    private void handleBackBtn() {
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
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
    public String getKey() {
        // The class name is the key used to remove this fragment from the message manager in
        // onDestroy.
        return this.getClass().getName();
    }

    @Override
    public void onResume() {
        super.onResume();
        handleBackBtn();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logd.i("onPauseonPause");
        // The popup and keyboard are closed so neither stays on screen while the fragment is
        // paused.
        if (roomInfoPopupWindow != null && roomInfoPopupWindow.isShowing()) {
            roomInfoPopupWindow.dismiss();
        }
        hideInput();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the polling timer and removes this fragment from every listener list it joined.
        timer.cancel();
        LiveService.mListeners.remove(this);
        ConnectionChangeReceiver.getInstance().mListeners.remove(this);
        MessageManager.getInstance(mActivity).removeListener(getKey());
        reConnectDialog = null;
    }

    /**
     * Main-thread dispatcher: 100 adds one listener, 101 removes one, 102 adds the bundled "num"
     * to both gift totals, 103 shows the streaming UI and then runs the forbid check, and 104 runs
     * only the forbid check.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:
                    roomModel.setActive(roomModel.getActive() + 1);
                    tvActiveCount.setText(roomModel.getActive() + "");
                    break;
                case 101:
                    // The count cannot drop below zero: a quit at 0 returns without changing the
                    // label.
                    if (roomModel.getActive() < 1) {
                        return;
                    }
                    roomModel.setActive(roomModel.getActive() - 1);
                    tvActiveCount.setText(roomModel.getActive() + "");
                    break;
                case 102:
                    int giftNum = msg.getData().getInt("num");

                    roomModel.setRoomGiftNum(roomModel.getRoomGiftNum() + giftNum);
                    // Both gift totals grow by the same amount, and only the room total is shown;
                    // the other is read by the info popup.
                    roomModel.setRoomGiftOnNum(roomModel.getRoomGiftOnNum() + giftNum);
                    tvGiftCount.setText(roomModel.getRoomGiftNum() + "");
                    break;
                case 103:
                    tvOpenVoive.setBackgroundResource(ResUtil.getDrawableId(mContext, "collect_btn"));
                    tvCloseVoive.setBackgroundColor(mActivity.getResources().getColor(ResUtil.getColorId(mContext, "ilong_chat_transparent")));
                    btnCloseVoice.setVisibility(View.VISIBLE);
                    isStreaming = true;
                    // falls through to the forbid check
                case 104:
                    checkIsForbid();
                    break;
                default:
                    break;
            }
        }
    };

    //切换到主frame
    private void backMainFragment() {
        hideInput();
        FragmentTransaction ts = mActivity.getFragmentManager().beginTransaction();
        if (GCSDK.getInstance().mFragment != null) {
            ts.show(GCSDK.getInstance().mFragment);
        } else {
            ts.show(MainFragment.instance);
        }
        ts.hide(this);
        ts.commit();
    }

    /**
     * 创建重连提示
     */

    @SuppressWarnings("deprecation")
    private void createLiveDisconnectTip() {
        CustomDialog.Builder dialog = new CustomDialog.Builder(mActivity);
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialog.setContentView(inflater.inflate(ResUtil.getLayoutId(
                mActivity, "dialog_live_reconnect_layout"), null));
        dialog.setCancel(false);
        dialog.setNegativeButton("", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                FinishLineVoice(2);
            }
        });

        dialog.setPositiveButton("", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                startStream();
            }
        });
        reConnectDialog = dialog.create();
    }

    /**
     * 创建禁播提示
     */

    @SuppressWarnings("deprecation")
    private void createFobidliveTips() {
        if (forbidDialog != null) {
            return;
        }
        CustomDialog.Builder dialog = new CustomDialog.Builder(mContext);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialog.setCancel(true);
        dialog.setTitle(ResUtil.getStringId(mContext, "tip_forbid_voice"));
        dialog.setContentView(inflater.inflate(ResUtil.getLayoutId(
                mContext, "dialog_no_net_layout"), null));
        dialog.setPositiveButton("", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                FinishLineVoice(2);
            }
        });

        forbidDialog = dialog.create();
    }

    /**
     * 验证录制条件
     */
    private void checkIsForbid() {
        LoadingDialogHelper.startProgressDialog(mContext);
        LineVoiceApi.verifyLiveCondition(mContext, GCSDK.getInstance().mUser.getAnchorId(),
                GCSDK.getInstance().gameKey, LYIMConstant.server, new JsonReqHandler(mContext) {
                    @Override
                    public void ReqYes(String content) {
                        LoadingDialogHelper.stopProgressDialog();
                        if (NetworkUtils.getReturnDataErrorCode(content) == 100) {
                            if (!forbidDialog.isShowing()) {
                                forbidDialog.show();
                            }
                        } else {
                            Logd.i("没被禁播");
                        }
                    }

                    @Override
                    public void ReqNo(NetException slException, int errorCode) {
                        slException.printStackTrace();
                        LoadingDialogHelper.stopProgressDialog();
                    }
                });
    }

    /**
     * Any message triggers a room-info refresh; only the timer task sends to it.
     */
    private Handler timehandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Logd.i("定时任务！！！");
            getRoomInfo();
        }
    };
    /**
     * A daemon timer, so it does not keep the process alive; FinishLineVoice and onDestroy cancel
     * it.
     */
    private Timer timer = new Timer(true);
    private TimerTask task = new TimerTask() {
        public void run() {
            timehandler.sendEmptyMessage(0);
        }
    };

    @Override
    public void onStop() {
        super.onStop();
        // The keyboard is closed again when the fragment stops.
        hideInput();
    }

    /**
     * Acts only after a disconnect has been seen, and only when the cached line anchor is the
     * current user; the reconnect dialog shows at most once until isShowTips is set again, while
     * room info is refreshed on every matching reconnect.
     */
    @Override
    public void onChangedConnect() {
        Logd.i("isShowTips=" + isShowTips + "reConnectDialog=" +
                reConnectDialog + "reConnectDialog.isShowing()=" + reConnectDialog.isShowing());
        if (!isDisConnect) {
            return;
        }
        if (GCSDK.getInstance().mLineAnchorModel.getAnchorId() != null &&
                GCSDK.getInstance().mLineAnchorModel.getAnchorId().equalsIgnoreCase(GCSDK.getInstance().mUser.getAnchorId())) {
            if (isShowTips && !reConnectDialog.isShowing()) {
                Logd.i("onChangedConnect show");
                isShowTips = false;
                reConnectDialog.show();
            }
            getRoomInfo();
        }
    }

    @Override
    public void onChangedDisConnect() {
        // Arms onChangedConnect; nothing here clears it.
        isDisConnect = true;
    }

    @Override
    public void onPullStatusChanged(int code) {

    }

    /**
     * Status 1001 (push started) maps to handler case 103, and 1002 (push stopped) sets isShowTips
     * again and maps to case 104; both go through the handler so the UI work and the forbid
     * request run on its thread.
     */
    @Override
    public void onPushStatusChanged(int statusCode) {
        Logd.i("code==" + statusCode);
        switch (statusCode) {
            case 1001:
                //开始推流
                handler.sendEmptyMessage(103);
                break;
            case 1002:
                //关闭推流
                isShowTips = true;
                handler.sendEmptyMessage(104);
                break;
            default:
                break;
        }
    }
}
