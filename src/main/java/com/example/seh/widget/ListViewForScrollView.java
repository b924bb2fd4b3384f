/*
 * Makes a ListView measure the full height of all its rows so it can sit inside a ScrollView. Each
 * constructor keeps the context, which getView uses to build rows.
 */
package com.example.seh.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 重写ListView，使得其适用于ScrollView 
 */  
public class ListViewForScrollView extends ListView {  
  
    public ListViewForScrollView(Context context, AttributeSet attrs, int defStyle) {  
        super(context, attrs, defStyle);  
        this.context = context;  
    }  
  
    public ListViewForScrollView(Context context, AttributeSet attrs) {  
        super(context, attrs);  
        this.context = context;  
    }  
  
    public ListViewForScrollView(Context context) {  
        super(context);  
        this.context = context;  
    }  
  
    private Context context;  
  
    /**
     * Integer.MAX_VALUE >> 2 fits in the measure spec's size bits, and AT_MOST lets ListView sum
     * every row's height up to that bound.
     */
    @Override  
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {  
        // 以最大高度测量，使列表完全展开
    	super.onMeasure(widthMeasureSpec,  
                MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,  
                        MeasureSpec.AT_MOST));  
    }  
    
    /**
     * Returns a new TextView with text size 20 on each call, ignoring position, convertView and
     * parent.
     */
    public View getView(int position, View convertView, ViewGroup parent) {  
    	TextView view = new TextView(context); 
    	view.setTextSize(20);
        return view;  
    }
}
