/*
 * Wraps a full-screen Dialog that shows a single hint text and swallows the back key; it is a
 * plain class, not an Activity. initLoginingDlg first closes any dialog it already holds, then
 * builds a new one bound to the given activity. showLoginingDlg displays it only while that
 * activity is not finishing. closeLoginingDlg dismisses it and drops the reference, so each later
 * show needs a new init.
 */
package com.example.seh.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.example.seh.R;

public class WaitHintActivity {
	private Activity mParentActivity = null;
	private Dialog mWaitHintDlg = null;	
	private TextView viewHint = null;
	
	/**
	 * Ignores null or empty text and does nothing before the first init.
	 */
	public void SetHintText(String strHint) {
		if (null == viewHint || null == strHint || strHint.isEmpty())
			return;
		viewHint.setText(strHint);
	}

	public void initLoginingDlg(Activity activity, String strHintText) {
		closeLoginingDlg();
		// The earlier dialog is already closed here, so returning leaves no dialog and a later
		// show does nothing.
		if (activity.isFinishing())
			return;
		
		mParentActivity = activity;
		mWaitHintDlg = new Dialog(mParentActivity, R.style.WaitHintDlg);
		mWaitHintDlg.setContentView(R.layout.activity_waithint);
		mWaitHintDlg.setCancelable(true);
		mWaitHintDlg.setCanceledOnTouchOutside(false);
		
		WindowManager.LayoutParams lp = mWaitHintDlg.getWindow().getAttributes();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		mParentActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics); 
		int nWindowWidth = displayMetrics.widthPixels;
		int nWindowHeight = displayMetrics.heightPixels;
		int nDialogHeight = (int) mParentActivity.getResources().getDimension(R.dimen.loginingdlg_height); 
		mParentActivity.getResources().getDimension(R.dimen.loginingdlg_lr_margin); 
		int nDialogVerticalMargin = (int) mParentActivity.getResources().getDimension(R.dimen.loginingdlg_top_margin); 
		// Example: window height 1920, dialog height 400 and top margin 100 give -(1520)/2 + 100 =
		// -660.
		lp.y = -(nWindowHeight - nDialogHeight) / 2 + nDialogVerticalMargin;
		lp.width = nWindowWidth;
		lp.height = nWindowHeight;

		viewHint = mWaitHintDlg.findViewById(R.id.wait_hint);
		viewHint.setText(strHintText);
		int nFontSizeIncrement = ConfigLocal.getInstance(activity).nFontSizeIncrement;
		// The base size of 30 plus the local increment, in the scaled units that
		// setTextSize(float) uses.
		viewHint.setTextSize(nFontSizeIncrement + 30);

		mWaitHintDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {// 屏蔽返回键
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						// Consuming the back key keeps the dialog open even though it is marked
						// cancelable; other keys get default handling.
						if (KeyEvent.KEYCODE_BACK == keyCode) {
							return true;
						}
						return false;
					}
				});
	}

	public void showLoginingDlg() {
		if (mWaitHintDlg == null || mParentActivity == null
				|| mParentActivity.isFinishing()) {
			return;
		}
		if (!mWaitHintDlg.isShowing()) {
			mWaitHintDlg.show();
		}
	}

	public void closeLoginingDlg() {
		// dismiss can throw IllegalArgumentException when the dialog's window is no longer
		// attached, so the exception is caught and printed.
		try {
			if (mWaitHintDlg != null && mWaitHintDlg.isShowing()) {
				mWaitHintDlg.dismiss();
			}
			mWaitHintDlg = null;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
}
