/*
 * Sets all texts and cancel rules at construction. The buttons do nothing until setCancelListener
 * or setOkListener attaches a handler, and neither setter dismisses the dialog on its own.
 */
package com.ralritor.smartschool.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ralritor.smartschool.R;

/**
 * 标题、内容、取消与确定按钮的对话框
 */
public class CSDDialogwithBtn extends Dialog {

    public CSDDialogwithBtn(Context context, String title, String content, String cancelText, String okText,
                            boolean cancelable, boolean canceledOnTouchOutside) {
        super(context, R.style.choose_card_dialog);
        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.dialog_with_btn);
        ((TextView) findViewById(R.id.dialog_title)).setText(title);
        ((TextView) findViewById(R.id.dialog_content)).setText(content);
        ((TextView) findViewById(R.id.dialog_cancel)).setText(cancelText);
        ((TextView) findViewById(R.id.dialog_ok)).setText(okText);
        setCancelable(cancelable);
        // With cancelable true and canceledOnTouchOutside false, back dismisses the dialog but a
        // tap outside does not.
        setCanceledOnTouchOutside(canceledOnTouchOutside);
    }

    public void setCancelListener(View.OnClickListener listener) {
        findViewById(R.id.dialog_cancel).setOnClickListener(listener);
    }

    public void setOkListener(View.OnClickListener listener) {
        findViewById(R.id.dialog_ok).setOnClickListener(listener);
    }
}
