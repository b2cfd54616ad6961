/*
 * Checks the HTTP layer, push setup and two dialogs against a launched MainActivity and
 * Peer.server(). Network.getApi builds the API for an interface, and ApiFactory and ApiDns are
 * called directly. HttpObserver turns errors into toasts or a dialog.
 * RxTransformers.handCommonResult maps Retrofit failures and drops results for a finished screen.
 * JPushInterface's static fields are read to see what the app registered at start and at login.
 */
package com.ralritor.smartschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.Gravity;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.ralritor.smartschool.bean.CallUserBean;
import com.ralritor.smartschool.common.constants.Api;
import com.ralritor.smartschool.http.ActivityDestoryExeception;
import com.ralritor.smartschool.http.ApiDns;
import com.ralritor.smartschool.http.ApiFactory;
import com.ralritor.smartschool.http.Http510Exception;
import com.ralritor.smartschool.http.HttpException;
import com.ralritor.smartschool.http.HttpObserver;
import com.ralritor.smartschool.http.Network;
import com.ralritor.smartschool.http.RxTransformers;
import com.ralritor.smartschool.interfaces.FuncJavaScriptInterface;
import com.ralritor.smartschool.ui.MainActivity;
import com.ralritor.smartschool.ui.PushNotifyActivity;
import com.ralritor.smartschool.widget.dialog.ChoosePicDialog;
import com.ralritor.smartschool.widget.dialog.LoadingDialog;

import io.reactivex.Observable;

