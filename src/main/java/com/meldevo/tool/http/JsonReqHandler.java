/*
 * Turns the HTTP client's success and failure callbacks into two abstract outcomes for subclasses.
 * ReqYes gets the response body as a string. ReqNo gets a NetException with a localized message
 * plus an error code. Failure callbacks check connectivity to pick between the network_anomaly and
 * data_anomaly strings and show the chosen one as a short toast. The Context given to the
 * constructor is used for every resource lookup, network check and toast, so it must not be null.
 */
package com.meldevo.tool.http;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.meldevo.tool.Logd;
import com.meldevo.tool.ToastTool;
import com.meldevo.util.ResUtil;
import com.meldevo.util.Utils;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class JsonReqHandler extends JsonHttpResponseHandler {
    public static final String TAG = "ImJsonHttpResponseHandler";

    protected Context context;
    /**
     * In the failure callbacks, 1 means the device has no network and 0 means the network is up
     * but the request failed. The status-code branches of onSuccess pass 0 directly, as the server
     * did answer, and never set this field.
     */
    int errorCode;

    public JsonReqHandler(Context context) {
        this.context = context;
    }

    // 网络异常时失败走
    @Override
    public void onFailure(int status, Header[] headers, String responseString, Throwable throwable) {
        Logd.i("onFailure!!");
        NetException spException = new NetException(throwable);
        // The message depends on connectivity when the callback runs, not on the throwable. With
        // no network the user sees network_anomaly and ReqNo gets code 1. A request that fails
        // while the device is online gets data_anomaly and code 0.
        if (!Utils.isNetworkAvailable(context)) {
            spException = new NetException(context.getString(ResUtil.getStringId(context, "network_anomaly")));
            errorCode = 1;
            ToastTool.showShortToast(context, ResUtil.getStringId(context, "network_anomaly"));
        } else {
            spException = new NetException(context.getString(ResUtil.getStringId(context, "data_anomaly")));
            errorCode = 0;
            ToastTool.showShortToast(context, ResUtil.getStringId(context, "data_anomaly"));
        }
        ReqNo(spException, errorCode);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
        Logd.i("onFailure!!");
        NetException spException = new NetException(throwable);
        if (!Utils.isNetworkAvailable(context)) {
            spException = new NetException(context.getString(ResUtil.getStringId(context, "network_anomaly")));
            errorCode = 1;
            ToastTool.showShortToast(context, ResUtil.getStringId(context, "network_anomaly"));
        } else {
            spException = new NetException(context.getString(ResUtil.getStringId(context, "data_anomaly")));
            errorCode = 0;
            ToastTool.showShortToast(context, ResUtil.getStringId(context, "data_anomaly"));
        }
        ReqNo(spException, errorCode);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        Logd.i("onFailure!!");
        NetException spException = new NetException(throwable);
        if (!Utils.isNetworkAvailable(context)) {
            spException = new NetException(context.getString(ResUtil.getStringId(context, "network_anomaly")));
            errorCode = 1;
            ToastTool.showShortToast(context, ResUtil.getStringId(context, "network_anomaly"));
        } else {
            spException = new NetException(context.getString(ResUtil.getStringId(context, "data_anomaly")));
            errorCode = 0;
            ToastTool.showShortToast(context, ResUtil.getStringId(context, "data_anomaly"));
        }
        ReqNo(spException, errorCode);
    }

    @Override
    public void onSuccess(int status, Header[] headers, String text) {
        // Only a status of exactly 200 counts as success. For example, status 204 reaches ReqNo
        // with the data_anomaly message and code 0, and unlike the failure paths it shows no
        // toast.
        if (status != 200) {
            ReqNo(
                    new NetException(context.getString(ResUtil.getStringId(context, "data_anomaly"))),
                    0);
        } else {
            ReqYes(text);
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        // toString rebuilds compact JSON text from the parsed array, so ReqYes may not get the
        // exact bytes the server sent.
        String jsonStr = response.toString();
        if (statusCode != 200) {
            ReqNo(
                    new NetException(context.getString(ResUtil.getStringId(context, "data_anomaly"))),
                    0);
        } else {
            ReqYes(jsonStr);
        }
    }

    @Override
    public void onSuccess(int status, Header[] headers, JSONObject response) {
        // The try also wraps the ReqYes and ReqNo calls, so an exception thrown by subclass code
        // here is printed and dropped instead of reaching the client library.
        try {
            String jsonStr = response.toString();
            if (status != 200) {
                ReqNo(
                        new NetException(context.getString(ResUtil.getStringId(context, "data_anomaly"))),
                        0);
            } else {
                ReqYes(jsonStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Subclasses parse this string themselves, because the handler never checks its content.
     */
    public abstract void ReqYes(String response);

    public abstract void ReqNo(NetException spException, int errorCode);

}
