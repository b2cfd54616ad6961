/*
 * Formats a count of seconds as clock text; hours do not wrap at 24, so 90000 seconds gives
 * 25:00:00.
 */
package com.ralritor.smartschool.common.utils;

import java.util.Locale;

public class DateUtils {

    /**
     * 秒数转为 时:分:秒, 如 65 -> 00:01:05
     */
    public static String fromatDayHourMinutes(long seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }
}
