/*
 * Keeps one static WaitHintActivity, created on first init, so every caller shares one wait
 * dialog; show and close do nothing before that first init.
 */
package com.example.seh.utils;

import android.app.Activity;

public class WaitHintSingleActivity {
	private static WaitHintActivity mWaitHintDlg = null;	

	public static void initLoginingDlg(Activity activity, String strHintText) {
		if (null == mWaitHintDlg)
			mWaitHintDlg = new WaitHintActivity();
		mWaitHintDlg.initLoginingDlg(activity, strHintText);
	}

	public static void showLoginingDlg() {
		if (null == mWaitHintDlg)
			return;
		mWaitHintDlg.showLoginingDlg();
	}

	public static void closeLoginingDlg() {
		if (null == mWaitHintDlg)
			return;
		mWaitHintDlg.closeLoginingDlg();
	}
}
