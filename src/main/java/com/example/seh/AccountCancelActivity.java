/*
 * Lets the user request account cancellation. The agreement layout shows the consequences, and a
 * confirmation dialog opens at once. Confirming sends a feedback message (43) naming the user ID
 * and user name, and a wait dialog stays up until mHandler gets response 44. Cancelling closes the
 * page. A positive error code shows a toast and closes the page. Success clears auto-login, closes
 * the local database, disconnects the TCP client and restarts at the login screen in a fresh task.
 */
package com.example.seh;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import com.example.seh.common.CommonBase;
import com.example.seh.dialog.HintAlertDialog;
import com.example.seh.dialog.HintAlertDialogCallback;
import com.example.seh.entity.AppData;
import com.example.seh.net.MsgDefine;
import com.example.seh.net.TCPClient;
import com.example.seh.sqlite.SEHSQLiteOpenHelper;
import com.example.seh.utils.ErrorCode;
import com.example.seh.utils.ManageUserInfo;
import com.example.seh.utils.SehHandler;
import com.example.seh.utils.WaitHintSingleActivity;

/**
 * 注销账号：说明注销的后果，确认后以意见反馈消息(43，同 FeedbackActivity 的 XML)提交注销申请，
 * 提交成功后退出登录(同个人中心的退出登录)。协议中没有单独的注销消息。
 * 请求 43：<feedback contact="联系方式" content="申请注销账号(用户ID:N, 用户名:xxx)" />，回应 44 只看错误码。
 */
public class AccountCancelActivity extends BaseActivity {
	private static final String strHint = "        注销账号后，该账号的会员权益、积分、练习记录、收藏、错题、考试记录等数据将被清除且不可恢复，"
			+ "该账号也将无法再登录。\n"
			+ "        提交注销申请后将退出登录，我们会在核实后尽快为您办理。";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_useragreement);

		TextView tv = findViewById(R.id.tv_title);
		tv.setText("注销账号");
		tv = findViewById(R.id.content);
		tv.setText(strHint);

		// The dialog is shown straight from onCreate, so the explanation text sits behind the
		// confirmation. Cancel only finishes this activity.
		HintAlertDialog.ShowHint(this, "注销账号", "您确定要注销当前账号吗？", getConfirmCallback(),
				"确认注销", "取消", false);
	}

	private HintAlertDialogCallback getConfirmCallback() {
		return new HintAlertDialogCallback() {
			@Override
			public void OnOkClick() {
				SendAccountCancelReq();
			}

			@Override
			public void OnCancelClick() {
				finish();
			}
		};
	}

	private void SendAccountCancelReq() {
		String strContact = ManageUserInfo.getInstance(this).GetContactEmail();
		// The contact falls back to the user name when no contact email is stored. This relies on
		// GetContactEmail returning a non-null string.
		if (strContact.isEmpty()) {
			strContact = ManageUserInfo.getInstance(this).GetUserName();
		}
		// The content carries the numeric user ID from AppData as well as the user name. This lets
		// the request identify the account even though it travels as ordinary feedback.
		String strContent = "申请注销账号(用户ID:" + ((AppData)getApplication()).g_nUserID
				+ ", 用户名:" + ManageUserInfo.getInstance(this).GetUserName() + ")";
		String strXML = "<feedback contact=\"" + CommonBase.XMLTransferredMeaning(strContact) + "\""
				+ " content=\"" + CommonBase.XMLTransferredMeaning(strContent) + "\" />";
		// The wait dialog is opened before the request is queued. Only the MSG_Resp_Feedback
		// branch of mHandler closes it.
		WaitHintSingleActivity.initLoginingDlg(this, "正在提交……");
		WaitHintSingleActivity.showLoginingDlg();
		// The request goes to the address in R.string.serverip, and its reply is posted back to
		// mHandler.
		TCPClient.getInstance().addXMLMsgToSendList(getString(R.string.serverip), MsgDefine.MSG_Req_Feedback, strXML, mHandler);
	}

	// 退出登录，同 PersonalFragment 的退出登录按钮
	private void Logout() {
		SharedPreferences.Editor editor = getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit();
		editor.putBoolean("autoLogin", false);
		// commit writes synchronously, so autoLogin is already false in storage before the login
		// screen starts.
		editor.commit();
		SEHSQLiteOpenHelper.getInstance(this).CloseDB();//关闭数据库

		//断开与服务器的连接
		TCPClient.getInstance().Disconnect();

		//跳转登录界面(同时关闭后面的主界面)
		Intent intent = new Intent(this, LoginActivity.class);
		// NEW_TASK together with CLEAR_TASK removes every activity of the current task, including
		// the main screen. As a result, Back cannot return to the signed-out session.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	private Handler mHandler = new SehHandler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MsgDefine.MSG_Resp_Feedback:
				WaitHintSingleActivity.closeLoginingDlg();
				// Any positive arg1 is an error code. The page closes without logging out, so the
				// user stays signed in.
				if (msg.arg1 > 0) {
					Toast.makeText(getApplicationContext(), ErrorCode.GetErrorCodeStr(msg.arg1) + ", 注销申请提交失败", Toast.LENGTH_SHORT).show();
					finish();
					return;
				}
				Toast.makeText(getApplicationContext(), "注销申请已提交", Toast.LENGTH_SHORT).show();
				// Logout runs only after the server reports success for the request.
				Logout();
				break;
			default:
				// Messages other than the feedback reply fall through to SehHandler's shared
				// handling, with this activity's context.
				super.handleMessage(mContext, msg);
				break;
			}
		}
	};
}
