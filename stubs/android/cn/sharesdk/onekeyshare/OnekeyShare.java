// Stand-in for the share SDK's OnekeyShare (the share service is not rebuilt here): show() shares
// locally. With a platform set it shares to it at once; without one it first lists the platforms to
// choose from (the SDK's share panel). The content goes through the ShareContentCustomizeCallback,
// then the callback gets onComplete with action 9 (share) on the main thread; the text shared last is readable
// through getLastText. Nothing is sent anywhere.
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

public class OnekeyShare {

	private static final int ACTION_SHARE = 9;
	private static final String[] arrPlatformNames = { "Wechat", "WechatMoments", "SinaWeibo", "QQ" };
	private static final String[] arrPlatformLabels = { "微信好友", "朋友圈", "新浪微博", "QQ好友" };

	private String strPlatform = null;
	private String strText = null;
	private String strImagePath = null;
	private PlatformActionListener callback = null;
	private ShareContentCustomizeCallback customizeCallback = null;
	private static String strLastText = null;

	// 最近一次分享出去的文本 (经 ShareContentCustomizeCallback 之后), 供测试读取
	public static String getLastText() {
		return strLastText;
	}

	public void setPlatform(String platform) {
		strPlatform = platform;
	}

	public void setText(String text) {
		strText = text;
	}

	public void setImagePath(String imagePath) {
		strImagePath = imagePath;
	}

	public void setCallback(PlatformActionListener cb) {
		callback = cb;
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback cb) {
		customizeCallback = cb;
	}

	// 以下设置只影响真实平台上的展示 (编辑页、主题、标题、链接), 本地分享不使用
	public void setSilent(boolean silent) {
	}

	public void setTheme(OnekeyShareTheme theme) {
	}

	public void disableSSOWhenAuthorize() {
	}

	public void setSite(String site) {
	}

	public void setTitle(String title) {
	}

	public void setTitleUrl(String titleUrl) {
	}

	public void setInstallUrl(String installUrl) {
	}

	public void setUrl(String url) {
	}

	public void setSiteUrl(String siteUrl) {
	}

	public void setComment(String comment) {
	}

	public void show(Context context) {
		if (strPlatform != null) {
			share(strPlatform);
			return;
		}
		// 未指定平台: 选择平台, 关闭列表则不分享
		new AlertDialog.Builder(context)
				.setItems(arrPlatformLabels, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						share(arrPlatformNames[which]);
					}
				})
				.show();
	}

	private void share(String platformName) {
		final Platform plat = ShareSDK.getPlatform(platformName);
		if (plat == null) {
			return;
		}
		Platform.ShareParams params = new Platform.ShareParams();
		params.setText(strText);
		params.setImagePath(strImagePath);
		if (customizeCallback != null) {
			customizeCallback.onShare(plat, params);
		}
		strLastText = params.getText();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onComplete(plat, ACTION_SHARE, new HashMap<String, Object>());
				}
			}
		});
	}
}
