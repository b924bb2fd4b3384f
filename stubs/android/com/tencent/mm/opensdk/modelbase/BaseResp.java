// Stand-in for the WeChat OpenSDK's BaseResp: WeChat's answer to a request; errCode 0 = done,
// -2 = cancelled by the user; getType() tells the request kind (5 = payment).
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseResp {

	public int errCode;

	public abstract int getType();
}
