/*
 * Voice-call screen driven by the SocketManager singleton. initView hands the peer id and name
 * from the intent to SocketManager and copies its call status. It shows the matching panel
 * (calling, ringing or in call), registers for EventBus call events and loads the peer's profile.
 * Duration and hands-free callbacks from SocketManager are moved onto the UI thread. Button clicks
 * forward to SocketManager, and events either move the call into the in-call state or end it,
 * closing the screen after a delay. Backing out of a call hands off to a floating window, but only
 * when overlay permission is granted. onDestroy removes both the EventBus registration and the
 * listener.
 */
package com.ralritor.smartschool.ui;

import android.Manifest;
import android.arch.lifecycle.Lifecycle;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.gyf.immersionbar.ImmersionBar;
import com.ralritor.smartschool.R;
import com.ralritor.smartschool.base.BaseActivity;
import com.ralritor.smartschool.bean.CallFailedbean;
import com.ralritor.smartschool.bean.CallUserBean;
import com.ralritor.smartschool.bean.FloatServiceBean;
import com.ralritor.smartschool.common.constants.Api;
import com.ralritor.smartschool.common.utils.CommonUtils;
import com.ralritor.smartschool.common.utils.DateUtils;
import com.ralritor.smartschool.common.utils.ToastUtils;
import com.ralritor.smartschool.http.HttpObserver;
import com.ralritor.smartschool.http.Network;
import com.ralritor.smartschool.http.RxTransformers;
import com.ralritor.smartschool.interfaces.OnCallDurationListener;
import com.ralritor.smartschool.socket.SocketManager;
import com.ralritor.smartschool.widget.dialog.CSDDialogwithBtn;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/*
 *
 *  通话界面
 * */
public class VoipActivity extends BaseActivity {
	@BindView(R.id.username)
	TextView userName;
	@BindView(R.id.userhead)
	ImageView userHead;
	@BindView(R.id.call_notice)
	TextView callNotice;
	@BindView(R.id.callduration_time)
	TextView calldurationTime;

	@BindView(R.id.call_ll)
	LinearLayout callLl;
	@BindView(R.id.onlinecall_ll)
	LinearLayout onlineCallLl;
	@BindView(R.id.receivecall_ll)
	LinearLayout receiveCallLl;


