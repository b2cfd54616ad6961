/*
 * Shows short toasts at the bottom or centre of the screen. It uses the application context so the
 * toast does not keep a finishing activity alive.
 */
package com.ralritor.smartschool.common.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtils {

    public static void showToastBottom(Context context, String msg) {
        show(context, msg, Gravity.BOTTOM);
    }

    public static void showToastCenter(Context context, String msg) {
        show(context, msg, Gravity.CENTER);
    }

    private static void show(Context context, String msg, int gravity) {
        Toast toast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT);
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }
}
