/*
 * Formats a timestamp as text, following the device's 12 or 24-hour setting. formatSmartDateTime
 * shows only the time for today and adds a date with a two-digit year otherwise, while
 * formatFullDateTime always adds the month name and a four-digit year. Both put the day first only
 * for the exact "vi-VN" language tag.
 */
package com.melvotor.soundrecorder.helper;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.util.Locale;

public class DateFormatUtils {

    public static String formatSmartDateTime(Context context, long timeMillis) {
        String pattern = DateFormat.is24HourFormat(context) ? "HH:mm" : "hh:mm a";
        if (!DateUtils.isToday(timeMillis)) {
            pattern = (Locale.getDefault().toLanguageTag().equals("vi-VN")) ?
                    "dd/MM/yy " + pattern :
                    "MM/dd/yy " + pattern;
        }
        return DateFormat.format(pattern, timeMillis).toString();
    }

    public static String formatFullDateTime(Context context, long timeMillis) {
        String pattern = DateFormat.is24HourFormat(context) ? "HH:mm" : "hh:mm a";
        pattern = (Locale.getDefault().toLanguageTag().equals("vi-VN")) ?
                "d MMM yyyy, " + pattern :
                "MMM d yyyy, " + pattern;
        return DateFormat.format(pattern, timeMillis).toString();
    }
}
