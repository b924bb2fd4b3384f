/*
 * Colors each cell of an answer-sheet grid by the state of the question at the same position.
 * After SimpleAdapter binds a cell, its view gets a background and text color for three cases:
 * unanswered, judged wrong, or answered otherwise. Each case also has a separate background for
 * the current position. Callers set the current position and whether wrong answers show, then
 * refresh the grid so getView runs again.
 */
package com.example.seh.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.example.seh.R;
import com.example.seh.entity.TopicOptData;

import java.util.List;
import java.util.Map;

public class AnswerSheetAdapter extends SimpleAdapter{

	private TopicOptData []topicOptData=null;
	private boolean bShowAnswerWrong=true;//是否显示答案错误
	private int nViewID=0;
	private int nCurPosition=0;
	private int nFontSize=16;
	
	public AnswerSheetAdapter(Context context,
			List<? extends Map<String, ?>> data, TopicOptData []datas,int nFontSize,//字体大小
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		// Only the first target view id is restyled; getView looks up that view in every cell.
		nViewID=to[0];
		this.nFontSize=nFontSize;
		topicOptData=datas;
	}
	
	public void SetCurPosition(int position)
	{
		nCurPosition=position;
	}
	
	public void ShowAnswerWrong(boolean bShow)
	{
		bShowAnswerWrong=bShow;
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view=super.getView(position, convertView, parent);
		// Rows past the end of the options array keep SimpleAdapter's default binding, so a data
		// list longer than the array leaves those cells unstyled.
		if(topicOptData!=null&&position>=0&&position<topicOptData.length)
		{
			TextView tv=view.findViewById(nViewID);
			TopicOptData data=topicOptData[position];
			
			if(data!=null&&data.strUserAnswer!=null&&!data.strUserAnswer.isEmpty())
			{
				// With bShowAnswerWrong false, a wrong answer falls through to the correct style,
				// so the grid hides which answers failed.
				if(this.bShowAnswerWrong&&data.CheckUserAnswer()==TopicOptData.USERANSWER_WRONG)//回答错误
				{
					if(position==nCurPosition)
						tv.setBackgroundResource(R.drawable.shape_answersheet_wrong_s);
					else
						tv.setBackgroundResource(R.drawable.shape_answersheet_wrong);
					
					tv.setTextColor(Color.rgb(0xf9, 0x4f, 0x4f));
				}
				else
				{
					if(position==nCurPosition)
						tv.setBackgroundResource(R.drawable.shape_answersheet_correct_s);
					else
						tv.setBackgroundResource(R.drawable.shape_answersheet_correct);
					
					tv.setTextColor(Color.rgb(0x2a, 0xa8, 0xec));
				}
					
			}
			else//没有回答或没有选择答案
			{
				if(position==nCurPosition)
					tv.setBackgroundResource(R.drawable.shape_answersheet_normal_s);
				else
					tv.setBackgroundResource(R.drawable.shape_answersheet_normal);
				tv.setTextColor(Color.rgb(0x9b, 0x9b, 0x9b));
			}
		}
		
		return view;
	}

}
