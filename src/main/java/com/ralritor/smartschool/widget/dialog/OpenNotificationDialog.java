/*
 * Cancel dismisses the dialog; the OK action is left to the caller, which must set it through
 * setOkListener.
 */
package com.ralritor.smartschool.widget.dialog;

import android.content.Context;

/**
 * 提示打开通知权限
 */
public class OpenNotificationDialog extends CSDDialogwithBtn {

    public OpenNotificationDialog(Context context) {
        super(context, "开启通知", "通知未开启, 可能收不到来电与消息提醒, 是否去开启", "取消", "去开启", true, false);
        setCancelListener(v -> dismiss());
    }
}
