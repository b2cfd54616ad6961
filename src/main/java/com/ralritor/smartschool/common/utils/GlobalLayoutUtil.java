/*
 * On every global layout, sets the height of the activity's first content child to the bottom of
 * the visible window area, so a shown soft keyboard shrinks the content.
 */
package com.ralritor.smartschool.common.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 透明状态栏下软键盘弹出时, 使内容高度适应可见区域
 */
public class GlobalLayoutUtil {
    private final View content;
    private int usableHeight;

    public GlobalLayoutUtil(Activity activity) {
        FrameLayout frame = activity.findViewById(android.R.id.content);
        content = frame.getChildAt(0);
        content.getViewTreeObserver().addOnGlobalLayoutListener(this::fitHeight);
    }

    private void fitHeight() {
        Rect visible = new Rect();
        content.getWindowVisibleDisplayFrame(visible);
        // the content starts under the transparent status bar, so it reaches to the frame's bottom
        int height = visible.bottom;
        // The equality check matters because requestLayout causes another global layout, which
        // would otherwise repeat the resize. Zero means no frame has been measured yet.
        if (height > 0 && height != usableHeight) {
            usableHeight = height;
            content.getLayoutParams().height = height;
            content.requestLayout();
        }
    }
}
