package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the JPush SDK's JPushInterface, which no registry here serves: a plain push service that
 * keeps what the app hands it (started, the alias, the opened message ids) and reaches no push server.
 */
public class JPushInterface {
    private static final String TAG = "JPush";

    public static boolean initialized;
    public static String alias;
    public static final java.util.List<String> openedMessages = new java.util.ArrayList<>();

    public static void init(Context context) {
        initialized = true;
        Log.d(TAG, "init " + context.getPackageName());
    }

    public static void setAlias(Context context, int sequence, String newAlias) {
        alias = newAlias;
        Log.d(TAG, "setAlias " + sequence + " " + newAlias);
    }

    public static void reportNotificationOpened(Context context, String msgId, byte whichPushSDK) {
        openedMessages.add(msgId);
        Log.d(TAG, "notification opened " + msgId + " from " + whichPushSDK);
    }
}
