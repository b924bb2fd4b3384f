/*
 * Receives login and share outcomes from Share, on Share's handler thread.
 */
package com.example.seh.common;

public interface ShareCallback {
	public boolean Complete(String platName, String figureUrl);
	public boolean Error(String platName, String errMsg);
	public boolean Retry(String platName, String errMsg);
	public boolean Cannel();
}
