/*
 * Feeds an expandable list where each group row is an exam item and each child row is one of that
 * item's records. A group reports children only after its item says its records have loaded, so it
 * shows none before then. Tapping the left part of a group row flips the item's bExpand flag and
 * posts an expand or collapse message with the group position to the supplied Handler, which
 * decides what happens next. All row text sizes are fixed bases of 14 or 16 plus the configured
 * font size increment.
 */
package com.example.seh.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.seh.R;
import com.example.seh.common.CommonBase;
import com.example.seh.entity.ExamImitateItem;
import com.example.seh.entity.ExamImitateRecordItem;
import com.example.seh.net.MsgDefine;
import com.example.seh.utils.ConfigLocal;

import java.util.List;

public class ExamImitateListExAdapter extends BaseExpandableListAdapter{

	private List<ExamImitateItem> listImitate = null;
	private Context context=null;
	private Handler mHandler=null;
	
	public ExamImitateListExAdapter(Handler  handler, Context context,List<ExamImitateItem> listImitate)
	{
		this.context = context;
		this.mHandler= handler;
		this.listImitate=listImitate;	
	}
	
	/**
	 * Returns false when the list is absent or the entry at the position is null; an out-of-range
	 * position still throws from List.get.
	 */
	public boolean IsLoadRecordFinish(int groupPosition)
	{
		if(listImitate==null)
			return false;
		ExamImitateItem	item=listImitate.get(groupPosition);
		if(item==null)
			return false;
		return item.IsLoadRecordFinish();
	}
	
	@Override
	public int getGroupCount() {
		if(listImitate==null)
			return 0;
		return listImitate.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// The load check keeps this from reading listRecord before the item's records have loaded.
		if(listImitate==null||(!IsLoadRecordFinish(groupPosition)))
			return 0;
		return listImitate.get(groupPosition).listRecord.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		if(listImitate==null )
			return null;
		return listImitate.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		if(listImitate==null ||(!IsLoadRecordFinish(groupPosition)))
			return null;
		return listImitate.get(groupPosition).listRecord.get(childPosition);
	}

