/*
 * Routes app-level messages for relogin, forced logout and data recovery, taking the current
 * activity as an extra argument and doing nothing when it is null. Recovery keeps state across
 * calls. The request code and payload are saved, a wait dialog is shown, and a counter drives
 * delayed status polls. Each poll posts MSG_Req_GetRecoverDataStatus to this handler, which queues
 * a status request on TCPClient. A "still recovering" reply updates the progress text and
 * schedules the next poll. Any other status closes the dialog and resends the saved request. A
 * forced-offline notice shows a dialog whose every outcome ends the process.
 */
package com.example.seh.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.example.seh.common.CommonBase;
import com.example.seh.dialog.HintAlertDialog;
import com.example.seh.dialog.HintAlertDialogCallback;
import com.example.seh.entity.AppData;
import com.example.seh.net.MsgDefine;
import com.example.seh.net.TCPClient;

import org.json.JSONException;
import org.json.JSONObject;

public class SehHandler extends Handler {
	private WaitHintActivity waitRecoverActivity = null;
	/**
	 * Number of status polls scheduled for the current recovery; scheduling stops once it passes
	 * 30, so counts 0 through 30 give at most 31 polls.
	 */
	private int nCheckRecoverDataStatusCount = 0;
	/**
	 * Message code of the request to resend once recovery ends; zero or less means nothing is
	 * resent.
	 */
	private int nRecoverDataReqMsgCode = 0;
	private byte[] byRecoverDataReqData = null;
	
