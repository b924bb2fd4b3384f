/*
 * Keeps one TCP connection to a server on a background thread and exchanges framed request and
 * response packets with it, posting each reply to an Android Handler as a Message. Callers queue
 * requests through the addMsgToSendList family; the network thread sends entries from sendMsgList,
 * moves a copy of each into sendMsgingList, and matches incoming packets back to those copies by
 * serial number. Before sending anything else it obtains a server key, derives a DES key from it,
 * and encrypts the secure login, reset and register payloads with that key. The flags bLogining
 * and bLoginSuccess decide which queued requests may go out, and the stored login text is queued
 * again after every successful connect. Timeouts, disconnects and reconnect backoff are handled on
 * the same thread, and failures are reported under the response code, which is one above the
 * request code.
 */
package com.example.seh.net;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.example.seh.common.CommonBase;
import com.example.seh.utils.ByteConver;
import com.example.seh.utils.ConfigLocal;
import com.example.seh.utils.ErrorCode;
import com.example.seh.utils.LogFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class TCPClient {

	private static TCPClient single;
	
	/**
	 * Creates the shared instance on first use; synchronized so two first calls cannot build two
	 * clients.
	 */
	public synchronized static TCPClient getInstance() {
		if (single == null) {
			single = new TCPClient();
		}
		return single;
	}
	/* 最大接收数据包大小 */
	public static final int RECVBUF_MAX_SIZE = 65536;

	private String strServerIP;						/* 服务器IP */
	private int nServerPort;						/* 服务器端口号 */

	private SocketChannel mChannel = null;			/* socket通道 */
	/**
	 * Cleared to end the network loop; closeSocket writes its bReconnect argument here, so a
	 * failed reconnect keeps the loop alive while a failed first connect ends it.
	 */
	private boolean bRunThread = false;				/* 线程运行标记 */
	private Selector mSelector = null;				/* 选择器 */
	private boolean bLoginSuccess = false;			/* 登录成功表示位 */
	/**
	 * Set when a login packet goes out and cleared by its reply or its timeout; while it is true
	 * SendData sends nothing else.
	 */
	private boolean bLogining = false;				/* 正在登录中(只允许发送一条登录数据) */
	private String strLogin = null;					/* 普通登录数据 */
	private String strLoginThirdParty = null;		/* 第三方登录数据 */
	/**
	 * Starts at 1 and grows by one on each LoginEndSymbol call, so each login text carries a new
	 * count.
	 */
	private int nLoginCount = 1;					/* 登录次数 */

	private ByteBuffer sendBuffer = null;			/* 发送缓冲区 */
	/**
	 * Holds one packet: the 12-byte header at offsets 0 to 11 and the body from offset 12, so body
	 * fields are read at 12, 16, 20, 24 and 28 and the payload starts at 32.
	 */
	private byte[] recvBuf = null;					/* 接收缓存 */
	private boolean bRecvHeader = true;				/* true:等待接收头数据 false:已收到头数据，正在接收包体 */
	private int nRecvPktLen = 0;					/* 接受包长度 */
	private int nRecvPktOffset = 0;					/* 已经接收到的字节数 */

	/**
	 * The top bit is a wrap flag and the low 31 bits are a counter; see GenSendSN.
	 */
	private int NetSSN = 1;							/* 网络包流水号(每次请求+1，满了归零) */
	private static final int NetSSN_MAX_VALUE = Integer.MAX_VALUE;			/* NetSSN最大值 */
	/**
	 * Indexed by nReconnectCount; counts above 2 fall back to 10 s in Connect(boolean).
	 */
	private int[] nConnectIntervals = {1000, 3000, 5000};	/* 重连时间间隔 */
	private long nConnectTime = 0;					/* 上次连接服务器的时间 */
	private int nReconnectCount = 0;				/* 已经重连的次数 */
	private long nCheckConnectTime;					/* 上次检查连接的时间 */

	private Handler mConnectHandler = null;
	private Context mContext = null;
	private Thread hNetThread = null;				/* 网络线程 */
	private static final String IVPARAMETERSPEC = "20190218";
	private static final String ALGORITHM = "DES";
	private static final String TRANSFORMATION = "DES/CBC/PKCS5Padding";
	private long lSendGetPublicKeyMsgTime = 0;
	private static final long lSendGetPublicKeyMsgTimeout = 3000;	/* 发送获取公钥消息超时时间 */
	/**
	 * Holds the DES key string derived in GetPublicKey, not the server's text; while it is null
	 * SendData requests a key and sends nothing else.
	 */
	private String strPublicKey = null;				/* 公钥 */
	/**
	 * Gzip-compressed error text from the last failed key derivation, sent as the payload of the
	 * next key request; reset to null once a key is derived.
	 */
	private byte[] pPublicKeyError = null;			/* 获取公钥时发现的错误 */
	private int nSendPublicKeyCount = 0;			/* 发送获取公钥的次数 */
	/**
	 * Requests waiting to go out, with login requests at index 0. CopyOnWriteArrayList lets the
	 * loops remove entries while they iterate a snapshot.
	 */
	private List<SendMsgEntity> sendMsgList = Collections.synchronizedList(new CopyOnWriteArrayList<SendMsgEntity>());	/* 待发送数据链表 */
	/**
	 * Copies of sent requests waiting for a reply, matched by serial number; they are appended in
	 * send order, which CheckSendDataTimeout relies on.
	 */
	private List<SendMsgEntity> sendMsgingList = Collections.synchronizedList(new CopyOnWriteArrayList<SendMsgEntity>());	/* 已发送数据链表 */

	/**
	 * Log file on external storage that every method writes to.
	 */
	private LogFile mLogWriter = LogFile.open(new File(Environment.getExternalStorageDirectory() + File.separator + "SehLog.log").getAbsolutePath(), false, false);

	/**
	 * Must be set before connecting: the context is used for the saved server address, and the
	 * handler receives connection, login and key-failure events.
	 */
	public void SetConnectHandler(Context context, Handler handler) {
		mContext = context;
		mConnectHandler = handler;
	}

	/**
	 * Turns the bytes gathered by SaveRecvData into text, gunzipping them when the packet's
	 * compress flag was 1 and decoding them as UTF-8 otherwise; if decoding throws, result stays
	 * null and the Message goes out without data.
	 */
	private boolean NetDataNotify(SendMsgEntity msgEntity, int msgCode, int errorCode, boolean bCompress, byte[] pParam) {
		String result = null;

		try {
			if (bCompress) {
				result = CommonBase.decompressForGzip(msgEntity.GetRecvData().toByteArray());
			} else {
				result = msgEntity.GetRecvData().toString("UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return NetDataNotify2(msgEntity.getHandler(), msgCode, msgEntity.getMsgSN(), errorCode, result, pParam);
	}

	/**
	 * Builds and posts one Message. It returns false when the handler is null or the result is too
	 * long, which addMsgToSendList uses to learn whether anyone was told to log in again.
	 */
	private boolean NetDataNotify2(Handler mHandler, int msgCode, int msgSN, int errorCode, String result, byte[] pParam) {

		if (mHandler == null) {
			return false;
		}

		mLogWriter.print("网络数据通知 msg: " + msgCode + " error: " + errorCode);
		Message message = new Message();
		// Secure-login replies are posted under the plain login code, so receivers handle a single
		// code.
		message.what = (msgCode == MsgDefine.MSG_Resp_Safe_Login ? MsgDefine.MSG_Resp_Login : msgCode);
		message.arg1 = errorCode;
		message.arg2 = msgSN;
		// A recovering-data error sends the Message to the wait-screen code instead; arg1 becomes
		// msgCode - 1, the request code under the one-above rule, and the original request bytes
		// go along so the request can be sent again.
		if ((errorCode == ErrorCode.ERR_RECOVERDATAING) && (message.what != MsgDefine.MSG_Resp_GetRecoverDataStatus)) {
			message.what = MsgDefine.MSG_ShowWaitRecoverDataActivity;
			message.arg1 = msgCode - 1;
			if (pParam != null && pParam.length > 0) {
				Bundle bundle = new Bundle();
				bundle.putByteArray("reqData", pParam);
				message.setData(bundle);
			}
		} else if (result != null) {
			// 524288 characters is 512 K. A result this long is not posted: a feedback request
			// describing it is queued and false is returned.
			if (result.length() >= 524288) {
				/* 数据过长，上报错误日志而不通知 */
				String sErrLog = "<feedback contact=\"contact@mail.example\" type=\"100";
				sErrLog += "\" content=\"" + "接收数据长度异常 size: " + result.length();
				sErrLog += " MsgCode: " + msgCode;
				sErrLog += " SN: " + msgSN;
				sErrLog += " ErrorCode: " + errorCode;
				sErrLog += "\" />";
				addXMLMsgToSendList(MsgDefine.MSG_Req_Feedback, sErrLog, null);
				return false;
			} else {
				Bundle bundle = new Bundle();
				bundle.putString("xml", result);
				message.setData(bundle);
			}
		}
		mHandler.sendMessage(message);
		return true;
	}

	/**
	 * Example: NetSSN 5 gives 6. When the low 31 bits reach 0x7fffffff the top bit flips and the
	 * counter starts again at 1, so the next value is 0x80000001, which is negative as an int; a
	 * second wrap brings it back to 1.
	 */
	public int GenSendSN() {
		/* 最高位作为反向循环标记 用于判断是新请求还是旧请求 */
		int flag = (NetSSN >> 31) & 0x01;	/* 最高位 */
		/* 获取NetSSN的值 */
		int mask = 0x7fffffff;
		int currentSN = (NetSSN & mask);
		/* 到最大值也归零 */
		if (currentSN >= NetSSN_MAX_VALUE) {
			flag = ~flag & 0x01;
			currentSN = 0;
		}
		/* 自增 */
		currentSN++;
		/* 合并最高位标记 */
		NetSSN = currentSN | (flag << 31);
		return NetSSN;
	}

	/**
	 * Closes the opening tag built by Login or LoginThirdParty. The first call adds logincount="1"
	 * and the current time in milliseconds, and every call raises the count by one.
	 */
	private String LoginEndSymbol(String strLogin) {
		String strData = strLogin + " logincount=\"" + nLoginCount + "\"";
		strData += " logintime=\"" + System.currentTimeMillis() + "\"";
		strData += " />";
		nLoginCount++;
		return strData;
	}

	/**
	 * Stores the login tag without its closing part so each attempt can finish it with a new
	 * count. If the thread is not running it only starts a connection, and addLoginMsgToSendList
	 * queues the request once connected. Clearing bLogining lets this login go out even if an
	 * earlier one is still pending, and clearing the third-party text means only this login is
	 * resent.
	 */
	public boolean Login(Context context, String strServerIP, String strUserName, String strPasswd, String strVersion) {
		strLogin = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
		strLogin += "<Login user=\"" + strUserName + "\" passwd=\"" + strPasswd + "\" version=\"" + strVersion + "\" deviceid=\"" + CommonBase.getDeviceId(context) + "\"";
		strLoginThirdParty = null;
		bLogining = false;
		if (!bRunThread) {
			Connect(strServerIP);
		} else {
			addMsgToSendList(MsgDefine.MSG_Req_Safe_Login, LoginEndSymbol(strLogin).getBytes(), mConnectHandler);
		}
		return true;
	}

	/**
	 * 第三方登录
	 */
	public boolean LoginThirdParty(Context context, String strServerIP, String strPlatform, String strOpenid, String strToken, String strOpenName, String strHeadImgURL, int type, String strVersion) {
		// Same flow as Login, except that the third-party text replaces the plain one, so only it
		// is resent after a reconnect.
		strLoginThirdParty = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
		strLoginThirdParty += "<ThirdPartyLogin platform=\"" + strPlatform + "\" id=\"" + strOpenid + "\" uid=\"" + strToken + "\"";
		strLoginThirdParty += " nickname=\"" + strOpenName + "\" portrait=\"" + strHeadImgURL + "\"";
		strLoginThirdParty += " subjecttype=\"" + type + "\" version=\"" + strVersion + "\" deviceid=\"" + CommonBase.getDeviceId(context) + "\"";
		strLogin = null;
		bLogining = false;

		if (!bRunThread) {
			Connect(strServerIP);
		} else {
			addMsgToSendList(MsgDefine.MSG_Req_Safe_Login, LoginEndSymbol(strLoginThirdParty).getBytes(), mConnectHandler);
		}
		return true;
	}
	
	/**
	 * Dropping both login texts stops the exiting thread, and any later reconnect, from logging in
	 * again. The interrupt wakes the thread from sleep or select so it sees bRunThread false.
	 */
	public boolean Logout(){
		strLogin = null;
		strLoginThirdParty = null;
		bRunThread = false;
		if (hNetThread != null) {
			hNetThread.interrupt();
			hNetThread = null;
		}
		return true;
	}

	/**
	 * Refuses while a thread is running. Otherwise it fixes the port at 1410, resets the login
	 * state and starts the network thread, which makes the actual connection.
	 */
	public boolean Connect(String strServerIP) {
		if (bRunThread) {
			mLogWriter.print("网络线程已经启动");
			return false;
		}
		this.strServerIP = strServerIP;
		nServerPort = 1410;
		bLoginSuccess = false;
		bRunThread = true;
		hNetThread = createNetThread();
		hNetThread.start();
		return true;
	}

	/**
	 * Stops the loop but leaves the login texts in place; the thread clears them itself on exit
	 * and fails every pending request.
	 */
	public boolean Disconnect() {
		bRunThread = false;
		bLoginSuccess = false;
		if (hNetThread != null) {
			hNetThread.interrupt();
			hNetThread = null;
		}
		return true;
	}

	/**
	 * Runs on the network thread, and only reconnects are throttled. The wait is 1 s, 3 s or 5 s
	 * for nReconnectCount 0, 1 or 2, and 10 s after that. Example: two failed reconnects leave the
	 * count at 2, so a third attempt within 5 s of the last one is refused. The count rises before
	 * each attempt and goes back to 0 on success.
	 */
	private boolean Connect(boolean bReconnect) {

		if (strServerIP.isEmpty()) {
			return false;
		}

		int nConnectInterval = 10 * 1000;
		if (nReconnectCount <= 2) {
			nConnectInterval = nConnectIntervals[nReconnectCount];
		}
		if (bReconnect && ((System.currentTimeMillis() - nConnectTime) < nConnectInterval)) {
			mLogWriter.print("连接服务器失败 ip: " + strServerIP + " port: " + nServerPort + " 与上次连接间隔小于: " + nConnectInterval);
			return false;
		}
		nReconnectCount++;
		nConnectTime = System.currentTimeMillis();

		boolean bConnect = false;
		InetSocketAddress mInetSocketAddress = null;

		String strLostLoginServerIP = "";
		String strConnectIP = strServerIP;
		// For this one host name, an address saved in ConfigLocal from an earlier successful
		// connect is dialled instead of the name. The saved address is cleared on failure, so the
		// next attempt uses the name again.
		if (strServerIP.equals("www.server.example")) {
			/* 是否有保存上次连接的IP ConfigLocal.SetLostLoginServerIP() */
			strLostLoginServerIP = ConfigLocal.GetLostLoginServerIP(mContext);
		}
		if (!strLostLoginServerIP.isEmpty()) {
			strConnectIP = strLostLoginServerIP;
		}

		try {
			mSelector = Selector.open();
			mChannel = SocketChannel.open();
			mChannel.socket().setSoTimeout(5000);
			mChannel.socket().setSendBufferSize(RECVBUF_MAX_SIZE);
			mChannel.socket().setReceiveBufferSize(RECVBUF_MAX_SIZE);
			mLogWriter.print("连接服务器 ip: " + strServerIP + " port: " + nServerPort + " 重连次数: " + nReconnectCount);
			mChannel.configureBlocking(false);
			// A non-blocking channel may be registered for reads before its connect has finished.
			mChannel.register(mSelector, SelectionKey.OP_READ);

			mInetSocketAddress = new InetSocketAddress(strConnectIP, nServerPort);
			if (mChannel.connect(mInetSocketAddress)) {
				bConnect = true;
			} else {
				// Polls finishConnect every 50 ms and gives up after 100 polls, about 5 s.
				long lTime = 0;
				bConnect = true;
				while (!mChannel.finishConnect()) {
					Thread.sleep(50);
					if (lTime >= 5 * 1000 / 50) {
						bConnect = false;
						mLogWriter.print("连接服务器超时(5s) ip: " + strServerIP + " port: " + nServerPort);
						break;
					}
					lTime++;
				}
			}
		} catch (IOException e) {
			bConnect = false;
			mLogWriter.print("连接服务器 IOException异常 ip: " + strServerIP + " port: " + nServerPort + " err: " + e.toString());
			e.printStackTrace();
		} catch (InterruptedException e) {
			bConnect = false;
			mLogWriter.print("连接服务器 InterruptedException异常 ip: " + strServerIP + " port: " + nServerPort + " err: " + e.toString());
			e.printStackTrace();
		} catch (UnresolvedAddressException e) {
			bConnect = false;
			mLogWriter.print("连接服务器 UnresolvedAddressException ip: " + strServerIP + " port: " + nServerPort + " err: " + e.toString());
			e.printStackTrace();
		}

		// closeSocket receives bReconnect, so a failed first connect ends the loop while a failed
		// reconnect keeps it running for the next attempt.
		if (!bConnect) {
			ConfigLocal.SetLostLoginServerIP(mContext, "");
			closeSocket(bReconnect);
			return false;
		}
		/* 通知已连接 */
		NetDataNotify2(mConnectHandler, MsgDefine.MSG_Net_Connect, -1, 0, null, null);
		// Resets the receive state, so bytes from the new socket are parsed from a header instead
		// of being added to a packet cut off on the old socket.
		bRecvHeader = true;
		if (mInetSocketAddress != null) {
			// Saves the address actually reached, for the saved-address path above.
			ConfigLocal.SetLostLoginServerIP(mContext, mInetSocketAddress.getAddress().getHostAddress().toString());
		}
		// Queues the stored login so the session is restored after every reconnect.
		addLoginMsgToSendList();
		nReconnectCount = 0;
		return true;
	}

	/**
	 * Queues whichever stored login text is set; Login and LoginThirdParty each set the other's
	 * text to null.
	 */
	private boolean addLoginMsgToSendList() {
		if (strLogin != null) {
			mLogWriter.print("连接服务器成功并发送登录请求 ip: " + strServerIP + " port: " + nServerPort);
			addMsgToSendList(MsgDefine.MSG_Req_Safe_Login, LoginEndSymbol(strLogin).getBytes(), mConnectHandler);
		}
		if (strLoginThirdParty != null) {
			mLogWriter.print("连接服务器成功并发送第三方登录请求 ip: " + strServerIP + " port: " + nServerPort);
			addMsgToSendList(MsgDefine.MSG_Req_Safe_Login, LoginEndSymbol(strLoginThirdParty).getBytes(), mConnectHandler);
		}
		return true;
	}

	/**
	 * Liveness probe. It returns true only if the keepalive was written to the socket; no reply is
	 * awaited, and a null channel counts as down.
	 */
	public boolean canConnectToServer() {
		if (mChannel == null) {			
			return false;
		}
		int sn = GenSendSN();
		/* 发送连接检测消息 */
		return SendSocketMsg(MsgDefine.MSG_Req_keepalive, sn, null);
	}

	/**
	 * Starts the thread if needed and then queues; when the thread is already running, Connect
	 * just returns false.
	 */
	public void addXMLMsgToSendList(String strServerIP, int msgCode, String strData, Handler handler) {
		Connect(strServerIP);
		addXMLMsgToSendList(msgCode, strData, handler);
	}

	/**
	 * Adds the XML declaration in front of the data. Null or empty data gives a packet with no
	 * body, and the default reply timeout is 5000 ms.
	 */
	public void addXMLMsgToSendList(int msgCode, String strData, Handler handler) {
		if (strData == null || strData.isEmpty()) {
			addMsgToSendList(new SendMsgEntity(msgCode, null, handler, 5000));
		} else {
			strData = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + strData;
			addMsgToSendList(new SendMsgEntity(msgCode, strData.getBytes(), handler, 5000));
		}
	}

	public void addJSONMsgToSendList(int msgCode, String data, Handler handler) {
		if (data == null || data.isEmpty()) {
			addMsgToSendList(new SendMsgEntity(msgCode, null, handler, 5000));
		} else {
			addMsgToSendList(new SendMsgEntity(msgCode, data.getBytes(), handler, 5000));
		}
	}

	public void addMsgToSendList(String strServerIP, int msgCode, byte[] data, Handler handler) {
		Connect(strServerIP);
		addMsgToSendList(new SendMsgEntity(msgCode, data, handler, 5000));
	}

	public void addMsgToSendList(int msgCode, byte[] data, Handler handler) {
		addMsgToSendList(new SendMsgEntity(msgCode, data, handler, 5000));
	}

	/**
	 * If the named image is already in the cache directory, the response code msgCode + 1 is
	 * posted at once with the caller's SN and nothing is sent. Otherwise the request keeps that
	 * SN, so replies carry the caller's number.
	 */
	public void addMsgToSendList(int msgCode, int msgSN, String sImage, Context context, Handler handler) {
		File mFile = new File(context.getCacheDir() + "/" + sImage);
		if (mFile.exists()) {
			/* 图片已经缓存，直接通知 */
			NetDataNotify2(handler, msgCode + 1, msgSN, 0, null, null);
		} else {
			addMsgToSendList(new SendMsgEntity(msgCode, sImage, context, handler, 5000L), msgSN);
		}
	}

	public void addMsgToSendList(int msgCode, byte[] data, Handler handler, int sendTimeoutMillis) {
		addMsgToSendList(new SendMsgEntity(msgCode, data, handler, sendTimeoutMillis));
	}

	public void addMsgToSendList(int msgCode, String strData, Context context, Handler handler, int sendTimeoutMillis) {
		addMsgToSendList(new SendMsgEntity(msgCode, strData, context, handler, sendTimeoutMillis));
	}

	public void addMsgToSendList(SendMsgEntity mSendMsgEntity) {
		addMsgToSendList(mSendMsgEntity, -1);
	}

	public void addMsgToSendList(SendMsgEntity mSendMsgEntity, int msgSN) {
		// A request is queued when the thread is running and the request is allowed before login.
		// Failing that, it is still queued if the connect handler or the request's own handler can
		// be sent MSG_ReLogin, which the short-circuit calls post as a side effect. It is refused
		// only when both handlers are null. An msgSN of -1 means a new serial number is drawn.
		synchronized (this) {
			/* 网络线程存在或者已经登录 或者没有连接发送了通知消息 */
			if ((bRunThread && (bLoginSuccess || !IsNeedLoginMsg(mSendMsgEntity.getMsgCode())))
				|| NetDataNotify2(mConnectHandler, MsgDefine.MSG_ReLogin, -1, 0, null, null)
				|| NetDataNotify2(mSendMsgEntity.getHandler(), MsgDefine.MSG_ReLogin, -1, 0, null, null)) {
				mSendMsgEntity.setMsgSN(msgSN == -1 ? GenSendSN() : msgSN);
				/*将消息添加到发送链表，登录消息放在最前面*/
				if ((mSendMsgEntity.getMsgCode() == MsgDefine.MSG_Req_Login) || (mSendMsgEntity.getMsgCode() == MsgDefine.MSG_Req_Safe_Login)) {
					// Only index 0 is checked: a second login is dropped while one waits at the
					// front, and otherwise the login goes ahead of every queued request.
					if (!sendMsgList.isEmpty()) {
						SendMsgEntity msg = sendMsgList.get(0);
						if (msg.getMsgCode() == MsgDefine.MSG_Req_Login || msg.getMsgCode() == MsgDefine.MSG_Req_Safe_Login) {
							mLogWriter.print("消息队列中已经存储登录消息，丢弃该消息。");
							return;
						}
					}
					sendMsgList.add(0, mSendMsgEntity);
				} else {
					sendMsgList.add(mSendMsgEntity);
				}
			} else {
				mLogWriter.print("网络线程不存在或没有登录，重启线程");
				NetDataNotify2(mSendMsgEntity.getHandler(), mSendMsgEntity.getMsgCode() + 1, mSendMsgEntity.getMsgSN(), ErrorCode.ERR_ABNORMAL_RELOGIN, null, null);

			}
		}
	}

	/**
	 * Frames one packet as a 20-byte header followed by the payload. The header holds a fixed
	 * marker at 0, the SN at 4, the length at 8, the code at 12 and the SN again at 16. The length
	 * counts code, SN and payload, so 100 payload bytes give 108, and 120 bytes go on the wire.
	 */
	public boolean SendSocketMsg(int msgCode, int msgSN, byte[] strData) {

		if (sendBuffer == null) {
			// Allocated once and reused; it is replaced by a bigger buffer when a packet does not
			// fit and is never shrunk.
			sendBuffer = ByteBuffer.allocate(10240);
		}

		try {
			sendBuffer.clear();
			byte[] pHeader = new byte[20];

			ByteConver.intToBytes(pHeader, 0, 0x54485851);	/* 消息包头 */
			ByteConver.intToBytes(pHeader, 4, msgSN);

			/* 如果没有数据直接发送 */
			if (strData == null) {
				ByteConver.intToBytes(pHeader, 8, 8);
			} else {
				/* 这些消息的数据需要用公钥加密 */
				if ((msgCode == MsgDefine.MSG_Req_Safe_Login) || (msgCode == MsgDefine.MSG_Req_Safe_ResetPasswd) || (msgCode == MsgDefine.MSG_Req_Safe_UserRegister)) {
					// Secure login, reset-password and register payloads are DES-encrypted with
					// the derived key before framing, so the length field holds the encrypted
					// size.
					try {
						strData = encode(strPublicKey, strData);
					} catch (Exception exception) {
						exception.printStackTrace();
					}
				}
				ByteConver.intToBytes(pHeader, 8, 8 + strData.length);
				if (sendBuffer.capacity() < pHeader.length + strData.length) {
					sendBuffer = ByteBuffer.allocate(pHeader.length + strData.length);
				}
			}
			ByteConver.intToBytes(pHeader, 12, msgCode);
			ByteConver.intToBytes(pHeader, 16, msgSN);

			sendBuffer.put(pHeader);
			if (strData != null) {
				sendBuffer.put(strData);
			}
			sendBuffer.flip();
			/*发送消息*/
			while (sendBuffer.hasRemaining()) {
				// A non-blocking write may take only part of the buffer, so the loop repeats until
				// the buffer is drained.
				mChannel.write(sendBuffer);
			}
			sendBuffer.clear();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (NotYetConnectedException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	private void closeSocket() {
		closeSocket(false);
	}
	
	/**
	 * Writes bReconnect into bRunThread: false ends the loop, true keeps it alive to retry.
	 * mChannel is set to null only when its close succeeds.
	 */
	private void closeSocket(boolean bReconnect) {
		bRunThread = bReconnect;
		if (mSelector != null && mSelector.isOpen()) {
			try {
				mSelector.close();
			} catch (IOException e) {
				mLogWriter.print(e.toString());
			}
			mSelector = null;
		}
		if (mChannel != null) {
			try {
				mChannel.close();
				mChannel = null;
			} catch (IOException e) {
				mLogWriter.print(e.toString());
			}
		}
		bLoginSuccess = false;
		/* 通知连接已关闭 */
		NetDataNotify2(mConnectHandler, MsgDefine.MSG_Net_Disconnect, -1, 0, null, null);
		System.gc();
	}

	/**
	 * Connects once without backoff, then loops until bRunThread is cleared or a sleep is
	 * interrupted, with a send pass and a read pass on each turn. On exit it fails every pending
	 * request and closes the socket.
	 */
	private Thread createNetThread() {
		return new Thread() {
			@Override
			public void run() {
				mLogWriter.print("网络线程启动");

				// A failed first connect fails all requests and clears the login texts, so nothing
				// is retried until Login or Connect is called again.
				if (!Connect(false)) {
					mLogWriter.print("登录服务器失败，退出线程");
					CheckSendDataDisconnect(false);
					strLoginThirdParty = null;
					strLogin = null;
					bRunThread = false;
					return;
				}

				nCheckConnectTime = System.currentTimeMillis();
				while (bRunThread) {
					try {
						// && binds tighter than ||, so the keepalive check runs every 10 s, or at
						// once when disconnected with requests waiting; that is how a request
						// queued while offline starts a reconnect.
						if ((System.currentTimeMillis() - nCheckConnectTime) > 10 * 1000 ||
							 mChannel == null && !sendMsgList.isEmpty()) {
							if (!canConnectToServer()) {
								// closeSocket(true) keeps the loop running; with nothing queued
								// the loop stays idle until a request arrives.
								closeSocket(true);
								if (!sendMsgList.isEmpty()) {
									Connect(true);
								}
							}
							nCheckConnectTime = System.currentTimeMillis();
						}

						// While disconnected, each 1 s pass fails pending requests with
						// ERR_NOT_LOGIN but keeps image downloads for after the reconnect.
						if (mSelector == null) {
							CheckSendDataDisconnect(true);
							Thread.sleep(1000);
						} else {
							/*遍历发送链表发送消息 检查连接超时的消息并且重新发送*/
							SendData();
							/*遍历检查可接受数据并且接受数据，以消息队列形式发送 传递给应用主线程处理*/
							ReadData();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}

				mLogWriter.print("线程退出");
				CheckSendDataDisconnect(false);
				closeSocket();
				bRunThread = false;
				strLoginThirdParty = null;
				strLogin = null;
			}
		};
	}

	/**
	 * Waits up to 100 ms for readable data, which also paces the loop, and hands each ready key to
	 * ReadData(SocketChannel). A false return closes the socket in reconnect mode.
	 */
	private void ReadData() {
		try {
			int num = mSelector.select(100);
			if (num > 0) {
				Set<SelectionKey> keySet = mSelector.selectedKeys();
				for (SelectionKey key : keySet) {
					// The key must be removed from the selected set by hand, or it would stay
					// there and be handled again after the next select.
					mSelector.selectedKeys().remove(key);
					if (key.isValid() && key.isReadable()) {
						if (!ReadData((SocketChannel) key.channel())) {
							closeSocket(true);
							return;
						}
						key.interestOps(SelectionKey.OP_READ);
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NotYetConnectedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * With bReconnect false, every in-flight and queued request is failed with ERR_NOT_LOGIN under
	 * code msgCode + 1. With true, image downloads survive: in-flight ones are queued again with a
	 * new SN and a cleared cache, and queued ones stay where they are.
	 */
	private boolean CheckSendDataDisconnect(boolean bReconnect) {

		synchronized (sendMsgingList) {
			for (SendMsgEntity msgEntity : sendMsgingList) {
				if (!bReconnect || (msgEntity.getMsgCode() != MsgDefine.MSG_Req_DownloadImage)) {
					NetDataNotify2(msgEntity.getHandler(), msgEntity.getMsgCode() + 1, msgEntity.getMsgSN(), ErrorCode.ERR_NOT_LOGIN, null, null);
				} else {
					mLogWriter.print("与服务器断开连接，下载图片失败，重新下载");
					SendMsgEntity sendMsg = new SendMsgEntity(msgEntity);
					sendMsg.setMsgSN(GenSendSN());
					sendMsg.ClearCache();
					sendMsgList.add(sendMsg);
				}
				sendMsgingList.remove(msgEntity);
			}
		}

		synchronized (sendMsgList) {
			for (SendMsgEntity msgEntity : sendMsgList) {
				if (!bReconnect || (msgEntity.getMsgCode() != MsgDefine.MSG_Req_DownloadImage)) {
					NetDataNotify2(msgEntity.getHandler(), msgEntity.getMsgCode() + 1, msgEntity.getMsgSN(), ErrorCode.ERR_NOT_LOGIN, null, null);
					sendMsgList.remove(msgEntity);
				} else {
					mLogWriter.print("与服务器断开连接，下载图片失败，保留发送消息");
				}		
			}
		}

		return true;
	}

	/**
	 * Stops at the first entry still within its timeout, on the assumption that older sends come
	 * first. Timed-out image downloads are queued again with a new SN and a 3 s delay. Other
	 * requests are reported as ERR_SEND_TIMEOUT, and a timed-out login also clears the login flags
	 * so other sends are no longer held back.
	 */
	private boolean CheckSendDataTimeout() {
		synchronized (sendMsgingList) {
			for (SendMsgEntity msgEntity : sendMsgingList) {
				if ((System.currentTimeMillis() - msgEntity.getSendTimeMillis()) < msgEntity.getSendTimeoutMillis()) {
					break;
				}

				if (msgEntity.getMsgCode() == MsgDefine.MSG_Req_DownloadImage) {
					mLogWriter.print("下载图片超时，延时3s后重新下载");
					SendMsgEntity sendMsg = new SendMsgEntity(msgEntity);
					sendMsg.setMsgSN(GenSendSN());
					sendMsg.setSendDelayeMillis(3000L);
					sendMsg.ClearCache();
					sendMsgList.add(sendMsg);
					sendMsgingList.remove(msgEntity);
				} else {
					if (msgEntity.getMsgCode() == MsgDefine.MSG_Req_Login || msgEntity.getMsgCode() == MsgDefine.MSG_Req_Safe_Login) {
						bLogining = false;
						bLoginSuccess = false;
						mLogWriter.print("登录超时");
					}
					NetDataNotify2(msgEntity.getHandler(), msgEntity.getMsgCode() + 1, msgEntity.getMsgSN(), ErrorCode.ERR_SEND_TIMEOUT, null, null);
					sendMsgingList.remove(msgEntity);
				}
			}
		}
		return true;
	}

	/**
	 * The order matters: timeouts first, then the key, then queued requests. Nothing is sent until
	 * a key exists. Key requests go out at most every 3 s and stop after 20 attempts, at which
	 * point the connect handler is sent MSG_GetPublicKeyFail.
	 */
	private boolean SendData() {

		/*检查发送后超时的数据包，将其重新发送*/
		CheckSendDataTimeout();

		/*检查公钥 获取公钥操作*/
		if (strPublicKey == null) {
			if (System.currentTimeMillis() - lSendGetPublicKeyMsgTime < lSendGetPublicKeyMsgTimeout) {
				return true;
			}
			if (nSendPublicKeyCount == 20) {
				mLogWriter.print("连续获取" + nSendPublicKeyCount + "次公钥失败, 通知用户并停止获取。");
				NetDataNotify2(mConnectHandler, MsgDefine.MSG_GetPublicKeyFail, -1, 0, null, null);
			}
			if (nSendPublicKeyCount >= 20) {
				return true;
			}
			// Counted before sending; the payload is the previous derivation error, if there is
			// one.
			nSendPublicKeyCount++;
			/* 请求公钥 */
			SendSocketMsg(MsgDefine.MSG_Req_GetPublicKey, GenSendSN(), pPublicKeyError);
			lSendGetPublicKeyMsgTime = System.currentTimeMillis();
			return true;
		}
		/* 遍历查找待发送消息*/
		synchronized (sendMsgList) {
			// break rather than continue keeps the queue in order, so nothing behind a held-back
			// request is sent. While a login is in flight, all sending waits for its reply or its
			// timeout.
			for (SendMsgEntity msgEntity : sendMsgList) {
				/* 如果正在登录或还没有登录，并且消息不是登录，就不发送 */
				if (bLogining || (!bLoginSuccess && IsNeedLoginMsg(msgEntity.getMsgCode()))) {
					mLogWriter.print((bLogining ? "正在登录" : "还没有登录")  + "，不能发送消息 msgCode: " + msgEntity.getMsgCode());
					break;
				}

				// When isSend is false the entry stays queued for a later pass.
				if (!msgEntity.isSend()) {
					continue;
				}

				/*设置消息发送时间 并且放到 正在发送数据队列*/
				SendMsgEntity sendMsg = new SendMsgEntity(msgEntity);
				// A copy stamped with the send time goes to the in-flight list, and the queued
				// original is removed.
				sendMsg.setSendTimeMillis(System.currentTimeMillis());
				sendMsgingList.add(sendMsg);
				sendMsgList.remove(msgEntity);

				/* 登录状态设置 */
				if ((sendMsg.getMsgCode() == MsgDefine.MSG_Req_Login) || (sendMsg.getMsgCode() == MsgDefine.MSG_Req_Safe_Login)) {
					// Already logged in: the login is answered as a success at once and is not
					// sent.
					if (bLoginSuccess) {
                        NetDataNotify2(msgEntity.getHandler(), msgEntity.getMsgCode() + 1, msgEntity.getMsgSN(), 0, null, null);
						sendMsgingList.remove(sendMsg);
						continue;
					}
					bLogining = true;
				}

				// A send failure is reported at once as ERR_SEND_FAIL under msgCode + 1.
				if (!SendSocketMsg(msgEntity.getMsgCode(), sendMsg.getMsgSN(), msgEntity.getBytes())) {
					NetDataNotify2(msgEntity.getHandler(), msgEntity.getMsgCode() + 1, msgEntity.getMsgSN(), ErrorCode.ERR_SEND_FAIL, null, null);
					sendMsgingList.remove(sendMsg);
				}
			}
		}
		return true;
	}

	/**
	 * Parses packets as two states across calls: one call reads the 12-byte header, and later
	 * calls read the body until nRecvPktLen bytes are in, so a packet can span several selector
	 * rounds. Returning false makes the caller close the socket and reconnect.
	 */
	private boolean ReadData(SocketChannel client) throws IOException, NotYetConnectedException {

		Boolean bCompress = false;

		/* 分配接收缓存 */
		if (recvBuf == null) {
			recvBuf = new byte[RECVBUF_MAX_SIZE];
		}

		/*接收头*/
		if (bRecvHeader) {
			ByteBuffer mReadBuffer = ByteBuffer.wrap(recvBuf, 0, 12);
			int nRead = -1;
			try {
				nRead = client.read(mReadBuffer);
			} catch (NotYetConnectedException e) {
				e.printStackTrace();
				mLogWriter.print("没有连接服务器，接收数据失败");
				return false;
			}
			if (nRead <= 0) {
				mLogWriter.print("接收数据长度为-1, 重连服务器");
				return false;
			}
			/*得到数据包长度以及设置接受字节*/
			bRecvHeader = false;
			// The length at offset 8 counts the body that follows the header, which is stored from
			// offset 12.
			nRecvPktLen = ByteConver.bytesToInt(recvBuf, 8);
			nRecvPktOffset = 0;
			return true;
		}
		/*If the packet size is too large, the packet is faulty*/
		/*如果包的大小太大，包是错误的*/
		if ((nRecvPktLen >= RECVBUF_MAX_SIZE) || (nRecvPktLen < 0)) {
			/*接受数据长度 大于 接受缓冲区的长度*/
			mLogWriter.print("接收的长度大于或小于" + nRecvPktLen);
			return false;
		}

		// Continues the body where the last read stopped and asks only for the bytes still
		// missing.
		ByteBuffer mReadBuffer = ByteBuffer.wrap(recvBuf, nRecvPktOffset + 12, nRecvPktLen - nRecvPktOffset);
		int nRead = client.read(mReadBuffer);
		/*没有读到数据包，继续读取*/
		if (nRead <= 0) {
			return true;
		}
		/*保存之前的数据长度*/
		nRecvPktOffset+= nRead;
		/*根据预留的接受字节长度*/
		if (nRecvPktLen > nRecvPktOffset) {
			return true;
		}
		/*已经全部读取，重置消息头标志位*/
		bRecvHeader = true;

		// Body layout: code, SN, error, total length of the whole reply, compress flag, then the
		// payload from offset 32, which is nRecvPktLen - 20 bytes long. Example: nRecvPktLen 120
		// gives 100 payload bytes at offsets 32 to 131.
		int msgCode = ByteConver.bytesToInt(recvBuf, 12);	/* 消息码 */
		int msgSN =ByteConver.bytesToInt(recvBuf, 16);		/* 消息顺序号 */
		int errorCode =ByteConver.bytesToInt(recvBuf, 20);	/* 消息返回值 */
		int nTotalLen =ByteConver.bytesToInt(recvBuf, 24);	/* 总长度 */
		bCompress =(ByteConver.bytesToInt(recvBuf, 28) == 1);	/* 是否压缩 */

		if (msgCode == MsgDefine.MSG_Notify_OffLine) {
            NetDataNotify2(mConnectHandler, MsgDefine.MSG_Notify_OffLine, -1, errorCode, null, null);
			return true;
		}
		/* 公钥应答 */
		if (msgCode == MsgDefine.MSG_Resp_GetPublicKey) {
			// Key replies have no matching request entry and go straight to key derivation.
			GetPublicKey(errorCode, recvBuf, nRecvPktLen);
			return true;
		}
		// The server rejected the key, so it is dropped and SendData requests a new one before
		// sending anything more.
		if (errorCode == ErrorCode.ERR_PUBLIC_KEY_ERROR) {
			strPublicKey = null;
		}
		synchronized (sendMsgingList) {
			for (SendMsgEntity msgEntity : sendMsgingList) {
				/*Find the data packet sent by msgSN*/
				/*根据返回的msgSN 查找发送的数据包*/
				if (msgEntity.getMsgSN() != msgSN) {
					continue;
				}

				if ((msgCode == MsgDefine.MSG_Resp_Login) ||(msgCode == MsgDefine.MSG_Resp_Safe_Login)) {		/* 登录 */

					// Any login reply ends bLogining. A nonzero error also stops the thread, which
					// then fails all requests and closes the socket.
					bLoginSuccess = true;
					bLogining = false;
					if (errorCode != 0) {
						bRunThread = false;
						bLoginSuccess = false;
						mLogWriter.print("登录失败" + errorCode + ErrorCode.GetErrorCodeStr(errorCode));
					}

					if (nRecvPktLen - 20 > 0) {
						String strJson = new String(recvBuf, 32, nRecvPktLen - 20, "UTF-8");
						NetDataNotify2(mConnectHandler, MsgDefine.MSG_Resp_Login, -1, errorCode, strJson, msgEntity.getBytes());
					} else {/* 长度为零 获取到空数据*/
						NetDataNotify2(mConnectHandler, MsgDefine.MSG_Resp_Login, -1, errorCode, null, msgEntity.getBytes());
					}
					
				}
				else if (msgCode == MsgDefine.MSG_Resp_DownloadImage) {			/* 下载图片 */
					// With no server error and a false return from DownloadImage, a new copy under
					// the same SN goes back into the in-flight list so the next image packet still
					// matches; otherwise the final result is posted.
					if ((errorCode <= 0 ) && !msgEntity.DownloadImage(recvBuf)) {			/* 下载失败 */
						SendMsgEntity sendMsg = new SendMsgEntity(msgEntity);
						sendMsg.setSendTimeMillis(System.currentTimeMillis());
						sendMsgingList.add(sendMsg);
					} else {	/*下载结束(成功或服务器返回错误)通知主界面*/
						NetDataNotify2(msgEntity.getHandler(), msgCode, msgEntity.getMsgSN(), errorCode, null, msgEntity.getBytes());
					}
				} else {
					// Fewer than 20 bytes means there is no payload, so the reply is posted and
					// the entry dropped.
					if (nRecvPktLen < 20) {	/* 没有包体数据 */
                        NetDataNotify2(msgEntity.getHandler(), msgCode, msgEntity.getMsgSN(), errorCode, null, msgEntity.getBytes());
						sendMsgingList.remove(msgEntity);
						return true;
					}
					/*保存接受到的消息数据存放到链表中*/
					msgEntity.SaveRecvData(recvBuf, nRecvPktLen - 20);
					// Replies can span several packets. Example: with nTotalLen 100000 and
					// GetRecvDataLen 60000, a copy goes back into the in-flight list to wait; the
					// text is decoded and posted only once GetRecvDataLen reaches nTotalLen.
					if (msgEntity.GetRecvDataLen() >= nTotalLen) {
                        NetDataNotify(msgEntity, msgCode, errorCode, bCompress, msgEntity.getBytes());
					} else {
						SendMsgEntity sendMsg = new SendMsgEntity(msgEntity);
						sendMsg.setSendTimeMillis(System.currentTimeMillis());
						sendMsgingList.add(sendMsg);
					}
				} 				
				
				// Only the first entry with a matching SN is handled. The original is removed on
				// every path, while any copy added back stays.
				sendMsgingList.remove(msgEntity);
				break;
			}
		}
		return true;
	}

	/**
	 * 获取公钥信息
	 */
	private boolean GetPublicKey(int errorCode, byte[] msgData, int nRecvPktLen) {
		// Ignores error replies and replies that arrive after a key is already set. The gzip
		// payload is DES-encrypted with a fixed key and hashed to 40 hex characters, and the
		// slices [4,8), [12,16), [18,24) in upper case and [36,38) are joined into a 16-character
		// key. On any failure the error text is gzipped into pPublicKeyError for the next request,
		// and the attempt counter is not reset.
		String strRecvPublicKey = null;
		if ((errorCode != 0) || (strPublicKey != null)) {
			return false;
		}
		try {
			/* 读取服务器返回的公钥 */
			ByteArrayOutputStream _output = new ByteArrayOutputStream();
			_output.write(msgData, 32, nRecvPktLen - 20);
			byte[] pPublicKey = _output.toByteArray();
			strRecvPublicKey = CommonBase.decompressForGzip(pPublicKey);			
			
			String sDESK = DataToSHA1(encode("CHANGEME", strRecvPublicKey.getBytes("UTF-8")));

			nSendPublicKeyCount = 0;
			pPublicKeyError = null;
			strPublicKey = sDESK.substring(4, 8) + sDESK.substring(12, 16) + sDESK.substring(18, 24).toUpperCase() + sDESK.substring(36, 38);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			pPublicKeyError = CommonBase.compressForGzip(e.toString() + " mContext: " + (mContext != null ? "true" : "false") + " data: " + strRecvPublicKey);
		} catch (Exception e) {
			e.printStackTrace();
			pPublicKeyError = CommonBase.compressForGzip(e.toString() + " mContext: " + (mContext != null ? "true" : "false") + " data: " + strRecvPublicKey);
		}
		return true;
	}

	/**
	 * DESKeySpec uses the first 8 bytes of the string's default-charset bytes and throws if there
	 * are fewer than 8.
	 */
	private static Key getRawKey(String DESKEY) throws Exception {
		DESKeySpec spec = new DESKeySpec(DESKEY.getBytes());//DES密匙内容
		SecretKeyFactory factory = SecretKeyFactory.getInstance(ALGORITHM);
		Key deskey = factory.generateSecret(spec);
		return deskey;
	}

	/**
	 * encode 加密
	 */
	public static byte[] encode(String key, String stringdata) throws Exception {
		return encode(key, stringdata.getBytes());
	}

	/**
	 * encode 加密
	 */
	public static byte[] encode(String key, byte[] data) throws Exception {
		// DES in CBC mode with PKCS5 padding and a fixed IV. The output is padded up to the next
		// multiple of 8, so 20 bytes become 24 and 16 bytes also become 24.
		Key deskey = getRawKey(key);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);//"DES" + "/CBC/" + "PKCS5Padding"
		IvParameterSpec iv = new IvParameterSpec(IVPARAMETERSPEC.getBytes());//初始化向量
		cipher.init(Cipher.ENCRYPT_MODE, deskey, iv);
		byte[] bt = cipher.doFinal(data);
		return bt;
	}

	/**Byte 数组转SHA1字符串*/
	public String DataToSHA1(byte input[]) {
		// Returns an empty string if SHA-1 is unavailable.
		try {
			MessageDigest mDigest = MessageDigest.getInstance("SHA-1");
			mDigest.update(input, 0, input.length);
			return convertHashToString(mDigest.digest());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Adding 0x100 forces three hex digits, and substring(1) drops the leading 1 to leave a
	 * zero-padded pair: 0x0a becomes 10a, then 0a. A 20-byte SHA-1 digest gives 40 characters.
	 */
	private static String convertHashToString(byte[] messageDigest) {
		String returnVal = "";
		for (int i = 0; i < messageDigest.length; i++) {
			returnVal += Integer.toString((messageDigest[i] & 0xff) + 0x100, 16).substring(1);
		}
		return returnVal.toLowerCase();
	}
	
	/* 不需要登录就能发送的消息 */
	private boolean IsNeedLoginMsg(int msgCode) {
		// Returns true for codes that must wait for login. The listed login, key, register, reset,
		// version, subject-list, user-check and feedback codes may go out before login.
		if (msgCode != MsgDefine.MSG_Req_Login && msgCode != MsgDefine.MSG_Req_GetPublicKey  && msgCode != MsgDefine.MSG_Req_Safe_Login 
			&& msgCode != MsgDefine.MSG_Req_GetSubjectList && msgCode != MsgDefine.MSG_Req_CheckVersion 
			&& msgCode != MsgDefine.MSG_Req_CheckUserExist && msgCode != MsgDefine.MSG_Req_UserRegister
			&& msgCode != MsgDefine.MSG_Req_ResetPasswd && msgCode != MsgDefine.MSG_Req_Safe_ResetPasswd
			&& msgCode != MsgDefine.MSG_Req_Safe_UserRegister  && msgCode != MsgDefine.MSG_Req_Feedback) {
			return true;
		}
		return false;
	}
}
