/*
 * Receives MQTT messages as the client callback, parses each payload into a PublishMessageExt and,
 * unless the sender is the system id, fetches the sender's profile through LYIMUserManager and
 * rewrites its Users row before saving the message. saveMsg stores channel type 4 messages only
 * while an anchor model is set. It passes every channel type 4 message to the listeners kept in
 * recMap under their own keys. Outgoing text with actionType 0 is wrapped in a JSON envelope by
 * setJsonContent before LYIMMessageManager sends it. getInstance builds one shared instance from
 * the first Activity it gets, and the constructor resets the static gag fields through initGag.
 */
package com.meldevo.tool.msg;

import android.app.Activity;
import android.util.Log;

import com.GCSDK;
import com.ilongyuan.global.LYIMConstant;
import com.ilongyuan.inter.LYIMCallback;
import com.ilongyuan.mamager.LYIMMessageManager;
import com.ilongyuan.mamager.LYIMUserManager;
import com.ilongyuan.model.IMUser;
import com.ilongyuan.mqttv3.msg.ext.PublishMessageExt;
import com.meldevo.config.VoiceConstant;
import com.meldevo.dao.MessageDao;
import com.meldevo.dao.UsersDao;
import com.meldevo.inf.MyAction;
import com.meldevo.inf.OnMsgReceivedListener;
import com.meldevo.model.Messages;
import com.meldevo.model.Users;
import com.meldevo.tool.Logd;
import com.meldevo.util.HelpUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

public class MessageManager implements MqttCallback{

	private static String TAG = "MessageReceiver";
	
	/**
	 * Created on the first getInstance call; later calls return it and ignore their Activity
	 * argument.
	 */
	private static MessageManager instance = null;

	/**
	 * Keyed by OnMsgReceivedListener.getKey(). Being a ConcurrentHashMap, it can be iterated in
	 * notifyFragment while listeners are added or removed, without a
	 * ConcurrentModificationException.
	 */
	private Map<String, OnMsgReceivedListener> recMap;
	
	
	
	/**
	 * Static and set only by the constructor, so it keeps the Activity from the first getInstance
	 * call.
	 */
	private static Activity mContext;
	
	private UsersDao usersDao;                          // 好友Dao
	private MessageDao msgDao;
	private MessageManager(Activity ctx) {
		
		recMap = new ConcurrentHashMap<String, OnMsgReceivedListener>();
		mContext = ctx;
		usersDao = new UsersDao(mContext);
		msgDao = new MessageDao(mContext);
		initGag();
		
	}
	
	
	/**
	 * Static so it can clear the gag timer, tasks and counter declared at the bottom of the class
	 * without an instance.
	 */
	public static void initGag(){
		Log.d(TAG, "initGag calling...");
		mTimer = null;
		mTimeReduce = null;
		mTask = null;
		mActionReduce = null;
		gagTime = 0;
	}
	
	public static MessageManager getInstance(Activity mContext) {
		if (instance == null) {
			instance = new MessageManager(mContext);
		}
		return instance;
	}
	
	
	
	/**
	 * Shared field, overwritten with each looked-up sender in dealMsg's success callback.
	 */
	private Users other;
	private static final String MSG_TAG_OK = "1";
	private Messages messages;
	
