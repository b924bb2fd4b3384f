// Stand-in for the share/sign-in SDK's WechatMoments platform class: only its name is used.
package cn.sharesdk.wechat.moments;

public class WechatMoments {
	public static final String NAME = "WechatMoments";
}
