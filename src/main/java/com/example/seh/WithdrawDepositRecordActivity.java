/*
 * Shows withdrawal records in pages and lets the user cancel a pending one. GetRecordList sends a
 * bare first request, or an XML request with index and count for the rest. The handler passes each
 * reply to CreateList, which appends the parsed items to listems, reads the total count once and
 * rebuilds the adapter. Scrolling to the last row or a refresh calls GetRecordList again, which
 * stops once the total is reached. A successful repeal reply marks that row as cancelled and sets
 * nResult to 1, which toBack returns to the caller.
 */
package com.example.seh;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.seh.adapter.SimpleFontColorAdapter;
import com.example.seh.common.CommonBase;
import com.example.seh.net.MsgDefine;
import com.example.seh.net.TCPClient;
import com.example.seh.utils.ErrorCode;
import com.example.seh.utils.SehHandler;
import com.example.seh.utils.WaitHintSingleActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WithdrawDepositRecordActivity extends ExamListActivity
		implements View.OnClickListener {
	private SimpleFontColorAdapter simplead = null;
	/**
	 * One map per row, with keys id, money, type, status, statuscolor, repeal and detailed; the
	 * repeal button's tag is read as an index into it.
	 */
	private List<Map<String, Object>> listems;

	/**
	 * The server's total record count; it stays 0 until the first list element is parsed.
	 */
	private int nRecordCount = 0;
	/**
	 * Returned by toBack; it becomes 1 after a successful repeal.
	 */
	private int nResult = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		listems = new ArrayList<Map<String, Object>>();

		TextView title = findViewById(R.id.tv_title);
		title.setText("提现记录");
		LinearLayout examOpt = findViewById(R.id.exam_opt);
		examOpt.setVisibility(View.VISIBLE);
		hintErrorView.setText("获取提现记录列表失败");

		// The loading dialog is set up before GetRecordList shows it.
		WaitHintSingleActivity.initLoginingDlg(this, getString(R.string.loading));

		GetRecordList();

		listView.setOnScrollListener(getScrollListener());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.wdr_item_repeal:
				WaitHintSingleActivity.showLoginingDlg();

				int nPosition = (int)v.getTag();
				Map<String, Object> selectItem = listems.get(nPosition);

				// Example: id 17 at position 2 sends {"id":17, "pos":2}; the reply's pos picks the
				// row to update.
				String strRepealJsonData = "{\"id\":"+selectItem.get("id")+", \"pos\":"+nPosition+"}";
				TCPClient.getInstance().addJSONMsgToSendList(MsgDefine.MSG_Req_WithdrawDepositRepeal,strRepealJsonData, mHandler);
				break;
		}
	}

	@Override
	public void toBack(View v) {
		// Set before super.toBack so the caller receives it in onActivityResult.
		setResult(nResult);
		super.toBack(v);
	}

	private AbsListView.OnScrollListener getScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view,
											 int scrollState) {
				// The next page is fetched only when scrolling stops with the last row visible.
				if (AbsListView.OnScrollListener.SCROLL_STATE_IDLE == scrollState) {
					if (view.getLastVisiblePosition() == view
							.getCount() - 1) {
						GetRecordList();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {
			}
		};
	}

	@Override
	boolean RefurbishData() {
		GetRecordList();
		return false;
	}

	private void GetRecordList() {
		// Example: with 20 of 20 loaded, nothing is sent; while nRecordCount is 0, a request is
		// always sent.
		if (listems.size() >= nRecordCount && nRecordCount > 0)
			return;

		WaitHintSingleActivity.showLoginingDlg();
		layoutView.setVisibility(View.INVISIBLE);

		// With 10 of 25 loaded, it sends index="10" count="15", asking for all the rest at once.
		if (listems.isEmpty() || nRecordCount <= 0) {
			TCPClient.getInstance().addMsgToSendList(
					MsgDefine.MSG_Req_WithdrawDepositRecordList, null, mHandler);
		} else {
			String strXML = "<GetWithdrawDepositRecordList index=\"" + listems.size();
			strXML += "\" count=\"" + (nRecordCount - listems.size());
			strXML += "\"/>";

			TCPClient.getInstance().addXMLMsgToSendList(
					MsgDefine.MSG_Req_WithdrawDepositRecordList, strXML,
					mHandler);
		}
	}

	/**
	 * Maps status codes 1 to 4 to label and colour; only code 1 gets repeal text, and unknown
	 * codes show a grey label.
	 */
	private void UpdateStatus(Map<String, Object> map, int status) {
		switch (status) {
			case 1:// 审核中
				map.put("status", "审核中");
				map.put("statuscolor", Color.rgb(197, 98, 41));
				map.put("repeal", "   撤 消   ");
				break;

			case 2:// 成功
				map.put("status", "成功");
				map.put("statuscolor", Color.rgb(34, 177, 76));
				map.put("repeal", "");
				break;

			case 3:// 撤消
				map.put("status", "撤消");
				map.put("statuscolor", Color.rgb(150, 150, 150));
				map.put("repeal", "");
				break;

			case 4:// 审核失败
				map.put("status", "审核失败");
				map.put("statuscolor", Color.rgb(200, 0, 0));
				map.put("repeal", "");
				break;

			default:
				map.put("status", "未知");
				map.put("statuscolor", Color.rgb(200, 200, 200));
				map.put("repeal", "");
				break;
		}
	}

	private void CreateList(String xml) {
		if (xml == null || xml.isEmpty())
			return;

		XmlPullParser xp = Xml.newPullParser();
		// Saved so the list returns to the same row after the adapter is replaced.
		int nListViewPos = listView.getFirstVisiblePosition();

		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			xp.setInput(bais, "UTF-8");

			// Items are appended and never cleared, so each page adds to the rows already loaded.
			while (xp.getEventType() != XmlPullParser.END_DOCUMENT) {
				if (xp.getEventType() == XmlPullParser.START_TAG) {
					if (xp.getName().equals("item")) {
						Map<String, Object> map = new HashMap<String, Object>();

						int id = CommonBase.getXMLValue(xp, "id", 0);
						map.put("id", id);
						String strTempValue = "";
						int nTempValue = 0;

						nTempValue = CommonBase.getXMLValue(xp, "money", 0);
						map.put("money", nTempValue + "元");

						strTempValue = CommonBase.getXMLValue(xp, "type", "支付宝提现");
						map.put("type", strTempValue);

						nTempValue = CommonBase.getXMLValue(xp, "status", 0);
						UpdateStatus(map, nTempValue);

						// Detail lines are added only for non-empty fields; a missing account
						// makes the text start with a newline.
						strTempValue = "";
						String strXmlValue = CommonBase.getXMLValue(xp, "account_number", "");
						if(!strXmlValue.isEmpty()) {
							strTempValue += "申请帐号: "+strXmlValue;
						}

						strXmlValue = CommonBase.getXMLValue(xp, "apply_time", "");
						if(!strXmlValue.isEmpty()) {
							strTempValue += "\n申请时间: "+strXmlValue;
						}

						strXmlValue = CommonBase.getXMLValue(xp, "virement_time", "");
						if(!strXmlValue.isEmpty()) {
							strTempValue += "\n审核时间: "+strXmlValue;
						}

						map.put("detailed", strTempValue);

						listems.add(map);
					} else if (xp.getName().equals("WithdrawDepositRecordList")) {
						// Only the first list element sets the total, so later pages cannot change
						// it.
						if (nRecordCount <= 0) {
							nRecordCount = CommonBase.getXMLValue(xp, "count", 0);
						}
					}
				}

				xp.next();
			}

			// A new adapter over the whole list; status and money take the row's statuscolor, and
			// repeal clicks go to this onClick.
			simplead = new SimpleFontColorAdapter(this, listems,
					R.layout.layout_withdrawdepositrecord_item,
					new String[] {"type", "status", "money", "detailed", "repeal" },
					new int[] { R.id.wdr_item_type, R.id.wdr_item_status, R.id.wdr_item_money,
								R.id.wdr_item_detailed, R.id.wdr_item_repeal }, new int[] {R.id.wdr_item_status, R.id.wdr_item_money },
					new String[] {"statuscolor", "statuscolor" }, new int[] {R.id.wdr_item_repeal}, new View.OnClickListener[]{this});

			listView.setAdapter(simplead);
			listView.setSelection(nListViewPos);

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private Handler mHandler = new SehHandler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MsgDefine.MSG_Resp_WithdrawDepositRecordList:
				WaitHintSingleActivity.closeLoginingDlg();
				// Any nonzero arg1 is an error, shown as a toast, with the error layout made
				// visible again.
				if (msg.arg1 != 0) {
					String hint = "向服务器获取提现记录列表失败("
							+ ErrorCode.GetErrorCodeStr(msg.arg1) + ")";
					Toast.makeText(context, hint, Toast.LENGTH_SHORT).show();

					layoutView.setVisibility(View.VISIBLE);
				} else {
					layoutView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);

					Bundle bundle = msg.getData();
					String strxml = bundle.getString("xml");
					CreateList(strxml);
				}
				break;

			case MsgDefine.MSG_Resp_WithdrawDepositRepeal:
				WaitHintSingleActivity.closeLoginingDlg();
				if (msg.arg1 != 0) {
					String hint = "向服务器申请撤消提现失败("
							+ ErrorCode.GetErrorCodeStr(msg.arg1) + ")";
					Toast.makeText(context, hint, Toast.LENGTH_SHORT).show();
				} else {
					// With no adapter yet, there are no rows to update, so the reply is ignored.
					if(simplead != null) {
						try {
							Bundle bundle = msg.getData();
							// The reply sits under the "xml" key but is parsed as JSON carrying
							// the echoed pos.
							JSONObject jsonObject = new JSONObject(bundle.getString("xml"));
							nResult = 1;

							int nPosition = jsonObject.getInt("pos");
							Map<String, Object> selectItem = listems.get(nPosition);
							UpdateStatus(selectItem,3);
							simplead.notifyDataSetChanged();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				break;
			}
		}
	};
}
