// Stand-in for the WeChat OpenSDK's WXAPIFactory (WeChat pay is a billing service, not rebuilt here).
// sendReq of a PayReq answers at once, as WeChat would after paying: it starts the app's own
// <package>.wxapi.WXPayEntryActivity with the result, which handleIntent hands to onResp as a
// payment response (getType() 5). The result is -2 (not paid, cancelled) unless a test has called
// setNextPaymentResult(0) before; that setting is used by the next payment only.
package com.tencent.mm.opensdk.openapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;

public class WXAPIFactory {

	private static final int ERR_USER_CANCEL = -2;
	private static final int COMMAND_PAY_BY_WX = 5;
	private static final String EXTRA_PAY_ERRCODE = "_wxapi_payresp_errcode";

	private static int nNextPaymentResult = ERR_USER_CANCEL;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new WXAPI(context);
	}

	// 测试用: 下一次支付的结果 (0 = 已支付), 用一次后恢复为未支付
	public static synchronized void setNextPaymentResult(int errCode) {
		nNextPaymentResult = errCode;
	}

	private static synchronized int takeNextPaymentResult() {
		int nResult = nNextPaymentResult;
		nNextPaymentResult = ERR_USER_CANCEL;
		return nResult;
	}

	private static class WXAPI implements IWXAPI {

		private final Context context;

		WXAPI(Context context) {
			this.context = context;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			if (!(req instanceof PayReq)) {
				return false;
			}
			Intent intent = new Intent();
			intent.setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity");
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			intent.putExtra(EXTRA_PAY_ERRCODE, takeNextPaymentResult());
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				return false;
			}
			return true;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || !intent.hasExtra(EXTRA_PAY_ERRCODE)) {
				return false;
			}
			BaseResp resp = new BaseResp() {
				@Override
				public int getType() {
					return COMMAND_PAY_BY_WX;
				}
			};
			resp.errCode = intent.getIntExtra(EXTRA_PAY_ERRCODE, ERR_USER_CANCEL);
			handler.onResp(resp);
			return true;
		}
	}
}
