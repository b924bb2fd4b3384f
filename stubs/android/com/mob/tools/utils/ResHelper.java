// Stand-in for the share SDK's ResHelper: looks up the app's drawable id by resource name (0 if none).
package com.mob.tools.utils;

import android.content.Context;

public class ResHelper {

	public static int getBitmapRes(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}
}
