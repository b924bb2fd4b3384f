/*
 * Shows the withdrawal screen. It asks the server for reward totals and withdrawal levels, shows
 * the levels on three amount radio buttons, and sends a withdrawal with an account, name and
 * contact mail. onCreate prefills the fields from ManageUserInfo and calls UpdateData, which
 * queues a request on TCPClient with mHandler as the reply target. The handler passes the reply to
 * ParseRewardInfo, which sets g_dbCashableMoney and enables only the amounts that balance covers.
 * Text edits and radio clicks both call UpdateWithdrawDepositButtonEnabled, and
 * OnWithdrawDepositClick repeats its checks before sending. A withdrawal reply is parsed the same
 * way, and coming back from the record screen with result 1 reloads the data.
 */
package com.example.seh;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.example.seh.dialog.HintAlertDialog;
import com.example.seh.net.MsgDefine;
import com.example.seh.net.TCPClient;
import com.example.seh.utils.ConfigLocal;
import com.example.seh.utils.ErrorCode;
import com.example.seh.utils.ManageUserInfo;
import com.example.seh.utils.SehHandler;
import com.example.seh.utils.StatusBarUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawDepositActivity extends BaseActivity
		implements View.OnClickListener, View.OnFocusChangeListener, TextWatcher {
	/**
	 * Kept so the anonymous handler can pass the activity to dialogs and intents.
	 */
	private Activity mActivity = null;

	private Button viewWithdrawDepositButton = null;
	private EditText viewAlipayAccount = null;
	private EditText viewAlipayName = null;
	private EditText viewRelationMail = null;
	/**
	 * The last edit field that gained focus; onClick hides the keyboard for its window and then
	 * clears it.
	 */
	private View viewFocus = null;

	private TextView viewCashableMoney = null;
	private TextView viewCumulateMoney = null;
	private TextView viewCumulateCashableMoney = null;
	private TextView viewInviteCount = null;
	/**
	 * Each button's tag holds its integer amount, set by ParseRewardInfo and read back by
	 * OnWithdrawDepositClick.
	 */
	private RadioButton[] viewRadioButton = null;
	/**
	 * Cashable minus frozen money from the latest reply; any level above it disables its radio
	 * button.
	 */
	private double g_dbCashableMoney = 0.0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		StatusBarUtils.setWindowStatusBarColor(this, Color.rgb(55, 188, 193));
		super.onCreate(savedInstanceState);

		mActivity = this;
		setContentView(R.layout.activity_withdrawdeposit);

		View viewTitle = findViewById(R.id.page_title);
		// Same colour as the status bar above, so the title bar and the status bar read as one
		// band.
		viewTitle.setBackgroundColor(Color.rgb(55, 188, 193));
		ImageView viewImageView = viewTitle.findViewById(R.id.btn_title_back);
		viewImageView.setImageResource(R.drawable.back_arrow_white);

		TextView viewTitleText = viewTitle.findViewById(R.id.tv_title);
		// The user's font increment is added to a base size of 20, and to 18 for the right-hand
		// text below.
		viewTitleText.setTextSize(ConfigLocal.getInstance(this).nFontSizeIncrement+20);
		viewTitleText.setTextColor(Color.rgb(250, 250, 250));
		viewTitleText.setText("我要提现");

		TextView viewTitleRightText = viewTitle.findViewById(R.id.tv_title_right);
		viewTitleRightText.setTextSize(ConfigLocal.getInstance(this).nFontSizeIncrement+18);
		viewTitleRightText.setTextColor(Color.rgb(250, 250, 250));
		viewTitleRightText.setText("提现记录");
		viewTitleRightText.setOnClickListener(this);

		View viewHeadInfo = findViewById(R.id.head_info);
		viewHeadInfo.setOnClickListener(this);

		viewCashableMoney = viewHeadInfo.findViewById(R.id.cashable_money);
		viewCumulateMoney = viewHeadInfo.findViewById(R.id.cumulate_money);
		viewCumulateCashableMoney = viewHeadInfo.findViewById(R.id.cumulate_cashable_money);
		viewInviteCount = viewHeadInfo.findViewById(R.id.invite_count);

		viewAlipayAccount = findViewById(R.id.alipay_account);
		viewAlipayAccount.setOnFocusChangeListener(this);
		viewAlipayAccount.addTextChangedListener(this);
		viewAlipayName = findViewById(R.id.alipay_name);
		viewAlipayName.setOnFocusChangeListener(this);
		viewAlipayName.addTextChangedListener(this);
		viewRelationMail = findViewById(R.id.relation_mail);
		viewRelationMail.setOnFocusChangeListener(this);
		viewRelationMail.addTextChangedListener(this);

		viewWithdrawDepositButton = findViewById(R.id.withdraw_deposit_button);
		// Stays disabled until UpdateWithdrawDepositButtonEnabled finds valid fields and a checked
		// amount.
		viewWithdrawDepositButton.setEnabled(false);
		viewWithdrawDepositButton.setOnClickListener(this);

		TextView viewTakeCare = findViewById(R.id.take_care);
		viewTakeCare.setText("    1、请确认提现帐户的正确性, 如果已经转款, 将不可撤回。\n"+
				"    2、请确认提款人的邮箱，审批如发现异常，将通过该邮箱联系您。\n"+
				"    3、提现申请将在3-7个工作日审批到账；如遇到高峰期，可能延迟到账，烦请耐心等待。");

		viewRadioButton = new RadioButton[3];
		viewRadioButton[0] = findViewById(R.id.radio_money_1);
		viewRadioButton[1] = findViewById(R.id.radio_money_2);
		viewRadioButton[2] = findViewById(R.id.radio_money_3);

		// All amounts start disabled and unchecked; only ParseRewardInfo enables them, so none can
		// be picked before the reply arrives.
		for(int i=0; i<viewRadioButton.length; i++) {
			viewRadioButton[i].setOnClickListener(this);
			viewRadioButton[i].setEnabled(false);
			viewRadioButton[i].setChecked(false);
		}

		// The text watchers are already attached, so these setText calls fire afterTextChanged and
		// recompute the button from the stored values.
		viewAlipayAccount.setText(ManageUserInfo.getInstance(this).GetAlipayAccount());
		viewAlipayName.setText(ManageUserInfo.getInstance(this).GetAlipayName());
		viewRelationMail.setText(ManageUserInfo.getInstance(this).GetContactEmail());

		UpdateData();
	}

	/**
	 * Returns false only for null or empty text, and true in every other case.
	 */
	private boolean ParseRewardInfo(String xml) {
		if(xml == null || xml.isEmpty())
			return false;

		try {
			JSONObject withdraw = new JSONObject(xml);

			double dbTotalCashableMoney = withdraw.getDouble("cashable_money");
			double dbTotalFreezeMoney = withdraw.getDouble("freeze_money");
			double dbTotalCumulateMoney = withdraw.getDouble("cumulate_money");
			int nInviteCount = withdraw.getInt("invite_count");
			// Example: cashable 120.5 and freeze 20.5 give 100.00 shown, so levels 50 and 100 are
			// enabled and 200 is disabled.
			g_dbCashableMoney = dbTotalCashableMoney - dbTotalFreezeMoney;

			viewCashableMoney.setText(String.format("￥%.2f", g_dbCashableMoney));
			// Cast to int, so the total is shown truncated to whole yuan.
			viewCumulateMoney.setText("￥"+(int)dbTotalCumulateMoney);
			// Shows the total minus the cashable amount, e.g. 300 - 120.5 = 179.5, displayed as
			// 179.
			viewCumulateCashableMoney.setText("￥"+(int)(dbTotalCumulateMoney-dbTotalCashableMoney));
			viewInviteCount.setText(String.valueOf(nInviteCount));

			JSONArray arrayWdLevel = withdraw.getJSONArray("wd_level");

			// A reply with five levels fills three buttons; with two levels, the third button
			// keeps its earlier text and state.
			int nCount = Math.min(arrayWdLevel.length(),viewRadioButton.length);
			for(int i=0; i<nCount; i++) {
				// optInt yields 0 for a missing or non-numeric entry, and OnWithdrawDepositClick
				// ignores an amount of 0.
				int nWdMoney = arrayWdLevel.optInt(i);
				viewRadioButton[i].setText(nWdMoney+"元");
				viewRadioButton[i].setTag(nWdMoney);
				// Unchecking keeps an amount above the new balance from staying selected.
				if(g_dbCashableMoney < nWdMoney) {
					viewRadioButton[i].setEnabled(false);
					viewRadioButton[i].setChecked(false);
				}else {
					viewRadioButton[i].setEnabled(true);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return true;
	}

	private Handler mHandler = new SehHandler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MsgDefine.MSG_Resp_GetRewardInfo:
				// A positive arg1 is an error code shown through ErrorCode; otherwise the JSON
				// text under the "xml" key is parsed.
				if(msg.arg1 > 0) {
					String hint = "获取奖励信息失败(" + ErrorCode.GetErrorCodeStr(msg.arg1) + ")";
					HintAlertDialog.ShowHint(mActivity, "提示", hint, null,"",null,false);
				}else {
					String xml = msg.getData().getString("xml");
					ParseRewardInfo(xml);
				}
				break;

			case MsgDefine.MSG_Resp_WithdrawDeposit:
				if(msg.arg1 > 0) {
					String hint = "申请提现失败(" + ErrorCode.GetErrorCodeStr(msg.arg1) + ")";
					HintAlertDialog.ShowHint(mActivity, "提示", hint, null,"",null,false);
				}else {
					String xml = msg.getData().getString("xml");
					// The withdrawal reply is parsed like reward info, so totals and levels
					// refresh after a submit.
					ParseRewardInfo(xml);
				}
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		// Any click first hides the keyboard of the focused field.
		if(viewFocus != null) {
			InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(viewFocus.getWindowToken(), 0);
			viewFocus.clearFocus();
			viewFocus = null;
		}

		switch (v.getId()) {
			case R.id.tv_title_right:
				// Request code 100 is the one matched in onActivityResult.
				startActivityForResult(new Intent(mActivity, WithdrawDepositRecordActivity.class), 100);
				break;

			case R.id.radio_money_1:
			case R.id.radio_money_2:
			case R.id.radio_money_3:
				UpdateWithdrawDepositButtonEnabled();
				break;

			case R.id.withdraw_deposit_button:
				OnWithdrawDepositClick();
				break;
		}
	}

	private void UpdateData() {
		TCPClient.getInstance().addXMLMsgToSendList(MsgDefine.MSG_Req_GetRewardInfo, null, mHandler);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The record screen returns 1 after a successful repeal, so the totals are fetched again.
		if (requestCode == 100 && resultCode == 1) {
			UpdateData();
		}
	}

	/**
	 * Takes the tag of the last checked button; if none is checked, the amount stays 0 and the
	 * method returns without sending.
	 */
	private void OnWithdrawDepositClick() {
		int nWithdrawDepositMoney = 0;
		for(int i=0; i<viewRadioButton.length; i++) {
			if(viewRadioButton[i].isChecked()) {
				nWithdrawDepositMoney = (int)viewRadioButton[i].getTag();
			}
		}

		if(nWithdrawDepositMoney <= 0)
			return;

		String strAlipayAccount = viewAlipayAccount.getText().toString();
		String strAlipayName = viewAlipayName.getText().toString();
		String strRelationMail = viewRelationMail.getText().toString();

		// Repeats the enabling checks; the mail must contain both '@' and ".com".
		if(strAlipayAccount.isEmpty() || strAlipayName.isEmpty() || strRelationMail.isEmpty() ||
				strRelationMail.indexOf('@') == -1 || strRelationMail.indexOf(".com") == -1)
			return;

		// Saved before sending, so the fields are prefilled next time even if the request fails.
		ManageUserInfo.getInstance(mActivity).SetAlipayAccount(strAlipayAccount);
		ManageUserInfo.getInstance(mActivity).SetAlipayName(strAlipayName);
		ManageUserInfo.getInstance(mActivity).SetContactEmail(strRelationMail);

		String strWithdrawDepositJsonData = "{\"AlipayAccount\":"+JSONObject.quote(strAlipayAccount)+",\"AlipayName\":";
		strWithdrawDepositJsonData += JSONObject.quote(strAlipayName);
		strWithdrawDepositJsonData += ",\"Contact\":"+JSONObject.quote(strRelationMail)+",\"Money\":"+nWithdrawDepositMoney+"}";

		TCPClient.getInstance().addJSONMsgToSendList(MsgDefine.MSG_Req_WithdrawDeposit, strWithdrawDepositJsonData, mHandler);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Only gaining focus is recorded; losing it leaves viewFocus set until the next click.
		if(hasFocus) {
			viewFocus = v;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Runs after an edit in any of the three fields.
		UpdateWithdrawDepositButtonEnabled();
	}

	private void UpdateWithdrawDepositButtonEnabled() {
		String strAlipayAccount = viewAlipayAccount.getText().toString();
		String strAlipayName = viewAlipayName.getText().toString();
		String strRelationMail = viewRelationMail.getText().toString();
		// Same rules as OnWithdrawDepositClick: no field may be empty, and the mail needs '@' and
		// ".com".
		if(strAlipayAccount.isEmpty() || strAlipayName.isEmpty() ||
				strRelationMail.isEmpty() || strRelationMail.indexOf('@') == -1 || strRelationMail.indexOf(".com") == -1) {
			viewWithdrawDepositButton.setEnabled(false);
			return;
		}

		boolean bEnable = false;
		// ORs all buttons together, so one checked amount is enough.
		for(int i=0; i<viewRadioButton.length; i++) {
			bEnable = bEnable || viewRadioButton[i].isChecked();
		}

		viewWithdrawDepositButton.setEnabled(bEnable);
	}
}
