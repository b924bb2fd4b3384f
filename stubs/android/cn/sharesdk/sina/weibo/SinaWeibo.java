// Stand-in for the share/sign-in SDK's SinaWeibo platform class: only its name is used.
package cn.sharesdk.sina.weibo;

public class SinaWeibo {
	public static final String NAME = "SinaWeibo";
}
