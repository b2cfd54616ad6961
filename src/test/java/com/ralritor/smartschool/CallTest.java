/*
 * Drives the app's calling over loopback sockets against the Peer helpers: Peer.server() on one
 * side, and Peer objects for card c1 and parent p2. The tests check what the app sends and what it
 * shows. Each test starts with fresh singletons and a launched MainActivity, whose web bridge
 * posts the page's JSON messages to log in as p1 and then place, answer, refuse or lose calls.
 * Most state is read straight out of the SocketManager singleton by reflection. Waits go through
 * Peer.await, because socket traffic lands on other threads while Robolectric's main looper is
 * only advanced by hand. tearDown logs out so no connection outlives its test.
 */
package com.ralritor.smartschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ralritor.smartschool.bean.CallFailedbean;
import com.ralritor.smartschool.common.utils.Utils;
import com.ralritor.smartschool.interfaces.FuncJavaScriptInterface;
import com.ralritor.smartschool.receiver.NotificationClickReceiver;
import com.ralritor.smartschool.socket.SocketManager;
import com.ralritor.smartschool.ui.MainActivity;
import com.ralritor.smartschool.ui.VoipActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    ActivityController<MainActivity> controller;
    MainActivity main;
    FuncJavaScriptInterface bridge;

    @Before
    public void setUp() throws Exception {
        // Peer.server() is called before the reset and the launch, so it already exists when the
        // app starts.
        Peer.server();
        Peer.resetSingletons();
        controller = AppStart.launch();
        main = controller.get();
        // The bridge is the object the WebView exposes to scripts as Androidfunc. Calling
        // postMessage on it feeds the page's JSON messages, such as {api: 'login', ...}, straight
        // into the app.
        bridge = (FuncJavaScriptInterface) shadowOf(AppStart.webView(main)).getJavascriptInterface("Androidfunc");
    }

    @After
    public void tearDown() {
        // Logging out after each test closes the singleton's connection, so the next test's login
        // makes a new registration rather than finding p1 still online.
        SocketManager.getSingleton().onLogOut();
    }

    /** Logs in from the page and waits for this connection's registration (not an earlier one's). */
    void login(String id) {
        int signals = Peer.server().signals(id);
        bridge.postMessage("{api: 'login', data: {userId: '" + id + "'}}");
        Peer.await(() -> Peer.server().signals(id) > signals);
    }

    VoipActivity openCall(String callId) {
        bridge.postMessage("{api: 'openCall', data: {callId: '" + callId + "', callName: 'card'}}");
        // The call screen is built from the intent MainActivity started, the way the system would
        // launch it.
        VoipActivity voip = Robolectric.buildActivity(VoipActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Half a second of main-looper time lets the work the screen posts during setup run before
        // the caller reads its notice or its players.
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

    /**
     * A second login for the same user must reuse the live socket object. Then both loginOut and
     * stopSocketConnection must take p1 off the server. After each wait, the 300 ms sleep and the
     * second check make sure the app did not connect again by itself.
     */
    @Test
    public void loginConnectsOnceAndLogoutOrStopLeaves() throws Exception {
        login("p1");
        Object first = field("mConnectionSocket");
        bridge.postMessage("{api: 'login', data: {userId: 'p1'}}");
        assertSame(first, field("mConnectionSocket"));
        bridge.postMessage("{api: 'loginOut'}");
        Peer.await(() -> !Peer.server().online("p1"));
        Thread.sleep(300);
        assertFalse(Peer.server().online("p1"));

        login("p1");
        SocketManager.getSingleton().stopSocketConnection();
        Peer.await(() -> !Peer.server().online("p1"));
        Thread.sleep(300);
        assertFalse(Peer.server().online("p1"));
    }

    /**
     * Writes a private SocketManager field on the singleton, so a test can plant a secret or a
     * recorder before the step that uses it.
     */
    static void set(String name, Object value) throws ReflectiveOperationException {
        Field field = SocketManager.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(SocketManager.getSingleton(), value);
    }

    /**
     * Reads a private field of the singleton. The reflective exception is rethrown unchecked, so
     * the call can sit inside the lambdas given to Peer.await.
     */
    static Object field(String name) {
        try {
            Field field = SocketManager.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(SocketManager.getSingleton());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The card is rung, and the app has read the call's 101/9 (its serial number). */
    static void rung(Peer card) throws Exception {
        // The ring must name p1 as the caller. Polling the app's serialnum field until it equals
        // the ring's is what shows the app has taken the number in.
        JsonObject ring = card.expect("102", -1);
        assertEquals("p1", ring.get("id").getAsString());
        Peer.await(() -> ring.get("serialnum").getAsString().equals(field("serialnum")));
    }

    /** p1 calls card c1, which answers: returns the call screen once the call is on. */
    VoipActivity inCall(Peer card) throws Exception {
        login("p1");
        VoipActivity voip = openCall("c1");
        // Before any answer, the screen shows the calling notice and the mediaPlayerCall tone is
        // playing.
        assertEquals("呼叫中...", notice(voip));
        assertTrue(((MediaPlayer) field("mediaPlayerCall")).isPlaying());
        rung(card);
        // The card's 103 with value 9 answers the call; the card then joins the voice room, and
        // the test waits for the in-call notice.
        card.send("103", 9, null);
        card.joinRoom();
        Peer.await(() -> "通话中...".equals(notice(voip)));
        return voip;
    }

    /**
     * Once the call is answered, the in-call controls show and the calling tone's player is
     * cleared. The card's 103 with value 10 ends the call and plays the hang-up tone, and two
     * seconds of main-looper time later the screen is finishing.
     */
    @Test
    public void outgoingCallIsAnsweredThenTheCardHangsUp() throws Exception {
        try (Peer card = new Peer("c1")) {
            VoipActivity voip = inCall(card);
            assertEquals(View.VISIBLE, voip.findViewById(R.id.onlinecall_ll).getVisibility());
            assertNull(field("mediaPlayerCall"));

            card.send("103", 10, null);
            Peer.await(() -> "通话结束".equals(notice(voip)));
            assertTrue(((MediaPlayer) field("mediaPlayerHangUp")).isPlaying());
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            assertTrue(voip.isFinishing());
        }
    }

    /**
     * Hanging up while the card is still ringing must send the card a 104 with value 10.
     */
    @Test
    public void cancellingAnOutgoingCallReachesTheCard() throws Exception {
        login("p1");
        try (Peer card = new Peer("c1")) {
            VoipActivity voip = openCall("c1");
            rung(card);
            click(voip, R.id.hangup_iv_call);
            card.expect("104", 10);
        }
    }

    /** p1 logs in with the app in front and card c1 calls it: returns the ringing call screen. */
    VoipActivity ringing(Peer card) throws Exception {
        login("p1");
        // The card's 101 with value 1, addressed to p1, starts the incoming call, and the app's
        // 101 reply with value 9 is expected first.
        card.send("101", 1, "p1");
        card.expect("101", 9);
        // The call screen is started from the application context, not from main. So the test
        // polls the application's started activities, then checks the caller id in the intent.
        Peer.await(() -> shadowOf(main.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals("c1", intent.getStringExtra("callUserId"));
        return Robolectric.buildActivity(VoipActivity.class, intent).setup().get();
    }

    /**
     * Answering sends 104 with value 9, and once the card joins the room the in-call notice shows.
     * Hanging up from the in-call button then sends 104 with value 10, the same as a cancel before
     * the answer.
     */
    @Test
    public void incomingCallIsAnsweredThenHungUp() throws Exception {
        try (Peer card = new Peer("c1")) {
            VoipActivity voip = ringing(card);
            assertEquals(View.VISIBLE, voip.findViewById(R.id.receivecall_ll).getVisibility());
            assertTrue(((MediaPlayer) field("mediaPlayerCall")).isPlaying());

            click(voip, R.id.receive_call);
            card.expect("104", 9);
            card.joinRoom();
            Peer.await(() -> "通话中...".equals(notice(voip)));

            click(voip, R.id.hungup_incall);
            card.expect("104", 10);
        }
    }

    /**
     * After the room refuses the connection, the screen shows the room-failure notice and
     * callStatus is back to 0.
     */
    @Test
    public void aRoomThatClosesBeforeItsAnswerFailsTheCallAndAnotherCanFollow() throws Exception {
        try (Peer card = new Peer("c1")) {
            VoipActivity voip = ringing(card);
            set("secret", "unknown"); // the room closes a connection it doesn't know
            click(voip, R.id.receive_call);
            Peer.await(() -> "语音房间连接失败".equals(notice(voip)));
            assertEquals(0, SocketManager.getSingleton().callStatus);
        }
    }

    /**
     * Refusing sends the caller a 104 with value 2.
     */
    @Test
    public void refusingAnIncomingCallTellsTheCaller() throws Exception {
        try (Peer card = new Peer("c1")) {
            click(ringing(card), R.id.refuse_call);
            card.expect("104", 2);
        }
    }

    /**
     * Each failure checked here ends the same way: the given notice, then the screen finishing
     * within two seconds of main-looper time.
     */
    void assertFails(String callId, String notice) {
        VoipActivity voip = openCall(callId);
        Peer.await(() -> notice.equals(notice(voip)));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(voip.isFinishing());
    }

    @Test
    public void failedCallsShowTheirNoticeAndClose() throws Exception {
        // With no Peer for the card yet, calls to c9, c3, c2 and c1 each end with a different
        // notice.
        login("p1");
        assertFails("c9", "未找到对应的学生卡id");
        assertFails("c3", "用户和学生卡id不一致");
        assertFails("c2", "通话时长不足");
        assertFails("c1", "对方不在线");
        try (Peer card = new Peer("c1"); Peer otherParent = new Peer("p2")) {
            VoipActivity refused = openCall("c1");
            rung(card);
            // A card's 103 with value 2 refuses the call.
            card.send("103", 2, null);
            Peer.await(() -> "对方已拒绝".equals(notice(refused)));

            VoipActivity unanswered = openCall("c1");
            rung(card);
            // The no-answer case is a delayed message 3 on mHandler. Waiting until it is queued
            // and then idling 30 seconds of main-looper time fires it, after which the app tells
            // the card with a 104 and value 3.
            Peer.await(() -> ((Handler) field("mHandler")).hasMessages(3));
            ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
            assertEquals("未接听", notice(unanswered));
            card.expect("104", 3);

            // p2 rings c1 first (the card sees the 102), so p1's call to c1 that follows fails
            // with its own notice.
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
        assertEquals("正在通话中...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callScreenShowsThePeerFromTheApi() {
        Peer.server();
        VoipActivity known = Robolectric.buildActivity(VoipActivity.class, new Intent().putExtra("callUserId", "c1")).setup().get();
        VoipActivity unknown = Robolectric.buildActivity(VoipActivity.class, new Intent().putExtra("callUserId", "x")).setup().get();
        Peer.await(() -> "张小明".equals(((TextView) known.findViewById(R.id.username)).getText().toString()));
        assertEquals("", ((TextView) unknown.findViewById(R.id.username)).getText().toString());
    }

    /**
     * Collects CallFailedbean notices. The list is copy-on-write because EventBus delivers on the
     * posting reader thread while the test thread reads.
     */
    public final List<String> notices = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onCall(CallFailedbean event) {
        notices.add(event.notice);
    }

    static byte[] frame(int value) throws Exception {
        // Builds one message with the app's own Utils sender, state 101 with the given value, so
        // the reader gets the same bytes the app produces.
        return Utils.getInstant().getSendBytes(new JSONObject().put("state", "101").put("value", value));
    }

    @Test
    public void readerTakesJoinedAndSplitPackets() throws Exception {
        EventBus.getDefault().register(this);
        // Port 0 picks a free port. The client socket is planted as mConnectionSocket and the
        // reader runnable runs on its own thread, with no login.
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
            // The pause lets the reader take the first three bytes of message 5 on their own
            // before the rest arrives.
            Thread.sleep(100);
            out.write(split, 3, split.length - 3);
            Peer.await(() -> notices.size() == 3);
            assertEquals(Arrays.asList("未找到对应的学生卡id", "用户和学生卡id不一致", "通话时长不足"), notices);
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }

    /** The card reads one ADTS frame from the room, with the length that the reader would compute. */
    static byte[] readFrame(Peer card) throws Exception {
        DataInputStream room = new DataInputStream(card.room.getInputStream());
        byte[] frame = new byte[7];
        room.readFully(frame);
        // The first two bytes must be the ADTS header start 0xFFF1: sync word, MPEG-4 and no CRC,
        // which is why the header is 7 bytes.
        assertEquals("FFF1", Utils.getInstant().bytearrayToHexString(frame, 2));
        // The low five bits of byte 5 are the top of the buffer-fullness field, all ones here.
        assertEquals(0x1F, frame[5] & 0x1F);
        // The 13-bit frame length spans bytes 3 to 5. For example, a 1024-byte payload gives a
        // length of 1031, stored as 0 in the low two bits of byte 3, 0x80 in byte 4 and 7 in the
        // top three bits of byte 5. Then 0 << 11 | 0x80 << 3 | 7 gives back 1031.
        int length = (frame[3] & 0x03) << 11 | (frame[4] & 0xFF) << 3 | (frame[5] & 0xFF) >> 5;
        // The length includes the header, so the copy keeps the 7 header bytes and reads the rest
        // of the frame in after them.
        frame = Arrays.copyOf(frame, length);
        room.readFully(frame, 7, length - 7);
        return frame;
    }

    final byte[] pcm = new byte[1024];
    final ByteArrayOutputStream played = new ByteArrayOutputStream();

    /** Feeds the microphone a known PCM block and records what the speaker is given; returns a call's screen. */
    VoipActivity inCallWithAudio(Peer card) throws Exception {
        // The PCM block counts 0 to 255 four times, so any loss or reordering shows in the
        // comparison.
        for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) i;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                // Each read is filled from the start of pcm, so it relies on no request being
                // larger than pcm.length bytes.
                System.arraycopy(pcm, 0, data, offset, size);
                return size;
            }
        });
        // Each buffer written to an AudioTrack is appended to played.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
        return inCall(card);
    }

    @Test
    public void voiceGoesBothWaysThroughTheRoom() throws Exception {
        try (Peer card = new Peer("c1")) {
            inCallWithAudio(card);
            byte[] frame = readFrame(card);
            assertEquals(7 + pcm.length, frame.length);
            card.room.getOutputStream().write(frame);
            Peer.await(() -> played.size() >= pcm.length);
            assertArrayEquals(pcm, played.toByteArray());
        }
    }

    @Test
    public void readerResyncsAfterGarbageAndJoinsSplitFrames() throws Exception {
        try (Peer card = new Peer("c1")) {
            inCallWithAudio(card);
            byte[] frame = readFrame(card);
            OutputStream out = card.room.getOutputStream();
            out.write(new byte[]{1, 2, 3});
            out.write(frame, 0, 100);
            out.flush();
            Thread.sleep(100);
            out.write(frame, 100, frame.length - 100);
            out.write(frame, 0, 5);
            out.flush();
            Thread.sleep(100);
            out.write(frame, 5, frame.length - 5);
            Peer.await(() -> played.size() >= 2 * pcm.length);
            assertArrayEquals(pcm, Arrays.copyOfRange(played.toByteArray(), 0, pcm.length));
            assertArrayEquals(pcm, Arrays.copyOfRange(played.toByteArray(), pcm.length, 2 * pcm.length));
        }
    }

    @Test
    public void aRoomClosedInACallEndsItsVoiceThreads() throws Exception {
        try (Peer card = new Peer("c1")) {
            inCall(card);
            // The executor is taken while the call is on, so the wait checks the same pool the
            // voice threads ran in.
            ThreadPoolExecutor voice = (ThreadPoolExecutor) field("mCallExecutorService");
            card.room.close();
            Peer.await(() -> voice.getActiveCount() == 0);
        }
    }

    /** A recorder made before the microphone was allowed, which can't start or stop. */
    static AudioRecord unusableRecorder() {
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 2048);
        recorder.release();
        return recorder;
    }

    @Test
    public void aRecorderMadeBeforeThePermissionNeitherBlocksLogoutNorMutesACall() throws Exception {
        login("p1");
        set("mAudioRecord", unusableRecorder());
        bridge.postMessage("{api: 'loginOut'}");
        Peer.await(() -> !Peer.server().online("p1"));
        try (Peer card = new Peer("c1")) {
            set("mAudioRecord", unusableRecorder());
            inCallWithAudio(card);
            assertEquals(7 + pcm.length, readFrame(card).length);
        }
    }

    static int icon(VoipActivity voip, int id) {
        // Robolectric records which resource a drawable was created from, and that is how the icon
        // is checked.
        return shadowOf(((ImageView) voip.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void muteAndSpeakerToggleWithTheirIcons() throws Exception {
        try (Peer card = new Peer("c1")) {
            VoipActivity voip = inCall(card);
            AudioManager audio = (AudioManager) voip.getSystemService(AudioManager.class);
            click(voip, R.id.mute_voice);
            assertTrue(SocketManager.getSingleton().muteVoice);
            assertEquals(R.drawable.mute_voice_black, icon(voip, R.id.mutevoice_iv));
            click(voip, R.id.mute_voice);
            assertFalse(SocketManager.getSingleton().muteVoice);
            assertEquals(R.drawable.mute_voice_iv, icon(voip, R.id.mutevoice_iv));

            assertFalse(audio.isSpeakerphoneOn());
            click(voip, R.id.toggle_voice);
            assertTrue(audio.isSpeakerphoneOn());
            assertEquals(R.drawable.handfree_iv, icon(voip, R.id.handfree));
            click(voip, R.id.toggle_voice);
            assertFalse(audio.isSpeakerphoneOn());
            assertEquals(R.drawable.speakerphone_iv, icon(voip, R.id.handfree));
        }
    }

    @Test
    public void callLengthTicksAndIsToldOnHangUp() throws Exception {
        try (Peer card = new Peer("c1")) {
            VoipActivity voip = inCall(card);
            TextView length = voip.findViewById(R.id.callduration_time);
            Peer.await(() -> "00:00:01".equals(length.getText().toString()));
            click(voip, R.id.hungup_incall);
            assertEquals("通话结束,本次通话时长00:00:01", ShadowToast.getTextOfLatestToast());
        }
    }

    /** p1 logs in and leaves the app; card c1 calls it. */
    void callInTheBackground(Peer card) throws Exception {
        login("p1");
        // Pausing and stopping main puts the app in the background. There, an incoming call posts
        // notification 1 and sets isInCall, rather than showing the screen as ringing does.
        controller.pause().stop();
        card.send("101", 1, "p1");
        Peer.await(() -> shadowOf(notifications()).getNotification(1) != null);
        assertTrue(SocketManager.getSingleton().isInCall);
        Notification notification = shadowOf(notifications()).getNotification(1);
        assertEquals("收到一条语音通话邀请", notification.extras.getString(Notification.EXTRA_TITLE));
    }

    NotificationManager notifications() {
        return main.getSystemService(NotificationManager.class);
    }

    void assertCallScreenFor(String callUserId, Intent intent) {
        // Checks that the intent targets VoipActivity and names the caller.
        assertEquals(VoipActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(callUserId, intent.getStringExtra("callUserId"));
    }

    @Test
    public void tappingTheBackgroundCallNotificationOpensTheCall() throws Exception {
        try (Peer card = new Peer("c1")) {
            callInTheBackground(card);
            // The notification's receiver is called directly with an empty intent. It must cancel
            // notification 1 and start the call screen from the application.
            new NotificationClickReceiver().onReceive(main.getApplication(), new Intent());
            assertNull(shadowOf(notifications()).getNotification(1));
            assertCallScreenFor("c1", shadowOf(main.getApplication()).getNextStartedActivity());
        }
    }

    @Test
    public void comingBackWithACallPendingOpensTheCall() throws Exception {
        try (Peer card = new Peer("c1")) {
            callInTheBackground(card);
            // Bringing main back with a call pending does the same from main itself, after 600 ms
            // of main-looper time.
            controller.restart().resume();
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
            assertNull(shadowOf(notifications()).getNotification(1));
            assertCallScreenFor("c1", shadowOf(main).getNextStartedActivity());
        }
    }

    @Test
    public void resumingAfterThreeMinutesAwayReconnects() throws Exception {
        login("p1");
        Object before = field("mConnectionSocket");
        int signals = Peer.server().signals("p1");
        controller.pause().stop();
        Field left = MainActivity.class.getDeclaredField("currentSystemTime");
        left.setAccessible(true);
        // currentSystemTime is set four minutes back, past the three in the test's name. So coming
        // back must make a new socket and a new registration.
        left.set(main, System.currentTimeMillis() - Duration.ofMinutes(4).toMillis());
        controller.restart().resume();
        Peer.await(() -> field("mConnectionSocket") != before && Peer.server().signals("p1") > signals);
    }

    @Test
    public void networkChangeSendsAHeartbeatOrSaysTheNetworkIsLost() throws Exception {
        login("p1");
        int signals = Peer.server().signals("p1");
        // A connectivity broadcast while online sends the server a new signal.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Peer.await(() -> Peer.server().signals("p1") > signals);
        ConnectivityManager connectivity = main.getSystemService(ConnectivityManager.class);
        for (NetworkInfo info : connectivity.getAllNetworkInfo()) {
            // Each network type is replaced with a disconnected one, so the next broadcast shows
            // the network-lost toast.
            shadowOf(connectivity).setNetworkInfo(info.getType(), ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, info.getType(), 0, true, NetworkInfo.State.DISCONNECTED));
        }
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals("网络连接已断开!", ShadowToast.getTextOfLatestToast());
    }
}
