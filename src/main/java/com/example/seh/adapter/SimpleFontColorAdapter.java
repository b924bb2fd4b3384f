/*
 * Extends SimpleAdapter to color chosen text views from integer color values stored in each row's
 * map. It also passes each row's position to click listeners through view tags and highlights one
 * selected row. If the color arrays are missing, or there are more views than keys, getView
 * returns early, which skips the click wiring and the highlight as well.
 */
package com.example.seh.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class SimpleFontColorAdapter extends SimpleAdapter {

    /**
     * Each entry is paired by index with the key at the same index in keyFontColor.
     */
    private int []mToFontColor=null;
    private String []keyFontColor=null;
    private Context context=null;
    private int selectItem=-1;

    private int[] mToClickID=null;
    private View.OnClickListener[] fcClick=null;

    public SimpleFontColorAdapter(Context context, List<? extends Map<String, ?>> data,
                                 int resource, String[] from, int[] to,int []mToFontColor,String []keyFontColor) {
        super(context,data,resource,from,to);
        this.context=context;
        this.keyFontColor=keyFontColor;
        this.mToFontColor=mToFontColor;
        this.mToClickID=null;
        this.fcClick=null;
    }
    public SimpleFontColorAdapter(Context context, List<? extends Map<String, ?>> data,
                                  int resource, String[] from, int[] to,int []mToFontColor,String []keyFontColor,
                                  int[] mToClickID,View.OnClickListener[] fcClick) {
        super(context,data,resource,from,to);
        this.context=context;
        this.keyFontColor=keyFontColor;
        this.mToFontColor=mToFontColor;
        this.mToClickID=mToClickID;
        this.fcClick=fcClick;
    }

    /**
     * The fallback color is used only when the row map itself is null; a missing key yields null
     * and fails on unboxing.
     */
    private int GetPositionColor(int position,String key)
    {
        @SuppressWarnings("unchecked")
        Map<String, Integer> row = (Map<String, Integer>)getItem(position);
        if(row==null)
            return Color.rgb(197,98,41);
        return row.get(key);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v=super.getView(position,convertView,parent);
        if(v==null||mToFontColor==null||keyFontColor==null||mToFontColor.length>keyFontColor.length)
            return v;
        for(int n=0;n<mToFontColor.length;n++)
        {
            ((TextView)v.findViewById(mToFontColor[n])).setTextColor(GetPositionColor(position,keyFontColor[n]));
        }
        // Views and listeners pair by index, and any extra listeners are ignored. The tag lets a
        // shared listener tell which row was tapped.
        if(mToClickID!=null&&fcClick!=null&&mToClickID.length<=fcClick.length){
            for(int n=0;n<mToClickID.length;n++)
            {
                View cv=(v.findViewById(mToClickID[n]));
                cv.setTag(Integer.valueOf(position));
                cv.setOnClickListener(fcClick[n]);
            }
        }
        // selectItem starts at -1, so no row is highlighted until setSelectItem is called.
        if(position==selectItem){
            v.setBackgroundColor(Color.rgb(238,238,238));
        }else{
            v.setBackgroundColor(Color.TRANSPARENT);
        }
        return  v;
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest value: 14sp at a scaledDensity of 2 gives
     * 28.5, which becomes 28.
     */
    public int sp2px(float spValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    public int px2sp(float pxValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / fontScale + 0.5f);
    }
    public void setSelectItem(int item) {
        selectItem=item;
    }
}
