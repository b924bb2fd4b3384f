/*
 * Shows chapter rows with a circular progress of answered over total questions. It relies on
 * SimpleFontSizeAdapter for click wiring; no font-size views are passed, so no text is resized.
 * The button labels switch between starting and continuing practice depending on whether any
 * answer exists.
 */
package com.example.seh.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.seh.Progress.CircleProgress;
import com.example.seh.R;

import java.util.List;
import java.util.Map;

public class SimpleChapterAdapter extends SimpleFontSizeAdapter{
    public SimpleChapterAdapter(Context context,List<? extends Map<String, ?>> data,int resource,String[] from, int[] to,int[] mToClickID,View.OnClickListener[] click) {
        super(context,data,resource,from,to,null,null,mToClickID,click);
    }
    private Object GetItemValue(int position,String key)
    {
        Map<String, ?> item = (Map<String, ?>)getItem(position);
        if(item==null)
            return null;
        return item.get(key);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v=super.getView(position,convertView,parent);
        if(v==null)
            return null;
        Map<String, ?> item = (Map<String, ?>)getItem(position);
        if(item==null)
            return null;
        CircleProgress circleProgress=v.findViewById(R.id.circle_progress);
        // Both keys must hold Integer values; a missing key fails when the value is unboxed.
        int answer_count=(int)item.get("answer_count");
        int total_count=(int)item.get("total_count");
        // For example, 3 answers out of 400 give 0.75, which is below 1, so one decimal place is
        // shown.
        float per=(float)(answer_count*100.0/total_count);
        // show one decimal place while the progress is still below 1%
        circleProgress.setPrecision(per<1?1:0);
        circleProgress.setValue(per);
        // With no answers yet, the restart button and its separator line are hidden.
        if(answer_count<=0){
            ((TextView)v.findViewById(R.id.practice_afresh)).setVisibility(View.GONE);
            v.findViewById(R.id.practice_line).setVisibility(View.GONE);
            ((TextView)v.findViewById(R.id.practice_continue)).setText("开始练习");
        }
        else{
            ((TextView)v.findViewById(R.id.practice_afresh)).setVisibility(View.VISIBLE);
            v.findViewById(R.id.practice_line).setVisibility(View.VISIBLE);
            ((TextView)v.findViewById(R.id.practice_continue)).setText("继续练习");
        }
        // The base getView returns before its highlight step because no font-size views are
        // passed, so the selected-row highlight is applied here.
        if(position==selectItem){
            v.setBackgroundColor(Color.rgb(242, 242, 242));
        }else{
            v.setBackgroundColor(Color.TRANSPARENT);
        }
        return  v;
    }
}
