/*
 * Shows past exam papers as groups in an expandable list, with each paper's exam records as its
 * children. The data comes from the server through TCPClient, and every reply arrives on mHandler.
 * CreateList builds the groups from the list XML. When the adapter asks to expand a group,
 * QueryExamRecordList requests that paper's records and ParseRecord adds them as children.
 * nQueryRecordPos is shared by these steps: it names the group whose request is in flight, or -1
 * when none is, so only one query runs and the reply knows which group to fill. Tapping a group or
 * child opens TopicActivity, and a result of 1 clears and reloads the whole list.
 */
package com.example.seh;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.seh.adapter.ExamImitateListExAdapter;
import com.example.seh.common.CommonBase;
import com.example.seh.dialog.HintAlertDialog;
import com.example.seh.dialog.HintAlertDialogCallback;
import com.example.seh.entity.AppData;
import com.example.seh.entity.ExamImitateItem;
import com.example.seh.entity.ExamImitateRecordItem;
import com.example.seh.net.MsgDefine;
import com.example.seh.net.TCPClient;
import com.example.seh.utils.ConfigLocal;
import com.example.seh.utils.ErrorCode;
import com.example.seh.utils.SehHandler;
import com.example.seh.utils.WaitHintSingleActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ExamImitateExActivity  extends ExamListActivity
{
    private ExamImitateExActivity pthis = null;
	private List<ExamImitateItem> listImitate = null; //考试列表数据
	private ExamImitateListExAdapter adapter = null;  //可展开容器列表适配器
	
	/**
	 * Group index whose record request is in flight; -1 means none. QueryExamRecordList sends
	 * nothing while it is set, and both reply branches in mHandler reset it.
	 */
	private int nQueryRecordPos = -1;
	/**
	 * Last group touched by a click or an adapter message; the OK button of the "no record yet"
	 * dialog starts the exam at this index.
	 */
	private int nCurGroupPos = -1;
	
	/**
	 * Used as the attribute default when an item in the list XML has no attribute value.
	 */
	public static final int EXAMOVER_ATTRIBUTE_INVALID        = 0;    //  无效
	public static final int EXAMOVER_ATTRIBUTE_SYSTEMSCORING  = 1;    //  机考
	 
	/**
	 * The base class inflates the layout and finds the views first, so the title, sort button and
	 * hint text can be set before the first request goes out.
	 */
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        this.pthis = ExamImitateExActivity.this;
        this.listImitate = new ArrayList<ExamImitateItem>();
		
        TextView tv = findViewById(R.id.tv_title);
		tv.setText("历年真题");
		
		ImageView iv = findViewById(R.id.btn_title_sort);
		iv.setVisibility(View.VISIBLE);
		iv.setOnClickListener(getSortClick());		
		
		hintErrorView.setText("获取历年真题列表失败");
		
		GetExamOverList();
		
	}
	
	/**
	 * Called by the base class when the hint layout is tapped after a failed load; it always
	 * returns true.
	 */
	@Override
	boolean RefurbishData()
	{
		GetExamOverList();
		return true;
	}
	
	
	/**
	 * Hides the hint layout and shows a progress dialog; the MSG_Resp_GetExamOverList branch of
	 * mHandler closes the dialog.
	 */
	private void GetExamOverList()
	{
 		//打开进度条对话框
        WaitHintSingleActivity.initLoginingDlg(ExamImitateExActivity.this, getString(R.string.loading));
        WaitHintSingleActivity.showLoginingDlg();//显示进度条对话框
 		
        layoutView.setVisibility(View.INVISIBLE);
		
 		//请求历年真题列表，结果以消息8返回
 		TCPClient.getInstance().addMsgToSendList(MsgDefine.MSG_Req_GetExamOverList, null, mHandler);
	}
	
	/**
	 * Choosing Yes starts the paper at nCurGroupPos; choosing No does nothing.
	 */
	private void ShowNotImitateRecordDlg()
	{
    	HintAlertDialog har = new HintAlertDialog();
    	har.SetCallback(getShowNotImitateRecordDlgCallback());
    	har.Create(context, "提示", "还没有考试记录，是否立即考试？");
    	
    	har.SetOkButtonText("是");
    	har.SetCancelButtonText("否");
	}
	
	private HintAlertDialogCallback getShowNotImitateRecordDlgCallback()
	{
		return new HintAlertDialogCallback()
		{
			
			@Override
			public boolean OnAddContentView(LinearLayout llContext) {
				return false;
			}
			
			@Override
			public void OnOkClick() {
				
				StartImitateActivity(nCurGroupPos);
				
			}
			
			@Override
			public void OnDismissListener() {
			}
			
			@Override
			public void OnCancelClick() {
				
			}
		};
	}
	
	/**
	 * Returns the index of the first paper whose user count is 0 or less, or 0 when the list is
	 * null or no paper matches. A match at index 0 gives the same result as no match.
	 */
	private int GetImitateSelectItem()
	{
		int nSel = 0;
		
		if(listImitate == null)
			return 0;
		
		int nCount = listImitate.size();
		for(int i = 0; i < nCount; i++)
		{
			ExamImitateItem item = listImitate.get(i);
			if(item.nUserCount <= 0)
			{
				nSel = i;
				break;
			}
		}
		
		return nSel;
	}
	
	/**
	 * Reverses listImitate in place and re-attaches the adapter so the view redraws from the new
	 * order. It then scrolls and flips the stored reverse flag, which makes the next CreateList
	 * apply the same order.
	 */
	private View.OnClickListener getSortClick()
	{
		return new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Collections.reverse(listImitate);
				
				listViewEx.setGroupIndicator(null);
				listViewEx.setAdapter(adapter);
				
				int nSel = GetImitateSelectItem();
				// Scrolls so the target sits three rows below the top: an nSel of 5 gives
				// setSelection(2), and an nSel of 3 or less leaves the scroll position unchanged.
				nSel -= 3;
				if(nSel > 0)
					listViewEx.setSelection(nSel);
				
				boolean bAntitone = ConfigLocal.getInstance(context).IsExamImitateAntitone();
				bAntitone = !bAntitone;
				ConfigLocal.getInstance(context).SetExamImitateAntitoneEnable(bAntitone);
			}
		};
	}

    /**
     * Appends one ExamImitateItem to listImitate for each item tag. A parse exception prints the
     * stack trace and skips the adapter setup, so items added before the error stay in the list
     * without an adapter.
     */
    private void 
    CreateList(String xml)
    {
	    if(xml == null || xml.isEmpty())
	      return;
	    
		XmlPullParser parser = Xml.newPullParser();
        try 
        {
        	ByteArrayInputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			parser.setInput(is, "UTF-8");
			int eventType = parser.getEventType();
			
        	int nIndex = 0;
        	int nSel = 0;
	        while(eventType != XmlPullParser.END_DOCUMENT)
	        {
	    	    switch(eventType)
	    	      {
	    	        case XmlPullParser.START_TAG:
	    	            if(parser.getName().equals("item"))
	            		{
	    	            	ExamImitateItem item = new ExamImitateItem();
	
	    	            	item.nID = CommonBase.getXMLValue(parser, "id", -1);
	    	            	item.strName = CommonBase.getXMLValue(parser, "name", "");
	    	            	item.bLock = CommonBase.getXMLValue(parser, "lock", true);
	    	            	item.nAttribute = CommonBase.getXMLValue(parser, "attribute", EXAMOVER_ATTRIBUTE_INVALID);
	    	            	item.nTotalCount = CommonBase.getXMLValue(parser, "totalcount", 0);
	    	            	item.nUserCount = CommonBase.getXMLValue(parser, "usercount", 0);
	    	             	item.nTopicType = CommonBase.getXMLValue(parser, "topictype", 1);

	    	            	// The first item with a user count of 0 or less becomes the scroll
	    	            	// target: user counts 4, 2, 0, 0 give nSel 2.
	    	            	if(nSel == 0 && item.nUserCount <= 0)
	    	            		nSel = nIndex;
	    	            	
	    	            	nIndex++;
	    	            	listImitate.add(item);

	    	            }
	    	            else if(parser.getName().equals("examover"))
	    	            {
	    	            	// A userrank of 0, or a missing userrank, calls ShowBannerAd.
	    	            	int nUserRank = CommonBase.getXMLValue(parser, "userrank", 0);
	    	            	if(nUserRank == 0)
	    	            		ShowBannerAd();
	    	            }
	    	            break;
	    	    }

	    	    eventType = parser.next();
	        }
	        
			// Indices counted during parsing no longer match once the list is reversed, so the
			// target is computed again on the reversed order.
			boolean bAntitone = ConfigLocal.getInstance(this).IsExamImitateAntitone();
			if(bAntitone)
			{
				Collections.reverse(listImitate);
				nSel = GetImitateSelectItem();
			}
	        
	        // The adapter receives mHandler, so its expand and collapse requests come back to
	        // handleMessage as MSG_ExamImitateExpand and MSG_ExamImitateCollapse.
	        adapter = new ExamImitateListExAdapter(mHandler, pthis, listImitate);
	       	listViewEx.setGroupIndicator(null);
			listViewEx.setAdapter(adapter);
			listViewEx.setOnGroupClickListener(GetGroupClickListener());
			listViewEx.setOnChildClickListener(GetChildClickListener());
		
			nSel -= 3;
			if(nSel > 0)
				listViewEx.setSelection(nSel);

		} 
        catch (UnsupportedEncodingException e) 
        {
			e.printStackTrace();
		} 
        catch (XmlPullParserException e) 
        {
			e.printStackTrace();
		} 
        catch (IOException e) 
        {
			e.printStackTrace();
		}
   }
	
    /**
     * Adds record children to the group at nQueryRecordPos and then expands it. eRecordStatus is
     * set to 2 before the empty-XML check. An empty reply therefore marks the group as fetched
     * without expanding it, and later expand requests expand it directly instead of querying
     * again.
     */
    private void 
    ParseRecord(String xml)
	{
		//如果尚未获取列表直接返回
		if(listImitate == null)
			return;
		
		ExamImitateItem itemImitate = listImitate.get(nQueryRecordPos);
		if(itemImitate == null)
			return;
		
		itemImitate.eRecordStatus = 2;
		
		//解析xml 创建列表

		if(xml == null || xml.isEmpty())
		  return;
	    
		if(itemImitate.listRecord == null)
			itemImitate.listRecord = new ArrayList<ExamImitateRecordItem>();
		
		if(itemImitate.listRecord == null)
			return;
		
		XmlPullParser parser = Xml.newPullParser();
	    try 
	    {
	    	ByteArrayInputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			parser.setInput(is, "UTF-8");
			int eventType = parser.getEventType();
			
	        while(eventType != XmlPullParser.END_DOCUMENT)
	        {
	    	    switch(eventType)
	    	    {
	    	        case XmlPullParser.START_TAG:
			    	    if(parser.getName().equals("item"))
			            {
			    	    	ExamImitateRecordItem item = new ExamImitateRecordItem();

			    	    	item.nID = CommonBase.getXMLValue(parser, "id", -1);
			    	    	item.bLock = CommonBase.getXMLValue(parser, "lock", true);
			    	    	item.nAttribute = CommonBase.getXMLValue(parser, "attribute", 0);
			    	    	item.nUsedTime = CommonBase.getXMLValue(parser, "usedtime", 0);
			    	    	item.nMark = CommonBase.getXMLValue(parser, "mark", 0);
			    	    	// A record without an examtime gets this fixed text as its date.
			    	    	item.strExamtime = CommonBase.getXMLValue(parser, "examtime", "1970-01-01 00:00:00");

			    	    	itemImitate.eRecordStatus = 2;
			    	    	itemImitate.listRecord.add(item);
			            }
			            break;
			    	 }

			    	 eventType = parser.next();
	        	}

	    	} 
	        catch (UnsupportedEncodingException e) 
	        {
	    		e.printStackTrace();
	    	} 
	        catch (XmlPullParserException e) 
	    	{
	    		e.printStackTrace();
	    	} 
	        catch (IOException e) 
	    	{
	    		e.printStackTrace();
	    	}
		
		// This runs after parse errors too, so the group shows whatever records were added before
		// the failure.
		listViewEx.expandGroup(nQueryRecordPos);
	}
	
	private ExpandableListView.OnGroupClickListener GetGroupClickListener()
	{
		return new ExpandableListView.OnGroupClickListener()
		{

			// Returning true consumes the tap, so a group never expands from a click; expansion
			// happens only through the adapter's messages.
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)  
			{
				nCurGroupPos = groupPosition;
				StartImitateActivity(groupPosition);

                return true;
			}
	
		};
	}

	private ExpandableListView.OnChildClickListener GetChildClickListener()
	{
		return new ExpandableListView.OnChildClickListener()
		{
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
			{
				StartImitateRecordActivity(groupPosition, childPosition);
				
				return true;
			}

		};
	}
	
	/**
	 * A locked paper shows the VIP prompt instead. Otherwise TopicActivity opens in model 0 with
	 * request code 1, and onActivityResult reloads the list when it returns result 1.
	 */
	private void StartImitateActivity(int groupPosition)
	{
		ExamImitateItem itemImitate = listImitate.get(groupPosition);
		if(itemImitate == null)
			return;
		
		if(itemImitate.bLock)
		{
			UpgradeAssociatorActivity.ShowDlg(context, "试题未解锁，请开通VIP会员！");
			return;
		}

		Intent intent = new Intent(pthis, TopicActivity.class);
		intent.putExtra("id", itemImitate.nID);
		intent.putExtra("attribute", itemImitate.nAttribute);
		intent.putExtra("model", 0);
		intent.putExtra("topictype", itemImitate.nTopicType);
		intent.putExtra("from", "ExamImitateEx");

		startActivityForResult(intent, 1);
	}
	
	/**
	 * Opens an existing record in model 1 and passes the record id, used time and record
	 * attribute. The lock check uses the parent paper's flag, not the record's.
	 */
	private void StartImitateRecordActivity(int groupPosition, int childPosition)
	{
		ExamImitateItem itemImitate = listImitate.get(groupPosition);
		if(itemImitate == null || itemImitate.listRecord == null)
			return;
		
		ExamImitateRecordItem itemImitateRecord = itemImitate.listRecord.get(childPosition);
		if(itemImitateRecord == null)
			return;
		
		if(itemImitate.bLock)
		{
			UpgradeAssociatorActivity.ShowDlg(context, "试题未解锁，请开通VIP会员！");
			return;
		}

		Intent intent = new Intent(context, TopicActivity.class);
		intent.putExtra("id", itemImitate.nID);
		intent.putExtra("examrecord_id", itemImitateRecord.nID);
		intent.putExtra("usedtime", itemImitateRecord.nUsedTime);
		intent.putExtra("attribute", itemImitateRecord.nAttribute);
		intent.putExtra("model", 1);
		intent.putExtra("topictype", itemImitate.nTopicType);
		intent.putExtra("from", "ExamRecordImitateEx");
		
		startActivityForResult(intent, 1);
	}
	
	/**
	 * eRecordStatus moves from 0 (not fetched) to 1 (request sent) to 2 (fetched). Status 0 sends
	 * a query, status 2 expands the group, and status 1 does nothing. The method returns true on
	 * every path.
	 */
	private boolean QueryExamRecordList(int nImitatePos)
	{
		if(nQueryRecordPos != -1)
			return true;//如果正在请求模拟考试记录，则直接返回


		if(listImitate == null)
			return true;
		
		ExamImitateItem itemImitate = listImitate.get(nImitatePos);
		if(itemImitate == null)
		{
			if(itemImitate.eRecordStatus == 2)
			{
				ShowNotImitateRecordDlg();
			}
			return true;
		}

		if(itemImitate.eRecordStatus == 0)
		{
			//如果展开列表尚未获取，则请求完毕后展开
			itemImitate.eRecordStatus = 1;
			
			//打开进度条对话框
			WaitHintSingleActivity.initLoginingDlg(context, "正在查询……");
			WaitHintSingleActivity.showLoginingDlg();//显示进度条对话框

			nQueryRecordPos = nImitatePos;
			//请求考试记录列表，结果以消息22返回
			TCPClient.getInstance().addMsgToSendList(MsgDefine.MSG_Req_ExamRecordList, String.valueOf(itemImitate.nID).getBytes(), mHandler);
    	}
		else if(itemImitate.eRecordStatus == 2)
		{
			listViewEx.expandGroup(nImitatePos);
		}
		
		return true;

	}
	
	// 处理服务器返回及列表适配器发出的消息
    private Handler mHandler = new SehHandler() 
    {
        // Handles four message kinds and then passes every message, handled or not, on to
        // SehHandler.handleMessage.
        public void handleMessage(Message msg) 
        {        	
        	switch (msg.what)
        	{
        		case MsgDefine.MSG_Resp_GetExamOverList: //历年真题列表
        			
        			WaitHintSingleActivity.closeLoginingDlg();
        			
					// On failure the hint layout is shown again, and tapping it retries through
					// RefurbishData.
					if(msg.arg1 != 0)
					{
				  		String text = "向服务器获取历年真题列表失败("+ErrorCode.GetErrorCodeStr(msg.arg1)+")";
						Toast.makeText(pthis, text, Toast.LENGTH_SHORT).show();
						
						layoutView.setVisibility(View.VISIBLE);
					}
					else
					{
						//构造历年真题列表
						
						String xml = msg.getData().getString("xml");
						
						layoutView.setVisibility(View.GONE);
						listViewEx.setVisibility(View.VISIBLE);
						
						CreateList(xml);
					}
					break;
        		case MsgDefine.MSG_Resp_ExamRecordList: //考试记录列表
        			
        			WaitHintSingleActivity.closeLoginingDlg();
        			
        			if(msg.arg1 != 0)
					{
        				// The group was neither fetched nor expanded, so a later tap asks again.
        				if(listImitate != null && listImitate.get(nQueryRecordPos) != null) {
        					listImitate.get(nQueryRecordPos).eRecordStatus = 0;
        					listImitate.get(nQueryRecordPos).bExpand = false;
        				}
        				nQueryRecordPos = -1;
        				// Code 13 is taken to mean no exam has been taken yet, so the user is
        				// offered a new exam instead of an error toast.
        				if(msg.arg1 == 13)
        				{
        					//尚未考试    
        					ShowNotImitateRecordDlg();
        				}
        				else
        				{
							String text = "向服务器查询考试记录失败("+ErrorCode.GetErrorCodeStr(msg.arg1)+")";
							Toast.makeText(pthis, text, Toast.LENGTH_SHORT).show();
        				}
					}
					else
					{
						ParseRecord(msg.getData().getString("xml"));
						// Cleared only after ParseRecord, because ParseRecord reads
						// nQueryRecordPos to find the group it fills.
						nQueryRecordPos = -1;
	                }
					
					break;
        		case MsgDefine.MSG_ExamImitateExpand: //适配器请求查询考试记录
        			
        			// arg1 carries the group index from the adapter, and it is saved so the "no
        			// record yet" dialog can start that paper if the query returns code 13.
        			nCurGroupPos = msg.arg1;
        			QueryExamRecordList(msg.arg1);
        			
        			break;
        			
        		case MsgDefine.MSG_ExamImitateCollapse: //适配器请求收起分组
        			
        			nCurGroupPos = msg.arg1;
        			listViewEx.collapseGroup(msg.arg1);

        			break;
        	}
        	
    	    super.handleMessage(mContext, msg);
        }
    };

    
    /**
     * A result of 1 for request code 1 or 100 triggers a full reload. Request 100 also sets
     * g_bUpdateUserInfo. The adapter is detached before the list is cleared, so the view never
     * draws from an emptied list.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if((requestCode == 1 && resultCode == 1) || (requestCode == 100 && resultCode == 1))
        {
			if(requestCode == 100 && resultCode == 1)
		    {
		    	AppData appData = (AppData)getApplication();
		    	appData.g_bUpdateUserInfo = true;
		    }
			
			//清空并重新获取历年真题列表
			adapter = null;
			listViewEx.setAdapter(adapter);
			listImitate.clear();
			listViewEx.setVisibility(View.GONE);
			
			GetExamOverList();
        }
	}
    

    /**
     * Linear search that returns the first item with a matching nID; it returns null when nothing
     * matches or the list is null.
     */
    ExamImitateItem GetExamImitateItem(int nID)
	{
		ExamImitateItem item = null;
		
		if(listImitate == null)
			return null;
		
		int nCount = listImitate.size();
		for(int i = 0; i < nCount; i++)
		{
			item = listImitate.get(i);
			if(item != null && item.nID == nID)
				return item;
		}
		
		return null;
	}

}
