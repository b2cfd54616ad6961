/*
 * Activity opened for Umeng push notification clicks. It shows its own layout and logs the "body"
 * extra of each message it receives.
 */
package com.ralritor.smartschool.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.ralritor.smartschool.R;
import com.umeng.message.UmengNotifyClickActivity;

public class PushNotifyActivity extends UmengNotifyClickActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_notify);
    }

    @Override
    public void onMessage(Intent intent) {
        super.onMessage(intent);

        String body = intent.getStringExtra("body");
        // Appending "" makes a missing body log as "null" instead of passing null to the logger.
        Log.i("devlog6666",body + "");
        //可以自行处理更新UI逻辑
        if(TextUtils.isEmpty(body)){

        }
    }
}
