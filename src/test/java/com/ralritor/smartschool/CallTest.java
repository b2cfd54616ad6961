package com.ralritor.smartschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ralritor.smartschool.bean.CallFailedbean;
import com.ralritor.smartschool.common.utils.Utils;
import com.ralritor.smartschool.interfaces.FuncJavaScriptInterface;
import com.ralritor.smartschool.socket.SocketManager;
import com.ralritor.smartschool.ui.MainActivity;
import com.ralritor.smartschool.ui.VoipActivity;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    MainActivity main;
    FuncJavaScriptInterface bridge;

    @Before
    public void setUp() throws Exception {
        Peer.server();
        Peer.resetSocketManager();
        main = AppStart.launch();
        bridge = (FuncJavaScriptInterface) shadowOf(AppStart.webView(main)).getJavascriptInterface("Androidfunc");
    }

    @After
    public void tearDown() {
        SocketManager.getSingleton().onLogOut();
    }

    void login(String id) {
        bridge.postMessage("{api: 'login', data: {userId: '" + id + "'}}");
        Peer.await(() -> Peer.server().online(id));
    }

    VoipActivity openCall(String callId) {
        bridge.postMessage("{api: 'openCall', data: {callId: '" + callId + "', callName: 'card'}}");
        VoipActivity voip = Robolectric.buildActivity(VoipActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        return voip;
    }

    static String notice(VoipActivity voip) {
        return ((TextView) voip.findViewById(R.id.call_notice)).getText().toString();
    }

    static void click(VoipActivity voip, int id) {
        voip.findViewById(id).performClick();
        ShadowLooper.idleMainLooper(); // ButterKnife's click debounce clears on the next main-loop turn
    }

    static Object connection() throws Exception {
        Field socket = SocketManager.class.getDeclaredField("mConnectionSocket");
        socket.setAccessible(true);
        return socket.get(SocketManager.getSingleton());
    }

    @Test
    public void loginConnectsOnceAndLogoutLeaves() throws Exception {
        login("p1");
        Object first = connection();
        login("p1");
        assertSame(first, connection());
        bridge.postMessage("{api: 'loginOut'}");
        Peer.await(() -> !Peer.server().online("p1"));
        Thread.sleep(300);
        assertFalse(Peer.server().online("p1"));
    }

    @Test
    public void outgoingCallIsAnsweredThenTheCardHangsUp() throws Exception {
        login("p1");
        try (Peer card = new Peer("c1")) {
            VoipActivity voip = openCall("c1");
            assertEquals("呼叫中...", notice(voip));
            assertEquals("p1", card.expect("102", -1).get("id").getAsString());
            card.send("103", 9, null);
            card.joinRoom();
            Peer.await(() -> "通话中...".equals(notice(voip)));
            assertEquals(View.VISIBLE, voip.findViewById(R.id.onlinecall_ll).getVisibility());

            card.send("103", 10, null);
            Peer.await(() -> "通话结束".equals(notice(voip)));
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            assertTrue(voip.isFinishing());
        }
    }

    @Test
    public void cancellingAnOutgoingCallReachesTheCard() throws Exception {
        login("p1");
        try (Peer card = new Peer("c1")) {
            VoipActivity voip = openCall("c1");
            card.expect("102", -1);
            click(voip, R.id.hangup_iv_call);
            card.expect("104", 10);
        }
    }

    @Test
    public void incomingCallIsAnsweredThenHungUp() throws Exception {
        login("p1");
        try (Peer card = new Peer("c1")) {
            card.send("101", 1, "p1");
            card.expect("101", 9);
            Peer.await(() -> shadowOf(main.getApplication()).peekNextStartedActivity() != null);
            Intent intent = shadowOf(main.getApplication()).getNextStartedActivity();
            assertEquals("c1", intent.getStringExtra("callUserId"));
            VoipActivity voip = Robolectric.buildActivity(VoipActivity.class, intent).setup().get();
            assertEquals(View.VISIBLE, voip.findViewById(R.id.receivecall_ll).getVisibility());

            click(voip, R.id.receive_call);
            card.expect("104", 9);
            card.joinRoom();
            Peer.await(() -> "通话中...".equals(notice(voip)));

            click(voip, R.id.hungup_incall);
            card.expect("104", 10);
        }
    }

    @Test
    public void refusingAnIncomingCallTellsTheCaller() throws Exception {
        login("p1");
        try (Peer card = new Peer("c1")) {
            card.send("101", 1, "p1");
            Peer.await(() -> SocketManager.getSingleton().callStatus == 2);
            VoipActivity voip = Robolectric.buildActivity(VoipActivity.class, shadowOf(main.getApplication()).getNextStartedActivity()).setup().get();
            click(voip, R.id.refuse_call);
            card.expect("104", 2);
        }
    }

    void assertFails(String callId, String notice) {
        VoipActivity voip = openCall(callId);
        Peer.await(() -> notice.equals(notice(voip)));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(voip.isFinishing());
    }

    @Test
    public void failedCallsShowTheirNoticeAndClose() throws Exception {
        login("p1");
        assertFails("c9", "未找到对应的学生卡id");
        assertFails("c3", "用户和学生卡id不一致");
        assertFails("c2", "通话时长不足");
        assertFails("c1", "对方不在线");
        try (Peer card = new Peer("c1"); Peer otherParent = new Peer("p2")) {
            VoipActivity refused = openCall("c1");
            card.expect("102", -1);
            card.send("103", 2, null);
            Peer.await(() -> "对方已拒绝".equals(notice(refused)));

            VoipActivity unanswered = openCall("c1");
            card.expect("102", -1);
            ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
            assertEquals("未接听", notice(unanswered));
            card.expect("104", 3);

            otherParent.send("101", 1, "c1");
            card.expect("102", -1);
            assertFails("c1", "对方正在通话中,请稍后再拨");
        }
    }

    @Test
    public void emptyOrSecondOpenCallStartsNoCall() {
        bridge.postMessage("{api: 'openCall', data: {callId: ''}}");
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        SocketManager.getSingleton().callStatus = 3;
        bridge.postMessage("{api: 'openCall', data: {callId: 'c1'}}");
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        assertEquals("正在通话中...", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callScreenShowsThePeerFromTheApi() {
        Peer.server();
        VoipActivity known = Robolectric.buildActivity(VoipActivity.class, new Intent().putExtra("callUserId", "c1")).setup().get();
        VoipActivity unknown = Robolectric.buildActivity(VoipActivity.class, new Intent().putExtra("callUserId", "x")).setup().get();
        Peer.await(() -> "张小明".equals(((TextView) known.findViewById(R.id.username)).getText().toString()));
        assertEquals("", ((TextView) unknown.findViewById(R.id.username)).getText().toString());
    }

    public final List<String> notices = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onCall(CallFailedbean event) {
        notices.add(event.notice);
    }

    static byte[] frame(int value) throws Exception {
        return Utils.getInstant().getSendBytes(new JSONObject().put("state", "101").put("value", value));
    }

    @Test
    public void readerTakesJoinedAndSplitPackets() throws Exception {
        EventBus.getDefault().register(this);
        try (ServerSocket school = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Field socket = SocketManager.class.getDeclaredField("mConnectionSocket");
            socket.setAccessible(true);
            socket.set(SocketManager.getSingleton(), new Socket(InetAddress.getLoopbackAddress(), school.getLocalPort()));
            Field reader = SocketManager.class.getDeclaredField("mRunnableReadNewNew");
            reader.setAccessible(true);
            new Thread((Runnable) reader.get(SocketManager.getSingleton())).start();
            OutputStream out = school.accept().getOutputStream();
            ByteArrayOutputStream joined = new ByteArrayOutputStream();
            joined.write(frame(3));
            joined.write(frame(4));
            out.write(joined.toByteArray());
            byte[] split = frame(5);
            out.write(split, 0, 3);
            out.flush();
            Thread.sleep(100);
            out.write(split, 3, split.length - 3);
            Peer.await(() -> notices.size() == 3);
            assertEquals(Arrays.asList("未找到对应的学生卡id", "用户和学生卡id不一致", "通话时长不足"), notices);
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }
}
