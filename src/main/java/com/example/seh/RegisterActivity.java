/*
 * Drives one screen used both for new-user registration and for password reset, chosen by the
 * integer "type" extra. The phone watcher sends a user-exist check over TCPClient, and only a
 * matching reply unlocks the SMS code button, which starts a 60-second countdown carried by
 * delayed MSG_Timer messages. The register button validates every field and submits the SMS code
 * through SMSSDK. The SMS callback is posted back to the same handler, which on success sends the
 * register or reset XML and, on that reply, shows an invite dialog that ends the activity. The
 * str*Error fields shared by all listeners hold each field's current error, with null meaning
 * valid.
 */
package com.example.seh;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.example.seh.common.CommonBase;
import com.example.seh.dialog.HintAlertDialog;
import com.example.seh.dialog.HintAlertDialogCallback;
import com.example.seh.dialog.SubjectDialog;
import com.example.seh.dialog.SubjectDialogCallback;
import com.example.seh.net.MsgDefine;
import com.example.seh.net.TCPClient;
import com.example.seh.utils.ErrorCode;
import com.example.seh.utils.ManageUserInfo;
import com.example.seh.utils.SehHandler;
import com.example.seh.utils.WaitHintSingleActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {
	/**
	 * Compared with nType, which onCreate reads from the "type" extra; registration alone shows
	 * and requires the subject choice.
	 */
	public static final int TYPE_REGISTER      = 1;
	public static final int TYPE_FORGET_PASSWD = 2;
	
	private int nType;
	private boolean bShowPasswd = false;
	private boolean bShowAffirmPasswd = false;
	private EditText editPhoneText;
	private EditText editPasswdText;
	private EditText verifycodeEdit;
	private EditText editAffirmPasswdText;
	private ImageView showPasswdView;
	private ImageView showAffirmPasswdView;
	private Button verifycodeButton;
	private CharSequence charSequencePhone;
	/**
	 * True only after a successful user-exist reply or a finished countdown; phone edits and each
	 * code request reset it.
	 */
	private boolean bGetVerifyCodeEnable = false;
	/**
	 * Seconds left before the code can be requested again; each MSG_Timer tick lowers it by one.
	 */
	private int nAfreshGetVerifyCode = 60;
	/**
	 * True while the countdown runs; the phone watcher ignores edits then, and the phone field is
	 * disabled.
	 */
	private boolean bGetVerifyCodeing = false;
	
	private Activity activity = null;
	private ImageView imagePhoneStatus = null;
	private String strPhoneError = null;
	private ImageView imageVerifyCodeStatus = null;
	private String strVerifyCodeError = null;
	private ImageView imagePasswdStatus = null;
	private String strPasswdError = null;
	private ImageView imageAffirmPasswdStatus = null;
	private String strAffirmPasswdError = null;
	private ImageView imageSubjectTypeStatus = null;
	private EditText editRegisterSubject = null;
	private SubjectDialog subjectDialog = null;
	/**
	 * Zero means no subject chosen; registration needs a value above zero, set by the subject
	 * dialog callback.
	 */
	private int nSubjectType = 0;
	private Button buttonRgister = null;
	/**
	 * Tracks which request was sent last, so a failed connection is blamed on the phone check only
	 * when that was the pending request.
	 */
	private int nCurrentSendMsg;
	/**
	 * Group key from the register/reset reply; when missing or empty, the invite uses the
	 * qqcrowdkey3 resource instead.
	 */
	private String strQQCrowdkey = null;
	/**
	 * All server replies, connection events, countdown ticks and SMS SDK results arrive here, so
	 * the UI state they change is touched in one place.
	 */
	Handler handler = new SehHandler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MsgDefine.MSG_Resp_CheckUserExist: { //检测手机号是否已注册的回执
				// The same reply means opposite things per mode: a reset needs the user to exist,
				// so only ERR_USER_EXIST passes, while registration treats any positive code,
				// existing user included, as an error.
				if (nType == TYPE_FORGET_PASSWD) {
					if (msg.arg1 != ErrorCode.ERR_USER_EXIST) {
						strPhoneError = "该用户还没有注册";
						break;
					}
				} else if (msg.arg1 > 0) {
					strPhoneError = ErrorCode.GetErrorCodeStr(msg.arg1);
					break;
				}
				// Clearing strPhoneError here is the only way the register button's phone check
				// can pass, since that click sets but never clears it.
				strPhoneError = null;
				bGetVerifyCodeEnable = true;
				SetInputStatus(imagePhoneStatus, true);
				verifycodeButton.setBackgroundColor(Color.rgb(107, 189, 61)); //设置背景底色
				break;
			}
			case MsgDefine.MSG_Resp_Safe_ResetPasswd:
			case MsgDefine.MSG_Resp_Safe_UserRegister: { //注册/重置密码的回执
				// The wait dialog shown by the register click closes before the error check, so a
				// failed reply does not leave it open.
				WaitHintSingleActivity.closeLoginingDlg();
				if (msg.arg1 > 0) {
					Toast.makeText(getApplicationContext(), ErrorCode.GetErrorCodeStr(msg.arg1), Toast.LENGTH_SHORT).show();
					break;
				}
				// The optional "xml" payload is parsed as JSON for qqcrowdkey; if parsing fails,
				// the key stays null and the fallback key is used.
				String xml = msg.getData().getString("xml");
				if (xml != null && !xml.isEmpty()) {
					try {
						JSONObject object = new JSONObject(xml);
						strQQCrowdkey = object.getString("qqcrowdkey");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// The dialog's OK and cancel both finish the activity, so this reply ends the
				// whole flow.
				HintAlertDialog dialog = new HintAlertDialog();
				dialog.SetCallback(getInviteCallback());
				dialog.Create(activity, "邀请", "\t\t诚邀您加入软考助手群，向我们提出您宝贵的意见。若您在使用过程中遇到不方便的地方，请反馈给我们，我们将及时回复和完善。");
				dialog.SetOkButtonText("立即加入");
				dialog.SetCancelButtonText("暂不加入");
				break;
			}
			case MsgDefine.MSG_Net_Connect:
				// A nonzero arg1 reports a failed connection; it sets no error icon, only the text
				// shown when the phone icon is tapped.
				if (msg.arg1 != 0) {
					//连接服务器失败！
					if (nCurrentSendMsg == MsgDefine.MSG_Req_CheckUserExist) {
						strPhoneError = "连接服务器失败";
					}
				}
				break;
			case MsgDefine.MSG_Timer: {//重新获取短信验证码
				// Ticks after the countdown has ended are ignored. Example: a click sets 60 and
				// shows "(60)"; each tick lowers it, 59 then 58, and schedules the next, until the
				// tick that reaches 0 re-enables the phone field and button.
				if (bGetVerifyCodeing) {
					nAfreshGetVerifyCode--;
					if (nAfreshGetVerifyCode <= 0) {
						bGetVerifyCodeEnable = true;
						bGetVerifyCodeing	 = false;
						editPhoneText.setEnabled(true);
						verifycodeButton.setClickable(true);
						verifycodeButton.setText("获取验证码");
						verifycodeButton.setBackgroundColor(Color.rgb(107, 189, 61));
					} else {
						verifycodeButton.setText("重新发送("+nAfreshGetVerifyCode+")");
						handler.sendEmptyMessageDelayed(MsgDefine.MSG_Timer, 1000);
					}
				}
				break;
			}
			case MsgDefine.MSG_ReLogin:
				ManageUserInfo.getInstance(activity).Relogin(activity);
				break;
			//mob短信回调
			case MsgDefine.MSG_SMSVerification:
				// Fields packed by the SMS EventHandler in onCreate: arg1 is the SDK event, arg2
				// the result and obj the data, which is a Throwable on error.
				int event = msg.arg1;
				int result = msg.arg2;
				Object data = msg.obj;
				if (result == SMSSDK.RESULT_COMPLETE) {
	                // A code accepted by the SMS service is the point where the real register or
	                // reset request is sent; the wait dialog stays open until the server replies.
	                if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {//提交验证码成功
	                	//提交注册请求->等待回执
	                	String strRegiste = "<userregister username=\""+editPhoneText.getText().toString()+"\" ";
	        			// The password goes through CommonBase.getMD5 before it is added to the
	        			// request.
	        			strRegiste += "passwd=\""+CommonBase.getMD5(editPasswdText.getText().toString())+"\" ";
	        			strRegiste += "version=\""+getString(R.string.version_name)+"\" ";
	        			// Only registration sends subjecttype; the reset request carries only
	        			// username, passwd and version.
	        			if (nType == TYPE_REGISTER) {
	        				nCurrentSendMsg = MsgDefine.MSG_Req_Safe_UserRegister;
	        				strRegiste += "subjecttype=\""+String.valueOf(nSubjectType)+"\" ";
	        			} else {
	        				nCurrentSendMsg = MsgDefine.MSG_Req_Safe_ResetPasswd;
	        			}
	        			strRegiste += "/>";
	        			// The reply comes back to this handler as MSG_Resp_Safe_UserRegister or
	        			// MSG_Resp_Safe_ResetPasswd, selected by nCurrentSendMsg.
	        			TCPClient.getInstance().addXMLMsgToSendList(getString(R.string.serverip), nCurrentSendMsg, strRegiste, handler);
	                } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {//获取验证码成功
                    	// Requesting a code needs no further step here; the countdown was already
                    	// started by the click.
                    	Toast.makeText(getApplicationContext(), "验证码已经发送", Toast.LENGTH_SHORT).show();
                    }
	            } else if (result == SMSSDK.RESULT_ERROR) {
                    ((Throwable) data).printStackTrace();
                    try {
	                    // The error message is read as JSON, and a toast appears only when its
	                    // status is positive and detail is not empty.
	                    String strData = ((Throwable) data).getMessage();
	                    if (strData != null && !strData.isEmpty()) {
	                    	JSONObject object = new JSONObject(strData);
	                    	String strMsg = object.optString("detail");
	                    	int status = object.optInt("status");
	                        if (status > 0 && !TextUtils.isEmpty(strMsg)) {
	                            Toast.makeText(getApplicationContext(), strMsg, Toast.LENGTH_SHORT).show();
	                        }
	                    }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
					// Closed after any SMS error, including a failed code request, when no dialog
					// is showing.
					WaitHintSingleActivity.closeLoginingDlg();
	            }
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Both buttons finish the activity; OK first tries to open the QQ group, and if that fails the
	 * activity still finishes.
	 */
	private HintAlertDialogCallback getInviteCallback() {
		return new HintAlertDialogCallback() {
			@Override public void OnOkClick() {
				if (strQQCrowdkey != null && !strQQCrowdkey.isEmpty())
					joinQQGroup(strQQCrowdkey);
				else
					joinQQGroup(getString(R.string.qqcrowdkey3));
				finish();
			}
			@Override public void OnCancelClick()	{  finish();	 }
			@Override public boolean OnAddContentView(LinearLayout layout) { return false; }
	    	@Override public void OnDismissListener() { }
		};
	}
	
	//通过手Q客户端发起申请加入 key 对应的群
	private boolean joinQQGroup(String key) {
		// The group key is appended to the end of the mqqopensdkapi URI; startActivity throws when
		// no app handles that scheme, which is caught and returned as false.
		Intent intent = new Intent();
		intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
		try {
			startActivity(intent);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		Bundle bundle = getIntent().getExtras(); //获得页面传值
		// getExtras must not be null here; a missing "type" reads as 0, which matches neither
		// mode, so the subject rows stay visible.
		nType = bundle.getInt("type");
		buttonRgister = findViewById(R.id.register_btn);
		buttonRgister.setOnClickListener(getRegisterClick());
		//设置界面标题
		TextView viewTitle = findViewById(R.id.tv_title);
		if (nType == TYPE_REGISTER) {
			viewTitle.setText("用户注册");
			buttonRgister.setText("用户注册");
		} else if (nType == TYPE_FORGET_PASSWD) {
			viewTitle.setText("密码重置");
			buttonRgister.setText("密码重置");
			findViewById(R.id.register_layout_subject).setVisibility(View.GONE);
			findViewById(R.id.register_view_subject).setVisibility(View.GONE);
		}
		
		//初始化对象
		activity = this;
		// The wait dialog is set up once here; the register click shows it and the handler closes
		// it.
		WaitHintSingleActivity.initLoginingDlg(this, "正在提交……");
		
		//设置tcp去连接后 的接收处理对象
		TCPClient.getInstance().SetConnectHandler(this, handler);
		
		// SDK results are posted to the handler as MSG_SMSVerification messages, so all UI changes
		// happen in handleMessage rather than in the callback.
		SMSSDK.registerEventHandler(new EventHandler() { //注册短信回调
	        @Override
	        public void afterEvent(int event, int result, Object data) {
	        	Message msg = new Message();
				msg.what = MsgDefine.MSG_SMSVerification;
				msg.arg1 = event;
				msg.arg2 = result;
				msg.obj = data;
				handler.sendMessage(msg);
	        }
	    });
		
		editPhoneText = findViewById(R.id.register_phone);
		editPhoneText.addTextChangedListener(getPhoneWatcher());
		
		showPasswdView = findViewById(R.id.register_show_passwd);
		showPasswdView.setOnClickListener(getShowPasswdClick());
		
		showAffirmPasswdView = findViewById(R.id.register_show_affirm_passwd);
		showAffirmPasswdView.setOnClickListener(getShowAffirmPasswdClick());
		
		editPasswdText = findViewById(R.id.register_passwd);
		// One shared focus listener clears a field's error and hides its icon when that field
		// gains focus.
		editPasswdText.setOnFocusChangeListener(getFocusChangeListener());
		
		editAffirmPasswdText = findViewById(R.id.register_affirm_passwd);
		editAffirmPasswdText.setOnFocusChangeListener(getFocusChangeListener());
		editAffirmPasswdText.addTextChangedListener(getAffirmPasswdWatcher());
		
		verifycodeEdit = findViewById(R.id.register_verifycode);
		verifycodeEdit.setOnFocusChangeListener(getFocusChangeListener());
		
		verifycodeButton = findViewById(R.id.register_get_verifycode);
		verifycodeButton.setOnClickListener(getVerifycodeClick());
		
		imagePhoneStatus = findViewById(R.id.register_phone_status);
		imagePhoneStatus.setOnClickListener(getErrorClick());
		
		imageVerifyCodeStatus = findViewById(R.id.register_verifycode_status);
		imageVerifyCodeStatus.setOnClickListener(getErrorClick());
		
		imagePasswdStatus = findViewById(R.id.register_passwd_status);
		imagePasswdStatus.setOnClickListener(getErrorClick());
		
		imageAffirmPasswdStatus = findViewById(R.id.register_affirm_passwd_status);
		imageAffirmPasswdStatus.setOnClickListener(getErrorClick());
		
		imageSubjectTypeStatus = findViewById(R.id.register_subject_status);
		imageSubjectTypeStatus.setOnClickListener(getErrorClick());
		
		// The subject field cannot be focused or typed into; a tap opens the subject dialog, which
		// sets the text and nSubjectType.
		editRegisterSubject = findViewById(R.id.register_subject);
		editRegisterSubject.setCursorVisible(false);
		editRegisterSubject.setFocusable(false);
		editRegisterSubject.setFocusableInTouchMode(false);
		editRegisterSubject.setOnClickListener(getSubjectClick());
		
		/****用户协议****/
        LoadUserAuthView(R.id.userauthorization);
	}
	
	private View.OnFocusChangeListener getFocusChangeListener() {
		return new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Losing focus changes nothing; the icon hides only when a field is entered again.
				if (hasFocus == false) return;
				switch (view.getId()) {
				case R.id.register_passwd:
					strPasswdError = null;
					imagePasswdStatus.setVisibility(View.INVISIBLE);
					break;
				case R.id.register_affirm_passwd:
					strAffirmPasswdError = null;
					imageAffirmPasswdStatus.setVisibility(View.INVISIBLE);
					break;
				case R.id.register_verifycode:
					strVerifyCodeError = null;
					imageVerifyCodeStatus.setVisibility(View.INVISIBLE);
					break;
				default:
					break;
				}
			}
		};
	}
	
	private View.OnClickListener getSubjectClick() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is created once and reused; each Show gets a new callback bound to
				// this activity.
				if (subjectDialog == null)
					subjectDialog = new SubjectDialog();
				subjectDialog.Show(activity, GetSubjectDialogCallback());
			}
		};
	}
	
	private SubjectDialogCallback GetSubjectDialogCallback() {
		return new SubjectDialogCallback() {
			@Override
			public void OnCheckSubject(int nSubjectType, String name) {
				editRegisterSubject.setText(name);
				// The qualified name is needed because the callback's parameter hides the field of
				// the same name.
				RegisterActivity.this.nSubjectType = nSubjectType;
			}
		};
	}
	
	private View.OnClickListener getSubjectItemClick() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		};
	}
	
	//错误码检查
	private View.OnClickListener getErrorClick() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping a status icon shows the stored error; a null or empty error, such as a
				// field shown as correct, shows no toast.
				String strNotice = null;
				switch (v.getId()) {
				case R.id.register_phone_status:
					strNotice = strPhoneError;
					break;
				case R.id.register_verifycode_status:
					strNotice = strVerifyCodeError;
					break;
				case R.id.register_passwd_status:
					strNotice = strPasswdError;
					break;
				case R.id.register_affirm_passwd_status:
					strNotice = strAffirmPasswdError;
					break;
				case R.id.register_subject_status:
					if (nSubjectType == 0) {
						
					}
					break;
				default:
					break;
				}
				if (strNotice != null && !strNotice.isEmpty())
					Toast.makeText(getApplicationContext(), strNotice, Toast.LENGTH_SHORT).show();
			}
		};
	}
	
	//注册按钮功能实现
	private View.OnClickListener getRegisterClick() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//输入框检测处理
				if (editPhoneText.getText().toString().isEmpty()) {
					strPhoneError = "请输入手机号";
					SetInputStatus(imagePhoneStatus, false);
				} else if (!CommonBase.isMobileNO(editPhoneText.getText().toString())) {
					strPhoneError = "请输入有效手机号";
					SetInputStatus(imagePhoneStatus, false);
				}
				if (verifycodeEdit.getText().toString().isEmpty()) {
					strVerifyCodeError = "请输入短信验证码";
					SetInputStatus(imageVerifyCodeStatus, false);
				} else {
					strVerifyCodeError = null;
				}
				if (editPasswdText.getText().toString().isEmpty()) {
					strPasswdError = "请输入密码";
					SetInputStatus(imagePasswdStatus, false);
				} else {
					strPasswdError = null;
				}
				if (editAffirmPasswdText.getText().toString().isEmpty()) {
					strAffirmPasswdError = "请输入确认密码";
					SetInputStatus(imageAffirmPasswdStatus, false);
				} else if (!editPasswdText.getText().toString().equals(editAffirmPasswdText.getText().toString())) {
					strAffirmPasswdError = "密码不一致";
					SetInputStatus(imageAffirmPasswdStatus, false);
				} else {
					strAffirmPasswdError = null;
				}
				
				//检测用户协议是否选择
				if (mUserAuthView != null && mUserAuthView.isChecked() == false) {
					Toast.makeText(mContext, "请您同意用户条款", Toast.LENGTH_SHORT).show();
					return ;
				}

				// A subject icon appears only in register mode: correct when a subject above zero
				// is chosen, wrong otherwise.
				if (nType == TYPE_REGISTER) {
					SetInputStatus(imageSubjectTypeStatus, (nSubjectType > 0));
				}
				if (strPhoneError == null) SetInputStatus(imagePhoneStatus, true);
				if (strVerifyCodeError == null) SetInputStatus(imageVerifyCodeStatus, true);
				if (strPasswdError == null) SetInputStatus(imagePasswdStatus, true);
				if (strAffirmPasswdError == null) SetInputStatus(imageAffirmPasswdStatus, true);
				
				// Any error blocks the submit. Example: matching passwords and a code but a phone
				// still being checked (strPhoneError is the "checking" text) returns here.
				if (strPhoneError != null || strVerifyCodeError != null ||
					strPasswdError != null || strAffirmPasswdError != null ||
					(nType == TYPE_REGISTER && nSubjectType <= 0)) {
					return ;
				}
				
				//显示提交等待框
				WaitHintSingleActivity.showLoginingDlg();
				//提交短信验证码请求 ,并等待回执验证结果
				SMSSDK.submitVerificationCode("86", editPhoneText.getText().toString(), verifycodeEdit.getText().toString());
			}
		};
	}
	
	private void HideInputStatus() {
		strPhoneError = null;
		strPasswdError = null;
		strVerifyCodeError = null;
		strAffirmPasswdError = null;
		imagePhoneStatus.setVisibility(View.INVISIBLE);
		imageVerifyCodeStatus.setVisibility(View.INVISIBLE);
		imagePasswdStatus.setVisibility(View.INVISIBLE);
		imageAffirmPasswdStatus.setVisibility(View.INVISIBLE);
		imageSubjectTypeStatus.setVisibility(View.INVISIBLE);
	}
	
	//设置输入框状态
	private void SetInputStatus(ImageView view, boolean bsuccess) {
		// Makes the icon visible in both cases, so HideInputStatus and the focus listener are the
		// only ways it becomes hidden again.
		view.setVisibility(View.VISIBLE);
		if (bsuccess) {
			view.setImageResource(R.mipmap.ic_input_currect);
		} else {
			view.setImageResource(R.mipmap.ic_input_wrong);
		}
	}
	
	//手机输入框改变输入监听
	private TextWatcher getPhoneWatcher() {
		return new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// The text seen before the change is stored, and afterTextChanged checks its
				// length and validity.
				charSequencePhone = s;
			}
			@Override
			public void afterTextChanged(Editable editable) {
				// The phone field is disabled during the countdown, and this guard also skips
				// edits the watcher still reports then.
				if (bGetVerifyCodeing) { //按钮倒计时工作中，不处理
					return ;
				}
				int selectStart = editPhoneText.getSelectionStart();
				int selectEnd = editPhoneText.getSelectionEnd();
				// A valid 11-digit number starts the server check and leaves its status text as
				// the phone error until the reply arrives; the return skips the button reset
				// below, so the enable flag keeps its value.
				if (charSequencePhone.length() == 11 && CommonBase.isMobileNO((charSequencePhone.toString()))) { //验证手机号有效性
					//显示检查正在工作中
					strPhoneError = "正在检测手机号码是否已经注册";
					//检测手机号是否已经注册过(检测完成，才能获取短信验证码)
					nCurrentSendMsg = MsgDefine.MSG_Req_CheckUserExist;
					String strCheckReg = "<checkuserexist username=\""+editPhoneText.getText().toString()+"\" ";
					strCheckReg += "version=\""+getString(R.string.version_name)+"\" />";
					TCPClient.getInstance().addXMLMsgToSendList(getString(R.string.serverip), MsgDefine.MSG_Req_CheckUserExist, strCheckReg, handler);
					return ;
				} else {
					// A wrong icon is set only when no error is stored yet, so an existing
					// message, such as a server reply, is not overwritten.
					if (strPhoneError == null) {
						strPhoneError = "请输入有效的手机号码";
						SetInputStatus(imagePhoneStatus, false);
					}
				}
				if (charSequencePhone.length() > 11) {
					// Removes the character before the cursor when the text grows past 11.
					// Example: typing a 12th digit at the end gives selectStart 12, delete(11, 12)
					// drops it, and the cursor returns to 11; the clamps keep that index between 0
					// and 11.
					editable.delete(selectStart-1, selectEnd);
					editPhoneText.setText(editable);
					if (selectStart < 1) 	selectStart = 1;
					if(selectStart>12)		selectStart = 12;
					editPhoneText.setSelection(selectStart - 1); //selectionIndex 为当前光标位置
				}
				//关闭获取验证码按钮颜色，限定不可以再点击
				if (bGetVerifyCodeEnable) {
					bGetVerifyCodeEnable = false;
					verifycodeButton.setBackgroundColor(Color.rgb(196, 196, 196)); //设置背景底色
				}
			}
		};
	}
	
	//密码再次确认输入框改变输入监听
	private TextWatcher getAffirmPasswdWatcher() {
		return new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable editable) {
				// Compares both fields on each confirm edit; a match clears the error, and a
				// mismatch sets it only once so the icon is not redrawn each keystroke.
				if (editPasswdText.getText().toString().equals(editAffirmPasswdText.getText().toString())) {
					strAffirmPasswdError = null;
					SetInputStatus(imageAffirmPasswdStatus, true);
				} else if (strAffirmPasswdError == null) {
					strAffirmPasswdError = "密码不一致";
					SetInputStatus(imageAffirmPasswdStatus, false);
				}
			}
		};
	}
	
	//获取验证码处理
	private View.OnClickListener getVerifycodeClick() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks do nothing until a phone check succeeds or a countdown ends; during the
				// countdown setClickable(false) also blocks them.
				if (bGetVerifyCodeEnable == false) {
					return ;
				}
				nAfreshGetVerifyCode = 60;
				bGetVerifyCodeing = true;
				//请求短信验证码,并等待回执结果（按钮重新发送倒计时60秒,60秒后可点击再发一次验证码）
				SMSSDK.getVerificationCode("86", editPhoneText.getText().toString());
				verifycodeButton.setClickable(false);
				verifycodeButton.setText("重新发送("+nAfreshGetVerifyCode+")");
				verifycodeButton.setBackgroundColor(Color.rgb(196, 196, 196)); //设置背景底色
				editPhoneText.setEnabled(false); //禁止再修改手机号
				bGetVerifyCodeEnable = false;
				// The first tick lands one second later; each tick then schedules the next until
				// the count reaches zero.
				handler.sendEmptyMessageDelayed(MsgDefine.MSG_Timer, 1000);
			}
		};
	}
	
	//显示密码 状态改变按钮监听
	private View.OnClickListener getShowPasswdClick() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bShowPasswd) {
					editPasswdText.setTransformationMethod(PasswordTransformationMethod.getInstance());//密文
					showPasswdView.setImageResource(R.mipmap.ic_login_password_normal);
				} else {
					editPasswdText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());//明文
					showPasswdView.setImageResource(R.mipmap.ic_login_password_selected);
				}
				// Changing the transformation method moves the cursor, so it is placed back at the
				// end of the text.
				editPasswdText.setSelection(editPasswdText.length());
				bShowPasswd = !bShowPasswd;
			}
		};
	}
	
	//显示确认密码 状态改变按钮监听
	private View.OnClickListener getShowAffirmPasswdClick() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bShowAffirmPasswd) {
					editAffirmPasswdText.setTransformationMethod(PasswordTransformationMethod.getInstance());//密文
					showAffirmPasswdView.setImageResource(R.mipmap.ic_login_password_normal);
				} else {
					editAffirmPasswdText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());//明文
					showAffirmPasswdView.setImageResource(R.mipmap.ic_login_password_selected);
				}
				editAffirmPasswdText.setSelection(editAffirmPasswdText.length());
				bShowAffirmPasswd = !bShowAffirmPasswd;
			}
		};
	}
	
	@Override
	protected void onDestroy() {
		//清空tcp前端回调
		TCPClient.getInstance().SetConnectHandler(null, null);
		SMSSDK.unregisterAllEventHandler();
		super.onDestroy();
	}
}
