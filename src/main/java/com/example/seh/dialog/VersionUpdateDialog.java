/*
 * Checks the server for a newer app version and, once the user accepts, downloads and installs it.
 * UpdateVersion creates one instance per check and sends request 85. The response, download
 * progress, completion and failure all arrive at the same mHandler, which routes them by msg.what.
 * CompareVersion compares the server version with R.string.version_name. If the server version is
 * newer, a dialog shows the release notes, and OK starts DownloadApk on a worker thread. When
 * bAuto is true, errors and the "already latest" case produce no toast.
 */
package com.example.seh.dialog;

import android.app.Activity;
import android.os.Message;
import android.widget.Toast;

import com.example.seh.R;
import com.example.seh.common.CommonBase;
import com.example.seh.net.MsgDefine;
import com.example.seh.net.TCPClient;
import com.example.seh.utils.ErrorCode;
import com.example.seh.utils.ManageUserInfo;
import com.example.seh.utils.SehHandler;
import com.example.seh.utils.WaitHintActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * 检查版本更新：向服务器查询最新版本，有新版本时提示更新，确认后下载安装包并安装。
 *
 * 请求 85 (CheckVersion，登录前也可发送)，XML：
 *     <CheckVersion version="当前版本号(R.string.version_name)" />
 * 回应 86：错误码0时正文为JSON，三个键都必须有：
 *     {"version":"x.y.z","url":"http://主机/路径/xxx.apk","content":"更新内容"}
 *     version 服务器上最新的版本号(以"."分隔的数字，逐段比较)；url 安装包的完整下载地址(按原样下载，
 *     服务器应给出Content-Length)；content 更新说明(显示在提示框中)。
 * 安装包保存在 cacheDir/seh_update.apk，由 CommonBase.InstallApk 通过 FileProvider 安装。
 */
public class VersionUpdateDialog {
	private Activity activity = null;
	private boolean bAuto = false;			// true: 登录后自动检查(无新版本或出错时不提示)
	private String strApkPath = null;
	private WaitHintActivity waitHint = null;
	/**
	 * Holds the last percentage shown. -1 makes the first progress message always display.
	 */
	private int nProgress = -1;

	/**
	 * bAuto 为 true 时记录今天已检查过(ManageUserInfo.IsCheckVersion 一天只允许自动检查一次)。
	 */
	public static void UpdateVersion(Activity act, boolean bAuto) {
		// Finishing activities are skipped, because the handler later uses this activity for
		// toasts and dialogs.
		if (act == null || act.isFinishing()) return;
		VersionUpdateDialog dlg = new VersionUpdateDialog();
		dlg.activity = act;
		dlg.bAuto = bAuto;
		if (bAuto) {
			// The check time is saved before the request is sent, so it counts even if the check
			// then fails.
			ManageUserInfo.getInstance(act).SaveCheckVersionTime();
		}
		dlg.CheckVersion();
	}

	private void CheckVersion() {
		String strXML = "<CheckVersion version=\""
				+ CommonBase.XMLTransferredMeaning(activity.getString(R.string.version_name)) + "\" />";
		TCPClient.getInstance().addXMLMsgToSendList(activity.getString(R.string.serverip), MsgDefine.MSG_Req_CheckVersion, strXML, mHandler);
	}

