// Stand-in for the share/sign-in SDK's Wechat platform class: only its name is used.
package cn.sharesdk.wechat.friends;

public class Wechat {
	public static final String NAME = "Wechat";
}
