/*
 * Sets the status bar colour on Lollipop and later. On older versions it returns without changing
 * anything.
 */
package com.example.seh.utils;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * 设置状态栏颜色（Android 5.0 及以上才支持）。
 */
public class StatusBarUtils {

	/**
	 * @param color 颜色值（如 Color.rgb(...)），不是资源ID；可在 super.onCreate 之前调用
	 */
	public static void setWindowStatusBarColor(Activity activity, int color) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			return;
		Window window = activity.getWindow();
		// Translucent status is cleared and system bar background drawing is enabled.
		// setStatusBarColor only takes visible effect with both in place.
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(color);
	}
}
