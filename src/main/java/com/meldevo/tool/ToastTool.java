package com.meldevo.tool;

import android.content.Context;
import android.widget.Toast;

import com.GCSDK;

/**
 * Reuses one shared Toast, so a new message replaces the text of the visible one instead of
 * stacking another.
 */
public class ToastTool {

    /**
     * Built on the application context, so it keeps no Activity alive; later calls change its
     * text and duration.
     */
    private static Toast toast;

    /**
     * 功能描述：显示输入的消息 显示时间：短(Toast.LENGTH_SHORT)时间 显示日志：否
     * 
     * @param context
     * @param content
     */
    public static void showShortToast(Context context, int content) {
        // A null context is ignored without any message.
        if (null == context) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(context.getApplicationContext(), content, Toast.LENGTH_SHORT);
        } else {
            // When a toast already exists, its text and duration are updated.
            toast.setText(content);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        // Nothing is shown while the SDK reports no running activity, although the toast text has
        // still been updated.
        if (isActivityRunning()) {
            toast.show();
        }
    }

    /**
     * 功能描述：显示输入的消息 显示时间：短(Toast.LENGTH_SHORT)时间 显示日志：否
     * 
     * @param context
     * @param content
     */
    public static void showShortToast(Context context, String content) {
        if (null == context) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(context.getApplicationContext(), content, Toast.LENGTH_SHORT);
        } else {
            toast.setText(content);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        if (isActivityRunning()) {
            toast.show();
        }
    }

    /**
     * 功能描述：显示输入的消息 显示时间：长(Toast.LENGTH_LONG)时间 显示日志：否
     * 
     * @param context
     * @param content
     */
    public static void showLongToast(Context context, int content) {
        if (null == context) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(context.getApplicationContext(), content, Toast.LENGTH_LONG);
        } else {
            toast.setText(content);
            toast.setDuration(Toast.LENGTH_LONG);
        }
        if (isActivityRunning()) {
            toast.show();
        }
    }

    /**
     * 功能描述：显示输入的消息 显示时间：长(Toast.LENGTH_LONG)时间 显示日志：否
     * 
     * @param context
     * @param content
     */
    public static void showLongToast(Context context, String content) {
        if (null == context) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(context.getApplicationContext(), content, Toast.LENGTH_LONG);
        } else {
            toast.setText(content);
            toast.setDuration(Toast.LENGTH_LONG);
        }
        if (isActivityRunning()) {
            toast.show();
        }
    }

    /**
     * 个人短Tost
     * 
     * @param context
     * @param content
     */
    public static void showPersonalShortToast(Context context, int content) {
        // This creates a new Toast each time, so it never replaces the text of the shared one.
        if (null == context) {
            return;
        }
        if (isActivityRunning()) {
            Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the flag directly from the SDK singleton.
     */
    public static boolean isActivityRunning() {
        return GCSDK.getInstance().isActivityRunning;
    }
}
