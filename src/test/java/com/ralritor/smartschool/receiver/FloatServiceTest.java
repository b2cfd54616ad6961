/*
 * Robolectric tests of the floating call window. They cover how the call screen hands a call over
 * to FloatService on back, asking for overlay permission through a dialog and the settings result
 * when it is missing. They also cover how the service's window is placed, dragged, remembered,
 * relabelled by call events and tapped. Each test starts from fresh SocketManager and EventBus
 * singletons and a newly launched app. The tests then steer behaviour through SocketManager's
 * callStatus, Robolectric shadows and touch events sent to the window's view.
 */
package com.ralritor.smartschool.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.ralritor.smartschool.AppStart;
import com.ralritor.smartschool.Peer;
import com.ralritor.smartschool.R;
import com.ralritor.smartschool.bean.CallFailedbean;
import com.ralritor.smartschool.common.utils.CommonUtils;
import com.ralritor.smartschool.common.utils.SpUtils;
import com.ralritor.smartschool.socket.SocketManager;
import com.ralritor.smartschool.ui.VoipActivity;
import com.ralritor.smartschool.widget.dialog.CSDDialogwithBtn;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class FloatServiceTest {
    Application app;

    @Before
    public void setUp() throws Exception {
        // Must run before the launch, or the previous test's SocketManager, with its call state
        // and threads, and EventBus's subscribers would carry over into this application.
        Peer.resetSingletons();
        app = AppStart.launch().get().getApplication();
    }

    VoipActivity callScreen(int status) {
        // Set before the activity is built, so the screen starts in that call state; the tests use
        // 3 for a call in progress and 2 for a ringing call.
        SocketManager.getSingleton().callStatus = status;
        return Robolectric.buildActivity(VoipActivity.class, new Intent().putExtra("callUserId", "c1")).setup().get();
    }

    void assertFloatServiceStarted() {
        // Takes the next service from the shadow's queue of started services, so each assertion
        // consumes one start.
        assertEquals(FloatService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void backWithOverlayPermissionLeavesTheCallForTheWindow() {
        ShadowSettings.setCanDrawOverlays(true);
        VoipActivity voip = callScreen(3);
        voip.onBackPressed();
        assertTrue(voip.isFinishing());
        assertFloatServiceStarted();
    }

    @Test
    public void backWithoutOverlayPermissionAsksForItAndBackWhileRingingStays() {
        // Overlays are not allowed here, so back must keep the screen open and show the dialog
        // asking for the permission.
        VoipActivity voip = callScreen(3);
        voip.onBackPressed();
        assertFalse(voip.isFinishing());
        CSDDialogwithBtn dialog = (CSDDialogwithBtn) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_ok).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(voip).getNextStartedActivityForResult();
        // The permission screen is opened for result under 1002; the result delivered below comes
        // back under the same request.
        assertEquals(1002, settings.requestCode);

        ShadowSettings.setCanDrawOverlays(true);
        // Granting the permission before delivering RESULT_OK stands for a return from settings
        // with the permission given, which finishes the call screen and starts the window.
        shadowOf(voip).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertTrue(voip.isFinishing());
        assertFloatServiceStarted();

        // While ringing, back does nothing even though overlays are now allowed.
        VoipActivity ringing = callScreen(2);
        ringing.onBackPressed();
        assertFalse(ringing.isFinishing());
    }

    static void touch(FloatService service, int action, float x, float y) {
        // Down and event times and the meta state are 0; a freshly obtained event has raw
        // coordinates equal to x and y, so drags here measure plain offsets.
        service.floatBall.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void windowShowsAtItsPlaceMovesAndFollowsTheCall() {
        FloatService service = Robolectric.buildService(FloatService.class).create().get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("正在通话", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, service.floatBallParams.type);
        // With no FloatBallX saved yet, the window starts 16 dp from the left edge.
        assertEquals(CommonUtils.dp2px(service, 16), service.floatBallParams.x);

        touch(service, MotionEvent.ACTION_DOWN, 10, 10);
        touch(service, MotionEvent.ACTION_MOVE, 200, 300);
        touch(service, MotionEvent.ACTION_UP, 200, 300);
        // The expected 190 is the move's 200 less the 10 where the press began; the release stores
        // it in the app's preferences.
        assertEquals(190, SpUtils.getInstance(service, "zhishuixiaoyuan").getInt("FloatBallX", 0));
        service.onDestroy();
        // A new service reads the saved 190 back, so the place survives the window being
        // destroyed.
        assertEquals(190, Robolectric.buildService(FloatService.class).create().get().floatBallParams.x);

        service.onEventMainThread(new CallFailedbean(9));
        assertEquals("通话中", service.floatview_soundTv.getText().toString());
        service.onEventMainThread(new CallFailedbean(8));
        assertEquals("通话结束", service.floatview_soundTv.getText().toString());
        // The service stops itself only after a delay once the call ends, so the looper is
        // advanced a second before checking.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void tapsOnTheWindowReopenTheCallOrHangUp() {
        SocketManager.getSingleton().setData("c1", "张小明");
        FloatService left = Robolectric.buildService(FloatService.class).create().get();
        // A press and release at one point with no move count as a tap; 20 px in, it lands on the
        // part that reopens the call screen.
        touch(left, MotionEvent.ACTION_DOWN, 20, 10);
        touch(left, MotionEvent.ACTION_UP, 20, 10);
        Intent call = shadowOf(left).getNextStartedActivity();
        assertEquals("c1", call.getStringExtra("callUserId"));
        assertEquals("张小明", call.getStringExtra("callUserName"));
        // Reopening the call screen also closes the window.
        assertTrue(shadowOf(left).isStoppedBySelf());

        SocketManager.getSingleton().callStatus = 3;
        FloatService right = Robolectric.buildService(FloatService.class).create().get();
        // 120 dp in, the tap lands on the hang-up part; with status 3 it ends the call, leaving
        // status 0, and the window stops itself.
        touch(right, MotionEvent.ACTION_DOWN, CommonUtils.dp2px(right, 120), 10);
        touch(right, MotionEvent.ACTION_UP, CommonUtils.dp2px(right, 120), 10);
        assertEquals(0, SocketManager.getSingleton().callStatus);
        assertTrue(shadowOf(right).isStoppedBySelf());
    }
}
