/*
 * Covers MainActivity's WebView shell: the scripts it writes into the page, the progress bar and
 * slide animations, pull-to-refresh, back handling, QR scanning, link hand-off to the system, the
 * notification prompt and SplashActivity. Each test launches a fresh MainActivity and talks to it
 * as the page would, through the Androidfunc bridge or the WebView clients taken from its shadow.
 * It then reads the last loaded URL or the started intent. post idles the main looper after each
 * message, so posted UI work has run before the checks.
 */
package com.ralritor.smartschool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import cn.jpush.android.api.JPushInterface;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ralritor.smartschool.interfaces.FuncJavaScriptInterface;
import com.ralritor.smartschool.ui.CaptureActivity;
import com.ralritor.smartschool.ui.MainActivity;
import com.ralritor.smartschool.ui.SplashActivity;
import com.ralritor.smartschool.widget.dialog.OpenNotificationDialog;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * INDEX is the page a refresh reloads and where a back press asks to exit; PAGE is an ordinary
     * page to move to.
     */
    static final String INDEX = "http://smartschool.example:8084/indexPage";
    static final String PAGE = "http://smartschool.example:8084/notice";
    MainActivity main;
    WebView web;
    FuncJavaScriptInterface bridge;

    @Before
    public void setUp() throws Exception {
        Peer.resetSingletons();
        main = AppStart.launch().get();
        web = AppStart.webView(main);
        bridge = (FuncJavaScriptInterface) shadowOf(web).getJavascriptInterface("Androidfunc");
    }

    String lastLoaded() {
        return shadowOf(web).getLastLoadedUrl();
    }

    void post(String message) {
        bridge.postMessage(message);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Writes any private field by reflection, for state such as the device token or the last
     * back-press time.
     */
    static void set(Object target, Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    static float slideFrom(View view) throws Exception {
        // TranslateAnimation keeps its start X privately. It reads 1 for a page moved to and -1
        // after goback, which is how the direction is checked.
        Field from = TranslateAnimation.class.getDeclaredField("mFromXValue");
        from.setAccessible(true);
        return from.getFloat(view.getAnimation());
    }

    @Test
    public void finishedPageGetsVersionAndTokenAndPagesSlideInAndBack() throws Exception {
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageFinished(web, INDEX);
        assertEquals("javascript:window.localStorage.setItem('version','1.0.2')", lastLoaded());
        set(MyApplication.getApp(), MyApplication.class, "deviceToken", "token-1");
        client.onPageFinished(web, INDEX);
        assertEquals("javascript:window.localStorage.setItem('deviceToken','token-1')", lastLoaded());

        ProgressBar progress = main.findViewById(R.id.myProgressBar);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        client.shouldOverrideUrlLoading(web, PAGE);
        chrome.onProgressChanged(web, 40);
        assertEquals(40, progress.getProgress());
        chrome.onProgressChanged(web, 100);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(1f, slideFrom(web), 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        post("{api: 'goback'}");
        chrome.onProgressChanged(web, 40);
        chrome.onProgressChanged(web, 100);
        assertEquals(-1f, slideFrom(web), 0);
    }

    @Test
    public void refreshFromThePageRunsUntilThePageIsLoaded() {
        assertEquals(WebSettings.LOAD_DEFAULT, web.getSettings().getCacheMode()); // a refresh reloads, not the cached copy
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        SmartRefreshLayout refresh = main.findViewById(R.id.refresh_layout);
        post("{api: 'isRefresh'}");
        Peer.await(() -> refresh.getState() == RefreshState.Refreshing);
        assertEquals(INDEX, lastLoaded());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotEquals(RefreshState.Refreshing, refresh.getState());
    }

    @Test
    public void backGoesBackInTheHistoryAndLeavesOnASecondPressWithinTwoSeconds() throws Exception {
        web.loadUrl(PAGE);
        shadowOf(web).setCanGoBack(true);
        main.onBackPressed();
        post("{api: 'goback'}");
        assertEquals(2, shadowOf(web).getGoBackInvocations());

        web.loadUrl(INDEX);
        main.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        set(main, MainActivity.class, "exitTime", System.currentTimeMillis() - 2001);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        shadowOf(web).setCanGoBack(false);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void qrScanAsksForTheCameraAndHandsTheTextToThePage() throws Exception {
        // The camera request uses code 10001. A denial starts nothing new, while a grant starts
        // CaptureActivity for a result.
        post("{api: 'openQrcodeScan', handle: 'onScan'}");
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        main.onRequestPermissionsResult(10001, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // the newest start is still the permission request, not the capture screen
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        main.onRequestPermissionsResult(10001, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();

        Field cameraField = CaptureActivity.class.getDeclaredField("camera");
        cameraField.setAccessible(true);
        Camera camera = (Camera) cameraField.get(capture);
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode("card:c1", BarcodeFormat.QR_CODE, size.width, size.height);
        // An NV21 frame is a full luma plane followed by half as many chroma bytes, hence width ×
        // height × 3/2. 0x80 is neutral chroma, and each luma byte is 0 for a dark module and 0xFF
        // for a light one.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 0x80);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 0xFF);
        }
        // Feeding the frame decodes it and finishes the capture screen. Its result, handed back to
        // main, reaches the page as the named callback with the text as a quoted string.
        shadowOf(camera).invokePreviewCallback(frame);
        assertTrue(capture.isFinishing());

        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        assertEquals("javascript:onScan({action:'success',data:\"card:c1\"})", lastLoaded());
    }

    @Test
    public void versionAndTokenReachThePageQuoted() throws Exception {
        // Values reach the page as JSON strings inside the callback's argument.
        post("{api: 'appVersion', handle: 'onVersion'}");
        assertEquals("javascript:onVersion({action:'success',data:\"1.0.2\"})", lastLoaded());
        set(MyApplication.getApp(), MyApplication.class, "deviceToken", "token-1");
        post("{api: 'appDeviceToken', handle: 'onToken'}");
        assertEquals("javascript:onToken({action:'success',data:\"token-1\"})", lastLoaded());
    }

    static WebResourceRequest request(String url) {
        // A minimal main-frame GET with a user gesture, enough for the request overload of
        // shouldOverrideUrlLoading.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    void assertViewed(String url) {
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
    }

    @Test
    public void browserAndPaymentLinksGoToTheSystem() {
        // An empty URL opens nothing, while a real one goes to the system as ACTION_VIEW. Payment
        // links from both overloads are handed on and reported as handled. A normal page and a
        // weixin link that is not a pay link stay in the WebView.
        post("{api: 'openBrowser', data: {url: ''}}");
        assertNull(shadowOf(main).getNextStartedActivity());
        post("{api: 'openBrowser', data: {url: 'https://example.org/a'}}");
        assertViewed("https://example.org/a");

        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, "weixin://wap/pay?prepayid=1"));
        assertViewed("weixin://wap/pay?prepayid=1");
        assertTrue(client.shouldOverrideUrlLoading(web, request("alipays://platformapi/startapp?appId=1")));
        assertViewed("alipays://platformapi/startapp?appId=1");
        assertTrue(client.shouldOverrideUrlLoading(web, request("weixin://wap/pay?prepayid=2")));
        assertViewed("weixin://wap/pay?prepayid=2");
        assertFalse(client.shouldOverrideUrlLoading(web, request(PAGE)));
        assertFalse(client.shouldOverrideUrlLoading(web, "weixin://dl/chat"));
    }

    @Test
    public void notificationsOffAsksToTurnThemOn() {
        // With notifications off, a second MainActivity shows OpenNotificationDialog, whose OK
        // button closes it and opens the app's notification settings.
        shadowOf(main.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        MainActivity second = AppStart.launch().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof OpenNotificationDialog);
        dialog.findViewById(R.id.dialog_ok).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(second).getNextStartedActivity().getAction());
    }

    @Test
    public void splashDropsASecondLauncherCopyReportsPushOpensAndGoesOnEitherWay() {
        // A launcher copy that is not the task root finishes in onCreate. A push intent's
        // JMessageExtra has its msg_id reported as opened, and denying both asked permissions
        // still leads on to MainActivity. Data that is not JSON reports nothing.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(main, SplashActivity.class);
        ActivityController<SplashActivity> copy = Robolectric.buildActivity(SplashActivity.class, launcher);
        shadowOf(copy.get()).setIsTaskRoot(false);
        assertTrue(copy.create().get().isFinishing());

        String[] asked = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(main.getApplication()).denyPermissions(asked);
        Intent push = new Intent().putExtra("JMessageExtra", "{\"msg_id\": \"m1\", \"rom_type\": 2, \"n_title\": \"t\"}");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, push).setup().get();
        assertEquals("m1", JPushInterface.openedMessages.get(JPushInterface.openedMessages.size() - 1));
        splash.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        int reported = JPushInterface.openedMessages.size();
        Robolectric.buildActivity(SplashActivity.class, new Intent().setData(Uri.parse("not-json"))).setup();
        assertEquals(reported, JPushInterface.openedMessages.size());
    }
}