	private SehHandler mHandler = new SehHandler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MsgDefine.MSG_Resp_CheckVersion:
				// Any positive arg1 is an error code. It produces a toast only for a manual check.
				if (msg.arg1 > 0) {
					if (!bAuto) {
						Toast.makeText(activity, "检查更新失败(" + ErrorCode.GetErrorCodeStr(msg.arg1) + ")", Toast.LENGTH_SHORT).show();
					}
					return;
				}
				ParseVersion(msg.getData().getString("xml"));
				break;
			case MsgDefine.MSG_Download_Progress:
				// 下载进度 arg1 = 0..100
				if (waitHint != null && msg.arg1 != nProgress) {
					nProgress = msg.arg1;
					waitHint.SetHintText("正在下载新版本(" + nProgress + "%)");
				}
				break;
			case MsgDefine.MSG_Download_Finish:
				// 下载完成，安装
				if (waitHint != null) waitHint.closeLoginingDlg();
				// strApkPath was set in DownloadApk before the download thread started.
				CommonBase.InstallApk(activity, strApkPath);
				break;
			case MsgDefine.MSG_Download_Failure:
				if (waitHint != null) waitHint.closeLoginingDlg();
				Toast.makeText(activity, "下载新版本失败", Toast.LENGTH_SHORT).show();
				break;
			default:
				super.handleMessage(activity, msg);
				break;
			}
		}
	};

	private void ParseVersion(String strJSON) {
		String strVersion = null;
		String strURL = null;
		String strContent = null;
		try {
			JSONObject jObject = new JSONObject(strJSON == null ? "" : strJSON);
			strVersion = jObject.getString("version");
			strURL = jObject.getString("url");
			strContent = jObject.getString("content");
		} catch (JSONException e) {
			e.printStackTrace();
			if (!bAuto) {
				Toast.makeText(activity, "检查更新失败", Toast.LENGTH_SHORT).show();
			}
			return;
		}

		// Equal or older server versions stop here. For example, server "1.2" against local
		// "1.2.0" compares as 0.
		if (CompareVersion(strVersion, activity.getString(R.string.version_name)) <= 0) {
			if (!bAuto) {
				Toast.makeText(activity, "已是最新版本", Toast.LENGTH_SHORT).show();
			}
			return;
		}

		final String strApkURL = strURL;
		HintAlertDialog.ShowHint(activity, "发现新版本 V" + strVersion, strContent,
				new HintAlertDialogCallback() {
					@Override
					public void OnOkClick() {
						DownloadApk(strApkURL);
					}
				}, "立即更新", "以后再说", false);
	}

	// 下载安装包(网络操作放在子线程中，结果以 100024/100025/100026 发回 mHandler)
	private void DownloadApk(final String strURL) {
		// Every download uses this same path inside the app's cache directory.
		strApkPath = new File(activity.getCacheDir(), "seh_update.apk").getPath();
		// Reset so that the first progress message of this download, even 0, is shown.
		nProgress = -1;
		waitHint = new WaitHintActivity();
		waitHint.initLoginingDlg(activity, activity.getString(R.string.downloading));
		waitHint.showLoginingDlg();
		new Thread(new Runnable() {
			@Override
			public void run() {
				CommonBase.DownloadFile(strURL, strApkPath, 0, true, false, mHandler);
			}
		}).start();
	}

	/**
	 * 逐段比较以"."分隔的版本号，缺少的段按0计，例如 "1.2.10" > "1.2.9"，"1.2" == "1.2.0"。
	 * 返回 >0 表示 strVersion1 较新。
	 */
	private static int CompareVersion(String strVersion1, String strVersion2) {
		// Example: "1.2.10" against "1.2.9". The first two segments are equal, then 10 − 9 returns
		// 1.
		String[] parts1 = strVersion1.trim().split("\\.");
		String[] parts2 = strVersion2.trim().split("\\.");
		int nCount = Math.max(parts1.length, parts2.length);
		for (int i = 0; i < nCount; i++) {
			int n1 = i < parts1.length ? GetVersionNumber(parts1[i]) : 0;
			int n2 = i < parts2.length ? GetVersionNumber(parts2[i]) : 0;
			// Returns the difference of the first unequal segments, so callers rely only on its
			// sign.
			if (n1 != n2) return n1 - n2;
		}
		return 0;
	}

	// 取版本号一段中开头的数字，例如 "3beta" 取 3，没有数字为 0
	private static int GetVersionNumber(String strPart) {
		int n = 0;
		// Stops at the first non-digit. For example, "12rc3" gives 12 and "rc" gives 0.
		for (int i = 0; i < strPart.length() && Character.isDigit(strPart.charAt(i)); i++) {
			n = n * 10 + (strPart.charAt(i) - '0');
		}
		return n;
	}
}
