/*
 * Only API 21 and 22 get the fresh configuration context; other versions use the given context
 * unchanged. The swap is done in a static helper because the super call must come first.
 */
package com.ralritor.smartschool.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.webkit.WebView;

/**
 * Android 5.0/5.1 的 WebView 用应用的资源构建时会崩溃, 这里换用新的配置上下文
 */
public class LollipopFixedWebView extends WebView {

    public LollipopFixedWebView(Context context) {
        super(getFixedContext(context));
    }

    private static Context getFixedContext(Context context) {
        if (Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT < 23) {
            return context.createConfigurationContext(new Configuration());
        }
        return context;
    }
}
