/*
 * Drives the login screen, which supports phone-and-password login and third-party platform login
 * through ShareSDK, and on start tries to log in again with saved credentials. Each login path
 * sends a request through the shared TCPClient singleton after registering mHandler, and the
 * server's replies come back to mHandler as messages. On success the handler saves the account
 * details to shared preferences, stores the user data in AppData, then starts MainActivity and
 * finishes. The bLoginEnable flag acts as a gate so that only one login attempt runs at a time;
 * failures, cancels and disconnects reopen it.
 */
package com.example.seh;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import com.example.seh.common.CommonBase;
import com.example.seh.common.Share;
import com.example.seh.common.ShareCallback;
import com.example.seh.dialog.HintAlertDialog;
import com.example.seh.dialog.HintAlertDialogCallback;
import com.example.seh.dialog.SubjectDialog;
import com.example.seh.dialog.SubjectDialogCallback;
import com.example.seh.dialog.VersionUpdateDialog;
import com.example.seh.entity.AppData;
import com.example.seh.net.MsgDefine;
import com.example.seh.net.TCPClient;
import com.example.seh.utils.ConfigLocal;
import com.example.seh.utils.ErrorCode;
import com.example.seh.utils.ManageUserInfo;
import com.example.seh.utils.WaitHintSingleActivity;
import com.example.seh.widget.PersonalPortraitView;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

	/**
	 * Length of the plain password the user typed; it is written into the saved password string
	 * and later tells auto-login how many characters to show in the password field.
	 */
	private int				nPasswdBitCount;
	private LoginActivity	loginActivity	= null;
	private EditText		editPhone		= null;
	private EditText		editPasswd		= null;

	/**
	 * Set when the server rejects a login, so a later disconnect message for the same attempt
	 * produces no second toast and no retry.
	 */
	private boolean			bLoginFail		= false;
	/**
	 * Username loaded by AutoLogin; compared with the phone field on success so the username is
	 * saved only when it changed.
	 */
	private String			strPhone		= null;
	/**
	 * Stored password hash loaded by AutoLogin, reused as the credential while bPasswdMD5 is true.
	 */
	private String			m_strPasswd		= null;
	/**
	 * True while the password field holds only an auto-filled placeholder rather than real user
	 * input; cleared when the field gains focus.
	 */
	private boolean			bPasswdMD5		= false;
	/**
	 * Counts login requests sent; a disconnect retries automatically only when it equals 1, so at
	 * most one automatic retry happens.
	 */
	private int				m_nLoginCount	= 0;
	private boolean			bCheckVersion	= false;

	// 第三方登录需要
	private String			m_strPlatformID		= null;
	/**
	 * Platform user id and union id read from the ShareSDK platform database in
	 * LoginServerThirdParty, then saved and passed to MainActivity.
	 */
	private String			m_strPlatformUID	= null;
	private String			m_strPortrait		= null;
	/**
	 * Name of the third-party platform in use, or null or empty for phone login; the success
	 * branch and GoToFeedback use this to tell the two modes apart.
	 */
	private String			m_strPlatform		= null;
	private boolean			m_bThirdPartyLoginFail	= false;

	private SubjectDialog subjectDialog = null;

	// 版本更新对话框
	private VersionUpdateDialog versionUpdateDlg = null;

	/**
	 * Allows the subject-choice dialog after an "unregistered user" reply; cleared once the dialog
	 * is shown, so it appears at most once per button press.
	 */
	private boolean bThirdPartyRegister = false;
	/**
	 * When false, as during auto-login, a failed platform authorization is reported and not
	 * retried.
	 */
	private boolean bThirdPartyRetry = false;
	private boolean bThirdPartyRemoveAccount = false;

	/**
	 * Login gate: set to false when a request starts and back to true on disconnect, rejection,
	 * cancel or error.
	 */
	private boolean bLoginEnable = true;

	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// bLoginEnable is reopened before the retry, because AutoLogin ends in LoginServer
				// or ThirdPartyLogin, and both refuse to run while the gate is closed.
				case MsgDefine.MSG_Net_Disconnect:	// 与服务器连接失败
					if (bLoginFail)
						return;

					bLoginEnable = true;

					WaitHintSingleActivity.closeLoginingDlg();

					// 首次登录失败时自动重试
					if (m_nLoginCount == 1)
					{
						Toast.makeText(loginActivity, "与服务器连接失败，正尝试再次登录", Toast.LENGTH_SHORT).show();
						AutoLogin();
					}
					else
					{
						Toast.makeText(loginActivity, "与服务器连接失败，请稍后再试", Toast.LENGTH_SHORT).show();
					}
					break;

				case MsgDefine.MSG_Resp_Login:		// 处理登录应答
				{
					WaitHintSingleActivity.closeLoginingDlg();
					// A positive arg1 is a server error code. Every failure reopens the login
					// gate, and bLoginFail blocks the disconnect handler from reacting to the same
					// attempt.
					if (msg.arg1 > 0) 	// 登录失败
					{
						bLoginFail = true;
						bLoginEnable = true;

						// 第三方登录新用户需要选择所在科目
						if (bThirdPartyRegister && msg.arg1 == ErrorCode.ERR_USER_NOT_REGISTER && null != m_strPlatform && !m_strPlatform.isEmpty())
						{
							if (null == subjectDialog)
								subjectDialog = new SubjectDialog();

							if (null != subjectDialog && !subjectDialog.isShowDialog() && !loginActivity.isFinishing())
							{
								bThirdPartyRegister = false;
								subjectDialog.Show(loginActivity, GetSubjectDialogCallback());
							}
						}
						else if (msg.arg1 == ErrorCode.ERR_USER_DISABLE)
						{
							// 该账号被系统暂时禁用
							HintAlertDialog.ShowHint(loginActivity, "提示",
									"非常抱歉，您的帐号目前被系统暂时禁用！",
									GetDeblockingCB(),
									"申请解锁", "已申请",
									true);
						}
						else
						{
							String strHint = ErrorCode.GetErrorCodeStr(msg.arg1) + ", 登录服务器失败";
							TCPClient.getInstance().Logout();
							Toast.makeText(loginActivity, strHint, Toast.LENGTH_SHORT).show();
						}

						return;
					}

					// The reply JSON arrives in the bundle under the "xml" key. A non-positive
					// UserID nulls obj, so NewVersion and RecoverData stay false. A JSONException
					// leaves any flag not yet read at false.
					String outjson = msg.getData().getString("xml");

					boolean bNewVersion = false;
					boolean bRecoverData = false;
					if (outjson != null && !outjson.isEmpty())
					{
						try {
							JSONObject obj = new JSONObject(outjson);
							int userid = obj.getInt("UserID");
							if (userid > 0)
							{
								AppData appData = (AppData)loginActivity.getApplication();
								appData.g_nUserID = userid;

								int nSubjectType = obj.getInt("subjecttype");
								appData.g_nSubjectType = CommonBase.SaveLastLoginSubjectType(loginActivity, nSubjectType);
								appData.g_strSubjectName = obj.getString("subjectname");
								appData.g_strQQCrowd = obj.getString("qqcrowd");
								appData.g_strQQCrowdKey = obj.getString("qqcrowdkey");
								appData.g_strExamInationTime = obj.getString("examinationtime");

								ManageUserInfo.getInstance(loginActivity).SaveLastLoginUserID(appData.g_nUserID);
							}
							else
							{
								obj = null;
							}

							bNewVersion = obj != null && obj.getBoolean("NewVersion");
							bRecoverData = obj != null && obj.getBoolean("RecoverData");
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}

					SharedPreferences.Editor editor = ManageUserInfo.getInstance().getEditor();
					// 保存用户名
					if (strPhone == null || !strPhone.equals(editPhone.getText().toString()))
						editor.putString("username", editPhone.getText().toString());

					// 保存密码
					String strPasswd;
					// With an auto-filled field, the saved hash is reused and nPasswdBitCount
					// keeps its loaded value. Otherwise the typed text is hashed and its length is
					// recorded.
					if (bPasswdMD5)
						strPasswd = m_strPasswd;
					else {
						strPasswd = CommonBase.getMD5(editPasswd.getText().toString());
						nPasswdBitCount = editPasswd.getText().toString().length();
					}

					// The saved value is the hash with CommonBase.addZeroPrefix(nPasswdBitCount)
					// inserted after its first nine characters. For example, a hash starting
					// "abcdefghi" is split into "abcdefghi", then the inserted length value, then
					// the rest of the hash. It is written only when the hash differs from the one
					// loaded at start.
					if (m_strPasswd == null || !m_strPasswd.equals(strPasswd)) {
						String strPasswdTmp = strPasswd.substring(0, 9) +
								CommonBase.addZeroPrefix(nPasswdBitCount);
						editor.putString("passwd", strPasswdTmp + strPasswd.substring(9, strPasswd.length()));
					}

					// 平台信息
					editor.putString("platform", m_strPlatform == null ? "" : m_strPlatform);
					editor.putString("platformid", m_strPlatformID == null ? "" : m_strPlatformID);
					editor.putString("platformuid", m_strPlatformUID == null ? "" : m_strPlatformUID);

					// 用户头像
					editor.putString("portrait", m_strPortrait == null ? "" : m_strPortrait);

					editor.putBoolean("autoLogin", true);	// 是否自动登录
					editor.commit();

					// The activity stops receiving connection messages before it hands over to
					// MainActivity and finishes.
					TCPClient.getInstance().SetConnectHandler(null, null);

					Intent i = new Intent(loginActivity, MainActivity.class);
					i.putExtra("platform", m_strPlatform == null ? "": m_strPlatform);
					i.putExtra("platformid", m_strPlatformID == null ? "" : m_strPlatformID);
					i.putExtra("username", editPhone.getText().toString());
					i.putExtra("passwd", strPasswd);
					i.putExtra("NewVersion", bNewVersion);
					i.putExtra("RecoverData", bRecoverData);
					startActivity(i);
					loginActivity.finish();

					break;
				}

				case MsgDefine.MSG_GetPublicKeyFail:
				{
					HintAlertDialog.ShowHint(loginActivity, "提示",
							"非常抱歉，APP出现异常，向我们反馈一下呗。谢谢！",
							GetPublicKeyFailCB(), "反馈", null, true);
					break;
				}

				// A non-zero arg1 on a connect message closes the waiting dialog.
				case MsgDefine.MSG_Net_Connect:
				{
					if (msg.arg1 != 0)
						WaitHintSingleActivity.closeLoginingDlg();
					break;
				}
			}
		}
	};

	/**
	 * Opens feedback with a type code. Only code 2 (unlock request) adds the account: the platform
	 * id for third-party logins, otherwise the phone field text.
	 */
	private void GoToFeedback(int abnormalCode, String abnormalInfo)
	{
		Intent intent = new Intent(mContext, FeedbackActivity.class);
		intent.putExtra("type", abnormalCode);
		intent.putExtra("abnormalInfo", abnormalInfo);

		if (2 == abnormalCode)
		{
			// 若是第三方登录
			if (null != m_strPlatform && !m_strPlatform.isEmpty())
			{
				intent.putExtra("ThirdPartyLogin", true);
				intent.putExtra("UserName", m_strPlatformID);
			}
			else
			{
				intent.putExtra("ThirdPartyLogin", false);
				intent.putExtra("UserName", editPhone.getText().toString());
			}
		}
		startActivity(intent);
	}

	/**
	 * Builds the dialog callback for the public-key failure; "Feedback" opens feedback with code 3
	 * and the other actions do nothing.
	 */
	private HintAlertDialogCallback GetPublicKeyFailCB()
	{
		return new HintAlertDialogCallback()
		{
			@Override
			public void OnOkClick()
			{
				GoToFeedback(3, "reason: 获取公钥失败");
			}

			@Override
			public boolean OnAddContentView(LinearLayout layout)
			{
				return false;
			}

			@Override
			public void OnCancelClick() {}

			@Override
			public void OnDismissListener() {}
		};
	}
	/**
	 * Builds the callback for the disabled-account dialog; the unlock button sends feedback with
	 * code 2, so the account name is attached.
	 */
	private HintAlertDialogCallback GetDeblockingCB()
	{
		return new HintAlertDialogCallback()
		{
			@Override
			public void OnOkClick()
			{
				GoToFeedback(2, "reason: 该帐号被系统暂时锁定，申请解锁！");
			}

			@Override
			public boolean OnAddContentView(LinearLayout layout)
			{
				return false;
			}

			@Override
			public void OnCancelClick() {}

			@Override
			public void OnDismissListener() {}
		};
	}

	/**
	 * Resends the third-party login with the subject the user picked; the subject name is not
	 * used.
	 */
	private SubjectDialogCallback GetSubjectDialogCallback()
	{
		return new SubjectDialogCallback()
		{
			@Override
			public void OnCheckSubject(int nSubjectType, String strSubjectName)
			{
				LoginServerThirdParty(m_strPlatform, nSubjectType, m_strPortrait);
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);

		loginActivity = this;

		// Unchecks the user agreement each time the screen opens, so login buttons require the
		// terms box to be ticked again.
		ConfigLocal.getInstance(this).SetUserAgreement(false);

		LoadThirdPartyView();

		TextView tvPwd = findViewById(R.id.login_txtForgotPwd);
		tvPwd.setTextSize(18 + ConfigLocal.getInstance(this).nFontSizeIncrement);
		tvPwd.setOnClickListener(GetViewClick());

		TextView tvRegister = findViewById(R.id.login_txtRegister);
		tvRegister.setTextSize(18 + ConfigLocal.getInstance(this).nFontSizeIncrement);
		tvRegister.setOnClickListener(GetViewClick());

		((TextView) findViewById(R.id.thirdparty_hint)).setTextSize(16 + ConfigLocal.getInstance(this).nFontSizeIncrement);

		// 版本号
		TextView tvVersion = findViewById(R.id.login_version_name);
		tvVersion.setTextSize(16 + ConfigLocal.getInstance(this).nFontSizeIncrement);
		tvVersion.setText("版本号：" + this.getString(R.string.version_name));

		TextView chkVersion = findViewById(R.id.login_check_version);
		chkVersion.setTextSize(16 + ConfigLocal.getInstance(this).nFontSizeIncrement);
		chkVersion.setOnClickListener(GetViewClick());

		// Sets up mUserAuthView, the terms checkbox that every login path checks before it sends
		// anything.
		LoadUserAuthView(R.id.userauthorization);

		editPhone = findViewById(R.id.login_edtId);
		editPasswd = findViewById(R.id.login_edtPwd);
		// The focus listener clears an auto-filled placeholder as soon as the user touches the
		// password field, so a typed password is hashed fresh and is not mixed with the
		// placeholder.
		editPasswd.setOnFocusChangeListener(getPasswdFocus());

		PersonalPortraitView portraitView = findViewById(R.id.login_portrait);
		portraitView.LoadPersonalPortrait(ManageUserInfo.getInstance(this).GetPortraitPath());

		// 监听定义
		TCPClient.getInstance().SetConnectHandler(this, mHandler);	// 接收服务器回复

		// The handler is registered before AutoLogin, so replies to the automatic attempt reach
		// mHandler.
		bCheckVersion = false;
		m_bThirdPartyLoginFail = true;
		AutoLogin();
	}

	/**
	 * Each of the three platform tiles gets the same click action on its container, icon and
	 * label, so a tap anywhere on the tile starts that platform's login.
	 */
	private void LoadThirdPartyView()
	{
		View view = null;
		ImageView icon = null;
		TextView txt = null;

		{
			// QQ
			view = findViewById(R.id.thirdparty_qq);
			view.setOnClickListener(GetThirdPartyQQClick());
			icon = view.findViewById(R.id.btn_ico_text_image);
			icon.setBackgroundDrawable(getResources().getDrawable(R.drawable.ssdk_oks_classic_qq));
			icon.setOnClickListener(GetThirdPartyQQClick());
			txt = view.findViewById(R.id.btn_ico_text_image_text);
			txt.setOnClickListener(GetThirdPartyQQClick());
			txt.setTextSize(16);
			txt.setText("QQ");

			// 微信
			view = findViewById(R.id.thirdparty_wechat);
			view.setOnClickListener(GetThirdPartyWechatClick());
			icon = view.findViewById(R.id.btn_ico_text_image);
			icon.setBackgroundDrawable(getResources().getDrawable(R.drawable.ssdk_oks_classic_wechat));
			icon.setOnClickListener(GetThirdPartyWechatClick());
			txt = view.findViewById(R.id.btn_ico_text_image_text);
			txt.setOnClickListener(GetThirdPartyWechatClick());
			txt.setTextSize(16);
			txt.setText("微信");

			// 微博
			view = findViewById(R.id.thirdparty_sinaweibo);
			view.setOnClickListener(GetThirdPartySinaWeiboClick());
			icon = view.findViewById(R.id.btn_ico_text_image);
			icon.setOnClickListener(GetThirdPartySinaWeiboClick());
			icon.setBackgroundDrawable(getResources().getDrawable(R.drawable.ssdk_oks_classic_sinaweibo));
			txt = view.findViewById(R.id.btn_ico_text_image_text);
			txt.setOnClickListener(GetThirdPartySinaWeiboClick());
			txt.setTextSize(16);
			txt.setText("微博");
		}
	}

	/**
	 * The three platform listeners differ only in the platform name. Each checks the terms box,
	 * then sets flags so the attempt may retry, may register a new user and removes the stored
	 * platform account before it authorizes.
	 */
	private View.OnClickListener GetThirdPartyQQClick()
	{
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mUserAuthView != null) {
					if (!mUserAuthView.isChecked()) {
						Toast.makeText(loginActivity, "请您同意用户条款", Toast.LENGTH_SHORT).show();
						return;
					}
				}

				bThirdPartyRemoveAccount = true;
				m_bThirdPartyLoginFail = false;
				bThirdPartyRegister = true;
				bThirdPartyRetry = true;
				m_strPlatform = "QQ";
				ThirdPartyLogin();
			}
		};
	}
	private View.OnClickListener GetThirdPartyWechatClick()
	{
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mUserAuthView != null) {
					if (!mUserAuthView.isChecked()) {
						Toast.makeText(loginActivity, "请您同意用户条款", Toast.LENGTH_SHORT).show();
						return;
					}
				}

				bThirdPartyRemoveAccount = true;
				m_bThirdPartyLoginFail = false;
				bThirdPartyRegister = true;
				bThirdPartyRetry = true;
				m_strPlatform = "Wechat";
				ThirdPartyLogin();
			}
		};
	}
	private View.OnClickListener GetThirdPartySinaWeiboClick()
	{
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mUserAuthView != null) {
					if (!mUserAuthView.isChecked()) {
						Toast.makeText(loginActivity, "请您同意用户条款", Toast.LENGTH_SHORT).show();
						return;
					}
				}

				bThirdPartyRemoveAccount = true;
				m_bThirdPartyLoginFail = false;
				bThirdPartyRegister = true;
				bThirdPartyRetry = true;
				m_strPlatform = "SinaWeibo";
				ThirdPartyLogin();
			}
		};
	}

	/**
	 * Receives ShareSDK authorization results. Success passes the platform and portrait to
	 * LoginServerThirdParty with subject 0. Cancel, error and a refused retry reopen the login
	 * gate.
	 */
	private ShareCallback GetShareCallback()
	{
		return new ShareCallback()
		{
			@Override
			public boolean Complete(String platform, String portrait)
			{
				LoginServerThirdParty(platform, 0, portrait);
				return false;
			}

			@Override
			public boolean Retry(String platform, String strErrInfo)
			{
				if (bThirdPartyRetry == false)
				{
					bLoginEnable = true;
					Toast.makeText(loginActivity, "自动登录" + platform + "平台失败: " + strErrInfo, Toast.LENGTH_SHORT).show();
					return false;
				}

				// Starts authorization again with the current platform and removal flag, through
				// the overload that takes no callback.
				Share.ThirdPartyLogin(loginActivity, m_strPlatform, bThirdPartyRemoveAccount);

				return true;
			}

			@Override
			public boolean Error(String platform, String strErrInfo)
			{
				bLoginEnable = true;
				return false;
			}

			@Override
			public boolean Cannel()
			{
				bLoginEnable = true;
				Toast.makeText(loginActivity, "您取消了授权", Toast.LENGTH_SHORT).show();
				return false;
			}
		};
	}

	/**
	 * 第三方平台登录
	 */
	private boolean ThirdPartyLogin()
	{
		// Returns false without sending anything when no platform is set or another login is still
		// running. Otherwise it closes the gate and starts platform authorization.
		if (null == m_strPlatform || m_strPlatform.isEmpty())
		{
			return false;
		}

		if (!bLoginEnable)
		{
			Toast.makeText(loginActivity, "正在登录", Toast.LENGTH_SHORT).show();
			return false;
		}
		bLoginEnable = false;

		Share.ThirdPartyLogin(this, m_strPlatform, bThirdPartyRemoveAccount, GetShareCallback());
		return true;
	}

	private void AutoLogin()
	{
		// Does nothing unless saved preferences allow auto-login. The same check limits the retry
		// after a first disconnect.
		if (!ManageUserInfo.getInstance(this).IsAutoLogin())
		{
			// 没有自动登录
			return;
		}

		// 自动登录
		m_strPlatform = ManageUserInfo.getInstance().GetPlatform();
		strPhone = ManageUserInfo.getInstance().GetUserName();
		m_strPasswd = ManageUserInfo.getInstance().GetPasswordReal();
		nPasswdBitCount = ManageUserInfo.getInstance().GetPasswdBitCount();
		// Fills the password field with the first nPasswdBitCount characters of the stored hash so
		// it shows the right number of masked characters. For example, a count of 6 shows the
		// first 6 hash characters. A count of 0, or one longer than the hash, leaves the field
		// empty.
		if (nPasswdBitCount == 0 || nPasswdBitCount > m_strPasswd.length())
			editPasswd.setText("");
		else
			editPasswd.setText(m_strPasswd.substring(0, nPasswdBitCount));

		editPhone.setText(strPhone);
		bPasswdMD5 = true;

		// An empty saved platform means the last login used a phone number. Otherwise
		// authorization for the saved platform runs again, without retry, because bThirdPartyRetry
		// is still false.
		if (m_strPlatform.isEmpty())
		{
			LoginServer(strPhone, m_strPasswd);
		}
		else
		{
			ThirdPartyLogin();
		}
	}

	private View.OnFocusChangeListener getPasswdFocus()
	{
		return new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (bPasswdMD5)
				{
					editPasswd.setText("");
					bPasswdMD5 = false;
				}
			}
		};
	}

	/**
	 * Routes the register and forgot-password links to RegisterActivity with type 1 or 2; the
	 * version link opens the update check.
	 */
	View.OnClickListener GetViewClick()
	{
		return new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				if (view.getId() == R.id.login_txtRegister)
				{
					Intent i = new Intent(loginActivity, RegisterActivity.class);
					i.putExtra("type", 1);
					startActivity(i);
				}
				else if (view.getId() == R.id.login_txtForgotPwd)
				{
					Intent i = new Intent(loginActivity, RegisterActivity.class);
					i.putExtra("type", 2);
					startActivity(i);
				}
				else if (view.getId() == R.id.login_check_version)
				{
					VersionUpdateDialog.UpdateVersion(loginActivity, false);
				}
			}
		};
	}

	// 手机登录
	public void toLogin(View view)
	{
		// Clearing the platform and portrait makes the success branch save this as a phone login.
		m_strPlatform = null;
		m_strPortrait = null;
		String strPhone = editPhone.getText().toString();
		String strPasswd = editPasswd.getText().toString();

		if (strPhone == null) {
			Toast.makeText(loginActivity, "请输入手机号码", Toast.LENGTH_SHORT).show();
			return;
		}

		if (!CommonBase.isMobileNO(strPhone)) {
			Toast.makeText(loginActivity, "请输入有效的手机号码", Toast.LENGTH_SHORT).show();
			return;
		}

		if (strPasswd == null || strPasswd.isEmpty()) {
			Toast.makeText(loginActivity, "请输入密码", Toast.LENGTH_SHORT).show();
			return;
		}

		if (mUserAuthView != null) {
			if (!mUserAuthView.isChecked()) {
				Toast.makeText(loginActivity, "请您同意用户条款", Toast.LENGTH_SHORT).show();
				return;
			}
		}

		// If the field still holds the auto-fill placeholder, the saved hash is sent; otherwise
		// the typed password is hashed.
		if (!bPasswdMD5)
			strPasswd = CommonBase.getMD5(strPasswd);
		else
			strPasswd = m_strPasswd;

		LoginServer(strPhone, strPasswd);
	}

	private void LoginServer(String strPhone, String strPasswd)
	{
		// Returns silently while a login is running, so repeated taps send no duplicate requests.
		if (!bLoginEnable)
			return;

		// 监听定义
		TCPClient.getInstance().SetConnectHandler(this, mHandler);	// 接收服务器回复

		WaitHintSingleActivity.initLoginingDlg(loginActivity, getString(R.string.logining));
		WaitHintSingleActivity.showLoginingDlg();

		m_nLoginCount++;
		bLoginFail = false;

		bLoginEnable = false;
		m_strPortrait = null;
		// Third-party fields are reset so a phone login saves and forwards empty platform values.
		m_strPlatform = null;
		m_strPlatformID = null;
		m_strPlatformUID = null;

		TCPClient.getInstance().Login(this, getString(R.string.serverip), strPhone, strPasswd, getString(R.string.version_name));
	}

	/**
	 * This path does not check or close the login gate; ThirdPartyLogin has already closed it, and
	 * the subject-dialog path calls it directly after a rejection.
	 */
	private void LoginServerThirdParty(String strPlatform, int nSubject, String strPortrait)
	{
		if (null == strPlatform || strPlatform.isEmpty())
		{
			bLoginEnable = true;
			return;
		}

		// 监听定义
		TCPClient.getInstance().SetConnectHandler(this, mHandler);	// 接收服务器回复

		WaitHintSingleActivity.initLoginingDlg(loginActivity, getString(R.string.logining));
		WaitHintSingleActivity.showLoginingDlg();

		m_nLoginCount++;
		bLoginFail = false;

		TCPClient socket = TCPClient.getInstance();
		socket.SetConnectHandler(this, mHandler);

		Platform p = ShareSDK.getPlatform(strPlatform);

		// A portrait passed by the caller is used first; otherwise the platform database's user
		// icon is taken.
		if (null != strPortrait && !strPortrait.isEmpty())
			m_strPortrait = strPortrait;
		else
			m_strPortrait = p.getDb().getUserIcon();

		// 头像URL中特殊字符处理
		String HTML_Portrait = m_strPortrait;
		// "&" must be replaced first. If it were replaced after "<", an input such as "a<b" would
		// become "a&amp;lt;b" and not "a&lt;b".
		HTML_Portrait = HTML_Portrait.replace("&", "&amp;");
		HTML_Portrait = HTML_Portrait.replace("<", "&lt;");
		HTML_Portrait = HTML_Portrait.replace(">", "&gt;");
		HTML_Portrait = HTML_Portrait.replace("\"", "&quot;");
		HTML_Portrait = HTML_Portrait.replace("'", "&#x27;");

		m_strPlatformID = p.getDb().getUserId();
		m_strPlatformUID = p.getDb().get("unionid");

		socket.LoginThirdParty(this, getString(R.string.serverip), strPlatform, m_strPlatformID, m_strPlatformUID,
				p.getDb().getUserName(), HTML_Portrait, nSubject, getString(R.string.version_name));
	}

	@Override
	protected void onDestroy()
	{
		// Closes the shared waiting dialog so it does not stay shown after this activity is
		// destroyed.
		WaitHintSingleActivity.closeLoginingDlg();
		super.onDestroy();
	}
}