	public void handleMessage(Activity mainActivity, Message msg) {
		if (null == mainActivity)
			return;
		switch (msg.what) {
		case MsgDefine.MSG_Resp_Login:
			// 重新登录结果
			if (msg.arg1 > 0) {
				Toast.makeText(mainActivity, "重新登录失败, " + ErrorCode.GetErrorCodeStr(msg.arg1), Toast.LENGTH_SHORT).show();
			} else {
				ParseRespLogin(mainActivity, msg.getData().getString("xml"));
			}
			break;
		case MsgDefine.MSG_ReLogin:
			// 发送重新登录请求
			ManageUserInfo.getInstance(mainActivity).Relogin(mainActivity);
			break;
		case MsgDefine.MSG_Notify_OffLine:
			ShowExitDlg(mainActivity);
			break;
		case MsgDefine.MSG_ShowWaitRecoverDataActivity:
			// Saved before the dialog opens so OnRecoverDataFinish can resend exactly this request
			// later.
			nRecoverDataReqMsgCode = msg.arg1;
			byRecoverDataReqData = msg.getData().getByteArray("reqData");
			ShowWaitRecoverDataActivity(mainActivity);
			break;
		case MsgDefine.MSG_Req_GetRecoverDataStatus:
			TCPClient.getInstance().addXMLMsgToSendList(MsgDefine.MSG_Req_GetRecoverDataStatus, null, this);
			break;
		case MsgDefine.MSG_Resp_GetRecoverDataStatus:
			int nStatus = msg.arg1;
			// Only ERR_RECOVERDATAING keeps the wait going; every other status, success or error
			// alike, ends it.
			if (ErrorCode.ERR_RECOVERDATAING == nStatus)
				ReqRecoverDataStatus(msg.getData().getString("xml"));
			else {
				if (null != waitRecoverActivity) {
					waitRecoverActivity.closeLoginingDlg();
				}
				OnRecoverDataFinish();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Applies a relogin reply to AppData only when UserID is positive. The subject type is stored
	 * as returned by SaveLastLoginSubjectType, not as received. A missing key throws
	 * JSONException, which is printed, and fields assigned before it stay set.
	 */
	private void ParseRespLogin(Activity mainActivity, String strResult) {
		if (null == mainActivity)
			return;
		if (null == strResult || strResult.isEmpty())
			return;
		int nUserID = 0;
		try {
			JSONObject jObject = new JSONObject(strResult);
			nUserID = jObject.getInt("UserID");
			if (nUserID > 0) {
				AppData appData = ((AppData) mainActivity.getApplication());
				appData.g_nUserID = nUserID;
				int nSubjectType = jObject.getInt("subjecttype");
				nSubjectType = CommonBase.SaveLastLoginSubjectType(mainActivity, nSubjectType);
				appData.g_nSubjectType = nSubjectType;
				appData.g_strSubjectName = jObject.getString("subjectname");
				appData.g_strQQCrowd = jObject.getString("qqcrowd");
				appData.g_strQQCrowdKey = jObject.getString("qqcrowdkey");
				appData.g_strExamInationTime = jObject.getString("examinationtime");
				ManageUserInfo.getInstance(mainActivity).SaveLastLoginUserID(appData.g_nUserID);
			} else {
				nUserID = jObject.getInt("UserID");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Every dialog outcome, OK, cancel or dismiss, calls System.exit(0), so the process ends
	 * however the dialog closes.
	 */
	private HintAlertDialogCallback getExitCallback() {
		return new HintAlertDialogCallback() {// 系统退出
					@Override
					public void OnOkClick() {
						System.exit(0);
					}

					@Override
					public void OnCancelClick() {
						System.exit(0);
					}

					@Override
					public void OnDismissListener() {
						System.exit(0);
					}

					@Override
					public boolean OnAddContentView(LinearLayout layoutContent) {
						return false;
					}
				};
	}

	/**
	 * The dialog is not cancelable and has only its OK button, so leaving it goes through the exit
	 * callback.
	 */
	private void ShowExitDlg(Activity mainActivity) {
		HintAlertDialog exitDialog = new HintAlertDialog();
		exitDialog.SetCallback(getExitCallback());
		exitDialog.Create(mainActivity, "退出", "该帐号在其它设备上登录！");
		exitDialog.setCanceleable(false);
		exitDialog.HideCancelButton();
		exitDialog.SetOkButtonText("退出");
	}

	/**
	 * Starts the poll loop right after showing the dialog; the counter is reset, so each recovery
	 * gets its own attempt budget.
	 */
	public void ShowWaitRecoverDataActivity(Activity activity) {
		waitRecoverActivity = new WaitHintActivity();
		waitRecoverActivity.initLoginingDlg(activity, "数据恢复中(0%)");
		waitRecoverActivity.showLoginingDlg();
		
		nCheckRecoverDataStatusCount = 0;
		ReqRecoverDataStatus();
	}
	
	/**
	 * Shows the reported percentage, then schedules the next poll even if parsing failed. A null
	 * or empty reply returns first, which ends polling.
	 */
	private void ReqRecoverDataStatus(String strResult) {
		if (null == strResult || strResult.isEmpty())
			return;
		try {
			JSONObject jObject = new JSONObject(strResult);
			if (null != waitRecoverActivity) {
				int nProgress = jObject.getInt("progress");
				waitRecoverActivity.SetHintText("数据恢复中(" + nProgress + "%)");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		ReqRecoverDataStatus();
	}

	/**
	 * Backoff by poll count: counts 0 to 2 wait 500 ms, 3 to 10 wait 1000 ms, 11 to 20 wait 2000
	 * ms, and 21 to 30 wait 3000 ms. Reaching the cap leaves the wait dialog as it is.
	 */
	private void ReqRecoverDataStatus() {
		if (nCheckRecoverDataStatusCount > 30)
			return;
		
		int nDelayTime = 500;
		if (nCheckRecoverDataStatusCount > 20) {
			nDelayTime = 3000;
		} else if (nCheckRecoverDataStatusCount > 10) {
			nDelayTime = 2000;
		} else if (nCheckRecoverDataStatusCount > 2) {
			nDelayTime = 1000;
		}
			
		sendEmptyMessageDelayed(MsgDefine.MSG_Req_GetRecoverDataStatus, nDelayTime);
		
		// Incremented after scheduling, so the first poll uses count 0 and the 500 ms delay.
		nCheckRecoverDataStatusCount++;
	}
	
	protected void OnRecoverDataFinish() {
		if (nRecoverDataReqMsgCode <= 0)
			return;
		
		// Resends the saved bytes with addMsgToSendList, unlike the XML path used for status
		// polls.
		TCPClient.getInstance().addMsgToSendList(nRecoverDataReqMsgCode, byRecoverDataReqData, this);
	}
}
