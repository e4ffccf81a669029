/*
 * Process-wide SDK state shared by the hall screens and the game. init stores the game's keys, the
 * channel and the callbacks, builds the current user and the game's limits, sets the IM server to
 * the channel and logs the user into IM. Screens read and write the public room fields
 * (mLineAnchorModel, mLineRoomModel, mFragment) directly to agree on which room is on the line and
 * where to return. Order results and failures go back through the gift callback. The static
 * helpers open the hall Activity and forward click events to gamerCenter.
 */
package com;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import com.ilongyuan.global.LYIMConstant;
import com.ilongyuan.inter.LYIMCallback;
import com.ilongyuan.mamager.LYIMMqttManager;
import com.ilongyuan.model.IMUser;
import com.meldevo.activity.LiveVoiceMainActivity;
import com.meldevo.inf.GameGiftCallBackListener;
import com.meldevo.inf.GameRefreshRoomDataListener;
import com.meldevo.inf.LiveCallBackListener;
import com.meldevo.model.AnchorModel;
import com.meldevo.model.GameDataModel;
import com.meldevo.model.GameOrderInfoModel;
import com.meldevo.model.LineRoomModel;
import com.meldevo.model.NetReturnModel;
import com.meldevo.tool.http.JsonReqHandler;
import com.meldevo.tool.http.LineVoiceApi;
import com.meldevo.tool.http.NetException;
import com.meldevo.tool.msg.MessageManager;
import com.meldevo.util.JsonUtil;

/**
 * SDK core: holds the game and user data, the room being watched or hosted, and the callbacks to
 * the game; opens the hall Activity.
 */
public class GCSDK {
    /**
     * Created by the first getInstance call and then kept, so every caller shares one set of room
     * and user fields.
     */
    private static GCSDK instance;

    // 大厅显示的语言
    public static String selectLanguage;

    /**
     * Static, so click statistics can be sent through clickButtonData without an SDK instance.
     */
    public static GamerCenter gamerCenter = new GamerCenter();

    // 正在观看或正在直播的房间
    public AnchorModel mLineAnchorModel;
    public LineRoomModel mLineRoomModel;
    // 当前用户（作为主播时的数据）
    public AnchorModel mUser;
    /**
     * The game's id for the current user; it is the IM user id and is sent with the buy-love and
     * close-live requests.
     */
    public String anchorId;
    public String gameKey;
    public GameDataModel mGameDataModel;
    // 直播间返回大厅时显示的界面
    public Fragment mFragment;
    // SDK 的 Activity 是否正在显示
    public boolean isActivityRunning;

    private Activity mActivity;
    private boolean isABOARD;
    private String gameToken;
    private String channel;
    private GameGiftCallBackListener giftCallBackListener;
    // 未初始化时 LiveService 也会回调（如游戏直接调用 onDestroy/logout）
    private LiveCallBackListener liveCallBackListener = new LiveCallBackListener() {
        @Override
        public void onLiveStatusChange(int status) {
        }
    };
    private GameRefreshRoomDataListener refreshRoomDataListener;

    /**
     * Lazily creates the single instance; none of the fields below are set until init runs.
     */
    public static GCSDK getInstance() {
        if (instance == null) {
            instance = new GCSDK();
        }
        return instance;
    }

    /**
     * 打开语音直播大厅
     */
    public static void showLiveVoiceMainActivity(Activity activity, String languageType) {
        // Static and set before the Activity starts, so the hall reads the language passed on the
        // latest open.
        selectLanguage = languageType;
        Intent intent = new Intent(activity, LiveVoiceMainActivity.class);
        // LiveVoiceMainActivity copies enterType into MainFragment's arguments; 0 is also its
        // default when the extra is missing.
        intent.putExtra("enterType", 0);
        activity.startActivity(intent);
    }

    /**
     * 按钮点击事件统计
     */
    public static void clickButtonData(String eventName) {
        gamerCenter.onEvent(eventName);
    }