	/**
	 * A payload that PublishMessageExt cannot read is printed and dropped.
	 */
	private void onMessageArrived(String topic, MqttMessage message)
			throws MqttException {
		System.out.println("消息解析");
		PublishMessageExt pme = null;
		try {
			// Catching Throwable means any parse failure, errors included, drops just this
			// message.
			pme = new PublishMessageExt(topic, message.getPayload());
		} catch (Throwable e) {
			e.printStackTrace();
			return;
		}
		System.out.println(pme);
		String imUserId = pme.getClientId();
		System.out.println("imUserId:" + imUserId);
		dealMsg(pme, message.getId());
	}

	
	private synchronized void dealMsg(final PublishMessageExt pme , final int msgId){
		final String imUserId = pme.getClientId();
		final String topic = pme.getTopic();
		// The system sender skips the profile lookup and goes straight to saveMsg.
		if (imUserId.equals("ly_im_system")) {
			Log.e(TAG, "系统消息，不查询用户");
			saveMsg(pme, pme.getTopic(), msgId);
		} else {
			LYIMUserManager.getInstance().getUserInfoById(imUserId,
					new LYIMCallback() {


						@Override
						public void onSuccess(Object result) {
							Log.e(TAG, imUserId);
							// Old rows for this client id are deleted before add, so the new
							// profile replaces the stored one instead of sitting beside it.
							if (usersDao.queryByClientId(imUserId).size() > 0) {
								Log.e(TAG, "数据库中可以查到该用户，更新数据库...");
								usersDao.delUserByClientId(imUserId);
							}
							try {
								other = HelpUtil
										.changUser((IMUser)result);
								Log.e(TAG, other.toString());
								other.setImUserId(imUserId);
								Log.e(TAG, HelpUtil.topic2Type(topic));
								usersDao.add(other);
								// Runs only after the user row is written; if changUser or add
								// throws, the message is neither saved nor passed to listeners.
								saveMsg(pme, pme.getTopic(), msgId);
								Log.e(TAG, "更新刚刚查询的用户到数据库");
							} catch (Exception e2) {
								e2.printStackTrace();
							}
						}

						@Override
						public void onFail(Object error) {
							// A failed lookup drops the message: nothing is stored and no listener
							// is told.
							Log.e(TAG, error.toString());
						}
						
					});
		}
	}
	
	
	private void saveMsg(PublishMessageExt pme , String topic , int  msgId){
		
		HelpUtil.topic2Id(topic);
		// Only channel type 4 goes on; every other type is logged and dropped.
		if (pme.getChannelType() == 4) {
			// 通过imUserId判断是否是主播
			if (GCSDK.getInstance().mLineAnchorModel != null) {
				int MsgType ;
				// The comparison ignores case: a message from the anchor is stored with type "6",
				// any other sender's with "7".
				if (pme.getClientId().equalsIgnoreCase(
						GCSDK.getInstance().mLineAnchorModel.getImUserId())) {
					MsgType = 6;
				} else {
					MsgType = 7;
				}
				Messages messages = new Messages(pme.getClientId(),
						pme.getContent(), pme.getTopic(), MsgType + "", pme.getTimeStamp()+"");
				messages.setContentType(pme.getContentType());
				messages.setMsgState(MSG_TAG_OK);
				msgDao.add(messages);
			}
			notifyFragment(pme);
		} else {
			System.out.println("不是语音消息");
		}
	}
	
	private String setGroupContent(boolean isLeague , String nick , String action){
		String msgContent = "";
		if (isLeague) {
			msgContent = nick + action + "该联盟";
		} else {
			msgContent = nick + action + "该讨论组";
		}
		return msgContent;
	}
	
