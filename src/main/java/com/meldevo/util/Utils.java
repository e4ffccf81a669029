package com.meldevo.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.GCSDK;
import com.meldevo.InitData;
import com.meldevo.inf.CallBackListener;
import com.meldevo.model.LanguageModel;
import com.meldevo.model.LanguageType;
import com.meldevo.model.NetReturnModel;
import com.meldevo.tool.Logd;
import com.meldevo.tool.ToastTool;
import com.meldevo.tool.http.HttpUtil;
import com.meldevo.tool.http.JsonReqHandler;
import com.meldevo.tool.http.NetException;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 通用工具：网络状态、默认语言、表情检查、字符串截断、消息翻译
 */
public class Utils {

    private static final String TAG = "Utils";

    /**
     * 翻译接口地址（HttpUtil 会按 live.api.base 替换前缀）
     */
    private static final String URL_TRANSLATE = "https://live.sdk.example/clientUser/translateMsg.do";

    /**
     * True when the active network exists and is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        // Looked up through the application context, so the system service keeps no reference to
        // an Activity.
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // getActiveNetworkInfo is null when there is no default network, e.g. in airplane mode.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Same as isNetworkAvailable, and shows the no-network tip when offline.
     */
    public static boolean isNetWorkToast(Context context) {
        boolean available = isNetworkAvailable(context);
        if (!available) {
            ToastTool.showShortToast(context, ResUtil.getStringId(context, "tip_no_network"));
        }
        return available;
    }

    /**
     * The device locale as a key of the language list, e.g. "en" or "zh-CN": language-country
     * first, then the language alone; Chinese without a listed key is LanguageType.China.
     */
    public static String getDefaultCountryCode() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        List<LanguageModel> lists = InitData.getInstance().getLanguageLists();
        if (lists != null) {
            // Every model is tried with language-country before any is tried with the language
            // alone, e.g. zh_TW tries "zh-TW" then "zh". The match ignores case but returns the
            // list's own spelling of the key.
            for (String tag : new String[]{language + "-" + locale.getCountry(), language}) {
                for (LanguageModel model : lists) {
                    if (model.getKey().equalsIgnoreCase(tag)) {
                        return model.getKey();
                    }
                }
            }
        }
        // Only "zh" is mapped when no key matches; any other language code is returned as is, even
        // when the list does not hold it.
        return "zh".equals(language) ? LanguageType.China : language;
    }

    /**
     * True when the text holds an emoji (pictographs, dingbats, flags, keycaps, ZWJ/variation
     * selectors).
     */
    public static boolean containsEmoji(String source) {
        if (source == null || source.isEmpty()) {
            return false;
        }
        int i = 0;
        // Steps by code point so a supplementary character is tested whole: U+1F600 is two chars
        // but one code point, and only the whole value falls in 0x1F000–0x1FAFF.
        while (i < source.length()) {
            int codePoint = source.codePointAt(i);
            if (isEmojiCodePoint(codePoint)) {
                return true;
            }
            i += Character.charCount(codePoint);
        }
        return false;
    }

    private static boolean isEmojiCodePoint(int cp) {
        return (cp >= 0x1F000 && cp <= 0x1FAFF)     // 表情、符号、国旗等
                || (cp >= 0x2600 && cp <= 0x27BF)   // 杂项符号、装饰符号
                || (cp >= 0x2300 && cp <= 0x23FF)   // 杂项技术符号（⌚⏰等）
                || (cp >= 0x2B05 && cp <= 0x2B55)   // 箭头、⭐、⭕
                || cp == 0x200D || cp == 0x20E3 || cp == 0xFE0F
                || cp == 0x3030 || cp == 0x303D || cp == 0x3297 || cp == 0x3299;
    }

    /**
     * Keeps the first maxLength characters and appends "..." when the text is longer; null gives
     * "".
     */
    public static String getShowStr(String str, int maxLength) {
        if (str == null) {
            return "";
        }
        // A negative maxLength means no limit. Length counts code points, so "ab😀cd" with
        // maxLength 3 gives "ab😀...".
        if (maxLength < 0 || str.codePointCount(0, str.length()) <= maxLength) {
            return str;
        }
        // 按字符（code point）截断，不拆开表情等代理对
        int end = str.offsetByCodePoints(0, maxLength);
        // The result can be up to maxLength + 3 code points long because of the appended "...".
        return str.substring(0, end) + "...";
    }

    /**
     * Translates text into the SDK's selected language. Only a reply with code 200 reaches the
     * listener, as callBack(translated text, position); failures are logged (JsonReqHandler
     * already shows the network toast).
     */
    public static void TransLateMsg(Context context, String text, final int position, final CallBackListener listener) {
        Map<String, Object> params = new HashMap<>();
        params.put("content", text);
        // The language is read when the request is sent; if the user changes it before the reply,
        // the text still arrives in the earlier language.
        params.put("language", GCSDK.selectLanguage);
        HttpUtil.newHttpsIntance(context).httpsPost(context, URL_TRANSLATE, params, new JsonReqHandler(context) {
            @Override
            public void ReqYes(String response) {
                Logd.i(TAG, "TransLateMsg response=" + response);
                NetReturnModel model = null;
                try {
                    model = JsonUtil.StringToObj(response, NetReturnModel.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A null model or any code other than 200 never calls the listener, so callers
                // must not wait for a callback to clear a loading state.
                if (model != null && model.getCode() == 200) {
                    if (listener != null) {
                        // position is passed back unchanged so an adapter can put the translation
                        // into the row that asked for it.
                        listener.callBack(model.getData(), position);
                    }
                } else {
                    Logd.e(TAG, "TransLateMsg failed: " + response);
                }
            }

            @Override
            public void ReqNo(NetException spException, int errorCode) {
                // A network failure also skips the listener.
                Logd.e(TAG, "TransLateMsg error code=" + errorCode);
            }
        });
    }
}