import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HttpAndPushTest {
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        Peer.server();
        Peer.resetSingletons();
        main = AppStart.launch().get();
    }

    @Test
    public void apiIsBuiltOncePerClassAndReachesTheSchoolWithHeadersAndLogs() throws Exception {
        Api api = Network.getApi(Api.class);
        // The same Api instance comes back on a second call, so each interface is built once.
        assertSame(api, Network.getApi(Api.class));
        CallUserBean user = api.requestUserDetail("c1").blockingFirst();
        assertEquals("张小明", user.getName());
        // An unknown user still gives a body, with code 1.
        assertEquals(1, api.requestUserDetail("nobody").blockingFirst().getCode());
        assertFalse(ShadowLog.getLogsForTag("okhttp").isEmpty());
        // An interface with no configured host is refused with IllegalArgumentException, by both
        // getApi and getApiNoHeader.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> Network.getApi(Runnable.class)).getMessage().startsWith("未配置host"));
        assertThrows(IllegalArgumentException.class, () -> Network.getApiNoHeader(Runnable.class));

        Request request = new Request.Builder().url("http://api.example:8084/user/detail?userId=c1").build();
        // The header map given to getDefaultClient is added to the request, as the request seen on
        // the response shows.
        try (Response response = ApiFactory.getDefaultClient(Collections.singletonMap("X-School", "1")).newCall(request).execute()) {
            assertEquals("1", response.request().header("X-School"));
            assertTrue(response.body().string().contains("张小明"));
        }
        // ApiDns answers localhost with an IPv4 address first.
        assertTrue(new ApiDns().lookup("localhost").get(0) instanceof Inet4Address);
    }

    final List<Throwable> errors = new ArrayList<>();

    /**
     * Each observer records what reaches onErr, so the list shows which errors get past the
     * observer's own handling.
     */
    HttpObserver<Object> observer() {
        return new HttpObserver<Object>(main) {
            @Override
            public void onErr(Throwable e) {
                errors.add(e);
            }
        };
    }

    @Test
    public void errorsShowTheirToastOrDialogAndDestroyedScreensHearNothing() {
        String[] toasts = {"网络异常", "服务器长时间未响应", "加载服务失败，请检查网络", "服务器错误(500)"};
        Throwable[] causes = {new UnknownHostException(), new SocketTimeoutException(), new ConnectException(), new HttpException("服务器错误(500)")};
        for (int i = 0; i < causes.length; i++) {
            observer().onError(causes[i]);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        observer().onError(new Http510Exception("请先绑定学生卡"));
        assertEquals("请先绑定学生卡", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        observer().onError(new ActivityDestoryExeception());
        assertEquals(5, errors.size());
    }

    @Test
    public void httpErrorsAreMappedAndAFinishedScreenGetsTheDestroyedError() {
        ResponseBody body = ResponseBody.create(null, "请先绑定学生卡");
        Observable.error(new retrofit2.HttpException(retrofit2.Response.error(510, body)))
                .compose(RxTransformers.handCommonResult(main)).subscribe(observer());
        Peer.await(() -> errors.size() == 1);
        assertEquals("请先绑定学生卡", errors.get(0).getMessage());
        assertTrue(errors.get(0) instanceof Http510Exception);
        Observable.error(new retrofit2.HttpException(retrofit2.Response.error(500, ResponseBody.create(null, ""))))
                .compose(RxTransformers.handCommonResult(main)).subscribe(observer());
        Peer.await(() -> errors.size() == 2);
        assertTrue(errors.get(1) instanceof HttpException);

        main.finish();
        List<Object> values = new ArrayList<>();
        Observable.just("x").compose(RxTransformers.handCommonResult(main))
                .subscribe(values::add, errors::add);
        Peer.await(() -> errors.size() == 3);
        assertTrue(errors.get(2) instanceof ActivityDestoryExeception);
        assertTrue(values.isEmpty());
    }

    @Test
    public void pushRegistersAtStartAndTheLoginSetsTheAliasForANewUserOnly() {
        assertTrue(JPushInterface.initialized);
        assertEquals("", MyApplication.getApp().getDeviceToken());
        FuncJavaScriptInterface bridge = (FuncJavaScriptInterface) shadowOf(AppStart.webView(main)).getJavascriptInterface("Androidfunc");
        bridge.postMessage("{api: 'login', data: {userId: 'p1'}}");
        assertEquals("p1", JPushInterface.alias);
        JPushInterface.alias = null;
        bridge.postMessage("{api: 'login', data: {userId: 'p1'}}");
        assertNull(JPushInterface.alias);
        bridge.postMessage("{api: 'login', data: {userId: 'p2'}}");
        assertEquals("p2", JPushInterface.alias);
    }

    @Test
    public void pushNotificationClickOpensAndLogsTheBody() {
        PushNotifyActivity activity = Robolectric.buildActivity(PushNotifyActivity.class).setup().get();
        assertTrue(activity.findViewById(android.R.id.content) != null);
        activity.onMessage(new android.content.Intent().putExtra("body", "{\"title\": \"作业\"}"));
        // The body extra is logged as given under the devlog6666 tag.
        assertEquals("{\"title\": \"作业\"}", ShadowLog.getLogsForTag("devlog6666").get(0).msg);
    }

    @Test
    public void choiceAndLoadingDialogs() {
        List<String> chosen = new ArrayList<>();
        ChoosePicDialog choose = new ChoosePicDialog(main, "拍照", "从相册选择");
        choose.setOnNavClickListener((text, position) -> chosen.add(text + position));
        choose.show();
        assertEquals(Gravity.BOTTOM, choose.getWindow().getAttributes().gravity);
        assertEquals(main.getWindowManager().getDefaultDisplay().getWidth(), choose.getWindow().getAttributes().width);
        assertFalse(shadowOf(choose).isCancelable());
        assertEquals("拍照", ((TextView) choose.findViewById(R.id.take_photo)).getText().toString());
        choose.findViewById(R.id.choose_image).performClick();
        assertEquals(Collections.singletonList("从相册选择2"), chosen);
        assertFalse(choose.isShowing());

        ChoosePicDialog cancelled = new ChoosePicDialog(main, "拍照", "从相册选择");
        cancelled.show();
        cancelled.findViewById(R.id.cencel_choosed).performClick();
        assertFalse(cancelled.isShowing());

        LoadingDialog loading = LoadingDialog.showDialog(main);
        loading.show();
        ShadowLooper.idleMainLooper();
        assertTrue(loading.isShowing());
        assertFalse(shadowOf(loading).isCancelableOnTouchOutside());
    }
}
