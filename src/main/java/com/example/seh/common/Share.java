/*
 * Wraps the ShareSDK one-key share UI and platform login, and reports results through one static
 * ShareCallback. The overloads that take a callback store it and reset the retry flag, then
 * delegate to the versions that do the work. The SDK listener turns each completed, failed or
 * cancelled action into a message on a static handler, which then calls the stored callback on
 * that handler's thread. Because the callback and flag are static, a new call replaces the
 * callback of one still in flight. Overloads without a callback keep whichever callback was stored
 * last.
 */
package com.example.seh.common;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.example.seh.net.MsgDefine;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class Share {
	
	/**
	 * Set on the first error, so the first failure calls Retry and any later one calls Error. The
	 * next call that passes a callback clears it again.
	 */
	private  static boolean bThirdPartyLoginFail; 
	/**
	 * Created when the class initializes, so it is bound to that thread's looper. The SDK listener
	 * posts messages here to reach that thread.
	 */
	private static Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			Object objs[];
			switch (msg.what) {
			case MsgDefine.MSG_ThirdPartyLogin_AUTH_COMPLETE:
				if( shareCB != null ) {
					// objs holds the platform name and, for QQ only, the avatar URL taken from the
					// login result; for other platforms the second element is null.
					objs = (Object[]) msg.obj;
					shareCB.Complete((String) objs[0], (String) objs[1]);
				}
				break;
				
			case MsgDefine.MSG_ThirdPartyLogin_AUTH_ERROR:
				objs = (Object[]) msg.obj;
				if( shareCB != null ) {
					// 第一次失败时重试，之后报告错误
					if( !bThirdPartyLoginFail ) {
						bThirdPartyLoginFail = true;
						shareCB.Retry((String) objs[0], (String) objs[1]);
					} else {
						shareCB.Error((String) objs[0], (String) objs[1]);
					}
				}
				break;
				
			case MsgDefine.MSG_ThirdPartyLogin_AUTH_CANCEL:
				if( shareCB != null ) {
					shareCB.Cannel();
				}
				break;
			}
		}		
	};
	
	
	private static ShareCallback shareCB = null;
	
	public static boolean ShareImage(Context context, String platform, String imagePath, boolean isSilent, ShareCallback cb) {
		
		shareCB = cb;
		bThirdPartyLoginFail = false;		
		
		return ShareImage(context, platform, imagePath, isSilent);
	}
	
	/**
	 * imagePath must not be null, since isEmpty is called on it; an empty path shares without an
	 * image.
	 */
	public static boolean ShareImage(Context context, String platform, String imagePath, boolean isSilent) {
		 
		OnekeyShare oks = new OnekeyShare();
		oks.setSilent(isSilent);
		if( platform != null) {
			// 指定要分享的平台名称
			oks.setPlatform(platform);
		}
		// 使用经典主题
		oks.setTheme(OnekeyShareTheme.CLASSIC);
		oks.disableSSOWhenAuthorize();
		if(!imagePath.isEmpty()){
			oks.setImagePath(imagePath);
		}
		oks.setSite("软件助手");

		oks.setCallback(GetPlatformActionListener());
		oks.show(context);		
		
		return true; 		
	}
	
	public static boolean ShareLink(Context context, String platform, String titleUrl, int requestCode, ShareCallback cb) {
		
		shareCB = cb;
		bThirdPartyLoginFail = false;
		
		// Delegates with an empty invite code, so the shared text gets no invite line.
		return ShareLink(context, platform, titleUrl, requestCode, "");
	}
	
	public static boolean ShareLink(Context context, String platform, String titleUrl, ShareCallback cb, String myInviteCode) {
		
		shareCB = cb;
		bThirdPartyLoginFail = false;
		
		return ShareLink(context, platform, titleUrl, 0, myInviteCode);
	}

	public static boolean ShareLink(Context context, String platform, String titleUrl, int requestCode, String myInviteCode) {
		
		OnekeyShare oks = new OnekeyShare();
		oks.setSilent(true);
		if( platform != null) {
			// 指定要分享的平台名称
			oks.setPlatform(platform);
		}
		// 使用经典主题
		oks.setTheme(OnekeyShareTheme.CLASSIC);
		oks.disableSSOWhenAuthorize();
		// 标题的内容
		oks.setTitle("软考助手");
		// 标题链接
		oks.setTitleUrl(titleUrl);
		
		String strInviteText = "";
		
		// For the code "AB12", the text starts with "我的邀请码: AB12, ..." and then the fixed
		// description. A null or empty code skips this line.
		if( myInviteCode != null && !myInviteCode.isEmpty() ) { 
			strInviteText =  myInviteCode + "";
			strInviteText = "我的邀请码: " + strInviteText + ", 我们一起去软考助手APP上去刷题吧!\r\n";
		}		
		// text是分享文本，所有平台都需要这个字段
		final String text = strInviteText + "软考助手APP为考生推荐软考各科目历年真题、模拟试题、高频考点、知识点练习等海量试题, 想刷题, 随意刷; 学练结合, 稳步提分, 零基础也能轻松拿证书。\r\n" +"下载地址: " + titleUrl;		
		oks.setText(text);	
	
		// 设置安装链接
		oks.setInstallUrl(titleUrl);
        // 使用传递信息链接
        oks.setUrl(titleUrl);
		// site 是分享此内容的网站名称
		oks.setSite("软件助手");
		// siteUrl是分享此内容的网站地址
		oks.setSiteUrl(titleUrl);
		oks.setComment("分享");
		// 设置分享事件回调
		oks.setCallback(GetPlatformActionListener());
		// 设置自定义的外部回调
		oks.setShareContentCustomizeCallback(GetShareContentCustomizeCallback());

		oks.show(context);
		
		return true;
	}
	
	
	private  static ShareContentCustomizeCallback GetShareContentCustomizeCallback() {
		
		return new ShareContentCustomizeCallback() {
			public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
				// Runs for the chosen platform just before sending. WeChat loses the image path,
				// while Tencent Weibo and QZone get a thank-you line with a timestamp that uses
				// hyphens in the time part too.
				if (platform.getName().equals("Wechat")) {
					// 微信分享时清空图片路径
					paramsToShare.setImagePath(""); 
				} else if (platform.getName().equals("TencentWeibo") 
							|| platform.getName().equals("QZone")) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US);
					paramsToShare.setText(paramsToShare.getText() + "\r\n感谢您在" + sdf.format(new Date()) + "的分享");
				}
			}
		};
	}
	
	public static boolean ThirdPartyLogin(Context context, String platformName,  boolean finishingRemovingAccount,  ShareCallback cb )
	{
		shareCB = cb;
		bThirdPartyLoginFail = false;
	
		return ThirdPartyLogin(context, platformName, finishingRemovingAccount);
	}
	
	/**
	 * Returns false without starting anything when the name is null or empty, or when the SDK has
	 * no such platform. Otherwise it returns true once the request starts, and the outcome arrives
	 * later through the listener.
	 */
	public static boolean ThirdPartyLogin(Context context, String platformName, boolean finishingRemovingAccount) 
	{
		if( platformName == null || platformName.isEmpty() ) {
			return false;
		}
		Platform plat = ShareSDK.getPlatform(platformName);
		if( plat == null) {
			return false;
		}
		// Clears the platform's saved authorization first when the caller asks for it.
		if( finishingRemovingAccount ) {
			plat.removeAccount(true);
		}

		

		plat.SSOSetting(false);
		// The listener must be set before showUser, which starts the request whose result it
		// receives.
		plat.setPlatformActionListener(GetPlatformActionListener());
		plat.showUser(null);
		return true;
	}
	
	private static PlatformActionListener GetPlatformActionListener()
	{
		return  new PlatformActionListener(){
			@Override 
			public void onCancel(Platform plat, int action)
			{
				// Only actions 8 and 9 are forwarded; each of these three callbacks ignores any
				// other action code.
				switch(action)
				{
					case 8:
					case 9:
					{
						mHandler.sendEmptyMessage(MsgDefine.MSG_ThirdPartyLogin_AUTH_CANCEL);
						break;
					}
				}

			}

			@Override 
			public void onComplete(Platform plat, int action, HashMap<String, Object> res)
			{
				switch(action)
				{
					case 8:
					case 9:
					{
						Message msg = new Message();
						msg.what = MsgDefine.MSG_ThirdPartyLogin_AUTH_COMPLETE;
						if(plat.getName().equals("QQ"))
						{
							msg.obj = new Object[]{plat.getName(), res.get("figureurl_qq_2")};
						}
						else
						{
							msg.obj = new Object[]{plat.getName(), null};
						}

						mHandler.sendMessage(msg);
						break;
					}
				}
				
			}

			@Override 
			public void onError(Platform plat, int action, Throwable t)
			{
				switch(action)
				{
					case 8:
					case 9:
					{
						// Detaches the listener from the platform once one of these actions fails.
						plat.setPlatformActionListener(null);
						Message msg = new Message();
						msg.what = MsgDefine.MSG_ThirdPartyLogin_AUTH_ERROR;
						msg.obj = new Object[]{plat.getName(), t.getMessage()};
						mHandler.sendMessage(msg);
					    break;
					}
				}

			}
		};
	}
	
}
