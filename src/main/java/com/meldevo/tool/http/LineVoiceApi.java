/*
 * Builds a parameter map for each live-room operation and posts it to a fixed endpoint through
 * HttpUtil.newHttpsIntance(context).httpsPost, passing the caller's JsonReqHandler straight
 * through. No method returns a value, so results reach the caller only through that handler's
 * ReqYes or ReqNo. The service value comes from a caller argument in some methods, from the shared
 * LYIMConstant.server in others, and is not sent at all in the rest, so check each method before
 * assuming the key is present. Parameters are held in a HashMap, so their iteration order does not
 * follow the order of the put calls.
 */
package com.meldevo.tool.http;

import android.content.Context;

import com.GCSDK;
import com.ilongyuan.global.LYIMConstant;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class LineVoiceApi {
    public static void getLineVoiceLists(Context context, String gameKey, String liveLanguage, int page, int pageSize, String service, JsonReqHandler handler){
        String url = "https://live.sdk.example/clientUser/getLiveHallList.do";
        Map<String, Object> params = new HashMap<>();
        params.put("gameKey", gameKey);
        // A null or empty liveLanguage leaves the key out. For example, "" sends only gameKey,
        // page, pageSize and service. page and pageSize are passed through with no range check.
        if(liveLanguage != null && !liveLanguage.isEmpty()){
            params.put("liveLanguage", liveLanguage);
        }
        params.put("page", page);
        params.put("pageSize", pageSize);
        params.put("service", service);
        HttpUtil.newHttpsIntance(context).httpsPost(context, url, params, handler);
	}
	
	public static void createLineVoice(Context context, String anchorId, String gameKey, String anchorName, int anchorLevel, String liveTheme, String liveLanguage, String service, String avatarAdd, String imUserId, JsonReqHandler handler){
	    String url = "https://live.sdk.example/clientAnchor/openLiveRoom.do";
        Map<String, Object> params = new HashMap<>();
        params.put("anchorId", anchorId);
        params.put("gameKey", gameKey);
        params.put("anchorName", anchorName);
        params.put("anchorLevel", anchorLevel);
        // Here liveLanguage is always put, even when it is null or empty. HashMap accepts a null
        // value, and httpsPost decides how that value is sent.
        params.put("liveLanguage", liveLanguage);
        params.put("liveTheme", liveTheme);
        params.put("service", service);
        params.put("avatarAdd", avatarAdd);
        params.put("imUserId", imUserId);
        HttpUtil.newHttpsIntance(context).httpsPost(context, url, params, handler);
	}
	
	public static void getWatchLineVoicePath(Context context, String anchorId, String gameKey, String service, int roomId, JsonReqHandler handler){
	    String url = "https://live.sdk.example/clientUser/getPlayAddress.do";
        Map<String, Object> params = new HashMap<>();
        params.put("anchorId", anchorId);
        params.put("gameKey", gameKey);
        params.put("service", service);
        params.put("roomId", roomId);
        HttpUtil.newHttpsIntance(context).httpsPost(context, url, params, handler);
	}
	
	public static void closeLineVoice(Context context, String anchorId, String gameKey, JsonReqHandler handler){
	    String url = "https://live.sdk.example/clientAnchor/finishLiveRoom.do";
        Map<String, Object> params = new HashMap<>();
        params.put("anchorId", anchorId);
        params.put("gameKey", gameKey);
        // Only anchorId and gameKey come from the caller. service is read from LYIMConstant.server
        // at call time, so that field must hold the intended value before this runs.
        params.put("service", LYIMConstant.server);
        HttpUtil.newHttpsIntance(context).httpsPost(context, url, params, handler);
	}
	
	public static void getLineRoomInfo(Context context, String anchorId, String gameKey, String userId, int roomId, JsonReqHandler handler){
	    String url = "https://live.sdk.example/clientRealtime/liveRoomData.do";
        Map<String, Object> params = new HashMap<>();
        params.put("anchorId", anchorId);
        params.put("gameKey", gameKey);
        params.put("roomId", roomId);
        params.put("userId", userId);
        // The room is identified by both anchorId and roomId, together with the caller's userId.
        // As in closeLineVoice, service comes from LYIMConstant.server.
        params.put("service", LYIMConstant.server);
        HttpUtil.newHttpsIntance(context).httpsPost(context, url, params, handler);
	}
	
	public static void collectRoom(Context context, String userId, String gameKey, int roomId, JsonReqHandler handler){
	    String url = "https://live.sdk.example/clientUser/collectLiveRoom.do";
        Map<String, Object> params = new HashMap<>();
        params.put("roomId", roomId);
        params.put("gameKey", gameKey);
        params.put("service", LYIMConstant.server);
        params.put("userId", userId);
        HttpUtil.newHttpsIntance(context).httpsPost(context, url, params, handler);
	}
	
	public static void cancelCollectRoom(Context context, String userId, String gameKey, int roomId, JsonReqHandler handler){
	    String url = "https://live.sdk.example/clientUser/uncollectLiveRoom.do";
        // This takes the same arguments as collectRoom, but the map holds only roomId, gameKey and
        // userId, with no service key.
        Map<String, Object> params = new HashMap<>();
        params.put("roomId", roomId);
        params.put("gameKey", gameKey);
        params.put("userId", userId);
        HttpUtil.newHttpsIntance(context).httpsPost(context, url, params, handler);
	}
	
	public static void verifyLiveCondition(Context context, String anchorId, String gameKey, String service, JsonReqHandler handler){
	    String url = "https://live.sdk.example/clientAnchor/verifyLiveCondition.do";
        Map<String, Object> params = new HashMap<>();
        params.put("anchorId", anchorId);
        params.put("gameKey", gameKey);
        params.put("service", service);
        HttpUtil.newHttpsIntance(context).httpsPost(context, url, params, handler);
	}
	
	public static void initApiData(Context context, JsonReqHandler handler){
	    String url = "https://live.sdk.example/clientRealtime/initData.do";
        Map<String, Object> params = new HashMap<>();
        // gameKey is read from the GCSDK singleton instead of being passed in, so that field must
        // already be set. A null there is put into the map as is.
        params.put("gameKey", GCSDK.getInstance().gameKey);
        params.put("service", LYIMConstant.server);
        HttpUtil.newHttpsIntance(context).httpsPost(context, url, params, handler);
	}

    public static void reportRoom(Context context, String reason, String userId, String roomId, String userNick, String theme, JsonReqHandler handler){
        String url = "https://live.sdk.example/clientUser/reportLiveRoom.do";
        Map<String, Object> params = new HashMap<>();
        params.put("reason", reason);
        params.put("userId", userId);
        params.put("userNick", userNick);
        params.put("theme", theme);
        // roomId is a String in this method, while the other room calls take an int. os is fixed
        // to Android, and neither gameKey nor service is sent.
        params.put("roomId", roomId);
        params.put("os", "Android");
        HttpUtil.newHttpsIntance(context).httpsPost(context, url, params, handler);
    }

    public static void uplodaPhoto(Context context, String anchorId, String gameKey, String service, File file, JsonReqHandler handler){
        String url = "https://live.sdk.example/clientAnchor/uploadAvatar.do";
        Map<String, Object> params = new HashMap<>();
        params.put("anchorId", anchorId);
        params.put("gameKey", gameKey);
        params.put("service", service);
        // The File goes into the same map as the strings. How it is encoded, and whether the file
        // must exist, is left to httpsPost.
        params.put("file", file);
        HttpUtil.newHttpsIntance(context).httpsPost(context, url, params, handler);
    }

    public static void getCollectList(Context context, String gameKey, String userId, int page, int pageSize, JsonReqHandler handler){
        String url = "https://live.sdk.example/clientUser/getLiveCollectionList.do";
        Map<String, Object> params = new HashMap<>();
        params.put("userId", userId);
        params.put("gameKey", gameKey);
        params.put("page", page);
        params.put("pageSize", pageSize);
        // Paging values are passed through unchanged. Unlike getLineVoiceLists, service comes from
        // LYIMConstant.server instead of an argument.
        params.put("service", LYIMConstant.server);
        HttpUtil.newHttpsIntance(context).httpsPost(context, url, params, handler);
	}

    public static void searchLiveRoom(Context context, String gameKey, String anchorName, JsonReqHandler handler){
        String url = "https://live.sdk.example/clientUser/searchLiveRoom.do";
        Map<String, Object> params = new HashMap<>();
        // anchorName is the only search term and is sent exactly as given, including when it is
        // null or empty.
        params.put("anchorName", anchorName);
        params.put("gameKey", gameKey);
        params.put("service", LYIMConstant.server);
        HttpUtil.newHttpsIntance(context).httpsPost(context, url, params, handler);
	}

    public static void sendLove(Context context, String gameKey, String userId, int roomId, String productId, String productName, int count, JsonReqHandler handler){
        String url = "https://live.sdk.example/gift/send.do";
        Map<String, Object> params = new HashMap<>();
        params.put("userId", userId);
        params.put("gameKey", gameKey);
        params.put("roomId", roomId);
        params.put("productId", productId);
        params.put("productName", productName);
        // count is sent as given, with no check for zero or negative values, and roomId ties the
        // gift to a room.
        params.put("count", count);
        HttpUtil.newHttpsIntance(context).httpsPost(context, url, params, handler);
    }
    /**
     * This sends the same product fields as sendLove to a different endpoint but without roomId,
     * and neither call puts a service key.
     */
    public static void buyLove(Context context, String gameKey, String userId, String productId, String productName, int count, JsonReqHandler handler){
        String url = "https://live.sdk.example/order/create.do";
        Map<String, Object> params = new HashMap<>();
        params.put("userId", userId);
        params.put("gameKey", gameKey);
        params.put("productId", productId);
        params.put("productName", productName);
        params.put("count", count);
        HttpUtil.newHttpsIntance(context).httpsPost(context, url, params, handler);
    }
    
}