	/**
	 * Each listener has its own catch, so an exception in one does not stop the listeners after
	 * it.
	 */
	private void notifyFragment(PublishMessageExt pme) {
		Log.e(TAG, "通知各个界面更新");
		// A key removed between next() and get() gives a null listener; the resulting
		// NullPointerException is caught by the catch below.
		Set<String> set = recMap.keySet();
		Iterator<String> i = set.iterator();
		while (i.hasNext()) {
			String key = i.next();
			OnMsgReceivedListener mListener = recMap.get(key);
			try {
				mListener.onMsgReceived(pme);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Returns early on a null key, because ConcurrentHashMap.remove throws on null.
	 */
	public void removeListener(String key){
		if (key == null || recMap == null) {
			Log.e(TAG, "removeListener, key or map is null !");
			return;
		} else {
			recMap.remove(key);
		}
	}
	
	public void addReceiver(OnMsgReceivedListener mListener) {
		Log.e(TAG, recMap.keySet().toString());
		if (mListener != null) {
			// One listener per key: a new listener with an existing key replaces the old one. A
			// null key would make ConcurrentHashMap throw.
			String key = mListener.getKey();
			recMap.remove(key);
			recMap.put(key, mListener);
		} else {
			Log.e(TAG, "addReceiver call...mListener is null !!");
		}

	}

	
	

	/**
	 * With actionType 0 the text goes through setJsonContent with version "1.0" and giftNum 0; any
	 * other actionType sends MsgContent unchanged.
	 */
	public static void sendMessage(String topic, int actionType,
			int channelType, int contentType, int mediumType, String MsgContent,
			ArrayList<String> userlist  , String msgType ,LYIMCallback mAction) {
		String content ="";
		if (actionType == 0) {
			content = setJsonContent(LYIMConstant.server, MsgContent, msgType, "1.0" , 0);
		} else {
			content = MsgContent;
		}
		LYIMMessageManager.sendMessage(topic, actionType, channelType, contentType, mediumType, content, userlist, mAction);
	}
	
	
	
	/**
	 * Like sendMessage, but giftNum is forwarded, and setJsonContent writes it only for the heart
	 * msgType.
	 */
	public static void sendGiftMessage(String topic, int actionType,
			int channelType, int contentType, int mediumType, String MsgContent,
			ArrayList<String> userlist  , String msgType ,LYIMCallback mAction , int giftNum) {
		String content ="";
		if (actionType == 0) {
			content = setJsonContent(LYIMConstant.server, MsgContent, msgType, "1.0" , giftNum);
		} else {
			content = MsgContent;
		}
		LYIMMessageManager.sendMessage(topic, actionType, channelType, contentType, mediumType, content, userlist, mAction);
	}
	
	/** 全部是json 数据格式 */
	public static String setJsonContent(String server, String msg,
			String msgType, String version , int giftNum){
		
		// Example: ("s", "hi", VoiceConstant.MSGTYPE_HEART, "1.0", 3) gives data.server "s",
		// data.content with msg "hi", msgType and heartCount 3, plus top-level version "1.0".
		JSONObject objAll = null;
		JSONObject objData = null;
		JSONObject objContent = null;
		try {
			objAll = new JSONObject();
			objData = new JSONObject();
			objContent = new JSONObject();
			objContent.put("msg", msg);
			objContent.put("msgType", msgType);
			// A null msgType throws here; the exception is caught and "" is returned.
			if (msgType.equalsIgnoreCase(VoiceConstant.MSGTYPE_HEART)) {
				objContent.put("heartCount", giftNum);
			}
			
			objData.put("server", server);
			
			objData.put("content", objContent);
			
			objAll.put("data", objData);
			objAll.put("version", version);
			
			return objAll.toString();
		} catch (Exception e) {
			// On any failure callers send the empty string as the message content.
			return "";
		}
	}
	
	
	
	@Override
	public void connectionLost(Throwable cause) {
		// Only logs; no reconnect is attempted here.
		Logd.e(TAG, "connectionLost + \n");
		System.out.println("连接丢失");
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		try{
			// getMessage may throw or return null; either way the catch below only prints the
			// trace.
			System.out.println("-发了一条消息-"+token.getMessage().getId());
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void messageArrived(String topicName, MqttMessage message) throws Exception {
		try {
			System.out.println("消息-------------");
			System.out.println(message);
			// Only MqttException is caught here; any other exception goes on to the MQTT client.
			onMessageArrived(topicName, message);
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Static gag state shared across the class, reset by initGag whenever the singleton is built.
	 */
	private static Timer mTimer ;
	private static Runnable mTimeReduce ;
	private static TimerTask mTask;
	private static MyAction mActionReduce;
	public static int gagTime = 0;
	
	
}
