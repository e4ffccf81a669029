/*
 * Sends form POST requests through one shared AsyncHttpClient that newHttpsIntance creates on
 * first use. httpsPost turns the map into RequestParams, rewrites the address if needed, and hands
 * the response to the JsonReqHandler. The only way to get an instance is newHttpsIntance, so the
 * client exists before any post.
 */
package com.meldevo.tool.http;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.meldevo.tool.Logd;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;

/**
 * 基于 loopj AsyncHttpClient 的 POST：File 参数作为文件上传（multipart），其余参数按字符串提交。
 * 系统属性 live.api.base 设置时，把地址前缀 https://live.sdk.example 换成它（指向本机的服务）。
 */
public class HttpUtil {

    private static final String TAG = "HttpUtil";
    private static final String API_HOST = "https://live.sdk.example";
    /**
     * Static and lazily created under the class lock in newHttpsIntance; every HttpUtil instance
     * shares it.
     */
    private static AsyncHttpClient client;

    private HttpUtil() {
    }

    /**
     * 所有实例共用一个客户端（一个线程池、一个连接池）
     */
    public static synchronized HttpUtil newHttpsIntance(Context context) {
        if (client == null) {
            client = new AsyncHttpClient();
            // The value is in milliseconds, so requests time out after 15 seconds.
            client.setTimeout(15 * 1000);
            // 只重试一次：送爱心、下单这类请求不宜反复提交
            client.setMaxRetriesAndTimeout(1, 500);
        }
        return new HttpUtil();
    }

    public void httpsPost(Context context, String url, Map<String, Object> params, JsonReqHandler handler) {
        RequestParams requestParams = new RequestParams();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                Object value = entry.getValue();
                // Null values are skipped, so their key is absent from the request rather than
                // sent empty.
                if (value == null) {
                    continue;
                }
                if (value instanceof File) {
                    try {
                        requestParams.put(entry.getKey(), (File) value);
                    } catch (FileNotFoundException e) {
                        // 文件不存在就不发请求，按请求失败处理
                        Logd.e(TAG, "file not found: " + value);
                        // The handler is called directly on the caller's thread with status 0 and
                        // no body, and nothing is sent.
                        handler.onFailure(0, null, (String) null, e);
                        return;
                    }
                } else {
                    // Non-file values go through String.valueOf, so an Integer 3 is sent as "3".
                    requestParams.put(entry.getKey(), String.valueOf(value));
                }
            }
        }
        String target = resolveUrl(url);
        Logd.i(TAG, "POST " + target + " " + requestParams);
        client.post(context, target, requestParams, handler);
    }

    private static String resolveUrl(String url) {
        String base = System.getProperty("live.api.base");
        // replace swaps each occurrence of API_HOST and keeps the path after it; URLs without
        // API_HOST pass through unchanged.
        return base == null ? url : url.replace(API_HOST, base);
    }
}
