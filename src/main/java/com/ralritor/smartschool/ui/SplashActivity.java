/*
 * Launch screen that forwards to MainActivity. onCreate first drops a duplicate launcher start
 * when this instance is not the task root. Otherwise it reads any push-notification payload from
 * the intent and reports the open to JPush. It then checks two permissions: if both are granted,
 * MainActivity starts after 1000 ms; otherwise only the missing ones are requested. The result
 * callback starts MainActivity whether or not they were granted.
 */
package com.ralritor.smartschool.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;

import butterknife.ButterKnife;

import cn.jpush.android.api.JPushInterface;

import com.gyf.immersionbar.ImmersionBar;
import com.ralritor.smartschool.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {
	/**
	 * All permissions here that are not yet granted are requested together in one dialog, under
	 * one request code.
	 */
	private String[] permissions = {
		"android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE"};
	private static final int MY_PERMISSIONS_REQUEST_PHONE_STATE = 1; // 标识常量
	/**
	 * Shared scratch list that checkCurrentPermission clears before each pass, so a repeated check
	 * does not add the same permission twice.
	 */
	private List<String> mPermissionList = new ArrayList<>();
	private static final String KEY_MSGID = "msg_id";
	private static final String KEY_WHICH_PUSH_SDK = "rom_type";
	private static final String KEY_TITLE = "n_title";
	private static final String KEY_CONTENT = "n_content";
	private static final String KEY_EXTRAS = "n_extras";
	private static final String TAG = "OpenClickActivity";

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//不是任务栈根且由启动器再次打开时，直接结束，不重复启动
		if (!this.isTaskRoot()){
			Intent intent = this.getIntent();
			final String action = intent.getAction();
			// Only a MAIN launcher intent is dropped; a non-root instance opened by any other
			// intent, such as a notification tap, goes on to handle its payload.
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
					&& Intent.ACTION_MAIN.equals(action)) {
				this.finish();
				return;
			}
		}

		setContentView(R.layout.activity_splash);
		//处理推送通知点击
		handleOpenClick();
		ImmersionBar.with(this).transparentStatusBar().statusBarDarkFont(true).init();
		ButterKnife.bind(this);
		checkCurrentPermission();

	}


	/**
	 * The intent's data URI string is used first, and the "JMessageExtra" extra only when that is
	 * empty. An empty payload returns before parsing. Malformed JSON is logged and ignored, so
	 * onCreate continues either way.
	 */
	private void handleOpenClick() {
		String data = null;
		//从 Intent data 获取推送附带的信息
		if (getIntent().getData() != null) {
			data = getIntent().getData().toString();
		}
		//从 extras 获取推送附带的信息
		if (TextUtils.isEmpty(data) && getIntent().getExtras() != null) {
			data = getIntent().getExtras().getString("JMessageExtra");
		}
		Log.w("push_debug","msg content is " + data);
		if (TextUtils.isEmpty(data)) {
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(data);
			String msgId = jsonObject.optString(KEY_MSGID);
			// Absent fields read as "" or 0, so a payload without rom_type is reported as type 0.
			// The int is narrowed to byte, so 256 would become 0.
			byte pushSDKType = (byte) jsonObject.optInt(KEY_WHICH_PUSH_SDK);
			String title = jsonObject.optString(KEY_TITLE);
			String content = jsonObject.optString(KEY_CONTENT);
			String extra = jsonObject.optString(KEY_EXTRAS);
			Log.d("push_debug","msgId:" + msgId + "\ntitle:" + title + "\ncontent:" + content + "\nextras:" + extra + "\nplatform:" + getPushSDKName(pushSDKType));
			//通知jpush sdk 该通知被点击
			JPushInterface.reportNotificationOpened(this, msgId, pushSDKType);
		} catch (JSONException e) {
			Log.w("push_debug","parse notification error");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();


	}

	/*检查当前已有的权限*/
	private void checkCurrentPermission() {
		/*收集尚未授予的权限*/

		mPermissionList.clear();
		for (int i = 0; i < permissions.length; i++) { /*未授予的权限加入 mPermissionList，之后一并请求*/
			if (ContextCompat.checkSelfPermission(this, permissions[i])
				!= PackageManager.PERMISSION_GRANTED) {
				mPermissionList.add(permissions[i]);
			}
		}
		// All granted: the start is posted 1000 ms later on the main thread, so the splash layout
		// stays visible. finish() keeps the splash out of the back stack.
		if (mPermissionList.isEmpty()) {//未授予的权限为空，表示都授予了
			/*已经全部授权*/
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					startActivity(new Intent(SplashActivity.this, MainActivity.class));
					finish();
				}
			}, 1000);

		} else {  /*请求权限方法*/
			// This local array holds only the missing permissions and shadows the field of the
			// same name.
			String[] permissions = mPermissionList.toArray(new String[mPermissionList.size()]);//将List转为数组
			ActivityCompat.requestPermissions(this, permissions, MY_PERMISSIONS_REQUEST_PHONE_STATE);
		}
	}
	/*请求权限后回调的方法
	 *参数： requestCode  是我们自己定义的权限请求码
	 *参数： permissions  是我们请求的权限名称数组
	 *参数： grantResults 是我们在弹出页面后是否允许权限的标识数组，数组的长度对应着权限名称数组的长度，数组的数据0表示允许权限，-1表示我们点击了禁止权限
	 */

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
											@NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// grantResults is not inspected, so a denial leads to MainActivity just as a grant does.
		if (requestCode == MY_PERMISSIONS_REQUEST_PHONE_STATE) { //无论是否授权都进入主界面
			startActivity(new Intent(SplashActivity.this, MainActivity.class));
			finish();
		}
	}

	/**
	 * Maps the numeric push channel type to the label used only in the debug log. Unlisted values,
	 * such as 6 or 7, fall to the default, which gives the same label as 0.
	 */
	private String getPushSDKName(byte whichPushSDK) {
		String name;
		switch (whichPushSDK) {
			case 0:
				name = "jpush";
				break;
			case 1:
				name = "xiaomi";
				break;
			case 2:
				name = "huawei";
				break;
			case 3:
				name = "meizu";
				break;
			case 4:
				name = "oppo";
				break;
			case 5:
				name = "vivo";
				break;
			case 8:
				name = "fcm";
				break;
			default:
				name = "jpush";
		}
		return name;
	}
}