    /**
     * Fields are stored and mUser and mGameDataModel are built before the IM login starts, so they
     * already exist when loginCallback reports. anchorLevel and registerDays go to mUser;
     * limitLevel and limitRegisterDays go to mGameDataModel.
     */
    public void init(Activity activity, boolean isABOARD, String gameKey, String gameToken, String channel, String anchorId,
                     String avatar, String anchorName, int anchorLevel, int registerDays, int limitLevel, int limitRegisterDays,
                     LYIMCallback loginCallback, GameGiftCallBackListener giftCallBackListener, LiveCallBackListener liveCallBackListener) {
        this.mActivity = activity;
        this.isABOARD = isABOARD;
        this.gameKey = gameKey;
        this.gameToken = gameToken;
        this.channel = channel;
        this.anchorId = anchorId;
        this.giftCallBackListener = giftCallBackListener;
        this.liveCallBackListener = liveCallBackListener;

        mUser = new AnchorModel();
        mUser.setAnchorId(anchorId);
        mUser.setGameKey(gameKey);
        mUser.setAvatarAdd(avatar);
        mUser.setAnchorName(anchorName);
        mUser.setAnchorLevel(anchorLevel);
        mUser.setRegisterDays(registerDays);

        mGameDataModel = new GameDataModel();
        mGameDataModel.setLimitLevel(limitLevel);
        mGameDataModel.setLimitRegisterDays(limitRegisterDays);

        // Other code reads the server from here, for example when the search screen asks for a
        // stream path.
        LYIMConstant.server = channel;
        // The IM profile takes the level as text, so level 12 is sent as "12".
        IMUser me = new IMUser(anchorName, anchorLevel + "", avatar);
        me.setId(anchorId);
        LYIMMqttManager.login(activity, me, MessageManager.getInstance(activity), loginCallback);
    }

    /**
     * 更新用户信息，未登录时回调失败
     */
    public void updateUserInfo(String avatar, String anchorName, int anchorLevel, int registerDays, LYIMCallback callback) {
        // mUser is null until init has run, so a call made before init reports failure and changes
        // nothing.
        if (mUser == null) {
            callback.onFail("not logged in");
            return;
        }
        mUser.setAvatarAdd(avatar);
        mUser.setAnchorName(anchorName);
        mUser.setAnchorLevel(anchorLevel);
        mUser.setRegisterDays(registerDays);
        // The IM profile is rebuilt from the new values but keeps the anchorId given to init, so
        // the same IM user is updated.
        IMUser me = new IMUser(anchorName, anchorLevel + "", avatar);
        me.setId(anchorId);
        LYIMMqttManager.updateUser(me, callback);
    }

    /**
     * 生成购买爱心的订单，结果通过礼物回调返回
     */
    public void getGiftLoveOrderInfo(String productId, String productName, int count) {
        // The reply is read as NetReturnModel. Code 200 parses its data as GameOrderInfoModel for
        // onSuccess. Any other code goes to onFail.
        LineVoiceApi.buyLove(mActivity, gameKey, anchorId, productId, productName, count, new JsonReqHandler(mActivity) {
            @Override
            public void ReqYes(String response) {
                NetReturnModel model = JsonUtil.StringToObj(response, NetReturnModel.class);
                if (model != null && model.getCode() == 200) {
                    giftCallBackListener.onSuccess(JsonUtil.StringToObj(model.getData(), GameOrderInfoModel.class));
                } else {
                    // A reply that cannot be parsed reports 0. A parsed reply with code 500
                    // reports 500.
                    giftCallBackListener.onFail(model == null ? 0 : model.getCode());
                }
            }

            @Override
            public void ReqNo(NetException spException, int errorCode) {
                giftCallBackListener.onFail(errorCode);
            }
        });
    }

    /**
     * 当前房间主播头像，没有房间时为 null
     */
    public String getLiveAnchorAvatar() {
        // No room is on the line, so there is no avatar to return.
        if (mLineAnchorModel == null) {
            return null;
        }
        return mLineAnchorModel.getAvatarAdd();
    }

    /**
     * Does nothing until a refresh listener has been set.
     */
    public void refreshRoomData() {
        if (refreshRoomDataListener != null) {
            refreshRoomDataListener.onRefresh();
        }
    }

    public LiveCallBackListener getLiveCallBackListener() {
        return liveCallBackListener;
    }

    public void setRefreshRoomDataListener(GameRefreshRoomDataListener listener) {
        this.refreshRoomDataListener = listener;
    }
}
