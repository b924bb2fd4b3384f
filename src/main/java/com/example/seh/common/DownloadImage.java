/*
 * Tracks image-download requests handed to the shared TCP client. Each Download overload wraps the
 * given TopicItem or TopicOptData in a record and stores it under a fresh send sequence number. It
 * then queues the request with this instance's handler. When a download response arrives, the
 * handler drops the record stored under that number.
 */
package com.example.seh.common;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.example.seh.entity.TopicItem;
import com.example.seh.entity.TopicOptData;
import com.example.seh.net.MsgDefine;
import com.example.seh.net.TCPClient;

import java.util.HashMap;
import java.util.Map;

public class DownloadImage {

	public static final int STATE_DownloadNot = 0;
	public static final int STATE_DownloadIng = 1;
	public static final int STATE_DownloadFail= 2;
	public static final int STATE_DownloadSuccess = 3;
	
	/**
	 * Created lazily by getInstance, whose synchronization keeps two threads from each building an
	 * instance.
	 */
	private static DownloadImage single=null;
	
	private Map<Integer, DownloadImageInfo> mapDownloadImageInfo = null;
	
	public static synchronized DownloadImage getInstance() { 
		if (single == null) { 
			single = new DownloadImage(); 
		} 
		return single; 
	}

	/**
	 * Holds whichever target the request was for: one field is set and the other is left null.
	 */
	private class DownloadImageInfo {
		public TopicItem pItem;
		public TopicOptData pOptData;
		
	}
	
	public DownloadImage() {
		mapDownloadImageInfo = new HashMap<Integer, DownloadImageInfo>();	
	}

	public boolean Download(Context context, String url, TopicItem pItem) {
		DownloadImageInfo info = new DownloadImageInfo();
		
		info.pItem = pItem;
		info.pOptData = null;
		
		// The sequence number is both the map key and the value the handler later removes, so it
		// must be generated before the put and the send.
		int sn = TCPClient.getInstance().GenSendSN();
		
		mapDownloadImageInfo.put(sn, info);
		TCPClient.getInstance().addMsgToSendList(MsgDefine.MSG_Req_DownloadImage, sn, url, context, mHandler);
		
		return true;
	}

	public boolean Download(Context context, String url, TopicOptData pOptData) {
		DownloadImageInfo info = new DownloadImageInfo();
		
		info.pItem = null;
		info.pOptData = pOptData;
		
		
		int sn = TCPClient.getInstance().GenSendSN();
		mapDownloadImageInfo.put(sn, info);
		TCPClient.getInstance().addMsgToSendList(MsgDefine.MSG_Req_DownloadImage, sn, url, context, mHandler);
		
		return true;
	}
	
	/**
	 * The no-arg Handler constructor binds to the looper of the thread that creates the first
	 * instance, so that thread must have a looper.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MsgDefine.MSG_Resp_DownloadImage:
				// 下载结果暂不处理, 只释放此次下载的记录 (arg2 为请求的序号)
				mapDownloadImageInfo.remove(msg.arg2);
				break;
				
			}
	   }
	};
}
