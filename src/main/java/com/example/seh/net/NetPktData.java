/*
 * Serializable packet header holding a serial number, a fixed sync value and a length.
 */
package com.example.seh.net;

import java.io.Serializable;

@SuppressWarnings("serial")
public class NetPktData implements Serializable {
	int sn;
	int sync = 1414027345;
	int len;
	
	public NetPktData(int nSerialNumber, int nKeyCode) {
		this.sn = nSerialNumber;
	}
}
