// Stand-in for the newer support-v4's ContextCompat (support-v4 r7 has no such class): the runtime
// permission check, handed on to the framework.
package android.support.v4.content;

import android.content.Context;
import android.os.Build;
import android.os.Process;

public class ContextCompat {

	public static int checkSelfPermission(Context context, String permission) {
		if (Build.VERSION.SDK_INT >= 23) {
			return context.checkSelfPermission(permission);
		}
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}
}
