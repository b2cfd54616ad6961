/*
 * Writes OkHttp log messages to logcat one line at a time, cutting any line longer than 4000
 * characters into chunks.
 */
package com.ralritor.smartschool.http;

import android.util.Log;

import okhttp3.logging.HttpLoggingInterceptor;

public class OkHttpLogger implements HttpLoggingInterceptor.Logger {
    private String TAG = "okhttp";

    private static final int MAX_LOG_LENGTH = 4000;

    @Override
    public void log(String message) {
        int strLength = message.length();
        int start = 0;
        // 按行输出，单行过长时按MAX_LOG_LENGTH分段
        while (start < strLength) {
            int lineEnd = message.indexOf('\n', start);
            lineEnd = (lineEnd == -1) ? strLength : lineEnd;
            do {
                int end = Math.min(lineEnd, start + MAX_LOG_LENGTH);
                Log.d(TAG, message.substring(start, end));
                start = end;
            } while (start < lineEnd);
            // Skips past the newline; e.g. a 9000-character line is logged as chunks of 4000, 4000
            // and 1000 before reaching here.
            start++;
        }
    }
}