	/**
	 * Ids are just the positions, so a group's id is its index in listImitate.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Each call builds a new listener that learns its group from the view's tag, so getGroupView
	 * must set the tag before any tap. The tag holds an Integer, which is why it round-trips
	 * through toString and parseInt.
	 */
	private View.OnClickListener GetLinearLeftClick()
	{
		return new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(mHandler==null || listImitate==null)
					return;
				int position=Integer.parseInt(v.getTag().toString());
				ExamImitateItem item=listImitate.get(position);
				if(item==null)
					return;
				// The flag flips before the message is built, so msg.what names the new state:
				// bExpand false becomes true and sends MSG_ExamImitateExpand.
				item.bExpand = !item.bExpand;
			 	Message msg = new Message();
			 	msg.what =item.bExpand ? MsgDefine.MSG_ExamImitateExpand : MsgDefine.MSG_ExamImitateCollapse;
			 	msg.arg1= position;
			 	mHandler.sendMessage(msg);	
			}
		};		
	}
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// A blank View stands in for the row whenever the data behind it is missing.
		if(listImitate==null )
			return new View(context);
		ExamImitateItem item=listImitate.get(groupPosition);
		if(item==null)
			return new View(context);
	
		// Inflation happens only when no recycled row is offered; a recycled row keeps its old
		// listener, visibility and images, so every branch below sets them again.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.layout_examimitate_item, null);
			if(convertView==null)
				return new View(context);
		}		
		LinearLayout linearLeft = convertView.findViewById(R.id.linearleft);
		// The group position stored here is what the click listener parses back.
		linearLeft.setTag(groupPosition);
		// Only exams with users get the listener; a reused row loses any listener it had before
		// and passes taps on to the group again, so an exam with no users cannot toggle.
		if (item.nUserCount > 0) 
			linearLeft.setOnClickListener(GetLinearLeftClick());
		else {
			linearLeft.setOnClickListener(null);
			linearLeft.setClickable(false);
		}
		View recordHead = convertView.findViewById(R.id.record_head);
		ImageView imageLeft_pack_up = convertView.findViewById(R.id.image_left); 
	
		// There are three looks: with users and expanded, the record head shows with the up arrow;
		// with users and collapsed, the head hides and the other arrow shows; with no users, the
		// head hides on a white background with the clock icon.
		if (item.nUserCount > 0) 
		{
			convertView.setBackgroundColor(Color.rgb(240, 240, 240));
			if(isExpanded){
				 recordHead.setVisibility(View.VISIBLE);
				 imageLeft_pack_up.setImageResource(R.mipmap.arrow_up_gray);
			}
			else{
				recordHead.setVisibility(View.GONE);
				imageLeft_pack_up.setImageResource(R.mipmap.arrow_up_down);
			}
		}else{
			recordHead.setVisibility(View.GONE);
			convertView.setBackgroundColor(Color.rgb(255, 255, 255));
			imageLeft_pack_up.setImageResource(R.mipmap.group_clock);
		}		
		ImageView imageright = convertView.findViewById(R.id.image_rigth); 	
		TextView text_middle = convertView.findViewById(R.id.imitate_count);
		// With an increment of 2 the count text is 16sp.
		text_middle.setTextSize(ConfigLocal.getInstance(context).nFontSizeIncrement+14);	
		if (item.bLock)
			imageright.setImageResource(R.mipmap.coach_passwd_lock);
		else
			imageright.setImageResource(R.mipmap.apply_total_icon);
		// A zero count clears the text so that a recycled row does not keep another exam's count.
		if(item.nTotalCount>0)
			text_middle.setText(item.nTotalCount+" 人次");
		else
			text_middle.setText("");
		TextView msgExamName=convertView.findViewById(R.id.text);
		msgExamName.setText(item.strName);
		msgExamName.setTextSize(ConfigLocal.getInstance(context).nFontSizeIncrement+16);
		return convertView;
	}
	
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if(listImitate==null )
			return new View(context);
		ExamImitateItem item=listImitate.get(groupPosition);
		if(item==null)
			return new View(context);
		// No load check happens here, so this relies on getChildrenCount returning 0 until the
		// records exist.
		ExamImitateRecordItem imitateRecord = item.listRecord.get(childPosition);
		if(imitateRecord==null)
			return new View(context);
		if ( convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.layout_examimitate_record_item, null);
			if(convertView==null)
				return new View(context);
		}
		TextView msg = null;
		msg = convertView.findViewById(R.id.desc_time);
		msg.setText(imitateRecord.strExamtime);	
		msg.setTextSize(ConfigLocal.getInstance(context).nFontSizeIncrement+14);	
		msg = convertView.findViewById(R.id.desc_mark);
		msg.setTextSize(ConfigLocal.getInstance(context).nFontSizeIncrement+14);	
		// Only bit 0 of nAttribute decides whether a mark shows. For example, 3 shows the mark
		// followed by "分", while 2 shows the text saying the paper cannot be auto-graded.
		if ((imitateRecord.nAttribute&1)==1)
			msg.setText(imitateRecord.nMark+"分");
		else
			msg.setText("不能自动阅卷");
		msg = convertView.findViewById(R.id.desc_usedtime);
		msg.setTextSize(ConfigLocal.getInstance(context).nFontSizeIncrement+14);	
		msg.setText(CommonBase.GetTimeToString(imitateRecord.nUsedTime));
		ImageView	imageright = convertView.findViewById(R.id.image_rigth); 	
		if (imitateRecord.bLock)
			imageright.setImageResource(R.mipmap.coach_passwd_lock);
		else
			imageright.setImageResource(R.mipmap.apply_total_icon);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	
}
