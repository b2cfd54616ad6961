package com.ralritor.smartschool;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.ralritor.smartschool.ui.MainActivity;
import com.ralritor.smartschool.ui.SplashActivity;

import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.SchoolServer;

/**
 * The app's start under Robolectric, its host: MyApplication, then the launcher's intent to SplashActivity,
 * through to MainActivity, printing the screen it reaches; the school's stub servers start first. Run by the
 * README's start command, not by the suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * The device's part that Robolectric lacks: the raw sounds can play (reported a minute long, as the
     * shadow player's looping spins the main looper on very short ones), an AAC codec (a stand-in transform:
     * the encoder inverts each PCM byte, the decoder drops the ADTS header and inverts back), and the user
     * allows the permissions.
     */
    public static void device() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(10240, 10240, (in, out) -> {
            while (in.hasRemaining()) out.put((byte) ~in.get());
        }));
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(10240, 10240, (in, out) -> {
            in.position(in.position() + 7);
            while (in.hasRemaining()) out.put((byte) ~in.get());
        }));
        shadowOf(MyApplication.getApp()).grantPermissions("android.permission.READ_PHONE_STATE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO");
    }

    /** Starts the app as the launcher does; returns the MainActivity that the splash opens, the splash gone. */
    public static ActivityController<MainActivity> launch() {
        device();
        MyApplication app = MyApplication.getApp();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity.class);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        splash.pause().stop().destroy();
        return main;
    }

    public static WebView webView(MainActivity activity) {
        return (WebView) ((LinearLayout) activity.findViewById(R.id.webView_ll)).getChildAt(0);
    }

    @Test
    public void start() throws Exception {
        SchoolServer.start(Paths.get("stubs"));
        MainActivity main = launch().get();
        System.out.println("screen: " + main.getClass().getName() + ", page: " + shadowOf(webView(main)).getLastLoadedUrl());
    }
}
