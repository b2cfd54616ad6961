package cn.jpush.android.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the JPush SDK's vendor-channel plugin (JPluginPlatformInterface), which no registry here
 * serves: it only logs the activity's lifecycle calls that the app forwards to it.
 */
public class JPluginPlatformInterface {
    private static final String TAG = "JPushPlugin";

    public JPluginPlatformInterface(Context context) {
        Log.d(TAG, "created for " + context.getPackageName());
    }

    public void onStart(Activity activity) {
        Log.d(TAG, "onStart " + activity.getLocalClassName());
    }

    public void onStop(Activity activity) {
        Log.d(TAG, "onStop " + activity.getLocalClassName());
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
    }
}
