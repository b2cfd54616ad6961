/*
 * Hosts the school web app in a WebView that fills a container and bridges that page to native
 * features. initView builds the WebView and asks for audio and storage permissions. It also sets
 * up the recorder on the socket singleton, wires pull-to-refresh, and registers for EventBus
 * events and connectivity broadcasts. After every finished page load, the app version and push
 * token are written into the page's localStorage through javascript: URLs. The page calls back
 * through the "Androidfunc" interface for go-back, refresh and QR scanning; the scan result
 * returns from CaptureActivity through onActivityResult to the page. The flags isFirst, isRefresh
 * and isGoBack are shared by the navigation callbacks, the chrome client and showWebViewAnimation,
 * and decide whether a load only moves the progress bar, finishes a refresh, or plays a slide
 * transition.
 */
package com.ralritor.smartschool.ui;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import butterknife.BindView;

import cn.jpush.android.api.JPluginPlatformInterface;

import com.gyf.immersionbar.ImmersionBar;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.listener.ScrollBoundaryDecider;
import com.ralritor.smartschool.MyApplication;
import com.ralritor.smartschool.R;
import com.ralritor.smartschool.base.BaseActivity;
import com.ralritor.smartschool.bean.FloatServiceBean;
import com.ralritor.smartschool.common.utils.GlobalLayoutUtil;
import com.ralritor.smartschool.common.utils.NotifacationUtil;
import com.ralritor.smartschool.common.utils.ToastUtils;
import com.ralritor.smartschool.common.utils.Utils;
import com.ralritor.smartschool.interfaces.FuncJavaScriptInterface;
import com.ralritor.smartschool.receiver.FloatService;
import com.ralritor.smartschool.socket.SocketManager;
import com.ralritor.smartschool.widget.LollipopFixedWebView;
import com.ralritor.smartschool.widget.dialog.OpenNotificationDialog;

