/*
 * Shows the user's exam records as a paged list fetched from the server through the shared TCP
 * client, and lets the user open a record for review or clear every record. onCreate sets up the
 * title, the clear action and the list listeners, then GetExamRecordList queues a request that
 * names mHandler as its reply target. A successful reply reaches CreateList, which appends rows to
 * listems and rebuilds the adapter. listems and nRecordCount together drive paging, and returning
 * from a reviewed record resets both so the list reloads from the first page.
 */
package com.example.seh;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.seh.adapter.SimpleFontSizeAdapter;
import com.example.seh.common.CommonBase;
import com.example.seh.dialog.HintAlertDialog;
import com.example.seh.dialog.HintAlertDialogCallback;
import com.example.seh.entity.AppData;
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

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Relies on listView, layoutView, hintErrorView and context, which it inherits from
 * ExamListActivity rather than declaring.
 */
public class ExamRecordActivity extends ExamListActivity
{
	/**
	 * Each row is a map whose keys are the XML attribute names plus display strings; list
	 * positions index it directly in onItemClick.
	 */
	private List<Map<String, Object>> listems;
	/**
	 * Server-reported total of records; 0 means not yet known, so GetExamRecordList always sends a
	 * request in that state.
	 */
	private int nRecordCount = 0;
	
	/**
	 * Used for the "no records" dialog: OK, cancel and dismiss all close the activity, since there
	 * is nothing to show.
	 */
	private HintAlertDialogCallback getHintCallback() {
		return new HintAlertDialogCallback() {
			public void OnOkClick() { finish(); }
			public void OnDismissListener() { finish(); }
			public boolean OnAddContentView(LinearLayout layout) { return false; }
			public void OnCancelClick() { finish(); }
		};
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listems = new ArrayList<Map<String, Object>>();
		TextView title = findViewById(R.id.tv_title);
		title.setText("考试记录");
		
		LinearLayout linearOpt = findViewById(R.id.exam_opt);
		linearOpt.setVisibility(View.VISIBLE);
		
		View viewOpt = LayoutInflater.from(context).inflate(R.layout.layout_examlist_opt_text, null);
		if(viewOpt != null) {
			TextView text = viewOpt.findViewById(R.id.exam_record_text);
			text.setText("清空考试记录");
			text.setOnClickListener(GetClearExamRecord());
			linearOpt.addView(viewOpt);
		}
				
		hintErrorView.setText("获取考试记录列表失败");
		
		WaitHintSingleActivity.initLoginingDlg(this, getString(R.string.loading));
		
		GetExamRecordList();
		
		listView.setOnItemClickListener(getListItemClick());
		listView.setOnScrollListener(getScrollListener());
	}
	
	@Override
	boolean RefurbishData() {
		GetExamRecordList(); return true;
	}
	
	/**
	 * 获取考试记录列表 
	 */
	private void GetExamRecordList() {
		// Stop rule for paging: with 50 of 50 held it returns without a request or wait dialog;
		// with the total still 0 it never stops here.
		if(listems.size() >= nRecordCount && nRecordCount > 0) return;
		
		WaitHintSingleActivity.showLoginingDlg();
		
		// Hides the error layout while the request is pending; a failed reply makes it visible
		// again.
		layoutView.setVisibility(View.INVISIBLE);
		
		// Only a follow-up page names its range: index is the number of rows already held and
		// count is the remainder, e.g. 20 held of 50 asks for index="20" count="30". An empty list or
		// unknown total sends request 21 with no body.
		if(!listems.isEmpty() && nRecordCount > 0) {
			String strXML = "<GetExamRecordList";
			strXML += " index=\"" + listems.size();
			strXML += "\" count=\"" + (nRecordCount - listems.size());
			strXML += "\"/>";
			TCPClient.getInstance().addXMLMsgToSendList(MsgDefine.MSG_Req_ExamRecordList, strXML, mHandler);
		} else {
			TCPClient.getInstance().addMsgToSendList(MsgDefine.MSG_Req_ExamRecordList, null, mHandler);
		}
	}
	
