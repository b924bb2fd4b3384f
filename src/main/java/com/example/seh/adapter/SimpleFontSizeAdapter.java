/*
 * Extends SimpleAdapter so that chosen text views grow by the app's configured font size
 * increment. It also passes each row's position to click listeners through view tags and
 * highlights one selected row. Base sizes either come from the caller or are read once from the
 * first bound row and cached in nFontSize for every later row.
 */
package com.example.seh.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.example.seh.utils.ConfigLocal;

import java.util.List;
import java.util.Map;

public class SimpleFontSizeAdapter extends SimpleAdapter {
    private int []mToFontSize=null;
    private int []nFontSize=null;
    private Context context=null;
    /**
     * This field is protected so that subclasses can apply the highlight themselves.
     */
    protected int selectItem=-1;

    private int[] mToClickID=null;
    private View.OnClickListener[] fcClick=null;

    public SimpleFontSizeAdapter(Context context, List<? extends Map<String, ?>> data,
                                 int resource, String[] from, int[] to,int []mToFontSize,int []nFontSize) {
        super(context,data,resource,from,to);
        this.context=context;
        this.nFontSize=nFontSize;
        this.mToFontSize=mToFontSize;
    }
    public SimpleFontSizeAdapter(Context context, List<? extends Map<String, ?>> data,
                                 int resource, String[] from, int[] to,int []mToFontSize,int []nFontSize,
                                 int[] mToClickID,View.OnClickListener[] fcClick) {
        super(context,data,resource,from,to);
        this.context=context;
        this.nFontSize=nFontSize;
        this.mToClickID=mToClickID;
        this.fcClick=fcClick;
        this.mToFontSize=mToFontSize;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v=super.getView(position,convertView,parent);
        if(v==null)
            return null;
        // Click wiring runs before the font-size check so that it still applies when no font-size
        // views are given.
        if(mToClickID!=null&&fcClick!=null&&mToClickID.length<=fcClick.length){
            for(int n=0;n<mToClickID.length;n++)
            {
                View cv=(v.findViewById(mToClickID[n]));
                cv.setTag(Integer.valueOf(position));
                cv.setOnClickListener(fcClick[n]);
            }
        }
        // Returning here also skips the selected-row highlight below.
        if(mToFontSize==null)
            return v;
        int count=mToFontSize.length;
        // without given base sizes, take them from the layout once
        if(nFontSize==null){
            nFontSize=new int[count];
            for(int n=0;n<count;n++){
                TextView text=v.findViewById(mToFontSize[n]);
                nFontSize[n]=px2sp(text.getTextSize());
            }
        }
        for(int n=0;n<mToFontSize.length;n++)
        {
            TextView text=v.findViewById(mToFontSize[n]);
            // setTextSize with one argument takes sp, so a base of 14 with an increment of 2 gives
            // 16sp.
            text.setTextSize(nFontSize[n]+ ConfigLocal.getInstance(context).nFontSizeIncrement);
        }
        if(position==selectItem){
            v.setBackgroundColor(Color.rgb(238,238,238));
        }else{
            v.setBackgroundColor(Color.TRANSPARENT);
        }
        return  v;
    }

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
