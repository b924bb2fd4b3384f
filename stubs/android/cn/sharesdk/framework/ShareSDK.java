// Stand-in for the share/sign-in SDK's ShareSDK (a remote service, not rebuilt here): hands out one
// Platform object per known platform name; unknown names answer null.
package cn.sharesdk.framework;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ShareSDK {

	private static final List<String> listNames = Arrays.asList("QQ", "SinaWeibo", "Wechat", "WechatMoments");
	private static final HashMap<String, Platform> mapPlatforms = new HashMap<>();

	public static synchronized Platform getPlatform(String name) {
		if (!listNames.contains(name)) {
			return null;
		}
		Platform plat = mapPlatforms.get(name);
		if (plat == null) {
			plat = new Platform(name);
			mapPlatforms.put(name, plat);
		}
		return plat;
	}
}
