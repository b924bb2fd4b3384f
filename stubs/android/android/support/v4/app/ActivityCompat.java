// Stand-in for the newer support-v4's ActivityCompat: support-v4 r7 has a class of this name without
// the runtime permission statics; this source class takes its place (compiled classes come before the
// r7 jar on the classpath). Only the members the app calls, handed on to the framework's Activity.
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;
import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat {

	/**
	 * Below API 23 no result is reported, unlike the library's.
	 */
	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		// API 23 以下安装时已授予权限，无需申请
		if (Build.VERSION.SDK_INT >= 23) {
			activity.requestPermissions(permissions, requestCode);
		}
	}

	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
		if (Build.VERSION.SDK_INT >= 23) {
			return activity.shouldShowRequestPermissionRationale(permission);
		}
		return false;
	}
}
