/*
 * Holds one outgoing request and gathers its reply. The message code, payload, reply Handler and
 * timing fields drive sending and retry. Received packets are appended as text, collected into a
 * byte stream after a 32-byte header, or written chunk by chunk into a temporary cache file for
 * image downloads. A download entity needs its serial number set before the first chunk, since the
 * temp file is named from it, and on the last chunk that file is renamed to the requested relative
 * path under the cache directory. ClearCache releases the file handle, temp file and buffers.
 */
package com.example.seh.net;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.example.seh.utils.ByteConver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class SendMsgEntity {
	private int sn;								//消息序号
	private int msg;							//消息码
	private byte[] bytes;				//消息内容
	private Handler mHandler;					//回调handler
	private long sendTimeMillis;				//发送时间
	private long sendTimeoutMillis; 			//发送超时时间
	/**
	 * Holds an absolute wall-clock deadline set by setSendDelayeMillis, not a duration; 0 means no
	 * delay.
	 */
	private long sendDelayedMillis;				//延迟重发-毫秒数
	
	
	//设置下载字段
	private String strDownloadFile = null;  	//下载类的相对路径地址
	private File fdDownloadFile = null;			//下载类的文件地址
	private RandomAccessFile downloadFile = null;//下载类的文件句柄
																	
	//设置宿主环境
	private Context context = null;
	//接收数据
	private String strRecvData = "";			//接收到的数据
	private int nRecvDataLen = 0;			//接收到的数据长度
	/**
	 * Binary reply body without packet headers, created on the first SaveRecvData(byte[]) call.
	 */
	private ByteArrayOutputStream outRecvData = null;
	
	
	/// 此构造函数用于普通消息请求
	public SendMsgEntity(int msg, byte[] data, Handler handler, int nTimeout){
		// The timeout is widened to long; sn stays 0 until setMsgSN is called.
		sendTimeoutMillis = nTimeout;
		sendDelayedMillis = 0;
		this.msg = msg;
		bytes = data;
		mHandler = handler;
		sendTimeMillis = 0;
		strRecvData = "";
		nRecvDataLen = 0;
		outRecvData = null;
	}
	
	/// 此构造函数用于图片下载
	public SendMsgEntity(int msg, String strImageFile, Context context, Handler handler, long nTimeout){
		sendTimeoutMillis = nTimeout;
		sendDelayedMillis = 0;
		this.msg = msg;
		strDownloadFile = strImageFile;
		// The request body is the file path encoded in the platform default charset.
		bytes = strImageFile.getBytes();
		this.context = context;
		mHandler = handler;
		sendTimeMillis = 0;
		strRecvData = "";
		nRecvDataLen = 0;
		outRecvData = null;
	}
	
	/**
	 * Shallow copy: the payload array, Handler, file handle and receive stream are shared, so
	 * ClearCache on either entity closes the stream and file the other still refers to.
	 */
	public SendMsgEntity(SendMsgEntity sme) {
		sn = sme.sn;
		msg = sme.msg;
		bytes = sme.bytes;
		mHandler = sme.mHandler;
		sendTimeMillis = sme.sendTimeMillis;
		sendTimeoutMillis = sme.sendTimeoutMillis;
		sendDelayedMillis = sme.sendDelayedMillis;
		strDownloadFile = sme.strDownloadFile;
		fdDownloadFile = sme.fdDownloadFile;
		downloadFile = sme.downloadFile;
		context = sme.context;
		strRecvData = sme.strRecvData;
		nRecvDataLen = sme.nRecvDataLen;
		outRecvData = sme.outRecvData;
	}
	
	public int getMsgSN(){
		return this.sn;
	}
	
	public void setMsgSN(int msgSN){
		this.sn = msgSN;
	}
	
	public long getSendTimeMillis(){
		return sendTimeMillis;
	}
	
	public void setSendTimeMillis(long sendTime){
		this.sendTimeMillis = sendTime;
	}
	
	public boolean isSend(){
		// Example: setSendDelayeMillis(500) at time 10000 stores 10500, so this returns false
		// until the clock passes 10500.
		return sendDelayedMillis == 0 || System.currentTimeMillis() > sendDelayedMillis;
	}
	
	public void setSendDelayeMillis(long nDelay){
		sendDelayedMillis = System.currentTimeMillis() + nDelay;
	}
	
	public void ClearCache(){
		delDownloadFileCache();
		
		// 清除数据
		nRecvDataLen = 0;
		strRecvData = null;
		
		try {
			if(outRecvData != null){
				outRecvData.close();
				outRecvData = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	private void delDownloadFileCache(){
		
		// The handle is closed before the file is deleted; if close throws, the handle stays set
		// but the file is still deleted.
		if(downloadFile != null){
			try {
				downloadFile.close();
				downloadFile = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if(fdDownloadFile != null){
			fdDownloadFile.delete();
			fdDownloadFile = null;
		}
	}
	
	public int getMsgCode() {
		return msg;
	}
	
	public void setMsgCode(int msgCode) {
		msg = msgCode;
	}
	
	public byte[] getBytes(){
		return bytes;
	}
	
	public Handler getHandler(){
		return mHandler;
	}
	
	public long getSendTimeoutMillis() {
		return sendTimeoutMillis;
	}
	
	//下载图片到本地
	public boolean DownloadImage(byte[] recvBuf) {
		
		//图片下载
    	int nPacketLen = ByteConver.bytesToInt(recvBuf, 32);
    	int nOffset = ByteConver.bytesToInt(recvBuf, 36);
    	int nFileLen = ByteConver.bytesToInt(recvBuf, 40);
    	
    	if(fdDownloadFile == null){
			// Named from sn, so entities sharing a serial number share one temp file; a failed
			// create is only logged.
			fdDownloadFile = new File(context.getCacheDir(), "temp_" + String.valueOf(sn));
	    	try {
	    		fdDownloadFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    	
    	//私有数据区从44开始：32(头部长度) + 4(包的大小) + 4(下载文件的偏移量) + 4(包的实体长度)
		try {
			if(downloadFile == null) {
				downloadFile = new RandomAccessFile(fdDownloadFile, "rw");
			}
			// Rejects a chunk length that would run past the buffer; the exception is caught
			// below, so nothing is written but the completion test still runs.
			if(nFileLen < 0 || nFileLen > recvBuf.length - 44) {
				throw new IOException("invalid packet length: " + nFileLen);
			}
			// Chunks are appended at the file pointer in arrival order; nOffset is not used to
			// seek.
			downloadFile.write(recvBuf, 44, nFileLen);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Example: total 1000, offset 900 and chunk 100 give 1000 >= 1000, so the download is
		// finished.
		if(nOffset + nFileLen >= nPacketLen){	//下载完毕
			try {
				if(downloadFile != null)	//打开缓存文件失败时为null
					downloadFile.close();
				downloadFile = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			File file = new File(context.getCacheDir(), strDownloadFile);
			// The rename happens only when the canonical target stays under the cache directory;
			// otherwise the temp file is discarded.
			if(isInsideDir(context.getCacheDir(), file)) {
				fdDownloadFile.renameTo(file);
				Log.d("CH_NET", "DownloadImage 将[" + fdDownloadFile.getPath() + "]重命名为[" + file.getPath() + "]");
			} else {
				Log.d("CH_NET", "DownloadImage 目标路径不在缓存目录内[" + file.getPath() + "]");
				fdDownloadFile.delete();
			}
			
			fdDownloadFile = null;
			return true;
		} else {
			return false;
		}
	}
	
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String path = file.getCanonicalPath();
			// Appending a separator keeps a sibling such as cache2 from matching a base directory
			// named cache.
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	public boolean SaveRecvData(String data, int len){
		// Appends the text and adds the caller-given length; len is not checked against the text.
		strRecvData += data;
		nRecvDataLen += len;
		return true;
	}
	
	public boolean SaveRecvData(byte[] data, int len){
		// len counts bytes after the 32-byte header, so data must hold at least 32 + len bytes.
		if(outRecvData == null || len < 0 || data == null){
			outRecvData = new ByteArrayOutputStream();
		}
		
		// 跳过32字节的包头
		outRecvData.write(data, 32, len);
		
		return true;
	}
	
	public ByteArrayOutputStream GetRecvData(){
		return outRecvData;
	}
	public int GetRecvDataLen(){
		if(outRecvData == null)
			return 0;
		else
			return outRecvData.size();
	}
	
	public String GetRecvData2(){
		return strRecvData;
	}
	public int GetRecvDataLen2(){
		return nRecvDataLen;
	}
	
}
