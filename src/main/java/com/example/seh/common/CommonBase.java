/*
 * Shared static helpers used across the app. They read typed attributes from an XmlPullParser and
 * build TopicItem objects, queuing image downloads through TCPClient. They also format numbers and
 * times, hash strings and files with MD5, handle files and directories, and compress strings with
 * gzip or zip plus Base64. Other helpers derive a device id, download a file over HTTP while
 * reporting progress to a Handler, and extract a password zip after checking entry paths. The rest
 * launch APK installs and web pages, show toasts and read or save the subject type through
 * ManageUserInfo and AppData.
 */
package com.example.seh.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.example.seh.entity.AppData;
import com.example.seh.entity.TopicItem;
import com.example.seh.net.MsgDefine;
import com.example.seh.net.TCPClient;
import com.example.seh.utils.DefineLocal;
import com.example.seh.utils.ManageUserInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.xmlpull.v1.XmlPullParser;

public class CommonBase {

	/**
	 * An absent attribute yields nDefault; a present non-numeric value throws
	 * NumberFormatException from parseInt.
	 */
	public static int getXMLValue(XmlPullParser xmlPullParser, String strName, int nDefault) {
		String string = xmlPullParser.getAttributeValue(null, strName);
		if (string == null) {
			return nDefault;
		}
		return Integer.parseInt(string);
	}

	/**
	 * Only the exact value "1" counts as true; any other present value, such as "true", gives
	 * false.
	 */
	public static boolean getXMLValue(XmlPullParser xmlPullParser, String strName, boolean bValue) {
		String string = xmlPullParser.getAttributeValue(null, strName);
		if (string == null) {
			return bValue;
		}
		return string.equals("1");
	}

	public static String getXMLValue(XmlPullParser xmlPullParser, String strName, String strDefault) {
		String string = xmlPullParser.getAttributeValue(null, strName);
		if (string == null) {
			return strDefault;
		}
		return string;
	}

    public static float getXMLValue(XmlPullParser xmlPullParser, String strName, float nDefaultValue) {
        String string = xmlPullParser.getAttributeValue(null, strName);
        if (string == null) {
            return nDefaultValue;
        }
        return Float.parseFloat(string);
    }

	/**
	 * Returns 1 only when the attribute is exactly "BOLD", and 0 otherwise or when it is absent.
	 */
	public static int getXMLFontAttribute(XmlPullParser xmlPullParser) {
		int nAttribut = 0;
		String string = xmlPullParser.getAttributeValue(null, "attribute");
		if (string == null) {
			return nAttribut;
		}
		nAttribut = (string.equals("BOLD")) ? 1 : 0;
		return nAttribut;
	}

	/**
	 * Type defaults to 1. Types 1 and 3 read font size, attribute and text; type 2 reads scale and
	 * image name and queues a download of the image; other types carry only nType. Returns null
	 * when a type 2 item has no image, or when the item was attached to pParentTopicItem as a sub
	 * item, so callers handle only non-null results as top-level items.
	 */
	public static TopicItem getTopicItem(XmlPullParser xmlPullParser, TopicItem pParentTopicItem, int nFontSize, Context context, Handler handler) {
		TopicItem pTopicItem = new TopicItem();
		boolean bSubItem = getXMLValue(xmlPullParser, "subitem", false);
		pTopicItem.nType = getXMLValue(xmlPullParser, "type", 1);
		if ((pTopicItem.nType == 1) || (pTopicItem.nType == 3)) {
			pTopicItem.nFontSize = getXMLValue(xmlPullParser, "size", nFontSize);
			pTopicItem.nFontAttribute = CommonBase.getXMLFontAttribute(xmlPullParser);
			pTopicItem.strData = xmlPullParser.getAttributeValue(null, "text");
		} else if (pTopicItem.nType == 2) {
			pTopicItem.fImageScaleX = CommonBase.getXMLValue(xmlPullParser, "scalex", 0.0f);
			pTopicItem.fImageScaleY = CommonBase.getXMLValue(xmlPullParser, "scaley", 0.0f);
			pTopicItem.strData = xmlPullParser.getAttributeValue(null, "image");
			// Checked before the download request so that no request is queued with a null name.
			if (pTopicItem.strData == null) {
				return null;
			}
			// 请求图片文件
			TCPClient.getInstance().addMsgToSendList(MsgDefine.MSG_Req_DownloadImage, -1, pTopicItem.strData,
					context, handler);
		}
		// A sub item with no parent is not dropped; it is returned like a top-level item.
		if (bSubItem && (pParentTopicItem != null)) {
			pParentTopicItem.AddSubItem(pTopicItem);
			pTopicItem = null;
		}
		return pTopicItem;
	}

