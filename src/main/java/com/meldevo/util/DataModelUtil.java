package com.meldevo.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部弹窗的选项数据
 */
public class DataModelUtil {

    /**
     * String resource names looked up by name; this order is the order shown.
     */
    private static final String[] REPORT_REASONS = {"report_reason_porn", "report_reason_abuse",
            "report_reason_ad", "report_reason_illegal", "report_reason_other"};

    /**
     * 举报原因; the chosen text itself is sent as the report reason.
     */
    public static List<String> getReportList(Context context) {
        List<String> list = new ArrayList<String>();
        for (String name : REPORT_REASONS) {
            // The localized text goes into the list, so the reason sent depends on the device
            // language.
            list.add(context.getString(ResUtil.getStringId(context, name)));
        }
        return list;
    }

    /**
     * 选择头像: item 0 opens the album, item 1 the camera.
     */
    public static List<String> getSelectPhotoList(Context context) {
        List<String> list = new ArrayList<String>();
        // Order matters: item 0 is the album, item 1 the camera.
        list.add(context.getString(ResUtil.getStringId(context, "select_photo_album")));
        list.add(context.getString(ResUtil.getStringId(context, "select_photo_camera")));
        return list;
    }
}
