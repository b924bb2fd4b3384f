/*
 * Callbacks a network layer invokes for connection, login, logout and received messages.
 */
package com.example.seh.net;

public interface NetCallback {
	
	void OnConnect(boolean bConnected);
	
	void OnDisconnect();
	
	void OnLogin(int resultValue);
	
	void OnLogout();
	
	void OnRecvMsg(int netPktSn, int code, String content);
}
