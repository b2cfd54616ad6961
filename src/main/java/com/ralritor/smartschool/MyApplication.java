/*
 * Tracks whether any of the app's activities is started and starts the push services once when the
 * process starts. The activity counter and the back-to-foreground flag change only in the
 * lifecycle callbacks registered in onCreate. Callers read or clear them through the accessors.
 * The device token stays empty until push registration succeeds. getApp returns the instance set
 * in onCreate, so it is null before that runs.
 */
package com.ralritor.smartschool;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

public class MyApplication extends Application {
    private static MyApplication app;

    /**
     * Counts activities between onStart and onStop. Moving from one activity to another keeps it
     * above zero, because the new one starts before the old one stops.
     */
    private int startedActivities;
    private boolean backToForeGround;
    private String deviceToken = "";

    public static MyApplication getApp() {
        return app;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // Only the step from 0 to 1 raises the flag, for example when returning from the
                // home screen; it stays raised until setBackToForeGround(false) is called.
                if (startedActivities++ == 0) {
                    backToForeGround = true;
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        initPush();
    }

    private void initPush() {
        // The app key and message secret are read from the manifest's meta-data.
        UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, null);
        PushAgent.getInstance(this).register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String token) {
                deviceToken = token;
            }

            @Override
            public void onFailure(String s, String s1) {
                Log.d("push", "register failed: " + s + " " + s1);
            }
        });
        JPushInterface.init(this);
    }

    public boolean isApplicationForground() {
        return startedActivities > 0;
    }

    public boolean isBackToForeGround() {
        return backToForeGround;
    }

    public void setBackToForeGround(boolean backToForeGround) {
        this.backToForeGround = backToForeGround;
    }

    public String getDeviceToken() {
        return deviceToken;
    }
}
