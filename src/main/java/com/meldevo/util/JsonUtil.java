/*
 * Converts JSON text into typed objects or lists through fastjson, so callers get a fallback value
 * instead of an exception, and each failed parse is logged under the class tag with the target
 * class's simple name.
 */
package com.meldevo.util;

import com.alibaba.fastjson.JSON;
import com.meldevo.tool.Logd;

import java.util.ArrayList;
import java.util.List;

/**
 * fastjson 解析：文本不是合法 JSON 时对象返回 null，列表返回空列表（调用方直接用 size()/add()）
 */
public class JsonUtil {

    private static final String TAG = "JsonUtil";

    public static <T> T StringToObj(String json, Class<T> clazz) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return JSON.parseObject(json, clazz);
        } catch (Exception e) {
            Logd.e(TAG, "StringToObj " + clazz.getSimpleName() + " failed: " + e);
            return null;
        }
    }

    public static <T> List<T> StringToList(String json, Class<T> clazz) {
        List<T> list = null;
        if (json != null && !json.isEmpty()) {
            try {
                list = JSON.parseArray(json, clazz);
            } catch (Exception e) {
                Logd.e(TAG, "StringToList " + clazz.getSimpleName() + " failed: " + e);
            }
        }
        // A null result from parseArray is replaced with a new empty list just as a failed parse
        // is, so callers never need a null check.
        return list != null ? list : new ArrayList<T>();
    }
}
