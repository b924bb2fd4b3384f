// Stand-in for the share/sign-in SDK's QQ platform class: only its name is used.
package cn.sharesdk.tencent.qq;

public class QQ {
	public static final String NAME = "QQ";
}
