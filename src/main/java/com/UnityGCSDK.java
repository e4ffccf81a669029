/*
 * Connects a Unity game to the live voice SDK: Unity calls these static methods, which forward to
 * the `GCSDK` singleton. Results come back through SDK callbacks and are turned into JSON messages
 * for Unity by `sendMsg`. Each message carries a "type" (one of the `TYPE_` codes), a "code" (1
 * for success, 0 for failure) and sometimes a "data" string. `initUnity` registers the login, gift
 * and live-status listeners that produce most of these messages. `onDestroy` and `logout` notify
 * `GCSDK.gamerCenter` first and then share the same teardown in `clearData`.
 */
package com;

import android.app.Activity;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.ilongyuan.inter.LYIMCallback;
import com.ilongyuan.mamager.LYIMMqttManager;
import com.meldevo.inf.GameGiftCallBackListener;
import com.meldevo.inf.LiveCallBackListener;
import com.meldevo.model.GameOrderInfoModel;
import com.meldevo.service.LiveService;
import com.meldevo.util.MsgUtil;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityGCSDK {
    private static final String TAG = "UnityGCSDK";

    /**
     * Name of the Unity GameObject that `UnitySendMessage` targets; if no object in the running
     * scene has this name, messages from `sendMsg` do not reach the game.
     */
    private static String objectName = "MeldeVo";// 接收消息的对象名字

    /**
     * These codes go into the "type" field so the Unity side can tell which request or event a
     * message answers.
     */
    private static int TYPE_GETANCHORAVATAR = 1000; //获取当前房间主播头像
    private static int TYPE_DESTORY = 1001; //销毁通知
    private static int TYPE_LOGOUT = 1002; //退出通知
    private static int TYPE_LOGIN = 1003; //唯一登录
    private static int TYPE_GIFT = 1004; //Gift
    private static int TYPE_UPDATEINFO = 1005;   //更新个人信息
    private static int TYPE_LIVESTATUS = 1006;   //直播状态变化

    /**
     * 初始化 SDK
     *
     * @param mContext
     * @param isABOARD
     * @param gameKey           游戏在GCLive平台的唯一标识key
     * @param gameToken         游戏在GCLive平台的密钥
     * @param channel           渠道
     * @param anchorId          当前用户的id
     * @param avatar            当前用户的头像
     * @param anchorName        当前用户的昵称
     * @param anchorLevel       主播等级标准值
     * @param registerDays
     * @param limitLevel
     * @param limitRegisterDays
     */
    public static void initUnity(Activity mContext, boolean isABOARD, String gameKey, String gameToken, String channel, String anchorId, String avatar, String anchorName, int anchorLevel,
                                 int registerDays, int limitLevel, int limitRegisterDays) {
        // Three listeners are passed in. The login result becomes `TYPE_LOGIN` with code 1 or 0. A
        // gift order becomes `TYPE_GIFT` with the order as data. A live status change becomes
        // `TYPE_LIVESTATUS` with the status in data.
        GCSDK.getInstance().init(mContext, isABOARD, gameKey, gameToken, channel, anchorId, avatar, anchorName, anchorLevel,
                registerDays, limitLevel, limitRegisterDays, new LYIMCallback() {
                    @Override
                    public void onSuccess(Object o) {
                        sendMsg(TYPE_LOGIN, 1);
                    }

                    @Override
                    public void onFail(Object o) {
                        sendMsg(TYPE_LOGIN, 0);

                    }
                }, new GameGiftCallBackListener() {
                    @Override
                    public void onSuccess(GameOrderInfoModel model) {
                        // fastjson turns the order model into a string, and `sendMsg` stores that
                        // string as a value, so Unity receives nested escaped JSON, e.g.
                        // {"code":1,"data":"{...}","type":1004}.
                        sendMsg(TYPE_GIFT, 1, JSON.toJSONString(model));
                    }

                    @Override
                    public void onFail(int result) {
                        sendMsg(TYPE_GIFT, 0);
                    }
                }, new LiveCallBackListener() {
                    @Override
                    public void onLiveStatusChange(int result) {
                        // Status changes are always sent with code 1; the int goes out as decimal
                        // text, e.g. result 2 gives data "2".
                        sendMsg(TYPE_LIVESTATUS, 1, result + "");
                    }
                });
    }

    /**
     * 更新用户信息
     *
     * @param avatar       用户头像
     * @param anchorName   用户昵称
     * @param anchorLevel  用户等级
     * @param registerDays
     */
    public static void updateUserInfoUnity(String avatar, String anchorName, int anchorLevel, int registerDays) {
        // Unity learns the outcome only as `TYPE_UPDATEINFO` with code 1 or 0; no updated data is
        // sent back.
        GCSDK.getInstance().updateUserInfo(avatar, anchorName, anchorLevel, registerDays,
                new LYIMCallback() {
                    @Override
                    public void onSuccess(Object o) {
                        sendMsg(TYPE_UPDATEINFO, 1);
                    }

                    @Override
                    public void onFail(Object o) {
                        sendMsg(TYPE_UPDATEINFO, 0);
                    }
                });
    }

    /**
     * 生成礼物支付订单信息
     *
     * @param productId
     * @param productName
     * @param count
     */
    public static void getGiftLoveOrderInfoUnity(String productId, String productName, int count) {
        // Nothing is sent to Unity from here; the only gift messages in this class come from the
        // gift listener given to `init` in `initUnity`.
        GCSDK.getInstance().getGiftLoveOrderInfo(productId, productName, count);
    }

    /**
     * 返回当前主播数据
     * <p>
     * 主播对应头像
     */
    public static void getLiveAnchorAvatarUnity() {
        JSONObject jsonObject = new JSONObject();
        try {
            // A null avatar is reported as code 0 with no data; otherwise data is the string
            // {"avatar":"..."}.
            String avatar = GCSDK.getInstance().getLiveAnchorAvatar();
            if (avatar == null) {
                sendMsg(TYPE_GETANCHORAVATAR, 0);
            } else {
                jsonObject.put("avatar", avatar);
                sendMsg(TYPE_GETANCHORAVATAR, 1, jsonObject.toString());
            }
        } catch (JSONException e) {
            // A failure building the JSON is also reported to Unity as code 0, so Unity always
            // gets an answer.
            e.printStackTrace();
            sendMsg(TYPE_GETANCHORAVATAR, 0);
        }
    }

    /**
     * 刷新房间所有信息
     */
    public static void refreshRoomData() {
        GCSDK.getInstance().refreshRoomData();
    }

    /**
     * 显示房间列表
     *
     * @param mActivity
     * @param languageType
     */
    public static void showLiveVoiceMainActivity(Activity mActivity, String languageType) {
        GCSDK.showLiveVoiceMainActivity(mActivity, languageType);
    }

    /**
     * 销毁
     *
     * @param mActivity
     */
    public static void onDestroy(Activity mActivity) {
        try {
            // A null activity only logs and returns, so `ExitEvent` and the teardown are both
            // skipped.
            if (mActivity == null) {
                Log.e(TAG, "logout calling...mactivity is null !");
                return;
            }
            // The exit event is sent before `clearData` stops the services; any exception in
            // either step is only printed, so later teardown steps may not run.
            GCSDK.gamerCenter.ExitEvent();
            clearData(mActivity, TYPE_DESTORY);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 退出登录
     *
     * @param mActivity
     */
    public static void logout(Activity mActivity) {
        try {
            if (mActivity == null) {
                Log.e(TAG, "logout calling...mactivity is null !");
                return;
            }
            // Same order as `onDestroy`: the SDK logout runs first, then the shared teardown.
            GCSDK.gamerCenter.logout();
            clearData(mActivity, TYPE_LOGOUT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 清除数据
     *
     * @param mActivity
     * @param type
     */
    public static void clearData(Activity mActivity, int type) {
        // The teardown drops the singleton's cached anchor and room models, stops streaming and
        // watching, clears the message database and closes MQTT.
        GCSDK.getInstance().mLineAnchorModel = null;
        GCSDK.getInstance().mLineRoomModel = null;
        LiveService.actionStopStreaming(mActivity);
        LiveService.actionStopWatching(mActivity);
        MsgUtil.ClearDB();
        // The close result is ignored: both callbacks are empty.
        LYIMMqttManager.closeMqtt(new LYIMCallback() {
            @Override
            public void onSuccess(Object o) {
            }

            @Override
            public void onFail(Object o) {
            }
        });
    }

    /**
     * 发送消息
     *
     * @param code
     */
    public static void sendMsg(int type, int code) {
        // Builds only "code" and "type", e.g. `sendMsg(1003, 1)` sends {"code":1,"type":1003}. The
        // inner catch takes any Throwable from the Unity call, so SDK callbacks never see a
        // failure.
        try {
            JSONObject jsobMsg = new JSONObject();
            jsobMsg.put("code", code);
            jsobMsg.put("type", type);
            try {
                UnityPlayer.UnitySendMessage(objectName, "onMessageReceived",
                        jsobMsg.toString());
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * 消息
     *
     * @param code
     * @param value
     */
    public static void sendMsg(int type, int code, String value) {
        // Same as the two-argument form but adds "data", e.g. `sendMsg(1006, 1, "2")` sends
        // {"code":1,"data":"2","type":1006}.
        try {
            JSONObject jsobMsg = new JSONObject();
            jsobMsg.put("code", code);
            jsobMsg.put("data", value);
            jsobMsg.put("type", type);
            try {
                UnityPlayer.UnitySendMessage(objectName, "onMessageReceived",
                        jsobMsg.toString());
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
