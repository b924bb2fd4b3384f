// Stand-in for the WeChat OpenSDK's IWXAPI: sends a request to WeChat; handleIntent reads WeChat's
// answer out of the intent that started the app's .wxapi callback activity.
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {
	boolean sendReq(BaseReq req);

	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
