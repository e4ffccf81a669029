/*
 * Interprets server replies made of code, data and msg. Code 200 counts as success. For any other
 * code, the parsing methods pass the code and msg to ToastErrorCode, which shows a toast for most
 * codes. A reply that cannot be parsed yields null, false or 0 with no toast.
 */
package com.meldevo.util;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.meldevo.model.NetReturnModel;
import com.meldevo.tool.ToastTool;

import org.json.JSONObject;

public class NetworkUtils {

    private static final String TAG = "NetworkUtils";

    public static String getReturnData(Context mContext,String jsonstr){

        Log.e(TAG, jsonstr);
        NetReturnModel netEntity = null;
        try {
            // fastjson maps the reply onto NetReturnModel; a parse error leaves netEntity null, so
            // the method returns null without a toast.
            netEntity = JSON.parseObject(jsonstr, NetReturnModel.class);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        String data = null;
        if(netEntity != null)
        {
            if(netEntity.getCode() == 200){
                data = netEntity.getData();
            }else{
                ToastErrorCode(mContext,netEntity.getCode(),netEntity.getMsg());
            }
        }
        return data;
    }

    public static Boolean isReturnSuc(Context mContext,String jsonstr){
        Log.i(TAG, jsonstr);
        NetReturnModel netEntity  = null;
        Boolean isSuccess = false;
        try {
            netEntity = JSON.parseObject(jsonstr, NetReturnModel.class);
            // This runs inside the try, so a null result from parseObject throws here and is
            // caught, giving false.
            if(netEntity.getCode() == 200){
                isSuccess = true;
            }else{
                ToastErrorCode(mContext,netEntity.getCode(),netEntity.getMsg());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    public static String getKeepOrderReturnData(Context mContext,String jsonstr){
        Log.e(TAG, jsonstr);
        NetReturnModel netEntity = new NetReturnModel();
        try {
            // Reads the fields one by one with org.json. If a key is missing, its getter throws
            // and the fields after it stay unset, but netEntity, built above, is never null.
            JSONObject object = new JSONObject(jsonstr);
            netEntity.setCode(object.getInt("code"));
            // getString gives the data value as text, so an object under data comes back as its
            // JSON text.
            netEntity.setData(object.getString("data"));
            netEntity.setMsg(object.getString("msg"));
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        String data = null;
        if(netEntity != null)
        {
            if(netEntity.getCode() == 200){
                data = netEntity.getData();
            }else{
                ToastErrorCode(mContext,netEntity.getCode(),netEntity.getMsg());
            }
        }
        return data;

    }

    public static int getReturnDataErrorCode(String jsonstr){
        Log.e(TAG, jsonstr);
        NetReturnModel netEntity = null;
        try {
            netEntity = JSON.parseObject(jsonstr, NetReturnModel.class);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        if(netEntity != null)
        {
            return netEntity.getCode();
        }
        // 0 is returned when the reply cannot be parsed, since no code was read.
        return 0;
    }




    public static void ToastErrorCode(Context mContext,int code,String msg){
        // Known codes show fixed string resources looked up by name: 500 shows tip_http_error
        // whatever msg says, while an unlisted code such as 404 shows the server's msg.
        if(code == 100){
            ToastTool.showShortToast(mContext,ResUtil.getStringId(mContext,"tip_cannot_startline"));
        }else if(code == 101){
            ToastTool.showShortToast(mContext,ResUtil.getStringId(mContext,"tip_close_room"));
        }else if(code == 202){
            ToastTool.showShortToast(mContext,ResUtil.getStringId(mContext,"tip_no_love"));
        }else if(code == 500){
            ToastTool.showShortToast(mContext,ResUtil.getStringId(mContext,"tip_http_error"));
        }else if(code == 102){
            ToastTool.showShortToast(mContext,ResUtil.getStringId(mContext,"tip_cannot_report"));
        }else if(code == 103 || code == 104){
            // 这两种错误码不提示
        }else{
            ToastTool.showShortToast(mContext,msg);
        }
    }

}
