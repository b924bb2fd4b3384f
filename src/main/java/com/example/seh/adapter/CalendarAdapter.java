/*
 * Shades the day cells of a month grid. Days outside the displayed month, or outside the nBeginDay
 * to nEndDay range, are grayed. Days inside get a background chosen from the month's practice
 * record and the selected day. The displayed month is worked out lazily from the first item and
 * cached until notifyDataSetChanged clears it, so callers that swap the data must go through that
 * method.
 */
package com.example.seh.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.example.seh.R;
import com.example.seh.entity.DayPracticeRecord;
import com.example.seh.entity.DayPracticeRecordMonth;

import java.util.List;
import java.util.Map;

//日历适配器
public class CalendarAdapter extends SimpleAdapter {

	private List<Map<String, Object>> data_list=null;

	private DayPracticeRecordMonth monthRecord=null;
	private TextView tvSelectView=null;
	private int nShowMonth=-1;//取值必须为1-12，表示当前显示是月份
	private int nBeginDay=0,nEndDay=0;//当前显示月的起始日和结束日
	private int nViewID=0;
	
	public CalendarAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to,int nBeginDay,int nEndDay) {
		super(context, data, resource, from, to);
		nViewID=to[0];
		this.nEndDay=nEndDay;
		this.nBeginDay=nBeginDay;
	}

	@Override
	public void notifyDataSetChanged() {
		// Clears the cached month so the next getView recomputes it from the current first item.
		nShowMonth=-1;
		super.notifyDataSetChanged();
	}


	public void SetMonthRecord(DayPracticeRecordMonth record)
	{
		monthRecord=record;
	}

	//每个item显示时都会调用getView()
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view=super.getView(position, convertView, parent);
		
		if(view==null)
			return null;
		
		if(nShowMonth==-1)//设置当前显示月份
		{
			Map<String, Object> mapObject=(Map<String, Object>)getItem(0);
			nShowMonth=Integer.parseInt(mapObject.get("month").toString());
			int nDay=Integer.parseInt(mapObject.get("day").toString());
			// A grid that starts mid-month opens with trailing days of the previous month, so the
			// shown month is the next one. For example, a first item of month 12, day 28 gives
			// month 1.
			if(nDay!=1)//不是月初,需要 nShowMonth++,
			{
				if(nShowMonth<12)
					nShowMonth++;
				else
					nShowMonth=1;//进入下一年
			}
		}
		
		Map<String, Object> mapObject=(Map<String, Object>)getItem(position);
		if(mapObject==null||mapObject.isEmpty())
			return null;
		
		TextView tvDay=view.findViewById(nViewID);

		int nMonth=Integer.parseInt(mapObject.get("month").toString());
		int nDay=Integer.parseInt(mapObject.get("day").toString());
		// Example: with nBeginDay 1 and nEndDay 30, day 31 of the shown month is grayed just like
		// days of other months.
		if(nMonth!=nShowMonth||nDay<nBeginDay||nDay>nEndDay)//不是当前显示月
		{
			tvDay.setTextColor(Color.rgb(0xb3, 0xb3, 0xb3));//灰色
			tvDay.setBackgroundDrawable(null);
			return view;
		}

		tvDay.setTextColor(Color.rgb(0x00, 0x00, 0x00));//黑色
		if(monthRecord==null)//日历还没有查询
		{
			tvDay.setBackgroundDrawable(null);
			return view;
		}
		
		SetBackgroundResource(tvDay,nDay);
		
		return view;
	}
	
	private void SetBackgroundResource(TextView tvDay,int nDay)
	{
		// mapDay is keyed only by day of month; this method is reached only for days of the shown
		// month, so those keys cannot collide with other months.
		DayPracticeRecord dayPractice=monthRecord.mapDay.get(nDay);
		if(dayPractice==null)//这一天并没有做过练习
		{
			if(nDay==monthRecord.nSelectDay)
				tvDay.setBackgroundResource(R.drawable.layer_daypractice_item2_normal_s);
			else
				tvDay.setBackgroundDrawable(null);
			
			return;
		}
		
		if(dayPractice.bRemediation)//通过补救测试完成的
		{
			if(nDay==monthRecord.nSelectDay)
				tvDay.setBackgroundResource(R.drawable.layer_daypractice_item2_finish_repair_s);
			else
				tvDay.setBackgroundResource(R.drawable.layer_daypractice_item2_finish_repair);
		}
		else//正常完成
		{
			if(nDay==monthRecord.nSelectDay)
				tvDay.setBackgroundResource(R.drawable.layer_daypractice_item2_finish_s);
			else
				tvDay.setBackgroundResource(R.drawable.layer_daypractice_item2_finish);
		}	
	}
}
