/*
 * Converts counts to milliseconds and formats both points in time and durations as text. Points in
 * time go through a SimpleDateFormat with the default locale and zone. Durations are split by
 * integer division, and the worded form picks singular or plural words from resources.
 */
package com.zalvomex.utils;

import android.content.Context;

import com.zalvomex.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time helpers over epoch milliseconds. The parseStartTime forms give the local time of day or
 * date; the parseMiliseconds and parseMinutes forms format a duration, with no time-zone shift.
 */
public class DateTimeParser {

    public static long minutes(int minutes) {
        // The long literal makes the product a long, so large counts don't overflow int: 5 gives
        // 300000.
        return minutes * 60000L;
    }

    public static long hours(int hours) {
        return hours * 3600000L;
    }

    public static String parseStartTimeHHmm(long time) {
        return format("HH:mm", time);
    }

    public static String parseStartTimeHHmmss(long time) {
        return format("HH:mm:ss", time);
    }

    public static String parseStartTimeddMMyyyy(long time) {
        return format("dd.MM.yyyy", time);
    }

    public static String parseStartTimeyyyyMMddHHmmAMPM(long time) {
        return format("yyyy-MM-dd hh:mm a", time);
    }

    private static String format(String pattern, long time) {
        // A new SimpleDateFormat is made per call, so calls from several threads never share one
        // formatter.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    /**
     * 90000 gives "00:01:30"; hours go past 24 for long durations.
     */
    public static String parseMilisecondsToTimeHHmmss(long milliseconds) {
        // Integer division drops the part below a second: 90999 ms still counts as 90 s.
        long seconds = milliseconds / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    public static String parseMinutesToHHmmWithText(int minutes, Context context) {
        return hoursAndMinutesText(context, minutes);
    }

    public static String parseMilisecondsToTimeHHmmWithText(Context context, long milliseconds) {
        // Only whole minutes are kept: 119999 ms gives 1 minute.
        return hoursAndMinutesText(context, milliseconds / 60000);
    }

    /**
     * "2 hours 5 minutes", or only the minutes under an hour. As in the activity's own texts, a
     * count whose last digit is 1 takes the singular word.
     */
    private static String hoursAndMinutesText(Context context, long minutes) {
        // Example: 61 gives 1 with the singular minute word, then 61 / 60 = 1 with the singular
        // hour word placed in front; 45 gives only the minutes part.
        String text = minutes % 60 + " " + context.getString(minutes % 60 % 10 == 1 ? R.string.singular_minute : R.string.words_minutes);
        if (minutes >= 60) {
            text = minutes / 60 + " " + context.getString(minutes / 60 % 10 == 1 ? R.string.singular_hour : R.string.words_hours) + " " + text;
        }
        return text;
    }
}
