/*
 * Keeps one shared instance holding the language table (key/value pairs read from a JSON object)
 * and the last `Activity` handed in. `getInstance(Activity)` replaces the stored activity on every
 * call; `getInstance()` leaves it as it is. `initLanguageList` must run before
 * `getLanguageStrByCode`, and `getGameHallfunctionLists` needs an activity stored first.
 */
package com.meldevo;

import android.app.Activity;

import com.meldevo.model.LanguageModel;
import com.meldevo.tool.Logd;
import com.meldevo.util.ResUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class InitData {

    private static final String TAG = "InitData";
    /**
     * Public and created lazily without locking, so concurrent first calls could each build an
     * instance.
     */
    public static InitData initData;
    private List<LanguageModel> languageLists;
    private Activity mActivity;

    public static InitData getInstance(Activity mActivity) {
        if (initData == null) {
            initData = new InitData();
        }
        // The latest caller's activity wins; earlier holders of the instance see the new one too.
        initData.mActivity = mActivity;
        return initData;
    }

    public static InitData getInstance() {
        if (initData == null) {
            initData = new InitData();
        }
        return initData;
    }

    public List<LanguageModel> getLanguageLists() {
        return languageLists;
    }

    public void setLanguageLists(List<LanguageModel> languageLists) {
        this.languageLists = languageLists;
    }

    /**
     * Needs an activity stored by `getInstance(Activity)`. The list has two entries, or three when
     * type is 1, each resolved by resource name through `ResUtil`.
     */
    public List<String> getGameHallfunctionLists(int type) {
        List<String> lists = new ArrayList<>();
        lists.add(mActivity.getString(ResUtil.getStringId(mActivity, "tip_create_emoji_signature")));
        lists.add(mActivity.getString(ResUtil.getStringId(mActivity, "tip_create_emoji_signature")));
        if (type == 1) {
            lists.add(mActivity.getString(ResUtil.getStringId(mActivity, "tip_create_emoji_signature")));
        }
        return lists;
    }

    /**
     * 获取语言字符串
     *
     * @param code
     * @return
     */
    public String getLanguageStrByCode(String code) {
        // Linear scan that returns the first case-insensitive match, e.g. code "EN" matches key
        // "en"; with no match the result is an empty string. Throws if the list was never set.
        for (LanguageModel model : languageLists) {
            if (model.getKey().equalsIgnoreCase(code)) {
                return model.getValue();
            }
        }
        return "";
    }

    /**
     * 初始化语言列表
     *
     * @param jsonObject
     */
    public static void initLanguageList(JSONObject jsonObject) {
        // Every key of the object becomes one `LanguageModel`. If reading any value throws, the
        // exception is swallowed and the previous list stays, since the list is stored only after
        // the loop.
        List<LanguageModel> listModels = new ArrayList<>();
        Iterator<String> sIterator = jsonObject.keys();
        try {
            while (sIterator.hasNext()) {
                String key = sIterator.next();
                String value = jsonObject.getString(key);
                listModels.add(new LanguageModel(key, value));
                Logd.i(TAG, "key: " + key + ",value:" + value);
            }
            // `getInstance` is static, so this call works even while `initData` is still null and
            // then creates the instance.
            initData.getInstance().setLanguageLists(listModels);
        } catch (Exception e) {
        }
    }
}
