/*
 * Runs the screen for buying a membership term, using integral points and Alipay or WeChat
 * payment. On the first window focus it binds either the inline or the floating pay buttons, then
 * sends request 57 for the price list. Reply 58 fills up to six term tiles, the integral spinner
 * and the payment options. Picking a tile or an integral amount rewrites the pay button prices. A
 * pay click sends order request 59; reply 60 hands the order to Alipay on a worker thread or to
 * WeChat, and their results (100006, 100023) lead to a cancel (61) or a status query (63). Every
 * reply goes through mHandler, and the steps share the selected tile, integral and order IDs
 * through fields.
 */
package com.example.seh;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.example.seh.common.CommonBase;
import com.example.seh.dialog.HintAlertDialog;
import com.example.seh.entity.AppData;
import com.example.seh.net.TCPClient;
import com.example.seh.utils.ConfigLocal;
import com.example.seh.utils.ErrorCode;
import com.example.seh.utils.SehHandler;
import com.example.seh.utils.WaitHintSingleActivity;
import com.example.seh.widget.BevelTextView;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssociatorActivity extends BaseActivity implements android.view.View.OnClickListener {

	/**
	 * Numerals for the digits one to ten: digit n is read from index n-1 when building the
	 * discount label.
	 */
	private String[] mChineseNum = { "一", "二", "三", "四", "五", "六", "七", "八", "九", "十" };
	/**
	 * Six tile view IDs. Index i here matches index i in listTermCode and listTermPrice, and the
	 * array length caps how many server prices are shown.
	 */
	private int[] listAssociatorTermID = { R.id.associator_term_1, R.id.associator_term_2, R.id.associator_term_3, R.id.associator_term_4,
			R.id.associator_term_5, R.id.associator_term_6, };
	/**
	 * Parallel to listAssociatorTermID. Allocated in onCreate and filled from the price reply.
	 */
	private String[] listTermCode = null;
	private int[] listTermPrice = null;
	private TextView deductionMoneyView = null;
	private Spinner integralSpinner = null;
	private String strAlipayOrderInfo = null;
	private String strAlipayOrderID = null;
	private String strWechatOrderInfo = null;
	private String strWechatOrderID = null;
	/**
	 * Set on the first focus gain, so the button binding and the price request run only once per
	 * activity instance.
	 */
	private boolean bShowPayView = false;
	private View payView = null;
	private View payDriftView = null;
	private View payAlipayView = null;
	private View payWechatView = null;
	private Button payAlipayButton = null;
	private Button payWechatButton = null;
	/**
	 * Holds a tile view ID, not an array index; 0 means no tile is selected yet.
	 * getSelectTermIDIndex maps it back to an index.
	 */
	private int nSelectTermID = 0;
	/**
	 * Always a multiple of 100, because it is set as spinner position times 100; each 100 points
	 * counts as 1 of the price.
	 */
	private int nUseIntegral = 0;
	private int nPayPrice = 0;
	private boolean bExpandPayExplain = true;
	private TextView payDetailedView = null;
	private boolean bAlipayPay = true;
	private boolean bWechatPay = false;
	private AssociatorActivity activity = null;
	/**
	 * Remembers which button created the order, so reply 60 can be routed by SendPayOrder.
	 */
	private String strPayType = null;
	private IWXAPI apiWechat = null;
	private boolean bShowDiscount = true;
	private ScrollView scrollView = null;
	private View viewCover = null;
	private View viewCoverInvitationCodeEdit = null;
	private TextView viewInvitationCodeText = null;
	private EditText viewInvitationCodeEdit = null;
	/**
	 * The user's own invitation code from the price reply. It gates showing the code field, and
	 * CreateOrder uses it to reject that same code.
	 */
	private String g_strInvitationCode = null;

	/**
	 * Hands the integral used back to the caller and closes the screen. The handler calls it with
	 * 1 on a successful order query (64) and on error 25 from order creation.
	 */
	private void Result(int nResult) {
		Intent data = new Intent();
		data.putExtra("useIntegral", nUseIntegral);
		activity.setResult(nResult, data);
		activity.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_associator);

		activity = this;
		TextView	textView = findViewById(R.id.tv_title);
		// Each text size is a base size plus the user's configured increment from ConfigLocal.
		textView.setTextSize(ConfigLocal.getInstance(this).nFontSizeIncrement + 20);
		textView.setText("开通会员");
		textView = findViewById(R.id.select_associator_term);
		textView.setTextSize(ConfigLocal.getInstance(this).nFontSizeIncrement + 18);
		textView = findViewById(R.id.integral_deduction_hint);
		textView.setTextSize(ConfigLocal.getInstance(this).nFontSizeIncrement + 18);
		textView = findViewById(R.id.integral_unable_hint);
		textView.setTextSize(ConfigLocal.getInstance(this).nFontSizeIncrement + 16);
		textView = findViewById(R.id.integral_deduction);
		textView.setTextSize(ConfigLocal.getInstance(this).nFontSizeIncrement + 16);
		viewInvitationCodeText = findViewById(R.id.invitationcode_hint);
		viewInvitationCodeText.setTextSize(ConfigLocal.getInstance(this).nFontSizeIncrement + 18);
		// Both invitation code views stay hidden until the price reply supplies an invitation
		// code.
		viewInvitationCodeText.setVisibility(View.GONE);
		viewInvitationCodeEdit = findViewById(R.id.invitationcode_edit);
		viewInvitationCodeEdit.setTag(R.id.invitationcode_edit);
		viewInvitationCodeEdit.setTextSize(ConfigLocal.getInstance(this).nFontSizeIncrement + 16);
		viewInvitationCodeEdit.setOnFocusChangeListener(getInvitationCodeEditFocuesChangeListener());
		viewInvitationCodeEdit.setOnKeyListener(getInvitationCodeEditKeyListener());
		viewInvitationCodeEdit.setVisibility(View.GONE);
		viewCoverInvitationCodeEdit = findViewById(R.id.check_cover_invitationcode_edit);
		// Sized to the tile count, so a price index can never exceed the tile list.
		listTermCode = new String[listAssociatorTermID.length];
		listTermPrice = new int[listAssociatorTermID.length];
		deductionMoneyView = findViewById(R.id.integral_deduction_money);
		deductionMoneyView.setTextSize(ConfigLocal.getInstance(this).nFontSizeIncrement + 16);

		payView = findViewById(R.id.pay_button);
		payDriftView = findViewById(R.id.pay_drift_button);
		integralSpinner = findViewById(R.id.integral_spinner);

		textView = findViewById(R.id.pay_explain);
		textView.setTextSize(ConfigLocal.getInstance(activity).nFontSizeIncrement + 18);
		payDetailedView = findViewById(R.id.pay_detailed);
		payDetailedView.setTextSize(ConfigLocal.getInstance(activity).nFontSizeIncrement + 16);
		payDetailedView.setText("1、会员在期限内可以使用所有试题及考试资料。\n2、积分使用：100积分兑付1元。\n3、日卡服务期限为：开通时间后的24小时。\n4、周卡服务期限为：开通时间后的7x24小时。\n5、月卡服务期限为：开通时间到下月该日期的当前时间。\n6、学期卡服务期限为：以本期考试时间为结束时间。\n7、永久卡服务期限为：在APP营运期间内无限制时间。");

		scrollView = findViewById(R.id.payinfo);
		viewCover = findViewById(R.id.check_cover);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		// Runs only on the first focus gain, because bShowPayView is set afterwards. The cover
		// check compares the scroll view with the marker view.
		if (hasFocus && !bShowPayView) {

			boolean cover = CommonBase.isCover(scrollView, viewCover);

			// When the marker is covered, the floating button set is shown and the inline one
			// hidden; otherwise the reverse. Either branch rebinds payAlipayView/payWechatView and
			// both buttons to the visible set, so later code touches only that set.
			if (cover) {
				payDriftView.setVisibility(View.VISIBLE);
				payView.setVisibility(View.INVISIBLE);
				payAlipayView = findViewById(R.id.alipay_drift_pay_button);
				payAlipayButton = payAlipayView.findViewById(R.id.pay_btn);
				payAlipayButton.setText("支付宝支付");
				payAlipayButton.setBackgroundResource(R.drawable.shape_pay_alipay_button);
				payAlipayButton.setOnClickListener(getPayAlipayButtonClick());
				payWechatView = findViewById(R.id.wechat_drift_pay_button);
				payWechatButton = payWechatView.findViewById(R.id.pay_btn);
				payWechatButton.setText("微信支付");
				payWechatButton.setBackgroundResource(R.drawable.shape_pay_wechat_button);
				payWechatButton.setOnClickListener(getPayWechatButtonClick());
			} else {
				payDriftView.setVisibility(View.GONE);
				payView.setVisibility(View.VISIBLE);
				payAlipayView = findViewById(R.id.alipay_pay_button);
				payAlipayButton = payAlipayView.findViewById(R.id.pay_btn);
				payAlipayButton.setText("支付宝支付");
				payAlipayButton.setBackgroundResource(R.drawable.shape_pay_alipay_button);
				payAlipayButton.setOnClickListener(getPayAlipayButtonClick());
				payWechatView = findViewById(R.id.wechat_pay_button);
				payWechatButton = payWechatView.findViewById(R.id.pay_btn);
				payWechatButton.setText("微信支付");
				payWechatButton.setBackgroundResource(R.drawable.shape_pay_wechat_button);
				payWechatButton.setOnClickListener(getPayWechatButtonClick());
			}
			
			bShowPayView = true;

			// request the associator price list
			TCPClient.getInstance().addXMLMsgToSendList(57, null, mHandler);
		}
	}

	/**
	 * Offers integral in steps of 100, from 0 up to the balance rounded down. For example, 350
	 * points gives nMaxInteger 3 and entries 0, 100, 200 and 300; the spinner position then equals
	 * the amount deducted. Below 100 points only the 0 entry exists, and the hint view is shown.
	 */
	private void ShowIntegralInfo(int nIntegral) {
		int nMaxInteger = nIntegral / 100;
		TextView textView = findViewById(R.id.integral_total);
		textView.setTextSize(ConfigLocal.getInstance(activity).nFontSizeIncrement + 16);
		textView.setText("现有" + nIntegral + "积分" + "\t\t" + "本次使用");
		if (nMaxInteger <= 0) {
			View tipView = findViewById(R.id.integral_hint);
			tipView.setVisibility(View.VISIBLE);
		}

		List<String> dataList = new ArrayList<String>();
		for (int i = 0; i <= nMaxInteger; i++) {
			dataList.add("" + (i * 100) + " 积分");
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, dataList);

		integralSpinner.setAdapter(adapter);
		integralSpinner.setOnItemSelectedListener(getIntegralSpinnerSelect());

		// Starts from using no integral each time the price list is applied.
		integralSpinner.setSelection(0);
	}

	/**
	 * Parses the reply text as JSON. It returns false only for null or empty input. A
	 * JSONException is logged and true is still returned, keeping whatever UI updates had already
	 * been made.
	 */
	private boolean ApplyAssociator(String strXMLResult) {

		if((strXMLResult == null) || strXMLResult.isEmpty())
			return false;

		JSONObject jsonData;

		try {
			jsonData = new JSONObject(strXMLResult);

			ShowIntegralInfo(jsonData.getInt("integral"));
			
			bAlipayPay = jsonData.getBoolean("AlipayPay");
			bWechatPay = jsonData.getBoolean("WechatPay");
			bShowDiscount = jsonData.getBoolean("ShowDiscount");
			g_strInvitationCode = jsonData.getString("invitationcode");
			// The null checks cover a reply arriving before the buttons are bound. Payment methods
			// the server disables are hidden.
			if(payAlipayView != null)	payAlipayView.setVisibility(bAlipayPay ? View.VISIBLE : View.GONE);
			if(payWechatView != null)	payWechatView.setVisibility(bWechatPay ? View.VISIBLE : View.GONE);
			if(g_strInvitationCode != null)	{
				viewInvitationCodeText.setVisibility(View.VISIBLE);
				viewInvitationCodeEdit.setVisibility(View.VISIBLE);
			}

			JSONArray jsonArray = jsonData.getJSONArray("prices");

			int nCount = jsonArray.length();
			// Keeps at most six prices, one per tile; any extra entries in the reply are ignored.
			nCount = java.lang.Math.min(nCount, listAssociatorTermID.length);
			for (int i = 0; i < nCount; i++) {
				JSONObject priceData = (JSONObject) jsonArray.opt(i);
				listTermPrice[i] = priceData.getInt("sell_price");
				listTermCode[i] = priceData.getString("commodity_code");
				SetTermInfo(listAssociatorTermID[i], "¥" + listTermPrice[i], priceData.getString("comment") 
						, priceData.getDouble("perday_price"));
			}

			// With four or fewer prices, the third tile group is hidden.
			if (nCount <= 4) {
				findViewById(R.id.associator_term_group_3).setVisibility(View.GONE);
			}
			// Preselects the first tile, which also refreshes the pay buttons through
			// SetTermStatus. If no prices arrived, its price is 0 and UpdatePayButton leaves the
			// buttons unchanged.
			SetTermStatus(listAssociatorTermID[0], true);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Sets the tile's texts and tags every clickable part with the tile ID, so onClick resolves
	 * the same tile whichever part was tapped.
	 */
	private void SetTermInfo(int nID, String strPrice, String strType, double dbPriceDay) {
		View itemView = findViewById(nID);
		itemView.setOnClickListener(this);
		itemView.setTag(nID);

		TextView textView = itemView.findViewById(R.id.term_money);
		textView.setTextSize(ConfigLocal.getInstance(activity).nFontSizeIncrement + 40);
		textView.setText(strPrice);
		textView.setTag(nID);
		textView.setOnClickListener(this);
		textView = itemView.findViewById(R.id.term_type);
		textView.setTextSize(ConfigLocal.getInstance(activity).nFontSizeIncrement + 20);
		textView.setText(strType);
		textView.setOnClickListener(this);
		textView.setTag(nID);
		textView = itemView.findViewById(R.id.term_money_day);
		textView.setTextSize(ConfigLocal.getInstance(activity).nFontSizeIncrement + 16);
		textView.setText("日均(¥" + dbPriceDay + ")");
		textView.setOnClickListener(this);
		textView.setTag(nID);
		View lableView = itemView.findViewById(R.id.term_lable);
		lableView.setOnClickListener(this);
		lableView.setTag(nID);
		
		if(bShowDiscount)
		{
			// A discount label is shown only when the per-day price is below 1. The tenths and
			// hundredths digits are taken by truncation and zero digits are skipped: 0.75 gives 7
			// and 5, so "七五折"; 0.5 gives 5 and 0, so "五折"; 0.05 gives only "五".
			if(dbPriceDay < 1)
			{
				// discount label in Chinese numerals, e.g. 0.85 -> "八五折"
				String strDiscount = "";
				int nTemp = (int)(dbPriceDay * 10);
				if(nTemp > 0 && nTemp <= 9)
				{
					strDiscount += mChineseNum[nTemp - 1];
				}
				nTemp = (int)(dbPriceDay * 100);
				nTemp %= 10;
				if(nTemp > 0 && nTemp <= 9)
				{
					strDiscount += mChineseNum[nTemp - 1];
				}
				if(!strDiscount.isEmpty())
				{
					BevelTextView discount = itemView.findViewById(R.id.discount);
					discount.setLabelText(strDiscount + "折");
					discount.setVisibility(View.VISIBLE);
				}
			}
		}
		
		itemView.setVisibility(View.VISIBLE);
	}

	/**
	 * Restyles one tile as selected or not. An ID of 0 or less is ignored, which happens on the
	 * first tile click when nothing was selected. nSelectTermID is also set when deselecting, so
	 * callers must deselect the old tile before selecting the new one.
	 */
	private void SetTermStatus(int nID, boolean bSelect) {

		if (nID <= 0)
			return;

		int nBack1 = bSelect ? R.drawable.associator_button_selected : R.drawable.associator_button_unselected;
		int nBack2 = bSelect ? R.drawable.associator_button_selected_side : R.drawable.associator_button_unselected_side;
		int nColor1 = bSelect ? Color.rgb(255, 255, 255) : Color.rgb(63, 171, 218);

		nSelectTermID = nID;

		View itemView = findViewById(nID);
		LinearLayout layout;
		layout = itemView.findViewById(R.id.term_layout);
		layout.setBackgroundResource(nBack1);
		layout = itemView.findViewById(R.id.term_layout_side);
		layout.setBackgroundResource(nBack2);

		TextView txtView;

		txtView = itemView.findViewById(R.id.term_money);
		txtView.setTextColor(nColor1);
		txtView = itemView.findViewById(R.id.term_type);
		txtView.setTextColor(nColor1);
		txtView = itemView.findViewById(R.id.term_money_day);
		txtView.setTextColor(nColor1);
		View lableView = itemView.findViewById(R.id.term_lable);
		lableView.setBackgroundColor(nColor1);

		UpdatePayButton();
	}

	/**
	 * Linear search of the tile IDs. Returns -1 when no tile is selected.
	 */
	private int getSelectTermIDIndex() {
		int nSelectTermIDIndex = -1;
		for (int i = 0; i < listAssociatorTermID.length; i++) {
			if (listAssociatorTermID[i] == nSelectTermID) {
				nSelectTermIDIndex = i;
				break;
			}
		}
		return nSelectTermIDIndex;
	}

	/**
	 * Prices and nIndex are in the same units, since nIndex is integral divided by 100. If the
	 * deduction exceeds the price, the spinner is moved to the price, and that selection re-enters
	 * here: a price of 30 with 5000 points moves the spinner to 3000. If the deduction equals the
	 * price, Alipay becomes a points redemption and WeChat is hidden. Otherwise both buttons show
	 * the remainder: 30 minus 12 shows ¥18.
	 */
	private void UpdatePayButton() {

		int nSelectTermIDIndex = getSelectTermIDIndex();

		int nPrice = (listTermPrice != null && nSelectTermIDIndex >= 0) ? listTermPrice[nSelectTermIDIndex] : 0;
		// A price of 0 or less counts as not loaded yet, so the buttons keep their plain labels.
		if (nPrice <= 0)
			return;

		int nIndex = nUseIntegral / 100;

		if (nPrice < nIndex) {
			integralSpinner.setSelection(nPrice);
			return;
		}

		if (nIndex == nPrice) {
			if (payAlipayButton != null) {
				payAlipayButton.setText("使用积分兑换");
			}
			if (payWechatView != null) {
				payWechatView.setVisibility(View.GONE);
			}
		} else {
			if (payWechatView != null) {
				payWechatView.setVisibility(bWechatPay ? View.VISIBLE : View.GONE);
			}
			if (payAlipayButton != null) {
				payAlipayButton.setText("支付宝支付(¥" + (nPrice - nIndex) + ")");
			}
			if (payWechatButton != null) {
				payWechatButton.setText("微信支付(¥" + (nPrice - nIndex) + ")");
			}
		}
	}
	
	private AdapterView.OnItemSelectedListener getIntegralSpinnerSelect() {
		return new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position p means p×100 points, worth p, so the deduction text shows the position
				// directly.
				nUseIntegral = position * 100;
				deductionMoneyView.setText("¥" + position);
				UpdatePayButton();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		};
	}

	/**
	 * Receives the server replies and payment results. For server replies, arg1 greater than 0 is
	 * an error code turned into text by ErrorCode. Unlisted message codes go to the SehHandler
	 * default handling.
	 */
	private Handler mHandler = new SehHandler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {

			case 42: {
				if (msg.arg1 > 0) {
					String hint = "开通会员失败(" + ErrorCode.GetErrorCodeStr(msg.arg1) + ")";
					Toast.makeText(getApplicationContext(), hint, Toast.LENGTH_SHORT).show();
				}
			}
				break;
			case 58: {
				if (msg.arg1 > 0) {
					ShowHint("申请会员失败("+ErrorCode.GetErrorCodeStr(msg.arg1)+")");
				} else {
					ApplyAssociator(msg.getData().getString("xml"));
				}
			}
				break;
			case 60: {
				// Closes the wait dialog that CreateOrder opened.
				WaitHintSingleActivity.closeLoginingDlg();
				if (msg.arg1 > 0) {
					if(msg.arg1 == 25)	Result(1);
					else{
						// Errors 35 and 36 also empty the invitation code field, so that code is
						// not resent.
						if(msg.arg1 == 35 || msg.arg1 == 36)
						{
							viewInvitationCodeEdit.setText("");
						}
						ShowHint("创建订单失败("+ErrorCode.GetErrorCodeStr(msg.arg1)+")");
					}
				} else {
					// On success the reply payload is passed to the payment client chosen by
					// strPayType.
					SendPayOrder(msg.getData().getString("xml"));
				}
			}
				break;
			case 62:
				// cancel order reply is ignored
				break;
			case 64: {
				// Closes the "querying order" dialog that was opened after the payment result.
				WaitHintSingleActivity.closeLoginingDlg();
				if (msg.arg1 > 0) {
					ShowHint("开通会员失败("+ErrorCode.GetErrorCodeStr(msg.arg1)+")");
				} else {
					Result(1);
				}
			}
				break;
			case 100006: {
				// Alipay pay result
				Map<String, String> map = (Map<String, String>) msg.obj;
				int nResultStatus = Integer.parseInt((String) map.get("resultStatus"));
				// Statuses 4000, 6001 and 6002 cancel the order with request 61. Any other status
				// asks the server for the order state with request 63, whose reply arrives as 64.
				if (nResultStatus == 4000 || nResultStatus == 6001 || nResultStatus == 6002) {
					ShowHint("支付失败(" + (String)map.get("memo") + "), 取消订单。");
					// The memo is escaped because it is placed inside an XML attribute value.
					String xml = "<CancelOrder OrderID=\"" + strAlipayOrderID + "\" reason=\"" + escapeXmlAttr((String)map.get("memo")) + "\" />";
					TCPClient.getInstance().addXMLMsgToSendList(61, xml, mHandler);
				} else {
					WaitHintSingleActivity.initLoginingDlg(activity, "查询订单状态……");
					WaitHintSingleActivity.showLoginingDlg();
					String xml = "<QueryOrder OrderID=\"" + strAlipayOrderID + "\"/>";
					TCPClient.getInstance().addXMLMsgToSendList(63, xml, mHandler);
				}
			}
				break;
			case 100023: {
				// WeChat pay result
				if (msg.arg1 == -2) {
					ShowHint("支付失败, 取消订单。");
					String xml = "<CancelOrder OrderID=\"" + strWechatOrderID + "\" reason=\"取消订单\" />";
					TCPClient.getInstance().addXMLMsgToSendList(61, xml, mHandler);
				} else if (msg.arg1 != 0) {
					ShowHint("支付失败("+msg.arg1+")。");
				} else {
					WaitHintSingleActivity.initLoginingDlg(activity, "查询订单状态……");
					WaitHintSingleActivity.showLoginingDlg();
					String xml = "<QueryOrder OrderID=\"" + strWechatOrderID + "\"/>";
					TCPClient.getInstance().addXMLMsgToSendList(63, xml, mHandler);
				}
			}
				break;
			default:
				super.handleMessage(mContext, msg);
				break;
			}
		};
	};

	/**
	 * The ampersand is replaced first, so entities produced by the later replacements are not
	 * escaped twice: "a<b" becomes "a&lt;b". Null is returned unchanged, and inside a string
	 * concatenation it becomes the text "null".
	 */
	private static String escapeXmlAttr(String value) {
		if (value == null)
			return null;
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
	
	/**
	 * Shows the hint with the back flag set to true; ShowHint2 lets callers pass false.
	 */
	private boolean ShowHint(String hintString) {
		return ShowHint2(hintString, true);
	}
	
	private boolean ShowHint2(String hintString, boolean bBackward) {
		HintAlertDialog.ShowHint(this, "提示", hintString, null, "", null, bBackward);
		return true;
	}

	/**
	 * Sends order request 59 with the selected commodity code, the integral used, the pay type and
	 * the invitation code; the reply arrives as 60. It returns false without sending when no tile
	 * has a code, or when the entered invitation code equals the user's own.
	 */
	private boolean CreateOrder(String strPayType) {

		int nSelectTermIDIndex = getSelectTermIDIndex();

		String strCommodityCode = listTermCode != null && nSelectTermIDIndex >= 0 ? listTermCode[nSelectTermIDIndex] : null;
		if ((strCommodityCode == null) || strCommodityCode.isEmpty()) {
			return false;
		}
		
		String strInvitationCode = viewInvitationCodeEdit.getText().toString();
		if(!strInvitationCode.isEmpty())
		{
			// the user's own invitation code is not allowed
			if(g_strInvitationCode != null && g_strInvitationCode.equals(strInvitationCode))
			{
				ShowHint2("请输入好友的邀请码", false);
				viewInvitationCodeEdit.setText("");
				return false;
			}
		}
		
		WaitHintSingleActivity.initLoginingDlg(this, "创建订单……");
		WaitHintSingleActivity.showLoginingDlg();

		// Stored here because reply 60 carries no pay type of its own.
		this.strPayType = strPayType;
		
		String xml = "<associator commodity_code=\"" + strCommodityCode + "\" integral=\"" + nUseIntegral + "\" paytype=\"" + strPayType
				+ "\" invitationcode=\""+escapeXmlAttr(strInvitationCode)+"\" />";
		TCPClient.getInstance().addXMLMsgToSendList(59, xml, mHandler);

		return true;
	}

	private View.OnClickListener getPayAlipayButtonClick()
	{
		return new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				CreateOrder("alipay");
			}
		};
	}
	
	private View.OnClickListener getPayWechatButtonClick()
	{
		return new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				CreateOrder("wechat");
			}
		};
	}

	/**
	 * Routes reply 60 to the client matching the button that created the order. A null or unknown
	 * type returns false.
	 */
	private boolean SendPayOrder(String xml) {
		if (strPayType == null)
			return false;
		if (strPayType.equals("alipay")) {
			return SendAlipayPayOrder(xml);
		} else if (strPayType.equals("wechat")) {
			return SendWechatPayOrder(xml);
		}
		return false;
	}

	/**
	 * Reads OrderID and OrderInfo from the JSON reply. The ID is kept for the later cancel or
	 * query request, and the info is handed to Alipay.
	 */
	private boolean SendAlipayPayOrder(String xml) {

		if ((xml == null) || xml.isEmpty()) {
			Toast.makeText(getApplicationContext(), "获取会员信息失败(创建订单失败)", Toast.LENGTH_SHORT).show();
			return false;
		}

		JSONObject jsonData;

		try {
			jsonData = new JSONObject(xml);

			strAlipayOrderID = jsonData.getString("OrderID");
			strAlipayOrderInfo = jsonData.getString("OrderInfo");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// payV2 runs on a new thread. Its result map is posted back to mHandler as message 100006,
		// so the result is handled in the handler.
		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				PayTask alipay = new PayTask(AssociatorActivity.this);
				Map<String, String> result = alipay.payV2(strAlipayOrderInfo, true);

				Message msg = new Message();
				msg.what = 100006;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		};
		Thread payThread = new Thread(payRunnable);
		payThread.start();

		return true;
	}

	/**
	 * A reply containing retcode returns false without starting a payment. Otherwise a WeChat
	 * PayReq is built from the reply fields.
	 */
	private boolean SendWechatPayOrder(String xml) {
		if ((xml == null) || xml.isEmpty()) {
			return false;
		}

		try {
			JSONObject json = new JSONObject(xml);
			if (json.has("retcode")) {
				return false;
			} else {
				PayReq req = new PayReq();
				req.appId = json.getString("appid");
				req.partnerId = json.getString("partnerid");
				req.prepayId = json.getString("prepayid");
				req.nonceStr = json.getString("noncestr");
				req.timeStamp = json.getString("timestamp");
				req.packageValue = json.getString("package");
				req.sign = json.getString("sign");
				req.extData = "app data";

				// The WeChat API object is created once and reused for later orders.
				if (apiWechat == null)	apiWechat = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");

				strWechatOrderID = json.getString("OrderID");
				strWechatOrderInfo = null;

				// mHandler is registered on the application object for the WeChat pay result, and
				// the registration is cleared when sendReq reports failure.
				AppData app = (AppData) this.getApplication();
				app.mAssociatorHandler = mHandler;

				if (!apiWechat.sendReq(req)) {
					app.mAssociatorHandler = null;
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * The tile ID comes from the view tag set in SetTermInfo. The old tile is deselected before
	 * the new one is selected, so nSelectTermID ends up on the new tile. Clearing focus from the
	 * code field hides the keyboard through its focus listener.
	 */
	@Override
	public void onClick(View view) {
		if (view.getTag() == null) {
			return;
		}

		switch ((Integer) (view.getTag())) {
		case R.id.associator_term_1:
		case R.id.associator_term_2:
		case R.id.associator_term_3:
		case R.id.associator_term_4:
		case R.id.associator_term_5:
		case R.id.associator_term_6:
			SetTermStatus(nSelectTermID, false);
			SetTermStatus((Integer) (view.getTag()), true);
			viewInvitationCodeEdit.clearFocus();
			break;
		default:
			break;
		}
	}
	
	/**
	 * When the field loses focus, the soft keyboard is hidden. When it gains focus, the cover
	 * check is made 160 ms later, and the view scrolls by a fixed 180 pixels only if the marker is
	 * still covered.
	 */
	View.OnFocusChangeListener getInvitationCodeEditFocuesChangeListener() {

		return new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(viewInvitationCodeEdit.getWindowToken(), 0);
				} else {
					// scroll the edit box out from under the pay buttons once the keyboard is up
					scrollView.postDelayed(new Runnable() {
						@Override
						public void run() {
							boolean cover = CommonBase.isCover(scrollView, viewCoverInvitationCodeEdit);
							if (cover) {
								scrollView.scrollBy(0, 180);
							}
						}
					}, 160);
				}
			}
		};
	}
	
	/**
	 * Only the release of Enter is consumed; clearing focus hides the keyboard. Every other key
	 * event, including the Enter press, passes through.
	 */
	View.OnKeyListener getInvitationCodeEditKeyListener() {
		
		return new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event == null) {
					return false;
				}
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (KeyEvent.KEYCODE_ENTER == event.getKeyCode()) {
						viewInvitationCodeEdit.clearFocus();
						return true;
					}
				}
				return false;
			}
		};
	}
}
