// Stand-in for the share/sign-in SDK's Platform (the sign-in service is not rebuilt here): showUser
// signs in a local test user of this platform at once and reports it to the listener with action 8
// (user info) on the main thread; PlatformDb then answers that user.
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class Platform {

	static final int ACTION_USER_INFOR = 8;
	static final int ACTION_SHARE = 9;

	private final String strName;
	private final PlatformDb db = new PlatformDb();
	private PlatformActionListener listener = null;

	Platform(String name) {
		strName = name;
	}

	public String getName() {
		return strName;
	}

	// 清除已登录的账号
	public void removeAccount(boolean removeCookie) {
		db.clear();
	}

	// 本地替身没有客户端授权 (SSO), 设置无影响
	public void SSOSetting(boolean disable) {
	}

	public void setPlatformActionListener(PlatformActionListener l) {
		listener = l;
	}

	/**
	 * The account argument is ignored, and this always reports the stub's own test user.
	 */
	public void showUser(String account) {
		db.signIn(strName);
		final HashMap<String, Object> res = new HashMap<>();
		res.put("nickname", db.getUserName());
		if ("QQ".equals(strName)) {
			res.put("figureurl_qq_2", db.getUserIcon());
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onComplete(Platform.this, ACTION_USER_INFOR, res);
				}
			}
		});
	}

	public PlatformDb getDb() {
		return db;
	}

	public static class ShareParams {
		private String strText = null;
		private String strImagePath = null;

		public String getText() {
			return strText;
		}

		public void setText(String text) {
			strText = text;
		}

		public void setImagePath(String imagePath) {
			strImagePath = imagePath;
		}
	}
}
