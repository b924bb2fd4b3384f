// Stand-in for the Alipay SDK's PayTask (billing service, not rebuilt here): payV2 answers at once
// "6001" (not paid, cancelled by the user) unless a test has called setNextResultStatus("9000") (or
// another status) before; that setting is used by the next payment only.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

	private static final String STATUS_USER_CANCEL = "6001";
	private static String strNextResultStatus = STATUS_USER_CANCEL;

	public PayTask(Activity activity) {
	}

	// 测试用: 下一次支付的 resultStatus ("9000" = 已支付), 用一次后恢复为未支付
	public static synchronized void setNextResultStatus(String resultStatus) {
		strNextResultStatus = resultStatus;
	}

	private static synchronized String takeNextResultStatus() {
		String strStatus = strNextResultStatus;
		strNextResultStatus = STATUS_USER_CANCEL;
		return strStatus;
	}

	public Map<String, String> payV2(String orderInfo, boolean showLoading) {
		String strStatus = takeNextResultStatus();
		String strMemo;
		if ("9000".equals(strStatus)) {
			strMemo = "支付成功";
		} else if (STATUS_USER_CANCEL.equals(strStatus)) {
			strMemo = "用户中途取消";
		} else {
			strMemo = "支付未完成";
		}
		Map<String, String> result = new HashMap<>();
		result.put("resultStatus", strStatus);
		result.put("memo", strMemo);
		// Empty even for 9000, unlike Alipay, which returns the signed payment result here.
		result.put("result", "");
		return result;
	}
}