	private AdapterView.OnItemClickListener getListItemClick() {
		return new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Values were stored as Integer and Boolean, so String.valueOf followed by parsing
				// round-trips them; an id missing from the XML arrives here as -1.
				Map<String, Object> map = listems.get(position);
				int nExamId = Integer.parseInt(String.valueOf(map.get("examover_id")));
				int nExamRecordId = Integer.parseInt(String.valueOf(map.get("id")));
				int nExamUsedTime = Integer.parseInt(String.valueOf(map.get("usedtime")));
				int nAttribute = Integer.parseInt(String.valueOf(map.get("attribute")));
				String strLock = String.valueOf(map.get("lock"));
				// CreateList defaults lock to true, so a record without a lock attribute is
				// treated as locked and opens the VIP prompt instead.
				if(Boolean.parseBoolean(strLock)) {
					UpgradeAssociatorActivity.ShowDlg(context, "试题未解锁，请开通VIP会员！");
				} else {
					Intent intent = new Intent(context, TopicActivity.class);
					intent.putExtra("id", nExamId);
					intent.putExtra("examrecord_id", nExamRecordId);
					intent.putExtra("usedtime", nExamUsedTime);
					intent.putExtra("attribute", nAttribute);
					intent.putExtra("model", 1);
					intent.putExtra("from", "ExamRecord");
					// Request code 1 makes onActivityResult reload the list whatever result
					// TopicActivity returns.
					startActivityForResult(intent, 1);
				}
			}
		};
	}
	
	/**
	 * 生成考试记录列表
	 */
	private void CreateList(String strXML) {
		// A null or empty reply leaves the rows and the adapter unchanged.
		if (strXML == null || strXML.isEmpty())
			return;
		XmlPullParser xmlPullParser = Xml.newPullParser();
		
		//记住显示的第一行
		int nPosition = listView.getFirstVisiblePosition();
		
		try {
			xmlPullParser.setInput(
					new ByteArrayInputStream(strXML.getBytes("UTF-8")),
					"UTF-8");
			// Each item tag appends one row and the ExamRecordList tag carries the total and user
			// rank; all other tags are skipped.
			while (xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT) {
				if (xmlPullParser.getEventType() == XmlPullParser.START_TAG) {
					if (xmlPullParser.getName().equals("item")) {
						Map<String, Object> listem = new HashMap<String, Object>();
						listem.put("id", CommonBase.getXMLValue(xmlPullParser, "id", -1));
						listem.put("examover_id", CommonBase.getXMLValue(xmlPullParser, "examover_id", -1));
						listem.put("name", CommonBase.getXMLValue(xmlPullParser, "name", "未知"));
						int attribute = CommonBase.getXMLValue(xmlPullParser, "attribute", 0);
						listem.put("attribute", attribute);
						listem.put("desc_time", CommonBase.getXMLValue(xmlPullParser, "examtime", "1970-01-01 00:00:00"));
						boolean bLock = CommonBase.getXMLValue(xmlPullParser, "lock", true);
						listem.put("lock", bLock);
						// Bit 0 of attribute picks the score text: attribute 3 shows e.g. "85分",
						// while attribute 2 shows the cannot-auto-mark text.
						if ((attribute & 0x01) == 0x01) {
							int nMark = CommonBase.getXMLValue(xmlPullParser, "mark", 0);
							listem.put("desc_mark", String.valueOf(nMark) + "分");
						} else {
							listem.put("desc_mark", "不能自动阅卷");
						}
						int nUsedTime = CommonBase.getXMLValue(xmlPullParser, "usedtime", 0);
						listem.put("usedtime", nUsedTime);
						listem.put("desc_usedtime", CommonBase.GetTimeToString(nUsedTime));
						// The row icon follows the lock flag, a lock image for locked records.
						listem.put("head", bLock ? R.mipmap.coach_passwd_lock : R.mipmap.apply_total_icon);
						listems.add(listem);
					} else if(xmlPullParser.getName().equals("ExamRecordList")) {
						// The total is taken only from the first reply of a load; later pages
						// never overwrite it, so the stop test above keeps comparing against that
						// total until a reload resets it.
						if(nRecordCount <= 0) nRecordCount = CommonBase.getXMLValue(xmlPullParser, "count", 0);
						
						// A userrank of 0, also the default when absent, shows the banner ad.
						if(CommonBase.getXMLValue(xmlPullParser, "userrank", 0) == 0) {
							ShowBannerAd();
						}
					}
				}
				xmlPullParser.next();
			}
			
			// A new adapter is built over the whole accumulated list on each page; the font sizes
			// pair 18 with name and 14 with the other three text views.
			SimpleFontSizeAdapter adapter = new SimpleFontSizeAdapter(this,
					listems, R.layout.layout_examrecord_item,
					new String[] { "name", "head", "desc_time", "desc_mark", "desc_usedtime" },
					new int[] { R.id.name, R.id.head, R.id.desc_time, R.id.desc_mark, R.id.desc_usedtime },
					new int[] { R.id.name, R.id.desc_time, R.id.desc_mark, R.id.desc_usedtime},
					new int[] { 18, 14, 14, 14  });
			// Replacing the adapter resets the scroll position, which is why the first visible row
			// was saved before parsing.
			listView.setAdapter(adapter);
			
			//设置选中项
			listView.setSelection(nPosition + 1);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads after any return with request code 1, but for request code 100 only when the
        // result is 1.
        if (requestCode == 1 || (requestCode == 100 && resultCode == 1)) {
        	//考试记录有变化
        	if(requestCode == 100 && resultCode == 1) {
        		//更新用户信息
        		AppData app = (AppData)getApplication();
        		// Marks the application-wide user info for refresh.
        		app.g_bUpdateUserInfo = true;
        	}
        	// The adapter is detached before the list is cleared so the view never draws from an
        	// emptied list; with the list empty and the total unknown the next request starts from
        	// the first page and takes the total anew.
        	listView.setAdapter(null);
			listems.clear();
			nRecordCount = 0;
			//重新加载考试记录
			WaitHintSingleActivity.initLoginingDlg(this, getString(R.string.loading));
			// Keeps the list hidden until the reply arrives; a successful reply makes it visible
			// again.
			listView.setVisibility(View.GONE);
			GetExamRecordList();
        }
    }
	
	private HintAlertDialogCallback getClearExamRecordCallback() {
		return new HintAlertDialogCallback() {
			// Only OK acts: it shows the wait dialog and sends the clear-all request, whose result
			// comes back on mHandler.
			public void OnOkClick() {
				WaitHintSingleActivity.initLoginingDlg(context, "正在清除所有考试记录");
				
				WaitHintSingleActivity.showLoginingDlg();
				
				TCPClient.getInstance().addMsgToSendList(MsgDefine.MSG_Req_ClearExamRecordAll, null, mHandler);
			}
			
			public void OnCancelClick() {
			}
			public void OnDismissListener() {		
			}

			public boolean OnAddContentView(LinearLayout layout) {		
				return false;
			}
		};
	}
	
	/**
	 * 获取清空考试记录点击事件
	 */
	private View.OnClickListener GetClearExamRecord() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new confirmation dialog is created on each click; cancel or dismiss does
				// nothing.
				HintAlertDialog hintdlg = new HintAlertDialog();
				hintdlg.SetCallback(getClearExamRecordCallback());
				hintdlg.Create(context, "提示", "您确定要清除所有考试记录？");
			}
		};
	}
	
	/**
	 * 维护Handler
	 */
	private Handler mHandler = new SehHandler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// arg1 carries the server result: 0 builds the list, 13 means no records and offers
			// only an exit button, and any other code shows a toast and the error layout.
			case MsgDefine.MSG_Resp_ExamRecordList: {
				WaitHintSingleActivity.closeLoginingDlg();
				if(msg.arg1 == 0) {
					layoutView.setVisibility(View.GONE);
					
					listView.setVisibility(View.VISIBLE);
					
					Bundle data = msg.getData();
					CreateList(data.getString("xml"));
				} else {
					if(msg.arg1 == 13) {
						//提示对话框
						HintAlertDialog hintdlg = new HintAlertDialog();
						hintdlg.SetCallback(getHintCallback());
						hintdlg.Create(context, "提示", "还没有考试记录！");
						hintdlg.HideCancelButton();
						hintdlg.SetOkButtonText("退出");
					} else {			
						//向服务器获取考试记录列表失败
						String strERROR = "向服务器获取考试记录列表失败(" + ErrorCode.GetErrorCodeStr(msg.arg1) +")";
						Toast.makeText(context, strERROR, Toast.LENGTH_SHORT).show();
						
						layoutView.setVisibility(View.VISIBLE);	
					}
				}
				break;
			}
			case MsgDefine.MSG_Resp_ClearExamRecordAll: {
				WaitHintSingleActivity.closeLoginingDlg();
				if(msg.arg1 == 0) {
					// After a successful clear the activity closes instead of showing an empty
					// list.
					finish();
				} else {			
					//清空考试记录失败
					String strERROR = "向服务器清除所有考试记录失败(" + ErrorCode.GetErrorCodeStr(msg.arg1) +")";
					Toast.makeText(context, strERROR, Toast.LENGTH_SHORT).show();
				}
				break;
			}
			default:
				// Message codes not handled here go to the SehHandler base with mContext.
				super.handleMessage(ExamRecordActivity.this.mContext, msg);
			}
		}
	};
	
	private AbsListView.OnScrollListener getScrollListener() {
		return new AbsListView.OnScrollListener() {
			
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Requests the next page once scrolling stops with the last row in view;
				// GetExamRecordList itself decides whether any rows remain.
				if(scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1) {
					//滚到最后一行了
					GetExamRecordList();
				}
			}
			
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
			}
		};
	}
}
