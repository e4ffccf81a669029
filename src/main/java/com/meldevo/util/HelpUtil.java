/*
 * Converts between colon-separated chat topic strings, the Users model and the IMUser model. A
 * topic such as "chatroom:538:15" is cut into segments, and when parsing fails the method logs the
 * error and returns "" rather than throwing.
 */
package com.meldevo.util;

import android.util.Log;

import com.ilongyuan.model.IMUser;
import com.meldevo.model.Users;

/**
 * 桥接工具类
 */

public class HelpUtil {


    private static final String TAG = "HelpUtil";

    /**
     * topic解析为对应Id
     * topic：chatroom:538:15
     * @param topic
     */
    public static String topic2Id(String topic){
        String tempid = null;
        try {
            // Takes the last segment, so "chatroom:538:15" gives "15"; a null topic fails in split
            // and yields "".
            tempid = topic.split(":")[topic.split(":").length-1];
        } catch (Exception e) {
            tempid = "";
            Log.e(TAG, "发送人id转换失败");
        }
        return tempid;
    }
    /**
     * topic解析为消息类型
     * chatroom:538:15
     * @param topic
     */
    public static String topic2Type(String topic){
        String tempType = null;
        try {
            // Joins the first two segments, so "chatroom:538:15" gives "chatroom:538"; a topic
            // with no colon has no second segment and yields "".
            tempType = topic.split(":")[0]+":"+topic.split(":")[1];
        } catch (Exception e) {
            tempType = "";
            Log.e(TAG, "消息类型转换失败:"+e);
        }
        return tempType;
    }

    public static Users changUser(IMUser imUser){
        Log.e("tag","imUser: "+imUser.toString());
        Users user = new Users(imUser.getNick(),imUser.getId(),imUser.getLevel(), imUser.getAvatar());

        return user;
    }

    public static IMUser changIMUser(Users user){
        IMUser imUser = new IMUser(user.getName(),user.getLevel(), user.getAvatar());
        // The IMUser constructor takes no id, so the id is copied from getImUserId afterwards.
        imUser.setId(user.getImUserId());
        return imUser;
    }
}
