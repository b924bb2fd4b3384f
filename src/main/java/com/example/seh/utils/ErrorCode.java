/*
 * Integer status codes, together with a lookup that turns a code into its Chinese message text.
 * Most codes run consecutively from 0 to 37, and one more sits at 10000. GetErrorCodeStr is the
 * only logic here. It is a plain switch over these constants, so every code needs both its
 * constant and a matching case.
 */
package com.example.seh.utils;

public class ErrorCode {

	/**
	 * At 10000 this sits far outside the consecutive 0–37 range, so it cannot clash with codes
	 * added after 37.
	 */
	public static final int ERR_ALREADY_LOGIN = 10000;
	/**
	 * Zero is the only code that means no error at all.
	 */
	public static final int ERR_NOERROR = 0; // 没有错误
	public static final int ERR_PARAMETER_ERROR = 1; // 参数错误
	public static final int ERR_SERVER_INTERNAL_ERROR = 2; // 服务器内部错误
	public static final int ERR_USER_NOT_REGISTER = 3;	// 用户未注册
	public static final int ERR_USER_PASSWD_ERROR = 4; // 用户名或密码错误
	public static final int ERR_LOGIN_TIMEOUT = 5; // 登录超时
	public static final int ERR_SEND_TIMEOUT = 6; // 发送超时
	public static final int ERR_NOT_LOGIN = 7; // 没有登录
	public static final int ERR_NOT_EXAMOVER = 8; // 没有历史真题
	public static final int ERR_NOT_FILE_EXIST = 9; // 文件不存在
	public static final int ERR_FILESIZE_ZERO = 10; // 文件大小为0
	public static final int ERR_MALLOC_FAIL = 11; // 分配内存失败
	public static final int ERR_NOT_TOPICS = 12; // 没有题目
	public static final int ERR_GENERATE_TOPICS_FAIL = 13; // 生成题失败
	public static final int ERR_OPERATEDB_FAIL = 14; // 操作数据库失败
	public static final int ERR_PARSE_XML_FAIL = 15; // 解析XML失败
	public static final int ERR_NOT_CHAPTERLIST = 16; // 没有章节列表
	public static final int ERR_USER_EXIST = 17; // 用户已经存在
	public static final int ERR_OLDPASSWD_ERROR = 18; // 旧密码与当前密码不一致
	public static final int ERR_NOT_ANSWERSHEET = 19; // 没有答题卡
	public static final int ERR_SEND_FAIL = 20; // 发送失败
	//21服务异常, 请重新登录
	public static final int ERR_ABNORMAL_RELOGIN = 21;
	//22不支持该支付类型
	public static final int ERR_NOT_PAYTYPE = 22;
	//23创建订单失败
	public static final int ERR_CREATEORDER_FAIL = 23;
	//24支付失败
	public static final int ERR_PAY_FAIL = 24;
	//25积分兑换成功
	public static final int ERR_PAY_INTEGRALREDEEM = 25;
	//26已经签到
	public static final int ERR_SIGNIN_ALREADY = 26;
	//27没有设备ID
	public static final int ERR_NOT_DEVICEID = 27;
	//28设备已经签到
	public static final int ERR_DEVICE_SIGNIN_ALREADY = 28;
	//29请更新到最新版本
	public static final int ERR_UPGRADE = 29;
	//30已经开通VIP会员
	public static final int ERR_VIP_ALREADY = 30;
	//31用户已经登录
	public static final int ERR_USER_LOGIN_OTHERDEVICE_ALREADY = 31;
	//32用户被禁用
	public static final int ERR_USER_DISABLE = 32;
	//33公钥密码，请重试
	public static final int ERR_PUBLIC_KEY_ERROR = 33;
	//34正在恢复数据，请稍后再试
	public static final int ERR_RECOVERDATAING = 34;
	//35邀请码不存在
	public static final int ERR_NOT_INVITATIONCODE_EXIST = 35;
	//36不能是自己的邀请码
	public static final int ERR_NOT_INVITATIONCODE_SELF = 36;
	//37余额不足
	public static final int ERR_NOT_SUFFICIENT_FUNDS = 37;


