/*
 * Reads fields from chat message JSON, and also gives the current time and a database reset. The
 * three Convert methods unwrap the same nesting: the outer object's "data", then its "content",
 * then one field inside that. Each level is parsed again from its text, so a level may arrive as a
 * nested object or as a JSON-encoded string. Any failure along the way leaves the trimmed input as
 * the result.
 */
package com.meldevo.util;

import com.alibaba.fastjson.JSONObject;
import com.j256.ormlite.support.ConnectionSource;
import com.meldevo.config.Constant;
import com.meldevo.dao.DataBaseHelper;
import com.meldevo.tool.Logd;

public class MsgUtil {

    //获得当前时间（秒）
    public static long getServerTime()
    {
        long localTime = 0L;
        try{
            // Seconds since the epoch from the device clock, so 1457942940000 ms gives 1457942940.
            localTime = System.currentTimeMillis()/1000;
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        return  localTime;
    }


    //把json解析为msg
    public static String ConvertJsonToMsg(String json)
    {
        // A null json throws here, outside the try.
        json = json.trim();
        String msg = json;
        // Text without both braces is taken as a plain message and returned unchanged.
        if(msg.contains("{")&&msg.contains("}"))
        {
            try{
                JSONObject dataObject = JSONObject.parseObject(json);
                // A missing key makes get return null and toString throw, and the catch then
                // returns the input.
                String data = dataObject.get("data").toString();
                JSONObject contentObject = JSONObject.parseObject(data);
                String content = contentObject.get("content").toString();
                JSONObject msgObject = JSONObject.parseObject(content);
                msg = msgObject.get("msg").toString();
            }catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        return msg ;
    }

    //把json解析为heartCount
    public static String ConvertJsonToHeartCount(String json)
    {
        json = json.trim();
        String msg = json;
        if(msg.contains("{")&&msg.contains("}"))
        {
            try{
                JSONObject dataObject = JSONObject.parseObject(json);
                String data = dataObject.get("data").toString();
                JSONObject contentObject = JSONObject.parseObject(data);
                String content = contentObject.get("content").toString();
                Logd.i("contentcontent="+content);
                JSONObject msgObject = JSONObject.parseObject(content);
                // getIntValue gives 0 when heartCount is absent, so {"data":{"content":{}}}
                // returns "0" rather than the input.
                msg = msgObject.getIntValue("heartCount")+"";
            }catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        return msg ;
    }



    //把json解析为msgtype
    public static String ConvertJsonToMsgType(String json)
    {
        json = json.trim();
        String msgType = json;
        if(msgType.contains("{")&&msgType.contains("}"))
        {
            try{
                JSONObject dataObject = JSONObject.parseObject(json);
                String data = dataObject.get("data").toString();
                JSONObject contentObject = JSONObject.parseObject(data);
                String content = contentObject.get("content").toString();
                JSONObject msgObject = JSONObject.parseObject(content);
                msgType = msgObject.get("msgType").toString();
            }catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        return msgType;
    }

    /**
     * 清空数据库表
     */
    public static void ClearDB(){
        // Uses the shared helper (made from Constant.mContext if there is none yet), so no
        // connection is opened and left behind.
        DataBaseHelper dataBaseHelper=DataBaseHelper.getHelper(Constant.mContext);
        ConnectionSource connectionSource= dataBaseHelper.getConnectionSource();
        // clearTables is given the helper's own connection source, so it clears the database that
        // the helper manages.
        DataBaseHelper.clearTables(connectionSource);
    }
}
