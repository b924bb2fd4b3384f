/*
 * Base activity for the exam list screens. It inflates the shared layout, keeps the hint, error,
 * blank and both list views in public fields, and scales the text by the stored font size
 * increment. Subclasses supply RefurbishData, which runs when the hint layout is tapped while
 * bRefurbishData is true. ShowBannerAd and DestroyBannerAd are empty here, and onDestroy calls
 * DestroyBannerAd before the superclass runs.
 */
package com.example.seh;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.seh.utils.ConfigLocal;

public abstract class ExamListActivity extends BaseActivity
{
	public LinearLayout layoutView = null;
	public TextView hintErrorView = null;
	public TextView hintBlankView = null;
	public ListView listView = null;
	public ExpandableListView listViewEx = null;
	/**
	 * Set to this activity in onCreate; subclasses use it wherever a context is needed.
	 */
	protected AppCompatActivity context = null;
	
	/**
	 * When false, tapping the hint layout does nothing.
	 */
	protected boolean bRefurbishData = true; 
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_exam_list);
		context = this;
		
		layoutView = findViewById(R.id.exam_hint);
		layoutView.setOnClickListener(getExamHintClick());
				
		hintErrorView = findViewById(R.id.exam_hint_error);
    	// Each size is a base size plus the stored increment: an increment of 2 gives 22 here and
    	// 18 for the blank hint.
    	hintErrorView.setTextSize(ConfigLocal.getInstance(context).nFontSizeIncrement+20);

    	hintBlankView = findViewById(R.id.exam_hint_blank);
    	hintBlankView.setTextSize(ConfigLocal.getInstance(context).nFontSizeIncrement+16);

    	listView = findViewById(R.id.listView_exam_list);
    	
    	listViewEx = findViewById(R.id.listView_exam_list_ex);
    	

		TextView tv = findViewById(R.id.tv_title);
		tv.setTextSize(ConfigLocal.getInstance(context).nFontSizeIncrement+20);
	}
	
	private View.OnClickListener getExamHintClick()
	{
		return new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				if(!bRefurbishData)
					return;
				
				RefurbishData();
			}
		};
	}
	
	/**
	 * The click listener ignores the returned value.
	 */
	abstract boolean RefurbishData();
	
	@Override
	protected void onDestroy()
	{
        DestroyBannerAd();
		super.onDestroy();
	}
	
	protected void ShowBannerAd()
	{
	}
	
	protected void DestroyBannerAd()
	{
	}
}