	/**
	 * Maps a code to its display text by switching over the constants above. Each case only
	 * overwrites the default string, so any value without a case, such as 38 or -1, keeps the
	 * fallback text. A code added to the constants but not given a case here shows the fallback
	 * message.
	 */
	public static String GetErrorCodeStr(int nErrorCode) {
		// Fallback text, returned unchanged for any code that no case below matches.
		String strErrorCode = "未知错误";
		switch (nErrorCode) {
			case ERR_ALREADY_LOGIN:
				strErrorCode = "已经登录";
				break;
			case ERR_NOERROR:
				strErrorCode = "没有错误";
				break;
			case ERR_PARAMETER_ERROR:
				strErrorCode = "参数错误";
				break;
			case ERR_SERVER_INTERNAL_ERROR:
				strErrorCode = "服务器内部错误";
				break;
			case ERR_USER_NOT_REGISTER:
				strErrorCode = "用户未注册";
				break;
			case ERR_USER_PASSWD_ERROR:
				strErrorCode = "用户名或密码错误";
				break;
			case ERR_LOGIN_TIMEOUT:
				strErrorCode = "登录超时";
				break;
			case ERR_SEND_TIMEOUT:
				strErrorCode = "发送超时";
				break;
			case ERR_NOT_LOGIN:
				strErrorCode = "没有登录";
				break;
			case ERR_NOT_EXAMOVER:
				strErrorCode = "没有历史真题";
				break;
			case ERR_NOT_FILE_EXIST:
				strErrorCode = "文件不存在";
				break;
			case ERR_FILESIZE_ZERO:
				strErrorCode = "文件大小为0";
				break;
			case ERR_MALLOC_FAIL:
				strErrorCode = "分配内存失败";
				break;
			case ERR_NOT_TOPICS:
				strErrorCode = "没有题目";
				break;
			case ERR_GENERATE_TOPICS_FAIL:
				strErrorCode = "生成题失败";
				break;
			case ERR_OPERATEDB_FAIL:
				strErrorCode = "操作数据库失败";
				break;
			case ERR_PARSE_XML_FAIL:
				strErrorCode = "解析XML失败";
				break;
			case ERR_NOT_CHAPTERLIST:
				strErrorCode = "没有章节列表";
				break;
			case ERR_USER_EXIST:
				strErrorCode = "用户已经存在";
				break;
			case ERR_OLDPASSWD_ERROR:
				strErrorCode = "旧密码与当前密码不一致";
				break;
			case ERR_NOT_ANSWERSHEET:
				strErrorCode = "没有答题卡";
				break;
			case ERR_SEND_FAIL:
				strErrorCode = "发送失败";
				break;
			case ERR_ABNORMAL_RELOGIN:
				strErrorCode = "服务异常, 请重新登录";
				break;
			case ERR_NOT_PAYTYPE:
				strErrorCode = "不支持该支付类型";
				break;
			case ERR_CREATEORDER_FAIL:
				strErrorCode = "创建订单失败";
				break;
			case ERR_PAY_FAIL:
				strErrorCode = "支付失败";
				break;
			// Code 25 maps to a success message, so a nonzero code is not by itself a failure.
			case ERR_PAY_INTEGRALREDEEM:
				strErrorCode = "积分兑换成功";
				break;
			case ERR_SIGNIN_ALREADY:
				strErrorCode = "已经签到";
				break;
			case ERR_NOT_DEVICEID:
				strErrorCode = "没有设备ID";
				break;
			case ERR_DEVICE_SIGNIN_ALREADY:
				strErrorCode = "设备已经签到";
				break;
			case ERR_UPGRADE:
				strErrorCode = "请更新到最新版本";
				break;
			case ERR_VIP_ALREADY:
				strErrorCode = "已经开通VIP会员";
				break;
			case ERR_USER_LOGIN_OTHERDEVICE_ALREADY:
				strErrorCode = "用户已经登录";
				break;
			case ERR_USER_DISABLE:
				strErrorCode = "用户被禁用";
				break;
			case ERR_PUBLIC_KEY_ERROR:
				strErrorCode = "公钥密码，请重试";
				break;
			case ERR_RECOVERDATAING:
				strErrorCode = "正在恢复数据, 请稍后再试";
				break;
			case ERR_NOT_INVITATIONCODE_EXIST:
				strErrorCode = "邀请码不存在";
				break;
			case ERR_NOT_INVITATIONCODE_SELF:
				strErrorCode = "不能是自己的邀请码";
				break;
			case ERR_NOT_SUFFICIENT_FUNDS:
				strErrorCode = "余额不足";
				break;
			// Unmatched codes fall through here and keep the fallback set before the switch.
			default:
				break;
		}
		return strErrorCode;
	}

}
