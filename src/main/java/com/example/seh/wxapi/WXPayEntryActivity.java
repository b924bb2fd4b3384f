/*
 * Receives result intents from the WeChat SDK and hands them to IWXAPI.handleIntent, which calls
 * back onReq or onResp on this activity. onResp passes the payment errCode in arg1 to the Handler
 * kept in the AppData application object, then closes the screen.
 */
package com.example.seh.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.example.seh.entity.AppData;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付结果回调页(由微信在 AssociatorActivity 发起支付后打开)：把支付结果的 errCode
 * (0 成功，-2 取消)以消息 100023 (MSG_WechatPay_Finish) 发给 AssociatorActivity 登记的 Handler，然后关闭。
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	private IWXAPI api = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in line with the intent that was delivered again to this
		// running instance.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Handler handler = ((AppData) getApplication()).mAssociatorHandler;
		// With no handler registered, the result is dropped, but the screen still closes.
		if (handler != null) {
			Message msg = new Message();
			msg.what = 100023;
			msg.arg1 = resp.errCode;
			handler.sendMessage(msg);
		}
		finish();
	}
}