	@BindView(R.id.hangup_iv_call)
	ImageView hangup_iv_call;
	@BindView(R.id.refuse_call)
	LinearLayout refuse_call;
	@BindView(R.id.receive_call)
	LinearLayout receive_call;
	@BindView(R.id.hungup_incall)
	LinearLayout hungup_incall;
	@BindView(R.id.mutevoice_iv)
	ImageView mute_voice;
	@BindView(R.id.toggle_voice)
	LinearLayout toggle_voice;
	@BindView(R.id.handfree)
	ImageView handfree;
	/**
	 * Local copy of SocketManager's status, read once in initView. After that it changes only
	 * here: event 9 sets 3, and event 8 or a hang-up click sets 0.
	 */
	private int callStatus;
	private String callUserId;
	private String callUserName;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_voip;
	}

	@Override
	protected void initView() {
		//标识不在通话状态
		SocketManager.getSingleton().isInCall =false;

		ImmersionBar.with(this).transparentStatusBar().statusBarDarkFont(true).init();
		// The same id feeds both SocketManager and the profile request below.
		callUserId = getIntent().getStringExtra("callUserId");
		callUserName = getIntent().getStringExtra("callUserName");
		SocketManager.getSingleton().setData(callUserId,callUserName);
		callStatus = SocketManager.getSingleton().callStatus;

		EventBus.getDefault().register(this);
		setUiStatus();

		// Ticks of 0 or less are ignored, so the duration label stays hidden until the first
		// positive count. Both callbacks go through runOnUiThread before touching views.
		SocketManager.getSingleton().setOnCallDurationListener(new OnCallDurationListener() {
			@Override
			public void onCallDuration(long timeCount) {
				//通话时长
				if (timeCount>0){
					runOnUiThread(() -> {
						if (calldurationTime!=null){
							calldurationTime.setVisibility(View.VISIBLE);
							calldurationTime.setText(DateUtils.fromatDayHourMinutes(timeCount));
						}

					});
				}
			}
			@Override
			public void onToggleHandFreeListener(boolean enabled) {
				runOnUiThread(() -> changeHfUiView(enabled));
			}
		});

		requestUserData(callUserId);
	}

	/**
	 * The request is disposed at ON_DESTROY through AutoDispose, so no callback arrives after the
	 * screen is gone. Only a bean with code 0 fills the avatar and name; otherwise the layout
	 * defaults remain.
	 */
	private void requestUserData(String userId) {
		Network.getApi(Api.class).requestUserDetail(userId)
				.compose(RxTransformers.handCommonResult(this))
				.as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
				.subscribe(new HttpObserver<CallUserBean>(this) {
					@Override
					public void onResponse(CallUserBean bean) {
						if (bean!=null&& bean.getCode() == 0) {
						Glide.with(VoipActivity.this).load(bean.getHead()).into(userHead);
						userName.setText(bean.getName());
						}
					}

					@Override
					public void onErr(Throwable e) {
						super.onErr(e);
					}
				});

	}

	/**
	 * Called for the initial state from setUiStatus and later from SocketManager's hands-free
	 * callback. true shows handfree_iv and false shows speakerphone_iv.
	 */
	private void changeHfUiView(boolean enabled){
		if (handfree==null){
			return;
		}
		if(enabled){
			//当前免提
			handfree.setImageResource(R.drawable.handfree_iv);
		}else {
			handfree.setImageResource(R.drawable.speakerphone_iv);
		}
	}
	/**
	 * Shows exactly one of the three panels for status 1, 2 or 3. Status 1 requests RECORD_AUDIO
	 * inline with code 1001; statuses 2 and 3 use applyPermission with code 1002. Any other status
	 * hides all panels and closes the screen after 1500 ms. The hands-free and mute icons are then
	 * synced from SocketManager, so the screen reflects the current call state.
	 */
	private void setUiStatus() {
		//视图未绑定时不处理
		if (callLl==null){
			return;
		}
		if (callStatus == 1) {//呼叫界面
			callLl.setVisibility(View.VISIBLE);
			onlineCallLl.setVisibility(View.GONE);
			receiveCallLl.setVisibility(View.GONE);
			callNotice.setVisibility(View.VISIBLE);
			callNotice.setText("呼叫中...");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//判断版本>=6.0才申请
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(this,
							new String[]{Manifest.permission.RECORD_AUDIO}, 1001);
				}
			}
		} else if (callStatus == 2) {//被呼界面
			callLl.setVisibility(View.GONE);
			onlineCallLl.setVisibility(View.GONE);
			receiveCallLl.setVisibility(View.VISIBLE);
			callNotice.setVisibility(View.GONE);
			applyPermission();

		} else if (callStatus == 3) {//通话界面
			callLl.setVisibility(View.GONE);
			onlineCallLl.setVisibility(View.VISIBLE);
			receiveCallLl.setVisibility(View.GONE);
			callNotice.setVisibility(View.VISIBLE);
			callNotice.setText("通话中...");
			applyPermission();
		} else {
			callLl.setVisibility(View.GONE);
			onlineCallLl.setVisibility(View.GONE);
			receiveCallLl.setVisibility(View.GONE);
			// For example, opening the screen while SocketManager's status is 0 shows empty panels
			// and closes the screen 1.5 s later.
			new Handler().postDelayed(() -> {
				finish();
			}, 1500);
		}
		changeHfUiView(SocketManager.getSingleton().isHF);
		if (SocketManager.getSingleton().muteVoice){
			mute_voice.setImageResource(R.drawable.mute_voice_black);
		}else {
			mute_voice.setImageResource(R.drawable.mute_voice_iv);
		}
	}

	/**
	 * 申请录音权限
	 */
	private void applyPermission() {
		String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
				Log.d("applyPermission", "request permissions: " + Manifest.permission.RECORD_AUDIO);
				ActivityCompat.requestPermissions(this, permissions, 1002);
			}
		}
	}
	/**
	 * onActivityResult compares against this code to finish a back press that waited for overlay
	 * permission.
	 */
	int  RequestCode_FloatPERMISSION_BACKPRESS = 1002;

	/**
	 * 申请录音授权结果
	 * @param requestCode
	 * @param permissions
	 * @param grantResults
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty result array, as in an interrupted request, changes nothing.
		if(null == grantResults || grantResults.length == 0)
			return;
		// The request code is not checked, so a denial from either audio request hangs up the call
		// and closes the screen at once.
		if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			SocketManager.getSingleton().callHungUp();
		finish();
		}
	}

	/**
	 * The three hang-up buttons share one path. It notifies SocketManager, toasts the shown
	 * duration if the call was live, resets callStatus and closes the screen after 2 s. Mute flips
	 * SocketManager's flag and the icon together. Hands-free only calls setPlayModel; its icon
	 * follows onToggleHandFreeListener.
	 */
	@OnClick({R.id.hangup_iv_call, R.id.hungup_incall, R.id.refuse_call, R.id.receive_call, R.id.mute_voice,R.id.toggle_voice})
	public void onClick(View view) {

		switch (view.getId()) {
			case R.id.receive_call:
				//接听
				SocketManager.getSingleton().receiveCall();
				break;
			case R.id.refuse_call://拒绝
			case R.id.hangup_iv_call://主动呼叫挂断
			case R.id.hungup_incall://通话中主动挂断
				SocketManager.getSingleton().callHungUp();
				if (callStatus == 3) {
					ToastUtils.showToastCenter(this, "通话结束,本次通话时长" + calldurationTime.getText());
				}else {
					ToastUtils.showToastCenter(this, "通话已取消");
				}
				callStatus =  0;
				new Handler().postDelayed(() -> finish(), 2000);
				break;

			case R.id.mute_voice://静音
				if(SocketManager.getSingleton().muteVoice){
					//当前静音
					SocketManager.getSingleton().toggleMuteVoice(false);
					mute_voice.setImageResource(R.drawable.mute_voice_iv);
				}else {
					SocketManager.getSingleton().toggleMuteVoice(true);
					mute_voice.setImageResource(R.drawable.mute_voice_black);
				}

				break;
			case R.id.toggle_voice://免提
			SocketManager.getSingleton().setPlayModel();

				break;
		}
	}

	/**
	 * Runs on the main thread. Types 1–6, 10 and 11 show a notice, disable the controls and close
	 * the screen after 2 s. Type 9 switches to the in-call panel, and type 7 only shows
	 * "connecting" text. Types not listed are ignored.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(CallFailedbean event) {
		switch (event.type) {
			case 1://呼叫失败
				callNotice.setVisibility(View.VISIBLE);
				if (!TextUtils.isEmpty(event.notice)) {
					callNotice.setText(event.notice);
				} else {
					callNotice.setText("呼叫失败");
				}
				new Handler().postDelayed(() -> finish(), 2000);
				// Only for call failure, SocketManager also plays its call-over sound 500 ms in,
				// before the screen closes.
				new Handler().postDelayed(() -> SocketManager.getSingleton().startCallOverVoice(this), 500);
				setButtonEnable();
				return;
			case 2://未接听
				callNotice.setVisibility(View.VISIBLE);
				callNotice.setText("未接听");
				new Handler().postDelayed(() -> finish(), 2000);
				setButtonEnable();
				return;

			case 3://对方已拒绝
				callNotice.setVisibility(View.VISIBLE);
				callNotice.setText("对方已拒绝");
				new Handler().postDelayed(() -> finish(), 2000);
				setButtonEnable();
				return;
			case 4://对方离线
				callNotice.setVisibility(View.VISIBLE);
				callNotice.setText("对方不在线");
				new Handler().postDelayed(() -> finish(), 2000);
				setButtonEnable();
				return;
			case 5://对方未应答
				callNotice.setVisibility(View.VISIBLE);
				callNotice.setText("对方未应答");
				new Handler().postDelayed(() -> finish(), 2000);
				setButtonEnable();
				return;
			case 6://对方正在通话
				callNotice.setVisibility(View.VISIBLE);
				callNotice.setText("对方正在通话中,请稍后再拨");
				new Handler().postDelayed(() -> finish(), 2000);
				setButtonEnable();
				return;
			case 9://对方接听
				// Setting 3 before setUiStatus makes it show the in-call panel and request audio
				// permission if it is missing.
				callStatus = 3;
				callNotice.setVisibility(View.VISIBLE);
				callNotice.setText("正在通话中");
				setUiStatus();
				return;

			case 10://网络连接异常
				callNotice.setVisibility(View.VISIBLE);
				callNotice.setText("网络连接异常");
				new Handler().postDelayed(() -> finish(), 2000);
				setButtonEnable();
				return;
			case 11://语音房间连接失败
				callNotice.setVisibility(View.VISIBLE);
				callNotice.setText("语音房间连接失败");
				new Handler().postDelayed(() -> finish(), 2000);
				setButtonEnable();
				return;




			case 8://对方结束通话
				// The branch is chosen before callStatus is reset below. A live call toasts the
				// current duration label; otherwise the toast says the other side cancelled.
				if (callStatus == 3) {
					ToastUtils.showToastCenter(this, "通话结束,本次通话时长" + calldurationTime.getText());
				}else {
					ToastUtils.showToastCenter(this, "对方已取消");
				}
				callNotice.setVisibility(View.VISIBLE);
				callNotice.setText("通话结束");
				new Handler().postDelayed(() -> finish(), 2000);
				setButtonEnable();
				callStatus =  0;
				return;



			case 7://连接中
				callNotice.setVisibility(View.VISIBLE);
				callNotice.setText("连接中...");
				break;
		}
	}

	/**
	 * Disables every control so no click reaches SocketManager during the delay before closing.
	 * Only the first view is null-checked.
	 */
	private void setButtonEnable() {
		if (hangup_iv_call==null){
			return;
		}
		hangup_iv_call.setEnabled(false);
		receive_call.setEnabled(false);
		refuse_call.setEnabled(false);
		hungup_incall.setEnabled(false);
		mute_voice.setEnabled(false);
		toggle_voice.setEnabled(false);
	}

	/**
	 * Clearing the listener stops SocketManager from calling back into this activity once it is
	 * gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		SocketManager.getSingleton().setOnCallDurationListener(null);
	}

	/**
	 * While ringing (status 2), back is ignored, so an incoming call must be answered or refused
	 * with the buttons. Otherwise back works only with overlay permission; without it, a dialog
	 * offers the settings page.
	 */
	@Override
	public void onBackPressed() {
		if(callStatus == 2){//来电,先不能返回
			return;
		}
		if(checkFloatPermission()){
			super.onBackPressed();
			//通知悬浮窗显示
			EventBus.getDefault().post(new FloatServiceBean(1));
		}else {
			//提示开启悬浮窗权限
			showRequestFloatPermissionDialog( RequestCode_FloatPERMISSION_BACKPRESS);
		}
	}

	/**
	 * 申请 悬浮窗弹出权限
	 * @param requestCode
	 */
	private void showRequestFloatPermissionDialog(int requestCode) {
		// Cancel only dismisses the dialog, and the screen stays open. OK opens this package's
		// overlay settings, or the app settings page when no activity can handle that intent; both
		// carry the request code.
		CSDDialogwithBtn dialogwithBtn = new CSDDialogwithBtn(this,
				"权限提示", "由于您未开启“悬浮窗”权限，可能会导致部分功能无法正常使用，是否开启",
				"暂不开启", "去开启",true,true);

		dialogwithBtn.setCancelListener(v -> {
			dialogwithBtn.dismiss();
		});
		dialogwithBtn.setOkListener(v -> {
			Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
					Uri.parse("package:" + this.getPackageName()));

			if (intent.resolveActivity(this.getPackageManager()) != null) {
				ToastUtils.showToastCenter(this, "需要取得权限以使用悬浮框");
				startActivityForResult(intent, requestCode);
			} else {// 无法打开悬浮窗设置页时，跳转APP设置，打开应用信息
				CommonUtils.goAPPSettingPage(this, requestCode);
			}
		});
		dialogwithBtn.show();

	}

	/*
	 * 	检查是否已有悬浮窗权限
	 * @return
	 */
	private boolean checkFloatPermission() {
		// Below API 23 there is no runtime overlay permission, so this returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.canDrawOverlays(this)) {
				return false;
			}
		}
		return true;

	}


	/**
	 * Handled only on API 23 and later, and only for the back-press request code. If the
	 * permission was granted, the deferred back and floating-window event run now; if not, a toast
	 * explains the screen stays open.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Settings.canDrawOverlays(this)
					&& requestCode == RequestCode_FloatPERMISSION_BACKPRESS) {
				super.onBackPressed();
				EventBus.getDefault().post(new FloatServiceBean(1));
			}else if (!Settings.canDrawOverlays(this)
					&& requestCode == RequestCode_FloatPERMISSION_BACKPRESS){
				ToastUtils.showToastCenter(this,"需要获取权限才能关闭当前页面");
			}
		}
	}

}