	/**
	 * @Description 前面加0
	 * @param value
	 * @return
	 */
	public static String addZeroPrefix(int value) {
		// Values below 10 get one leading zero: 7 gives "07", 42 gives "42".
		if (value < 10) {
			return "0" + value;
		} else {
			return value + "";
		}
	}

	/**
	 * @Description 秒为单位，转为 分：秒 格式
	 * @param seconds
	 * @return
	 */
	public static String GetTimeToString(int seconds) {
		// Minutes are not capped at 59: 125 gives "02:05" and 3725 gives "62:05".
		int m = seconds / 60;
		int s = seconds % 60;
		return addZeroPrefix(m) + ":" + addZeroPrefix(s);
	}

	/**
	 * @Description 判断是不是手机号码
	 * @param mobile
	 * @return
	 */
	public static boolean isMobileNO(String mobile) {
		// Accepts exactly 11 digits where the first is 1 and the second is 3, 5, 8 or 7.
		if (TextUtils.isEmpty(mobile))
			return false;
		else
			return mobile.matches("[1][3587]\\d{9}");
	}

	/**
	 * @Description MD5加密 字节转换成16进制
	 * @param b
	 * @return
	 */
	public static String toHexString(byte[] b) {
		// Each byte is masked to 0..255 and written as two lowercase hex digits, e.g. 0x0A becomes
		// "0a", so 16 MD5 bytes give 32 characters.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			if (Integer.toHexString(0xFF & b[i]).length() == 1) {
				sb.append("0").append(Integer.toHexString(0xFF & b[i]));
			} else {
				sb.append(Integer.toHexString(0xFF & b[i]));
			}
		}
		return sb.toString();
	}

	/**
	 * @Description 获取文件的Md5
	 * @param strFilePath
	 * @return
	 */
	public static String getFileMD5(String strFilePath) {
		// Returns null when the path is not a regular file or when reading or hashing fails;
		// otherwise the file is hashed in 1024-byte chunks.
		File file = new File(strFilePath);
		if (!file.isFile()) {
			return null;
		}
		MessageDigest digest = null;
		FileInputStream in = null;
		byte buffer[] = new byte[1024];
		int len;
		try {
			digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			while ((len = in.read(buffer, 0, 1024)) != -1) {
				digest.update(buffer, 0, len);
			}

			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			if (in != null) {
				try {
					in.close();
				} catch (IOException e1) {
				}
			}
			return null;
		}
		return toHexString(digest.digest());
	}

	/**
	 * @Description MD5加密
	 * @param content 原文
	 * @return
	 */
	public static String getMD5(String content) {
		try {
			// Hashes the UTF-8 bytes, and returns an empty string when the algorithm or charset is
			// unavailable.
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(content.getBytes("UTF-8"));
			return toHexString(digest.digest());
		} catch (NoSuchAlgorithmException e) {
			return "";
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * @Description 删除文件
	 * @param strFilePath
	 * @return
	 */
	public static boolean deleteFile(String strFilePath) {
		// Only regular files are deleted; a directory or missing path returns false.
		boolean bResult = false;
		File file = new File(strFilePath);
		if (file.isFile()) {
			if (file.exists()) {
				bResult = file.delete();
			}
		}
		return bResult;
	}

	/**
	 * @Description 查找文件是否存在
	 * @param strFilePath
	 * @return
	 */
	public static boolean fileIsExists(String strFilePath) {
		File f = new File(strFilePath);
		if (!f.exists()) {
			return false;
		}
		return true;
	}

	/**
	 * @Description /查找缓存文件是否下载完整,是否过期
	 * @param strFilePath
	 * @param size
	 * @param second
	 * @return
	 */
	public static boolean fileIsExists(String strFilePath, int size, int second) {
		// Treats a cached file as valid only when its length equals size and it is younger than
		// second seconds. For second=3600, a file modified 3601 s ago is deleted and false is
		// returned.
		File f = new File(strFilePath);
		if (!f.exists()) {
			return false;
		}
		Date date = new Date(f.lastModified());
		if ((f.length() != size) || (date.getTime() + second * 1000 <= System.currentTimeMillis())) {
			f.delete();
			return false;
		}
		return true;
	}

	/**
	 * @Description 创建文件夹
	 * @param dir
	 * @return
	 */
	public static boolean CreateDir(String dir) {
		// Returns true for an existing path even when it is a file rather than a directory; mkdirs
		// also creates missing parents.
		File FilePath = new File(dir);
		if (FilePath.exists())
			return true;
		else
			return FilePath.mkdirs();
	}

	/**
	 * @Description 删除文件夹 清空目录
	 * @param dir 待删除的目录
	 */
	public static void DeleteDir(File dir) {
		// Deletes recursively, depth first: files are removed directly, and each directory is
		// emptied before it is deleted.
		if (dir == null) {
			return;
		}
		// 删除文件
		if (dir.isFile()) {
			dir.delete();
			return;
		}
		if (dir.isDirectory()) {
			File[] file = dir.listFiles();
			if ((file == null) || (file.length <= 0)) {
				dir.delete();
				return;
			} else {
				for (int i = 0; i < file.length; i++)
					DeleteDir(file[i]);
				dir.delete();
			}
		}
	}

	/**
	 * @Description 压缩字符串
	 * @param strBody 原文
	 * @return
	 */
	public static byte[] compressForGzip(String strBody) {
		// Returns raw gzip bytes, not Base64 text, encoded with the platform default charset;
		// empty or null input gives null. The String overload of decompressForGzip expects Base64
		// text, so these bytes need Base64 encoding before being passed in that form.
		byte[] compressed;

		if (TextUtils.isEmpty(strBody)) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(out);
			gzip.write(strBody.getBytes());
			gzip.close();
			compressed = out.toByteArray();
			out.flush();
			out.close();
			return compressed;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * @Description 解压字符串
	 * @param strBody 压缩过的字符串
	 * @return
	 */
	public static String decompressForGzip(String strBody) {
		// Empty input gives null; otherwise the text is Base64-decoded and handed to the
		// byte-array overload.
		if (TextUtils.isEmpty(strBody)) {
			return null;
		}
		byte[] buffer = Base64.decode(strBody, Base64.DEFAULT);
		return decompressForGzip(buffer);
	}

	/**
	 * Inflates in 128 KB chunks and decodes the result as UTF-8; returns null when the data is not
	 * valid gzip or reading fails.
	 */
	public static String decompressForGzip(byte[] buffer) {
		String strReturn = "";
        buffer.toString();
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			ByteArrayInputStream bi = new ByteArrayInputStream(buffer);
			GZIPInputStream gzIn = new GZIPInputStream(bi);
			int len;
			int BYTE = 128 * 1024;
			byte[] b = new byte[BYTE];
			while ((len = gzIn.read(b, 0, BYTE)) > 0) {
				bo.write(b, 0, len);
			}
			gzIn.close();
			bi.close();
			bo.close();
			strReturn = bo.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			strReturn = null;
		}

		return strReturn;
	}

	/**
	 * @Description 压缩字符串
	 * @param strBody 原文
	 * @return BASE64转码过的字符串
	 */
	public static String compressForZip(String strBody) {
		byte[] compressed;

		if (TextUtils.isEmpty(strBody)) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ZipOutputStream zipOutputStream = new ZipOutputStream(out);
			zipOutputStream.putNextEntry(new ZipEntry("0"));
			zipOutputStream.write(strBody.getBytes());
			zipOutputStream.closeEntry();
			zipOutputStream.close();
			compressed = out.toByteArray();
			out.flush();
			out.close();
			return Base64.encodeToString(compressed, Base64.DEFAULT);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * @Description 解压字符串
	 * @param strBody 压缩过的字符串
	 * @return
	 */
	public static String decompressForZip(String strBody) {
		// Reads only the first entry of the archive, in 20 KB chunks, and decodes it as UTF-8;
		// returns null on an I/O error.
		if (TextUtils.isEmpty(strBody)) {
			return null;
		}
		byte[] buffer = Base64.decode(strBody, Base64.DEFAULT);
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			ByteArrayInputStream bi = new ByteArrayInputStream(buffer);
			ZipInputStream zipInputStream = new ZipInputStream(bi);
			zipInputStream.getNextEntry();
			int len;
			byte[] b = new byte[20 * 1024];
			while ((len = zipInputStream.read(b, 0, 20 * 1024)) > 0) {
				bo.write(b, 0, len);
			}
			zipInputStream.close();
			bi.close();
			bo.close();
			return bo.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * @Description 获取本机的MAC地址
	 * @param context
	 * @return
	 */
	private static String getLocalMac(Context context) {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();
	}

	/**
	 * @Description 获取ANDROID_ID
	 * @param context
	 * @return
	 */
	private static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * @Description 根据Build信息生成的 pseudo-unique id
	 * @return
	 */
	public static String getUniquePsuedoID() {
		// Builds a digit string from the lengths of Build fields modulo 10, then forms a UUID from
		// its hash and the hash of the serial read by reflection. If reading the serial fails, a
		// fixed value replaces its hash, so the id depends only on the Build fields.
		String devIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10)
				+ (Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) + (Build.ID.length() % 10)
				+ (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) + (Build.TAGS.length() % 10)
				+ (Build.TYPE.length() % 10) + (Build.USER.length() % 10);

		String serial = null;
		try {
			serial = android.os.Build.class.getField("SERIAL").get(null).toString();
			return new UUID(devIDShort.hashCode(), serial.hashCode()).toString();
		} catch (Exception e) {
			return new UUID(devIDShort.hashCode(), -905839116).toString();
		}
	}

	/**
	 * @Description 获取设备ID，可以用于判断设备的是否更换
	 * @param context
	 * @return
	 */
	public static String getDeviceId(Context context) {
		// The pseudo id is combined with ANDROID_ID and the whole string is hashed to 32 hex
		// characters, so the id changes when either part changes.
		String strPsuedoID = getUniquePsuedoID();
		if (strPsuedoID == null || strPsuedoID.isEmpty()) {
			strPsuedoID = getLocalMac(context);
		}

		strPsuedoID += getAndroidId(context);
		if (strPsuedoID == null || strPsuedoID.isEmpty()) {
			strPsuedoID = "";
		} else {
			strPsuedoID = getMD5(strPsuedoID);
		}
		return strPsuedoID;
	}

	/**
	 * Uses the defaults: no forced re-download, URL encoding on, and no progress handler.
	 */
	public static boolean DownloadFile(String strURL, String strFilePath, int nAllDataSize) {
		return DownloadFile(strURL, strFilePath, nAllDataSize, false, true, null);
	}

    /**
     * @Description 文件下载
     * @param strURL 下载的文件网络地址
     * @param strFilePath 文件下载后的保存路径
     * @param nAllDataSize 文件总字节，可以是0
     * @param bForce 如果本地存在此文件，是否强制下载
     * @param bEncodeURL 是否进行url转码
     * @param handler 消息处理者
     * @return
     */
	public static boolean DownloadFile(String strURL, String strFilePath, int nAllDataSize, boolean bForce, boolean bEncodeURL, Handler handler) {
        boolean bResult = false;
		HttpURLConnection urlConnection = null;
		InputStream inStream = null;
		OutputStream fileOutputStream = null;
		try {
			File fileResult = new File(strFilePath);
			// An existing file counts as success without any network access unless bForce is set,
			// in which case it is deleted first.
			if (fileResult.exists()) {
                if (!bForce) {
					SendMessage(handler, MsgDefine.MSG_Download_Finish, 0, 0);
					return true;
                }
				fileResult.delete();
			}

            if(bEncodeURL) {
			    int nIndex = strURL.indexOf('/', 8) + 1;
			    strURL = strURL.substring(0, nIndex) + URLEncoder.encode(strURL.substring(nIndex, strURL.length()), "utf-8").replaceAll("\\+", "%20");
            }
			URL url = new URL(strURL);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(10000);
			urlConnection.setReadTimeout(10000);
            // A size of 0 or less is taken from Content-Length; an unknown length (-1) is reported
            // as a failure. The finally block still closes the connection on this return.
            if(nAllDataSize <= 0) {
                nAllDataSize = urlConnection.getContentLength();
                if (nAllDataSize < 0) {//错误
                    SendMessage(handler, MsgDefine.MSG_Download_Failure, 0, 0);
                    return  false;
                }
            }

			inStream = urlConnection.getInputStream();

			fileResult.createNewFile();
			fileOutputStream = new FileOutputStream(fileResult);
			byte[] buffer = new byte[4 * 1024];
			int n = 0;
			int nProgress = n;
			while ((n = inStream.read(buffer)) != -1) {
				fileOutputStream.write(buffer, 0, n);
				nProgress += n;
				// Progress is the percentage of expected bytes received so far: 2048 of 8192 gives
				// 25.
				SendMessage(handler, MsgDefine.MSG_Download_Progress, nProgress * 100 / nAllDataSize, 0);
			}
			fileOutputStream.flush();
			// Success requires the byte count to equal the expected size exactly; otherwise the
			// partial file is removed.
			bResult = (nProgress == nAllDataSize);
            if(!bResult) {
                fileResult.delete();
            }
		} catch (MalformedURLException e) {
			e.printStackTrace();
			bResult = false;
		} catch (IOException e) {
			e.printStackTrace();
			bResult = false;
		} finally {
			try {
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
				if (inStream != null) {
					inStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		// The early returns above send their own Finish or Failure message, so each call reports
		// exactly one outcome to the handler.
		if(bResult) {
            SendMessage(handler, MsgDefine.MSG_Download_Finish, 0, 0);
        } else {
            SendMessage(handler, MsgDefine.MSG_Download_Failure, 0, 0);
        }
        return bResult;
	}

	/**
	 * A null handler makes this a no-op, which is why every download path can call it
	 * unconditionally.
	 */
	private static void SendMessage(Handler handler, int nWhat, int nArg1, int nArg2) {
		if (handler == null) {
			return;
		}
		Message msg = new Message();
		msg.what = nWhat;
		msg.arg1 = nArg1;
		msg.arg2 = nArg2;
		handler.sendMessage(msg);
	}

    /**
     * 解压缩
     *
     * @param zipFileString
     *            zip文件路径
     * @param outPathString
     *            解压目录
     * @param strPasswod
     *            密码
     * @throws ZipException
     */
    public static void unzip(String zipFileString, String outPathString, String strPasswod) throws ZipException {
        // Entry names are decoded as GBK. The steps are: validate the archive, create the output
        // directory (only one level, via mkdir), reject unsafe entry paths, and set the password
        // only if the archive is encrypted, in which case strPasswod must be non-null.
        ZipFile zipFile = new ZipFile(new File(zipFileString));
        zipFile.setFileNameCharset("gbk");
        if (!zipFile.isValidZipFile()) {// 先验证该压缩文件是否是合法的压缩文件,如果文件已损坏，则抛出一个 ZipException 。
            throw new ZipException("压缩文件不合法,可能被损坏.");
        }
        File file = new File(outPathString);
        if (!file.exists()) {//若解压目录不存在，则新建该目录
            file.mkdir();
        }
        checkZipEntries(zipFile, outPathString);
        if (zipFile.isEncrypted()) {
            zipFile.setPassword(strPasswod.toCharArray());// 设置压缩文件密码
        }
        zipFile.getProgressMonitor();
        // 开始解压
        zipFile.extractAll(outPathString);
    }

    /**
     * Compares canonical paths so that ".." segments are resolved: with base /out, the entry
     * "../x" resolves to /x and throws a ZipException, while "a/b" resolves to /out/a/b and
     * passes.
     */
    private static void checkZipEntries(ZipFile zipFile, String outPathString) throws ZipException {
        List headers = zipFile.getFileHeaders();
        if (headers == null) {
            return;
        }
        try {
            String basePath = new File(outPathString).getCanonicalPath();
            for (Object header : headers) {
                String entryName = ((FileHeader) header).getFileName();
                String entryPath = new File(basePath, entryName).getCanonicalPath();
                if (!entryPath.equals(basePath) && !entryPath.startsWith(basePath + File.separator)) {
                    throw new ZipException("压缩文件包含非法路径: " + entryName);
                }
            }
        } catch (IOException e) {
            throw new ZipException(e);
        }
    }

    /**
     * True only when an active network exists and reports the CONNECTED state.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean result = false;
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                if (info.getState() == NetworkInfo.State.CONNECTED) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * From API 24 the APK is shared as a FileProvider content URI with read permission, and the
     * authority must match the manifest provider. From API 26 the install permission is requested
     * if missing, but the install intent is still launched. Below 24 a file URI is used, and chmod
     * 644 makes the file readable to the installer.
     */
    public static void InstallApk(Activity act, String strPathAndName) {
        File file = new File(strPathAndName);
        if (!file.exists()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= 24) { //判读版本是否在7.0以上
            if (Build.VERSION.SDK_INT >= 26) {
                if (!act.getPackageManager().canRequestPackageInstalls()) {
                    String[] strPermission = {"android.permission.REQUEST_INSTALL_PACKAGES"};
                    ActivityCompat.requestPermissions(act, strPermission, DefineLocal.REQUESTCODE_PERMISSION_INSTALL_PACKAGES);
                }
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            //参数1 上下文, 参数2 在AndroidManifest中的authorities,参数3  共享的文件
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri apkUri = FileProvider.getUriForFile(act, "com.example.seh.fileprovider", file);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            CommonBase.chmod("644", file.getAbsolutePath());
        }
        act.startActivityForResult(intent, DefineLocal.REQUESTCODE_INSTALL_PACKAGES);
    }

    /**
     * Unlike InstallApk, setFlags replaces all flags, so on API 24 and above the intent carries
     * only the read grant. The permission request uses code 2, and no result is requested.
     */
    public static void installApk2(Activity act, String strPathAndName) {
        File file = new File(strPathAndName);
        if (!file.exists()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= 26) { //判读版本是否在8.0以上
            if (!act.getPackageManager().canRequestPackageInstalls()) {
                String[] strPermission = {"android.permission.REQUEST_INSTALL_PACKAGES"};
                ActivityCompat.requestPermissions(act, strPermission, 2);
            }
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            //参数1 上下文, 参数2 在AndroidManifest中的authorities,参数3  共享的文件
            Uri apkUri = FileProvider.getUriForFile(act.getApplicationContext(), "com.example.seh.fileprovider", file);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        }  else if(Build.VERSION.SDK_INT >= 24) { //判读版本是否在7.0以上
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            //参数1 上下文, 参数2 在AndroidManifest中的authorities,参数3  共享的文件
            Uri apkUri = FileProvider.getUriForFile(act.getApplicationContext(), "com.example.seh.fileprovider", file);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");

        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            CommonBase.chmod("644", file.getAbsolutePath());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        act.startActivity(intent);
    }

    /**
     * @Description 授予执行权限
     * @param permission 权限值
     * @param path 文件路径
     */
    public static void chmod(String permission, String path) {
        // Runs chmod as a separate process and does not wait for it or check its exit code.
        try {
            String[] command = {"chmod", permission, path};
            Runtime runtime = Runtime.getRuntime();
            runtime.exec(command);
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * @param cYear  日期字符串，格式由pattern指定
     * @return 相差天数
     * @Description 与当前时间相减，计算出相差多少天
     */
    public static int CalcDays(String cYear, String pattern) {
        // Returns -1 when cYear does not match pattern. The millisecond difference is divided down
        // to days and truncated toward zero, so a date 2.5 days ahead gives 2 and one half a day
        // ago gives 0.
        int nDate = -1;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        try {
            Date dateYear = simpleDateFormat.parse(cYear);

            nDate = (int) (dateYear.getTime() - System.currentTimeMillis()) / 1000;
            nDate = (int) ((dateYear.getTime() - System.currentTimeMillis()) / 1000 / 60 / 60 / 24);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return nDate;
    }

    /**
     * "&" is replaced first so that the entities added by the later replacements are not escaped
     * again: "a<b" becomes "a&lt;b", not "a&amp;lt;b".
     */
    public static String XMLTransferredMeaning(String strSrc) {
        String strDest = strSrc.replace("&", "&amp;");
        strDest = strDest.replace("<", "&lt;");
        strDest = strDest.replace(">", "&gt;");
        strDest = strDest.replace("\"", "&quot;");
        strDest = strDest.replace("'", "&#x27;");
        return strDest;
    }

    /**
     * @param view1
     * @param view2
     * @return
     * @Description 判断view2是否在view1之上
     */
    public static boolean isCover(View view1, View view2) {
        // getLocalVisibleRect fills rect and returns false when view2 has no visible area, so the
        // method returns true exactly in that case.
        Rect rect = new Rect();
        view1.getHitRect(rect);
        return !view2.getLocalVisibleRect(rect);
    }

    /**
     * @param view
     * @return 判断当前view是否在一屏可视之内
     * @Description
     */
    public static boolean isViewVisible(View view) {
        // 如果view在一屏可视之内则这个函数返回false，否则返回true
        return !view.getGlobalVisibleRect(new Rect());
    }

    /**
     * @param strLog
     * @Description LOG日志输出
     */
    public static void OutLog(String strLog) {
        Log.d("CH_XHT", strLog);
    }

    /**
     * A null context skips the toast instead of throwing.
     */
    public static void MakeText(Context context, CharSequence text) {
        if (context == null) {
            return;
		}
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns 0 for a null context. A non-positive nSubjectType leaves storage alone and returns
     * the stored value; a positive one is written only when it differs from the stored value and
     * is then returned.
     */
    public static int SaveLastLoginSubjectType(Context context, int nSubjectType) {
        if (context == null) {
            return 0;
        }
        int nOldSubjectType = ManageUserInfo.getInstance(context).GetLastLoginSubjectType();
        if (nSubjectType <= 0) {
            return nOldSubjectType;
        }
        if (nOldSubjectType != nSubjectType) {
            ManageUserInfo.getInstance(context).SaveLastLoginSubjectType(nSubjectType);
        }
        return nSubjectType;
    }

    /**
     * The in-memory subject type on AppData takes priority, and the stored last-login value is
     * used only when it is not positive.
     */
    private static int GetSubjectType(AppData appData, Context context) {
        if(appData == null) {
            return 0;
        }
        if (appData.g_nSubjectType > 0) {
            return appData.g_nSubjectType;
        }
        return ManageUserInfo.getInstance(context).GetLastLoginSubjectType();
    }

    public static int GetSubjectType(AppCompatActivity act) {
        if (act == null) {
            return 0;
        }
        // The cast requires the application object to be AppData; otherwise it throws
        // ClassCastException.
        AppData appData = (AppData)act.getApplication();
        return GetSubjectType(appData, act);
    }

    public static int GetSubjectType(Activity act) {
        if (act == null) {
            return 0;
        }
        AppData appData = (AppData)act.getApplication();
        return GetSubjectType(appData, act);
    }

    /**
     * Opens strUrl in whichever app handles ACTION_VIEW for it; if none exists, startActivity
     * throws ActivityNotFoundException.
     */
    public static void OpenWeb(Context context, String strUrl) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(strUrl));
        context.startActivity(intent);
    }

}
