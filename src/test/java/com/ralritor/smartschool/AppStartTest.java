/*
 * Starts the app with AppStart.launch under Robolectric. It checks that MainActivity's WebView
 * last loaded the index page and exposes a FuncJavaScriptInterface named Androidfunc.
 */
package com.ralritor.smartschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.ralritor.smartschool.interfaces.FuncJavaScriptInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartReachesMainWithIndexPageAndBridge() {
        // launch runs through the splash screen to MainActivity; the WebView is the first child of
        // webView_ll.
        ShadowWebView web = shadowOf(AppStart.webView(AppStart.launch().get()));
        assertEquals("http://smartschool.example:8084/indexPage", web.getLastLoadedUrl());
        assertTrue(web.getJavascriptInterface("Androidfunc") instanceof FuncJavaScriptInterface);
    }
}