import java.lang.reflect.Field;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    /**
     * Start page loaded by initWebView; onBackPressed compares the current URL with it and treats
     * the index page as the exit point.
     */
    private static final String WEB_INDEX_URL ="http://smartschool.example:8084/indexPage";

    @BindView(R.id.webView_ll)
    LinearLayout webView_ll;
    /**
     * Created in code in initWebView rather than bound from the layout, then added to webView_ll.
     */
    private LollipopFixedWebView webView;
    @BindView(R.id.myProgressBar)
    ProgressBar myProgressBar;  //加载进度条
    @BindView(R.id.change_dev)
    ImageView chanegDev;

    @BindView(R.id.rootwebView_rl)
    RelativeLayout rootwebViewRl;
    @BindView(R.id.refresh_layout)
    SmartRefreshLayout refreshLayout;
    /**
     * Overlay holding a snapshot of the previous page while a new page loads; showWebViewAnimation
     * creates it and removes it when its slide-out animation ends.
     */
    private ImageView iamgeView;

    private static final int OPEN_CAMERA_PERMISSION = 10001;
    private static final int REQUEST_QRCODE = 601;
    /**
     * Set just before webView.goBack so the next completed load plays the backward slide; cleared
     * when the overlay's animation ends.
     */
    private boolean isGoBack = false;
    /**
     * Stays true until the first link navigation, so the initial page load skips the transition
     * animation.
     */
    private boolean isFirst = true;
    /**
     * Set by pull-to-refresh so that progress 100 finishes the refresh instead of running the page
     * transition.
     */
    private boolean isRefresh = false;
    /**
     * Last progress value reported, used to drop a repeated report of 100.
     */
    private int webViewProgress = 0;
    /**
     * JavaScript function name supplied by the page for a QR scan; onActivityResult calls it with
     * the scanned text.
     */
    private String callBackName;

    /**
     * Time of the last onResume; it is 0 before the first resume and after onDestroy, and
     * startHeartBeat measures elapsed time from it.
     */
    private long currentSystemTime;
    /**
     * Time of the last back press that showed the exit toast; a second press within 2000 ms closes
     * the activity.
     */
    private long exitTime;
    private NetWorkChangeBroadcastReceiver myReceiver;
    /**
     * JPush plugin interface, which receives onStart, onStop and activity results with request
     * code 10001.
     */
    private JPluginPlatformInterface pHuaweiPushInterface;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initView() {

        pHuaweiPushInterface = new JPluginPlatformInterface(getApplicationContext());

        new GlobalLayoutUtil(this);
        //设置状态栏透明
        ImmersionBar.with(this).transparentStatusBar().statusBarDarkFont(true).init();

        initWebView();
        applyPermission();

        SocketManager.getSingleton().initMediaRecorder(MyApplication.getApp());

        refreshLayout.setEnableLoadMore(false);

        // Reloads the current URL; isRefresh makes MyWebClient end the refresh at progress 100
        // instead of animating.
        refreshLayout.setOnRefreshListener(refreshLayout -> {
            isRefresh = true;
            webView.loadUrl(webView.getUrl());
        });

        refreshLayout.setScrollBoundaryDecider(new ScrollBoundaryDecider() {
            @Override
            public boolean canRefresh(View content) {
                // Refresh is allowed only when the page is scrolled to its top, so a downward drag
                // inside a scrolled page scrolls the page instead.
                if (webView.getScrollY() <= 0) {
                    return true;
                }

                return false;
            }
            @Override
            public boolean canLoadMore(View content) {
                return false;
            }
        });

        // Paired with the unregister call in onDestroy; this registration is what lets
        // onEventMainThread receive FloatServiceBean events.
        EventBus.getDefault().register(this);
        registerNetWorkReceiver();

        // When notifications are turned off for the app, a dialog offers to open the system
        // notification settings; nothing is shown when they are on.
        boolean isOpenNotifySetting = checkNotifySetting();
        if (!isOpenNotifySetting) {
            OpenNotificationDialog openNotificationDialog = new OpenNotificationDialog(this);
            openNotificationDialog.setOkListener(v -> {
                openNotificationDialog.dismiss();
                NotifacationUtil.openNotificationSetting(this);
            });
            openNotificationDialog.show();
        }
    }

    private static void sendToXiaoMi(Context context, int num) {
        try {
            Class miuiNotificationClass = Class.forName("android.app.MiuiNotification");
            Object miuiNotification = miuiNotificationClass.newInstance();
            Field field = miuiNotification.getClass().getDeclaredField("messageCount");
            field.setAccessible(true);
            field.set(miuiNotification, num == 0 ? "" : String.valueOf(num)); // 设置信息数
        } catch (Exception e) {
            e.printStackTrace();
            Intent localIntent = new Intent(
                    "android.intent.action.APPLICATION_MESSAGE_UPDATE");
            System.out.println("===luancher ppp=" + context.getPackageName() + "/" + getLauncherClassName(context));
            localIntent.putExtra("android.intent.extra.update_application_component_name",
                    context.getPackageName() + "/" + getLauncherClassName(context));
            localIntent.putExtra("android.intent.extra.update_application_message_text",
                    num == 0 ? "" : String.valueOf(num));
            context.sendBroadcast(localIntent);
            System.out.println("5555555555555555");
        }
    }

    private static String getLauncherClassName(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setPackage(context.getPackageName());
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        ResolveInfo resolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo == null) {
            resolveInfo = pm.resolveActivity(intent, 0);
        }
        return resolveInfo.activityInfo.name;
    }


    private boolean checkNotifySetting() {

        return NotificationManagerCompat.from(this).areNotificationsEnabled();
    }


    private void registerNetWorkReceiver() {

        // Listens for connectivity changes until onDestroy unregisters the receiver.
        myReceiver = new NetWorkChangeBroadcastReceiver();
        IntentFilter myFilter = new IntentFilter();
        myFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(myReceiver, myFilter);

    }

    @Override
    public void onStart() {
        super.onStart();
        pHuaweiPushInterface.onStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        pHuaweiPushInterface.onStop(this);
        // Resets the application's back-to-foreground flag, which startHeartBeat reads on the next
        // resume.
        MyApplication.getApp().setBackToForeGround(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

            // Request code 10001 is handed to the JPush plugin; any other code is checked for a
            // successful QR scan.
            if(requestCode == 10001){

                pHuaweiPushInterface.onActivityResult(this, requestCode, resultCode, data);

            }else{
                if (requestCode == REQUEST_QRCODE && resultCode == RESULT_OK) {
                    if(data != null){
                        // The scan text is stored in localStorage and, if the page registered a
                        // callback, passed to it; for example, result abc with callback onScan
                        // loads javascript:onScan({action:'success',data:"abc"}).
                        String result = data.getStringExtra("resultQrCode");
                        injectAppScanResult(result);
                        if (callBackName != null) {
                            String string = "{action:'success',data:" + JSONObject.quote(String.valueOf(result)) + "}";
                            final String url = "javascript:" + callBackName + "(" + string + ")";
                            webView.loadUrl(url);
                        }
                    }
                }

            }

    }

    /**
     * On API 23 and above, both permissions are requested together with code 1 if either is
     * missing; onRequestPermissionsResult does not act on code 1.
     */
    private void applyPermission() {

        String[] permissions = new String[]{
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        if (android.os.Build.VERSION.SDK_INT >= 23) {
            int RECORD_AUDIOpermission = ContextCompat.checkSelfPermission(this,
                    permissions[0]);
            int writepermission = ContextCompat.checkSelfPermission(this,
                    permissions[1]);
            if (RECORD_AUDIOpermission != PackageManager.PERMISSION_GRANTED
                    || writepermission != PackageManager.PERMISSION_GRANTED) {
                Log.d("applyPermission", "request permissions: " + Manifest.permission.RECORD_AUDIO);
                ActivityCompat.requestPermissions(this, permissions, 1);
            }
        }
    }

    private void initWebView() {

        // Built with the application context rather than the activity.
        webView = new LollipopFixedWebView(MyApplication.getApp());
        webView_ll.addView(webView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Clears the cache, including disk files, before the first load.
        webView.clearCache(true);

        webView.setWebChromeClient(new MyWebClient());

        WebSettings settings = webView.getSettings();

        settings.setSupportZoom(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setLoadsImagesAutomatically(true);
        settings.supportMultipleWindows();
        webView.requestFocusFromTouch();

        settings.setAllowFileAccess(true);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= 21) {
            // From API 21, HTTP subresources are never loaded into HTTPS pages; older versions
            // keep the WebView default.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        String UA = settings.getUserAgentString();
        // Appends a fixed suffix to the default user agent; skipped when the default string is
        // empty.
        if (!TextUtils.isEmpty(UA)) {
            Log.i("test", UA);
            settings.setUserAgentString(UA + "/pipipeiwan");
        }

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Any link navigation clears isFirst, which enables transition animations for
                // later loads.
                isFirst = false;
                try {
                    // WeChat pay and Alipay URLs go to an external app through ACTION_VIEW; if no
                    // app handles the scheme, startActivity throws and the catch falls back to
                    // default WebView handling.
                    if ((url.contains("weixin:") && url.contains("pay")) || url.startsWith("alipays:") || url.startsWith("alipay")) {
                        //支付,重定向
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }
                } catch (Exception e) { //防止crash (如果手机上没有安装处理某个scheme开头的url的APP, 会导致crash)
                    return super.shouldOverrideUrlLoading(view, url);
                }

                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                isFirst = false;
                try {
                    String url = request.getUrl().toString();
                    if ((url.contains("weixin:") && url.contains("pay")) || url.startsWith("alipays:") || url.startsWith("alipay")) {
                        //支付,重定向
                        Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                        startActivity(intent);
                        return true;
                    }
                } catch (Exception e) { //防止crash (如果手机上没有安装处理某个scheme开头的url的APP, 会导致crash)
                    return super.shouldOverrideUrlLoading(view, request);
                }

                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

            }

            @Override
            public void onPageFinished(WebView view, String url) {

                 // Runs after each finished page load, so every new page gets the version and,
                 // when one is set, the push device token.
                 injectAppVersion();

                if(!TextUtils.isEmpty(MyApplication.getApp().getDeviceToken())){
                    injectAppPushDevicesToken(MyApplication.getApp().getDeviceToken());
                }

            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // Any SSL error cancels the load instead of proceeding.
                handler.cancel();
            }
        });

        FuncJavaScriptInterface fjsi = new FuncJavaScriptInterface(this, webView);
        // Exposed to page scripts as window.Androidfunc; it is added before loadUrl so the first
        // page already sees it.
        webView.addJavascriptInterface(fjsi, "Androidfunc");
        webView.loadUrl(WEB_INDEX_URL);

        fjsi.setOnWebViewGoBackListener(new FuncJavaScriptInterface.OnWebViewGoBackListener() {
            @Override
            public void onGoBack() {

                // The listener may be called off the UI thread, so WebView and refresh-layout
                // calls are posted to it.
                MainActivity.this.runOnUiThread(() -> {
                    isGoBack = true;
                    webView.goBack();
                });

            }

            @Override
            public void onRefresh() {
                MainActivity.this.runOnUiThread(() -> refreshLayout.autoRefresh());
            }

            @Override
            public void onNeedOpenCameraQrCode(String callbackName) {

                //扫描二维码
                callBackName = callbackName;
                MainActivity.this.runOnUiThread(() -> {
                    checkCurrentCameraPermission();
                });
            }
        });
    }

    /**
     * Starts the scanner at once if camera permission is held; otherwise requests it, and
     * onRequestPermissionsResult starts the scanner when permission is granted.
     */
    private void checkCurrentCameraPermission() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, OPEN_CAMERA_PERMISSION);

        } else {

            Intent intent = new Intent(MainActivity.this, CaptureActivity.class);
            startActivityForResult(intent, REQUEST_QRCODE);
        }
    }


    /**
     * Writes the scan text into the page's localStorage under the key 'result'.
     */
    private void injectAppScanResult(String result){

        // 扫描内容作为转义后的字符串字面量写入，避免拼接进脚本
        String jsStr = "javascript:window.localStorage.setItem('result'," + JSONObject.quote(String.valueOf(result)) + ")";
        webView.loadUrl(jsStr);

    }

    /**
     * Stores the token under 'deviceToken' by placing it between single quotes inside a
     * javascript: URL.
     */
    private void injectAppPushDevicesToken(String token){

        String jsStr = "javascript:window.localStorage.setItem('deviceToken'," + "'"+token +"')";
        webView.loadUrl(jsStr);
    }

    /**
     * Stores the name from Utils.getVersionName under 'version' in the page's localStorage.
     */
    private void injectAppVersion() {

        String version = Utils.getVersionName(MyApplication.getApp());
        String jsStr = "javascript:window.localStorage.setItem('version'," + "'"+version +"')";
        webView.loadUrl(jsStr);
    }

    /**
     * Turns load progress into progress-bar updates, refresh completion or the page transition,
     * and copies each page title to the activity.
     */
    class MyWebClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            // A repeated report of 100 is ignored so completion logic does not run twice; for the
            // sequence 80, 100, 100, the second 100 is dropped.
            if (webViewProgress == newProgress && newProgress == 100) {

            } else {
                webViewProgress = newProgress;

                if (myProgressBar == null) {
                    return;
                }

                // The bar hides at 100; a later 100 will not show it again, while any value below
                // 100 makes it visible.
                if (myProgressBar.getVisibility() == View.VISIBLE || newProgress < 100) {
                    myProgressBar.setProgress(newProgress);
                    if (newProgress == 100) {
                        myProgressBar.setVisibility(View.GONE);
                    } else {
                        if (View.GONE == myProgressBar.getVisibility()) {
                            myProgressBar.setVisibility(View.VISIBLE);
                        }
                    }
                }
                // During a refresh, completion only ends the refresh; otherwise every progress
                // step is passed to showWebViewAnimation.
                if (isRefresh) {
                    if (refreshLayout != null && newProgress >= 100) {
                        isRefresh = false;
                        refreshLayout.finishRefresh();
                    }
                } else {

                    showWebViewAnimation(newProgress);
                }


            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if (title != null) {
                MainActivity.this.setTitle(title);
            }
        }

        @Override
        public boolean onShowFileChooser(
                WebView webView, ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams) {
            return true;
        }
    }

    /**
     * 加载动画
     *
     */
    private void showWebViewAnimation(int newProgress) {
        // While a page loads (below 100), the WebView is hidden behind an overlay showing the old
        // page; at 100 the overlay slides out and the page slides in, backward if isGoBack is set.
        // The initial load and refreshes skip all of this.
        if (isFirst || isRefresh) {
            return;
        }
        // Hidden on every call, including at 100, where it is made visible again right below.
        webView.setVisibility(View.GONE);
        if (newProgress == 100) {
            webView.setVisibility(View.VISIBLE);
            if (iamgeView != null) {
                iamgeView.setVisibility(View.GONE);
            }
            //左出右进
            Animation inAnimationGo = AnimationUtils.loadAnimation(this, R.anim.translate_in_go);
            Animation outAnimationGo = AnimationUtils.loadAnimation(this, R.anim.translate_out_go);
            //左进右出
            if (isGoBack) {
                inAnimationGo = AnimationUtils.loadAnimation(this, R.anim.translate_in_back);
                outAnimationGo = AnimationUtils.loadAnimation(this, R.anim.translate_out_back);
            }
            inAnimationGo.setFillAfter(true);
            // 设置防止屏幕闪动
            inAnimationGo.setDetachWallpaper(true);
            outAnimationGo.setFillAfter(true);
            outAnimationGo.setDetachWallpaper(true);
            if (iamgeView != null) {
                iamgeView.startAnimation(outAnimationGo);
            }
            webView.startAnimation(inAnimationGo);
            outAnimationGo.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // isGoBack is cleared only when an overlay existed to remove.
                    if (iamgeView != null) {
                        rootwebViewRl.removeView(iamgeView);
                        iamgeView = null;
                        isGoBack = false;
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        } else {
            // The snapshot is taken once per navigation, at the first report below 100; later
            // reports reuse the overlay. If the drawing cache is null, the overlay stays blank.
            if (iamgeView == null) {
                iamgeView = new ImageView(this);
                webView.setDrawingCacheEnabled(true);
                Bitmap cache = webView.getDrawingCache();
                if (cache != null) {
                    Bitmap b1 = Bitmap.createBitmap(cache);
                    iamgeView.setImageBitmap(b1);
                }
                rootwebViewRl.addView(iamgeView);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // On the index page, or with no history, the first back press shows a toast and records
        // the time, and a second press within 2000 ms exits. For example, presses at 0 ms and 1500
        // ms exit, while presses at 0 ms and 2500 ms only show the toast again.
        if (webView.canGoBack()) {
            if (TextUtils.equals(webView.getUrl(), WEB_INDEX_URL)) {
                if ((System.currentTimeMillis() - exitTime) > 2000) {
                    ToastUtils.showToastCenter(this, "再按一次退出程序");
                    exitTime = System.currentTimeMillis();
                } else {
                    super.onBackPressed();
                }
            } else {
                // Makes the next load play the backward slide.
                isGoBack = true;
                webView.goBack();
            }
        } else {
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                ToastUtils.showToastCenter(this, "再按一次退出程序");
                exitTime = System.currentTimeMillis();
            } else {
                super.onBackPressed();
            }
        }
    }


    @Override
    protected void onDestroy() {
        // Undoes what initView and onResume set up: the recorder, socket, EventBus registration,
        // float service, network receiver and WebView. currentSystemTime is reset so no stale time
        // is used later.
        super.onDestroy();

        SocketManager.getSingleton().releaseRecorder();
        SocketManager.getSingleton().stopSocketConnection();
        EventBus.getDefault().unregister(this);
        stopFloatService();
        currentSystemTime = 0;
        MyApplication.getApp().setBackToForeGround(false);
        unregisterReceiver(myReceiver);
        webView.destroy();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FloatServiceBean event) {

        // Type 1 starts the float service, subject to the overlay permission; any other type stops
        // it.
        if (event.type == 1) {
            checkPermission();
        } else {
            stopFloatService();
        }
    }

    private void stopFloatService() {
        stopService(new Intent(MainActivity.this, FloatService.class));
    }


    /**
     * On API 23 and above, the service starts only if overlay permission is already held and is
     * never requested; below 23 it starts directly.
     */
    public void checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d("devlog666", "Settings:" + Settings.canDrawOverlays(this));
            if (Settings.canDrawOverlays(this)) {
                startFloatService();
            }
        } else {
            startFloatService();
        }
    }

    public void startFloatService() {

        Intent intent = new Intent(MainActivity.this, FloatService.class);
        // From API 26, starting a background service requires startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        startHeartBeat();

        NotificationManager notificationManager = (NotificationManager) MyApplication.getApp().getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification with id 1 on every resume.
        notificationManager.cancel(1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the camera request is handled; the scanner opens when the first result is granted.
        if (requestCode == OPEN_CAMERA_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(MainActivity.this, CaptureActivity.class);
            startActivityForResult(intent, REQUEST_QRCODE);
        }
    }


    @Override
    protected void onRestart() {
        super.onRestart();
    }

    private void startHeartBeat() {

        // The socket restarts on a background thread only when a previous resume time exists, the
        // app is flagged as back from background, more than 180000 ms have passed and no call is
        // active. For example, returning 200 s after the last resume triggers a restart.
        if (currentSystemTime != 0 && MyApplication.getApp().isBackToForeGround()
                && (System.currentTimeMillis() - currentSystemTime) > 3 * 60 * 1000 && !SocketManager.getSingleton().isInCall) {

            new Thread(() -> {

                SocketManager.getSingleton().reStartSocketConnection(false);

            }).start();
        }

        // Reset on each resume so the next check measures time from this resume.
        MyApplication.getApp().setBackToForeGround(false);
        currentSystemTime = System.currentTimeMillis();

        // A pending call flag is cleared, and after 600 ms VoipActivity opens with callUserId
        // passed as a string.
        if(SocketManager.getSingleton().isInCall){
            SocketManager.getSingleton().isInCall = false;
            new Handler().postDelayed(() -> {
                Intent intent = new Intent(MainActivity.this,VoipActivity.class);
                intent.putExtra("callUserId",""+SocketManager.getSingleton().callUserId);
                startActivity(intent);
            },600);


        }
    }

    public static void resetBadgeCount(Context context) {
    }


    /**
     * On any connectivity change, the first network found CONNECTED triggers a heartbeat on a new
     * thread and ends the scan; if none is connected, a disconnect toast is shown.
     */
    public class NetWorkChangeBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (manager != null) {

                NetworkInfo[] infos = manager.getAllNetworkInfo();
                for (int i = 0; i < infos.length; i++) {

                    android.net.NetworkInfo.State s = infos[i].getState();
                    if (NetworkInfo.State.CONNECTED == s) {

                        new Thread(() -> {

                            SocketManager.getSingleton().sendHeartBeatData();

                        }).start();

                        return;
                    }
                }

                ToastUtils.showToastCenter(context, "网络连接已断开!");
            }


        }
    }
}
