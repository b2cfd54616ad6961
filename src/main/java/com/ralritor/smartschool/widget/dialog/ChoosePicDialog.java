/*
 * Shows a dialog pinned to the bottom of the screen at full display width, with two labelled
 * choices and a cancel entry. The constructor stores both labels, and onCreate inflates the
 * layout, fills and wires the views, then resizes the window. Tapping a choice passes its label
 * and a code (1 for top, 2 for bottom) to the registered listener, then dismisses. Cancel only
 * dismisses, and the back key and outside taps do nothing.
 */
package com.ralritor.smartschool.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralritor.smartschool.R;

public class ChoosePicDialog extends Dialog {
    private Context mContext;
    private TextView takePhoto;
    private TextView cancelChooosed;
    private TextView chooseImage;
    private OnChooseClickListener onNavClickListener;
    private String topText;
    private String bottomText;

    public ChoosePicDialog(Context context, String topText, String bottomText) {
        super(context, R.style.choose_card_dialog);
        this.mContext = context;
        this.topText = topText;
        this.bottomText = bottomText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_head_dialog);
        // initView must run before initData, since the click listeners are attached to the views
        // it looks up.
        initView();
        initData();
        //位置

        Window window = getWindow();

        Display d = window.getWindowManager().getDefaultDisplay();
        window.setGravity(Gravity.BOTTOM);

        WindowManager.LayoutParams lp = window.getAttributes();
        // Only the width is forced to the display's width; the height stays as the layout measures
        // it.
        lp.width = d.getWidth();

        window.setAttributes(lp);


    }

    private void initData() {
        takePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A listener is optional; with none registered the tap still closes the dialog.
                if (onNavClickListener != null)
                    onNavClickListener.onChoosedClick(topText, 1);//拍摄
                dismiss();
            }
        });
        chooseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onNavClickListener != null)
                    onNavClickListener.onChoosedClick(bottomText, 2);//从相册里选
                dismiss();
            }
        });

        cancelChooosed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();

            }
        });

    }

    private void initView() {
        takePhoto = findViewById(R.id.take_photo);
        chooseImage = findViewById(R.id.choose_image);
        cancelChooosed = findViewById(R.id.cencel_choosed);
        // Labels come only from the constructor, so they stay fixed for this dialog's life.
        takePhoto.setText(topText);
        chooseImage.setText(bottomText);
        // With back and outside taps disabled, the three entries are the only way to close the
        // dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public void setOnNavClickListener(OnChooseClickListener onNavClickListener) {
        this.onNavClickListener = onNavClickListener;
    }

    public interface OnChooseClickListener {
        /**
         * chooseItem is the tapped entry's label; position is 1 for the top entry and 2 for the
         * bottom one.
         */
        void onChoosedClick(String chooseItem, int position);
    }


}
