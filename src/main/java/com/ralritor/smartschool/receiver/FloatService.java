/*
 * A foreground service that shows a draggable floating call widget drawn over other apps. onCreate
 * registers for EventBus events, loads the saved position, posts the ongoing notification, adds
 * the overlay view and starts an endless rotation of its icon; onDestroy undoes each of these.
 * Dragging moves the window and the last position is saved on release. A tap is sorted by its x
 * inside the view into reopen-call, ignore or hang-up zones. CallFailedbean events update the
 * status text, and most of them stop the service after a short delay.
 */
package com.ralritor.smartschool.receiver;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralritor.smartschool.R;
import com.ralritor.smartschool.bean.CallFailedbean;
import com.ralritor.smartschool.common.utils.CommonUtils;
import com.ralritor.smartschool.common.utils.SpUtils;
import com.ralritor.smartschool.socket.SocketManager;
import com.ralritor.smartschool.ui.VoipActivity;
import com.ralritor.smartschool.widget.RoundImageView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FloatService  extends Service {
    WindowManager windowManager;
    ViewGroup floatBall;//悬浮球
    RelativeLayout ll_room_float;
    RoundImageView iv_room_ico1;
    TextView floatview_soundTv;
    WindowManager.LayoutParams floatBallParams;//悬浮球布局参数

    Context mContext ;

    private ObjectAnimator objectAnimator;

    private NotificationManager notificationManager;

    /**
     * Converts raw screen y of touches into window y; it stays 0 until onCreate reads it.
     */
    int statusBarHeight = 0;


    //初始化球位置
    int floatBallX=0;

    /**
     * Loaded from preferences in onCreate and used only as the window's starting offset.
     */
    int floatBallY=0;

    //初始化球默认位置
    int defaultX = 0;

    /**
     * Fallback y when nothing is saved: with a 1920 px screen, 106 dp as 318 px and a 72 px status
     * bar it is 1920-318-72=1530.
     */
    int defaultY = 0;

    Handler  handler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed for onEventMainThread to receive events; it is unregistered in onDestroy.
        EventBus.getDefault().register(this);
        mContext = this;
        statusBarHeight = CommonUtils.getStatusBarHeight(this);
        //初始化球位置 -不是偏移量
        defaultX = CommonUtils.dp2px(mContext, 16);//初始化球默认位置

        defaultY = (mContext.getResources().getDisplayMetrics().heightPixels) - CommonUtils.dp2px(mContext, 106)- statusBarHeight;

        // FloatBallX and FloatBallY are rewritten on every touch release, so the ball reappears
        // where it was last dropped.
        floatBallX = SpUtils.getInstance(mContext, "zhishuixiaoyuan").getInt("FloatBallX",defaultX);

        floatBallY = SpUtils.getInstance(mContext, "zhishuixiaoyuan").getInt("FloatBallY",defaultY);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The notification is posted before the overlay is built, so it shows even if adding the
        // view fails.
        showNotification();

        // An exception while adding the window is only logged; the service keeps running with its
        // notification but no widget, and status events are then ignored.
        try {
            createFloatBall();
            bindUI();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("devtag", "开启悬浮");
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (notificationManager != null) {
            notificationManager.cancel(10001);
        }
        if (objectAnimator != null) {
            // Cancelling stops the infinite repeat so the animator no longer drives the removed
            // view.
            objectAnimator.cancel();
            objectAnimator = null;
        }

        // Removes the view only when it is attached, so a failed createFloatBall does not lead to
        // removing a view that was never added.
        if (floatBall != null && floatBall.getParent() != null) windowManager.removeView(floatBall);
    }

    private void bindUI() {
        startAnimation(iv_room_ico1);
    }

    /**
     * The animator is built once for the first ImageView passed in; later calls restart that same
     * animator.
     */
    private void startAnimation(ImageView imageView) {
        if (objectAnimator == null) {
            // With a single value the rotation runs from the view's current rotation to 360 over
            // 4.5 s, then restarts.
            objectAnimator = ObjectAnimator.ofFloat(imageView, "rotation", 360);
            objectAnimator.setDuration(4500);
            objectAnimator.setInterpolator(new LinearInterpolator());
            objectAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            objectAnimator.setRepeatMode(ObjectAnimator.RESTART);
        }
        objectAnimator.start();
    }


    @TargetApi(Build.VERSION_CODES.O)
    private void createFloatBall() {//生成悬浮球
        floatBallParams = new WindowManager.LayoutParams();
        windowManager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
        // TYPE_APPLICATION_OVERLAY is required from Android O; earlier versions use
        // TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            floatBallParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            floatBallParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        //布局参数
        floatBallParams.format = PixelFormat.TRANSLUCENT;
        // Not focusable, so key input keeps going to the app underneath.
        floatBallParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // Top-left gravity makes x and y plain offsets from the screen's top-left corner.
        floatBallParams.gravity = Gravity.LEFT | Gravity.TOP;  //设置初始化球的位置为左上角
        floatBallParams.x = floatBallX;
        floatBallParams.y = floatBallY;
        floatBallParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        floatBallParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        //把自定义的View加载进去
        floatBall  = (ViewGroup) LayoutInflater.from(getApplication()).inflate(R.layout.view_floatview, null);

        ll_room_float = floatBall.findViewById(R.id.ll_room_float);
        iv_room_ico1 = floatBall.findViewById(R.id.iv_room_ico1);
        floatview_soundTv = floatBall.findViewById(R.id.floatview_sound_tv);

        windowManager.addView(floatBall, floatBallParams); // 创建View
        floatBall.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        //设置触摸效果
        floatBall.setOnTouchListener(new View.OnTouchListener() {
            // Kept across events so MOVE and UP can refer back to where the touch began.
            private float xInView;
            private float yInView;
            private float xDown;
            private float yDown;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Offset of the finger inside the view; it keeps the grab point under the
                        // finger while dragging and also picks the tap zone.
                        xInView = event.getX(); // 获取按下时的坐标
                        yInView = event.getY();
                        xDown = event.getRawX();
                        yDown = event.getRawY() - statusBarHeight;
                        break;
                    case MotionEvent.ACTION_MOVE: // 拖动悬浮球
                        // Example: the finger at raw x 500 grabbed 40 px into the view puts the
                        // window at x 460.
                        floatBallParams.x = (int) (event.getRawX() - xInView);
                        floatBallParams.y = (int) (event.getRawY() - yInView - statusBarHeight);// 通过修改layoutParams的方式重绘位置
                        windowManager.updateViewLayout(floatBall, floatBallParams);
                        break;
                    case MotionEvent.ACTION_UP:
                        //保存位置
                        SpUtils.getInstance(mContext,  "zhishuixiaoyuan").put("FloatBallX", floatBallParams.x);
                        SpUtils.getInstance(mContext, "zhishuixiaoyuan").put("FloatBallY", floatBallParams.y );
                        float xUp = Math.abs(xDown - event.getRawX());
                        // Adding statusBarHeight cancels the one subtracted in yDown, so yUp is
                        // the true raw vertical distance.
                        float yUp =  Math.abs(yDown - event.getRawY() + statusBarHeight);
                        // Moves under 10 px on both axes count as a tap rather than a drag.
                        if (xUp < 10 && yUp < 10) {//如果一定范围内都没有移动距离，说明是点击事件
                            // Zones are 46 dp wide: at 3 px per dp, x 100 opens the call screen, x
                            // 200 does nothing, and x 300 or any x of 0 or less hangs up and stops
                            // the service.
                            if(xInView > 0 &&  xInView <= CommonUtils.dp2px(mContext, 46)){
                                //打开通话界面
                                startCallView();
                            }else if(xInView > CommonUtils.dp2px(mContext, 46) &&  xInView <=  CommonUtils.dp2px(mContext, 46) * 2){
                                //中间区域不处理
                            }else{
                                //挂断电话--关闭通话
                                SocketManager.getSingleton().callHungUp();
                                stopSelf();
                            }
                        }else {
                            // After a real drag the view is laid out again at its current bounds.
                            floatBall.layout(floatBall.getLeft(), floatBall.getTop(), floatBall.getRight(), floatBall.getBottom());//更新修改后的位置
                        }
                        break;

                }
                return false;
            }
        });
    }

    /**
     * Rebuilds the call screen from the peer id and name held by SocketManager, then stops the
     * service so the widget goes away.
     */
    private void startCallView() {
        Intent intent = new Intent(mContext, VoipActivity.class);
        intent.putExtra("callUserId", SocketManager.getSingleton().callUserId);
        intent.putExtra("callUserName", SocketManager.getSingleton().callUserName);
        // NEW_TASK is required because the activity is started from a Service context, not from an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
        stopSelf();
    }
    /**
     * Runs on the main thread; a null text view means the overlay was never built, so the event is
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CallFailedbean failedbean) {
        if(floatview_soundTv == null) return;
        // Types 7 (connecting) and 9 (in call) only change the text; the other listed types stop
        // the service after 1 s, or 1.5 s for a rejection, and unlisted types are ignored.
        switch (failedbean.type){
            case 1:
                floatview_soundTv.setText("呼叫失败");
                new Handler().postDelayed(() -> stopSelf(), 1000);

                break;
            case 2:
                floatview_soundTv.setText("未接听");
                new Handler().postDelayed(() -> stopSelf(), 1000);
                break;
            case 3:
                floatview_soundTv.setText("对方已拒绝");
                new Handler().postDelayed(() -> stopSelf(), 1500);
                break;
            case 4:
                floatview_soundTv.setText("对方不在线");
                new Handler().postDelayed(() -> stopSelf(), 1000);

                break;
            case 5:
                floatview_soundTv.setText("对方未应答");
                new Handler().postDelayed(() -> stopSelf(), 1000);
                break;
            case 6:
                floatview_soundTv.setText("占线中");
                new Handler().postDelayed(() -> stopSelf(), 1000);
                break;
            case 7:
                floatview_soundTv.setText("连接中...");
                break;
            case 8:
                floatview_soundTv.setText("通话结束");
                new Handler().postDelayed(() -> stopSelf(), 1000);
                break;
            case 9:
                floatview_soundTv.setText("通话中");
                break;
            case 10:
                floatview_soundTv.setText("网络连接异常");
                new Handler().postDelayed(() -> stopSelf(), 1000);
                break;
            case 11:
                floatview_soundTv.setText("语音房间连接失败");
                new Handler().postDelayed(() -> stopSelf(), 1000);
                break;
        }

    }

    /**
     * Makes the service foreground with id 1001 so it keeps running while the call continues in
     * the background.
     */
    private void showNotification() {
        Notification notification;
        // On O and later a low-importance channel is created first, because notifications there
        // must name an existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ONE_ID = "CommDemoId";
            String CHANNEL_ONE_NAME = "CommDemoName";
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                    CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
            Notification.Builder builder = new Notification.Builder(this)
                    .setChannelId(CHANNEL_ONE_ID)
                    .setContentTitle(getResources().getString(R.string.app_name)) //标题
                    .setContentText("正在通话") //内容
                    .setSmallIcon(R.mipmap.ic_launcher_new);

            notification = builder.build();
        } else {
            // Before O channels do not exist, so the channel id is set only on the compat builder;
            // the notification is marked ongoing.
            notification = new NotificationCompat.Builder(this)
                    .setContentTitle(getResources().getString(R.string.app_name)) //标题
                    .setContentText("正在通话") //内容
                    .setSmallIcon(R.mipmap.ic_launcher_new)
                    .setOngoing(true)
                    .setChannelId("CommDemoId")
                    .build();
        }
        //以前台服务运行
        startForeground(1001, notification);
        Log.d("devtag6666","showNotification: 2");
    }
}
