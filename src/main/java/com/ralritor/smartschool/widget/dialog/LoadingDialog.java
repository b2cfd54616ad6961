/*
 * Provides a loading dialog that inflates its own layout and turns off closing by outside taps.
 * The static showDialog factory builds one with the loading style and stores it in a shared field.
 * Showing the dialog is left to the caller.
 */
package com.ralritor.smartschool.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ralritor.smartschool.R;

public class LoadingDialog extends Dialog
{
	private   Context context = null ;
	/**
	 * Shared by all instances; each showDialog call replaces it, and it keeps the last dialog and
	 * its context after dismissal.
	 */
	private static LoadingDialog dialog;
    private ProgressBar ivProgress;
	private ImageView loadIv ;
	
	public LoadingDialog(Context context) {
		super(context);
		this.context = context;
	}
	
	public LoadingDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	/**
	 * Only builds the dialog; the caller must still call show().
	 */
	public static  LoadingDialog showDialog(Context context) {
		dialog = new LoadingDialog(context, R.style.loading_dialog_style);
		return dialog;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.loading_dialog_layout);
				initView();
	}

	private void initView() {
		setCanceledOnTouchOutside(false);
		// the static instance is only set when created through showDialog
		if (dialog != null)
			dialog.setCanceledOnTouchOutside(false);
	}





	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

	   }

	
}
