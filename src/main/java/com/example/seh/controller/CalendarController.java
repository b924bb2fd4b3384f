/*
 * Holds daily practice records for a date range, grouped by month, for a month-paging calendar.
 * ParseData reads a JSON reply that carries begin and end dates plus a record list. From it, it
 * derives the month count and fills mapDPRecordMonth with one DayPracticeRecordMonth per "yyyy-MM"
 * key, each mapping day of month to a record. GetData serves those months. When asked to load, it
 * requests missing or stale months through TCPClient, and replies go to the handler given to the
 * constructor. DelMonthData marks a month stale. The adapter from getPagerAdapter is kept so
 * NotifyDataSetChanged and UpdateFragment can refresh pages.
 */
package com.example.seh.controller;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.example.seh.BaseActivity;
import com.example.seh.DayPracticeFragment;
import com.example.seh.adapter.CalendarPagerAdapter;
import com.example.seh.entity.DayPracticeRecord;
import com.example.seh.entity.DayPracticeRecordMonth;
import com.example.seh.net.MsgDefine;
import com.example.seh.net.TCPClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarController {
	
	private BaseActivity act = null;
	/**
	 * These date fields are set only by ParseData. Until a parse succeeds they stay 0, so
	 * GetMonthCount returns 0.
	 */
	public int nMonthCount;
	public int nBeginMonth;
	public int nBeginYear;
	public int nBeginDay;
	public int nEndMonth;
	public int nEndYear;
	public int nEndDay;
	
	private String strBeginDate;
	private String strEndDate;
	/**
	 * Keyed by the first seven characters of a record date ("yyyy-MM"). GetRecordMonth builds keys
	 * in the same form.
	 */
	private Map<String, DayPracticeRecordMonth> mapDPRecordMonth = null;
	
	private CalendarPagerAdapter adapter = null;
	
	private Handler mHandler = null;
	
	public CalendarController(BaseActivity context, Handler handler) {
		act = context;
		mHandler = handler;
		nMonthCount = 0;
		mapDPRecordMonth = new HashMap<String, DayPracticeRecordMonth>();
	}
	
	///////////////////////////////////////////
	// 获取起始日期至结束日期总月数
	public int GetMonthCount() {
		return nMonthCount;
	}
	
	/////////////////////////////////////
	// 设置CalendarPagerAdapter
	public FragmentStatePagerAdapter getPagerAdapter(FragmentManager fm) {
		adapter = new CalendarPagerAdapter(fm, this);
		return adapter;
	}
	
	/////////////////////////////////////////
	// 更新数据
	public void NotifyDataSetChanged() {
		if (adapter == null || act.isFinishing()) {
			return;
		}
		
		adapter.notifyDataSetChanged();
	}
	/////////////////////////////////////////
	// 更新某个日历日期页面
	public void UpdateFragment(int pos) {
		if (adapter == null || act.isFinishing()) {
			return;
		}
		
		DayPracticeFragment fragment = adapter.getFragment(pos);
		if (fragment == null) {
			return;
		}
		
		fragment.UpdateFragment();
	}
	
	/////////////////////////////////////////////////
	// 解析Json数据
	public boolean ParseData(String strJson) {
		if (strJson == null || strJson.isEmpty()) {
			return false;
		}
		
		try {
			JSONObject jsonObj = new JSONObject(strJson);
			strBeginDate = jsonObj.getString("beginDate");
			strEndDate = jsonObj.getString("endDate");
			// The offsets assume a "yyyy-MM-dd" layout: year at 0–3, month at 5–6, day at 8–9.
			// Only JSONException is caught below, so a shorter or non-numeric date throws out of
			// this method.
			nBeginYear = Integer.parseInt(strBeginDate.substring(0, 4));
			nBeginMonth = Integer.parseInt(strBeginDate.substring(5, 7));
			nBeginDay = Integer.parseInt(strBeginDate.substring(8, 10));
			nEndYear = Integer.parseInt(strEndDate.substring(0, 4));
			nEndMonth = Integer.parseInt(strEndDate.substring(5, 7));
			nEndDay = Integer.parseInt(strEndDate.substring(8, 10));
			// Counts months inclusively. For example, begin month 11 of year Y and end month 2 of
			// year Y+1 give (12Y+12+2) − (12Y+11) + 1 = 4.
			nMonthCount = (nEndYear * 12 + nEndMonth) - (nBeginYear * 12 + nBeginMonth) + 1;
			JSONArray jsonArray = jsonObj.getJSONArray("recordList");	
			String strYearMonth = null;
			DayPracticeRecordMonth pDPRecordMonth = null;
			for (int i = 0;  i< jsonArray.length(); i++) {
				jsonObj = jsonArray.getJSONObject(i);
				String strDate = jsonObj.getString("date");
				String strTmp = strDate.substring(0, 7);
				// A month is looked up only when the year-month differs from the previous
				// record's. Unsorted records just repeat lookups that return the same map entry.
				// Every month reached here is marked loaded.
				if (!strTmp.equals(strYearMonth)) {
					strYearMonth = strTmp;
					pDPRecordMonth = GetRecordMonth(strYearMonth);
					pDPRecordMonth.bRequestData = false;
				}
				int nRecordID = jsonObj.getInt("recordID");
				// A record ID of 0 or less still marks its month as loaded but adds no day entry.
				if (nRecordID > 0) {
					DayPracticeRecord pDPRecord = new DayPracticeRecord();
					pDPRecord.nDay = Integer.parseInt(strDate.substring(8, 10));
					pDPRecord.nRecordID = nRecordID;
					pDPRecord.nMark = jsonObj.getInt("mark");
					pDPRecord.nUsedTime = jsonObj.getInt("usedTime");
					pDPRecord.strExamTime = jsonObj.getString("examTime");
					// True when the exam's own day, the first ten characters of examTime, differs
					// from the date the record is filed under.
					pDPRecord.bRemediation = !strDate.equals(pDPRecord.strExamTime.substring(0, 10));
					if (pDPRecordMonth != null) {
						// A later record for the same day replaces the earlier one.
						pDPRecordMonth.mapDay.put(pDPRecord.nDay, pDPRecord);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/////////////////////////////////////////////////
	// 获取某个年月的考试记录
	private DayPracticeRecordMonth GetRecordMonth(String strYearMonth) {
		// Creates and registers a month on first access. A new month preselects the end day if it
		// is the end month, otherwise the begin day if it is the begin month. The end check comes
		// first, so when both fall in one month the end day wins. This depends on ParseData having
		// set the begin and end fields beforehand.
		DayPracticeRecordMonth pDPRecordMonth = mapDPRecordMonth.get(strYearMonth);
		if (pDPRecordMonth != null) {
			return pDPRecordMonth;
		}
		pDPRecordMonth = new DayPracticeRecordMonth();
		
		String strEndYearMonth = String.format("%04d-%02d", nEndYear, nEndMonth);
		String strBeginYearMonth = String.format("%04d-%02d", nBeginYear, nBeginMonth);
		if (strEndYearMonth.equals(strYearMonth)) {
			pDPRecordMonth.nSelectDay = nEndDay;
		} else if(strBeginYearMonth.equals(strYearMonth)) {
			pDPRecordMonth.nSelectDay = nBeginDay;
		}
		mapDPRecordMonth.put(strYearMonth, pDPRecordMonth);
		return pDPRecordMonth;
	}
	
	//////////////////////////////////////////////
	// 删除某个月数据
	public boolean DelMonthData(String strYearMonth) {
		// Months never created return false. Clearing the days and setting bRequestData makes the
		// next GetData call with bLoad true request the month again.
		DayPracticeRecordMonth pDPRecordMonth = GetData(strYearMonth, false);
		if (pDPRecordMonth == null) {
			return false;
		}
		
		pDPRecordMonth.mapDay.clear();
		pDPRecordMonth.bRequestData = true;
		return true;
	}
	
	////////////////////////////////////////////
	// 设置某日期selected状态
	public boolean SelectYearMonthDay(String strYearMonth, int nDay) {
		DayPracticeRecordMonth pDPRecordMonth = GetData(strYearMonth, false);
		if (pDPRecordMonth == null) {
			return false;
		}
		
		// The day is stored without a range check.
		pDPRecordMonth.nSelectDay = nDay;
		return true;
	}
	
	///////////////////////////////////////////////////
	// 申请某个月数据
	public boolean LoadData(String strYearMonth) {
		// The month string is sent as bytes in the platform default charset, or as a null
		// parameter when no month is given. The method returns true because it only queues the
		// request; the reply arrives on mHandler.
		byte[] param = null;
		if (strYearMonth != null) {
			param = strYearMonth.getBytes();
		}
		TCPClient.getInstance().addMsgToSendList(MsgDefine.MSG_Req_GetDayPracticeRecord, param, mHandler);
		return true;
	}
	
	///////////////////////////////////////////////////
	// 获取某个月的考试记录
	public DayPracticeRecordMonth GetData(String strYearMonth, boolean bLoad) {
		DayPracticeRecordMonth pDPRecordMonth = mapDPRecordMonth.get(strYearMonth);
		// When loading is requested, a missing or stale month starts a request and returns null,
		// even if a stale entry exists. Without loading, the stored entry is returned as is,
		// possibly null or stale.
		if ((pDPRecordMonth == null || pDPRecordMonth.bRequestData) && bLoad) {
			// 申请数据
			LoadData(strYearMonth);
			return null;
		}
		
		return pDPRecordMonth;
	}
	
	////////////////////////////////////////////////////
	// 获取某个考试记录
	public DayPracticeRecord GetData(String strYearMonth, int nDay) {
		// Passes false, so looking up one day's record never starts a request.
		DayPracticeRecordMonth pDPRecordMonth = GetData(strYearMonth, false);
		if (pDPRecordMonth == null) {
			return null;
		}
		
		return pDPRecordMonth.mapDay.get(nDay);
	}
	
	public boolean SendMsg(int msgId) {
		return SendMsg(msgId, 0, 0, null);
	}
	
	/////////////////////////////////////////
	// 发送消息
	public boolean SendMsg(int msgId, int arg1, int arg2, String strJson) {
		// Posts to the same handler that receives network replies. The JSON is attached under key
		// "json" only when it is non-empty. Returns false when there is no handler or sendMessage
		// fails.
		if (mHandler == null) {
			return false;
		}
		
		Message msg = new Message();
		msg.what = msgId;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		if (strJson != null && !strJson.isEmpty()) {
			Bundle bundle = new Bundle();
			bundle.putString("json", strJson);
			msg.setData(bundle);
		}
		
		return mHandler.sendMessage(msg);
	}
	
	
}
