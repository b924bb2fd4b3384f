// Stand-in for the share/sign-in SDK's PlatformDb: the signed-in user of one platform. The stand-in
// sign-in always gives the same local test user per platform ("<platform>-user"); it has no picture
// (icon is an empty string).
package cn.sharesdk.framework;

import java.util.HashMap;

public class PlatformDb {

	private final HashMap<String, String> mapUser = new HashMap<>();

	synchronized void signIn(String platformName) {
		String strId = platformName + "-user";
		mapUser.put("userID", strId);
		mapUser.put("nickname", platformName + " user");
		mapUser.put("icon", "");
		mapUser.put("unionid", strId);
	}

	synchronized void clear() {
		mapUser.clear();
	}

	public synchronized String get(String key) {
		return mapUser.get(key);
	}

	public String getUserId() {
		return get("userID");
	}

	public String getUserName() {
		return get("nickname");
	}

	public String getUserIcon() {
		return get("icon");
	}
}
