/*
 * Formats message timestamps according to the app language and the system clock style.
 * getParseMsgTime takes seconds, turns them into milliseconds and picks one of four formatters by
 * GCSDK.selectLanguage and the system 12/24-hour setting. Each formatter renders the moment with
 * SimpleDateFormat and splits date from time at a comma. It then uses isToday and isYesterday to
 * show only the time, a "yesterday" prefix, or the month and day. All dates use the device's
 * default time zone and are compared with the current moment.
 */
package com.meldevo.util;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import com.GCSDK;
import com.meldevo.model.LanguageType;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeDateUtils {

    private static String TAG = "TimeDateUtils";
    /** 获取当前的时间
     * @return
     */
    public static String getNowformatImgDate() {
        // Gives a 14-digit local stamp, so 16:09:00 on 2016-03-14 becomes "20160314160900".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date();
        String res = simpleDateFormat.format(date);
        return res;
    }
    /**
     * 判断输入日期是否为昨天
     * @param a 时间
     * @return true为昨天, 反之为false
     */
    public static boolean isYesterday(Date a) {
        Calendar c = Calendar.getInstance();
        // Calendar is lenient, so day 0 rolls back into the previous month; on March 1 this lands
        // on the last day of February.
        c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) - 1);
        Date today = c.getTime();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // Comparing yyyy-MM-dd strings matches any moment of that calendar day, not a 24-hour
        // window.
        return format.format(today).equals(format.format(a));
    }
    /**
     * 判断给定的时间是否是上午
     */
    public static boolean isAM(long time) {
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(time);
        // AM covers 00:00 to 11:59, so noon counts as PM.
        int apm = mCalendar.get(Calendar.AM_PM);
        if (apm == Calendar.AM) {    //上午
            return true;
        }
        return false;
    }
    /**
     * 判断输入的时间是否是今天(精确到天)
     * @return 是为true 反之为false
     */
    public static boolean isToday(long second) {
        // The argument is read as milliseconds since the epoch, which is what getParseMsgTime
        // supplies.
        Date a = new Date(second);
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH));
        Date today = c.getTime();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(today).equals(format.format(a));
    }
    /**
     * @return 判断系统设置是否是24小时格式
     */
    @SuppressLint("NewApi")
    public static boolean is24Hours(Context mContext) {
        ContentResolver cv = mContext.getContentResolver();
        String strTimeFormat = android.provider.Settings.System.getString(cv,android.provider.Settings.System.TIME_12_24);
        // An unset setting yields null and is treated as 24-hour; otherwise only "24" counts, so
        // "12" gives false.
        if(strTimeFormat==null){
            return true;
        }else{
            return strTimeFormat.equals("24");
        }
    }
    /**
     * @param msgTime
     * @return 根据msgTime转换为24小时 的中文时间
     */
    public static String getChineseMsgTimeIn24Hours(long msgTime) {
        // HH gives the hour as 00 to 23.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd,HH:mm");
        Date date = new Date(msgTime);
        String res = simpleDateFormat.format(date);
        // The comma splits "2016-03-14,16:09" into the date part and the time part.
        String[] Time1 = res.split(",");
        String minutes = Time1[1];//16:09
        //---日期部分
        if (isToday(msgTime)) {
            return minutes;
        } else if (isYesterday(date)) {
            return "昨天" + " " + minutes;
        } else {
            String dateStr = Time1[0];//2016-03-14
            String[] Time2 = dateStr.split("-");
            String year = Time2[0];
            String month = Time2[1];
            String day = Time2[2];
            // Month and day keep their leading zeros, giving "03月14日 16:09".
            return month + "月" + day + "日" + " " +  minutes;
        }
    }
    /**
     * @param msgTime
     * @return 根据msgTime转换为12小时 的中文时间（上午、下午）
     */
    public static String getChineseMsgTimeIn12Hours(long msgTime) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd,hh:mm");
        Date date = new Date(msgTime);
        String res = simpleDateFormat.format(date);
        String[] Time1 = res.split(",");
        // hh counts 01 to 12, so 16:09 formats as 04:09 and the 上午/下午 prefix carries the half of
        // the day; 00:30 gives 12:30 with 上午.
        String minutes = Time1[1];//04:09

        //---24小时制：12小时制
        String timeStrBy12hours = "";
        // isAM checks the same millisecond value, so the prefix matches the hour shown.
        if (isAM(msgTime)) {
            timeStrBy12hours = "上午";
        } else {
            timeStrBy12hours = "下午";
        }

        //---日期部分
        if (isToday(msgTime)) {
            // Today at 16:09 gives "下午04:09", with no space between the prefix and the time.
            return timeStrBy12hours + minutes;
        } else if (isYesterday(date)) {
            return "昨天" + " " + timeStrBy12hours + minutes;
        } else {
            String dateStr = Time1[0];//2016-03-14
            String[] Time2 = dateStr.split("-");
            String year = Time2[0];
            String month = Time2[1];
            String day = Time2[2];
            return month + "月" + day + "日" + " " + timeStrBy12hours + minutes;
        }
    }
    /**
     * @param msgTime
     * @return 根据msgTime转换为24小时 的英文时间
     */
    public static String getEnglishMsgTimeIn24Hours(long msgTime) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd,HH:mm");
        Date date = new Date(msgTime);
        String res = simpleDateFormat.format(date);
        String[] Time1 = res.split(",");
        String minutes = Time1[1];//16:09

        //---日期部分
        if (isToday(msgTime)) {
            return minutes;
        } else if (isYesterday(date)) {
            // Yesterday at 16:09 gives "Yesterday 16:09".
            return "Yesterday" + " " + minutes;
        } else {
            String dateStr = Time1[0];//2016-03-14
            String[] Time2 = dateStr.split("-");
            String year = Time2[0];
            String month = Time2[1];
            String day = Time2[2];
            // Older dates yield "03/14/2016 16:09".
            return month + "/" + day + "/" + year + " " +  minutes;
        }
    }
    /**
     * @param msgTime
     * @return 根据msgTime转换为12小时 的英文时间（AM、PM）
     */
    public static String getEnglishMsgTimeIn12Hours(long msgTime) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd,hh:mm");
        Date date = new Date(msgTime);
        String res = simpleDateFormat.format(date);
        String[] Time1 = res.split(",");
        String minutes = Time1[1];//04:09

        //---24小时制：12小时制
        String timeStrBy12hours = "";
        if (isAM(msgTime)) {
            timeStrBy12hours = "AM";
        } else {
            timeStrBy12hours = "PM";
        }

        //---日期部分
        if (isToday(msgTime)) {
            // Today gives "04:09 PM"; older gives "03/14/2016 04:09 PM".
            return minutes + " " + timeStrBy12hours;
        } else if (isYesterday(date)) {
            // Yesterday at 16:09 gives "Yesterday 04:09 PM".
            return "Yesterday" + " " + minutes + " " + timeStrBy12hours;
        } else {
            String dateStr = Time1[0];//2016-03-14
            String[] Time2 = dateStr.split("-");
            String year = Time2[0];
            String month = Time2[1];
            String day = Time2[2];
            return month + "/" + day + "/" + year + " " +  minutes + " " + timeStrBy12hours;
        }
    }

    public static String getParseMsgTime(Context mContext,long msgtime){
        // Incoming times are in seconds, the unit MsgUtil.getServerTime returns, so 1457942940
        // becomes 1457942940000 ms.
        msgtime=msgtime*1000;
        // Only a case-insensitive match with LanguageType.China picks the Chinese formats, and
        // every other language falls through to English.
        if(GCSDK.selectLanguage.equalsIgnoreCase(LanguageType.China)){
            if (is24Hours(mContext)) {
                return getChineseMsgTimeIn24Hours(msgtime);
            } else {
                return getChineseMsgTimeIn12Hours(msgtime);
            }
        }else{
            if (is24Hours(mContext)) {
                return getEnglishMsgTimeIn24Hours(msgtime);
            } else {
                return getEnglishMsgTimeIn12Hours(msgtime);
            }
        }
    }
}
