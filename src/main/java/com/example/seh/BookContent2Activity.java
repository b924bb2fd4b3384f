/*
 * Shows a book's chapters as pages of a pager whose adapter comes from BookController, tracking
 * the visible chapter in the static nCurPosition. The header offers a catalog button, which saves
 * progress and opens BookCatalogActivity for a chapter to jump to, and a settings button that
 * opens ConfigDialog. The dialog reports view-mode changes through mHandler, which recolours the
 * header and refreshes the pages. Every page change saves the chapter being left through the
 * controller. On back, Result saves the current chapter and returns a JSON string of each
 * chapter's progress, with the book's list index as the result code.
 */
package com.example.seh;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.seh.controller.BookController;
import com.example.seh.dialog.ConfigDialog;
import com.example.seh.entity.BookCatalogData;
import com.example.seh.entity.BookData;
import com.example.seh.net.MsgDefine;
import com.example.seh.utils.ConfigLocal;
import com.example.seh.utils.ManageBookInfo;
import com.example.seh.utils.SehHandler;
import com.example.seh.widget.SEHViewPager;

public class BookContent2Activity extends BaseActivity
{
	private BookContent2Activity mActivity = null;
	private ConfigDialog mConfigDlg = null;
	
	private TextView mTitleView = null;
	
	private BookData book = null;
	/**
	 * Passed back unchanged as the result code in Result.
	 */
	private int nBookIndex = 0; // 从列表传过来的书籍索引;
	
	/**
	 * These three fields are static, so they are replaced on each onCreate and read by the
	 * anonymous listeners and handler below.
	 */
	private static BookController bc = null;
	private static SEHViewPager book_pager = null;
	
	private static int nCurPosition = 0;
	
	private View mHeadView = null;
	private View mHeadLineView = null;
	private ImageView mBackView = null;
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putParcelable("BookContent2Activity:book", this.book);
		outState.putInt("BookContent2Activity:bookindex", this.nBookIndex);
		outState.putInt("BookContent2Activity:catalogindex", nCurPosition);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookcontent2);

        this.mActivity = this;
        
        this.mHeadView = this.findViewById(R.id.bookcontent_head);
        this.mTitleView = this.mHeadView.findViewById(R.id.tv_title);
        this.mTitleView.setTextSize(18 + ConfigLocal.getInstance(this.mActivity).nFontSizeIncrement);
        this.mBackView = this.mHeadView.findViewById(R.id.btn_title_back);
        
        ImageView imgbtn = this.mHeadView.findViewById(R.id.img_catalog);
        imgbtn.setOnClickListener(this.getCatalogClick());
        imgbtn = this.mHeadView.findViewById(R.id.img_config);
        imgbtn.setOnClickListener(this.getConfigClick());
        
        this.mHeadLineView=this.findViewById(R.id.layout_bookcontent_head_line);
        this.mHeadLineView.setVisibility(View.VISIBLE);
        
        // LoadViewModel uses the header, title, divider and back views, so it must run after they
        // are looked up.
        this.LoadViewModel();
        
        if (savedInstanceState != null)
        {
        	this.book = savedInstanceState.getParcelable("BookContent2Activity:book");
        	this.nBookIndex = savedInstanceState.getInt("BookContent2Activity:bookindex");
        	nCurPosition = savedInstanceState.getInt("BookContent2Activity:catalogindex");
        }
        else
        {
        	this.book = getIntent().getExtras().getParcelable("book");
        	this.nBookIndex = getIntent().getExtras().getInt("bookindex");
        	nCurPosition = getIntent().getExtras().getInt("catalogindex");
        }
        
        // The context-taking getInstance is called before the no-argument form used on the next
        // line.
        ManageBookInfo.getInstance(this);
        // A negative chapter index asks for the chapter stored for this book's ID.
        if (nCurPosition < 0)
        	nCurPosition = ManageBookInfo.getInstance().getBookCatalogIndex(this.book.nID);
        
        bc = new BookController(this, this.book);
        
        book_pager = findViewById(R.id.bookcontent_pager);
        book_pager.setAdapter(this.getPagerAdapter());
		book_pager.addOnPageChangeListener(this.getOnPageChangeListener());
		
		// For position zero setCurrentItem is skipped, because the pager already starts there and
		// no onPageSelected would set the title; for other positions that callback sets it.
		if (nCurPosition > 0)
			book_pager.setCurrentItem(nCurPosition);
		else
			this.SetBookTitle(nCurPosition);
    }
	
	private void LoadViewModel()
	{
		// Values other than 1, 2 or 3 leave the header as the layout defines it.
		int viewmodel = ConfigLocal.getInstance(this.mContext).nViewModel;
		switch (viewmodel)
		{
		case 1: // 日间模式
			this.mHeadView.setBackgroundResource(R.mipmap.bg_title);
			this.mTitleView.setTextColor(this.getResources().getColor(R.color.color_viewmodel_sun_text));
			// Only the day mode hides the divider; the other two modes show it with their own
			// colour.
			this.mHeadLineView.setVisibility(View.GONE);
			this.mBackView.setImageResource(R.drawable.back_arrow);
			
			break;
		case 2: // 月色模式
			this.mHeadView.setBackgroundColor(this.getResources().getColor(R.color.color_viewmodel_moon_background));
			this.mTitleView.setTextColor(this.getResources().getColor(R.color.color_viewmodel_moon_text));
			this.mHeadLineView.setBackgroundColor(this.getResources().getColor(R.color.color_viewmodel_moon_cut_off_rule));
			this.mHeadLineView.setVisibility(View.VISIBLE);
			this.mBackView.setImageResource(R.drawable.back_arrow_moon);
			
			break;
		case 3: // 护眼模式
			this.mHeadView.setBackgroundColor(this.getResources().getColor(R.color.color_viewmodel_eye_background));
			this.mTitleView.setTextColor(this.getResources().getColor(R.color.color_viewmodel_eye_text));
			this.mHeadLineView.setBackgroundColor(this.getResources().getColor(R.color.color_viewmodel_eye_cut_off_rule));
			this.mHeadLineView.setVisibility(View.VISIBLE);
			this.mBackView.setImageResource(R.drawable.back_arrow);
			
			break;
		}
	}
	
	private View.OnClickListener getCatalogClick()
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				BookCatalogData catalogdata = BookContent2Activity.this.book.listCatalog.get(BookContent2Activity.nCurPosition);
				if (catalogdata == null)
					return;
				
				// The current chapter is saved before leaving, because onActivityResult updates
				// nCurPosition before the pager callback saves anything.
				bc.SaveCatalogInfo(BookContent2Activity.nCurPosition);
				
				Intent intent = new Intent(mActivity,BookCatalogActivity.class);
				Bundle bundle = new Bundle();
				bundle.putParcelable("book", BookContent2Activity.this.book);
				intent.putExtras(bundle);
				// Request code 102 is the one onActivityResult matches.
				startActivityForResult(intent,102);
			}
		};
	}
	
	private View.OnClickListener getConfigClick()
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (BookContent2Activity.this.mConfigDlg == null)
				{
					// Created on first use and reused on later clicks.
					BookContent2Activity.this.mConfigDlg = new ConfigDialog();
				}
				
				// A dialog is not shown on an activity that is already finishing.
				if (BookContent2Activity.this.mActivity.isFinishing())
					return;
				
				BookContent2Activity.this.mConfigDlg.bShowTopicConfig = false;
				BookContent2Activity.this.mConfigDlg.bShowViewModelConfig = true;
				BookContent2Activity.this.mConfigDlg.Show(BookContent2Activity.this.mActivity, BookContent2Activity.this.mHandler);
			}
		};
	}
	
	private FragmentStatePagerAdapter getPagerAdapter()
	{
		FragmentStatePagerAdapter adapter = bc.getPagerAdapter(this.getSupportFragmentManager());
		adapter.notifyDataSetChanged();
		
		return adapter;
	}
	
	private void SetBookTitle(int position)
	{
		BookCatalogData catalogdata = book.listCatalog.get(position);
		if (catalogdata == null)
			return;
		
		this.mTitleView.setText(catalogdata.strName);
	}
	
    private ViewPager.OnPageChangeListener getOnPageChangeListener()
    {
    	return new ViewPager.OnPageChangeListener()
    	{
			@Override
			public void onPageSelected(int position)
			{
				// Saves the chapter being left, using the old nCurPosition, before it is replaced.
				bc.SaveCatalogInfo(BookContent2Activity.nCurPosition);
				
				BookContent2Activity.nCurPosition = position;
				
				BookContent2Activity.this.SetBookTitle(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
			{
			}

			@Override
			public void onPageScrollStateChanged(int state) 
			{
			}
    	};
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// 设置换页 ；
    	if (requestCode == 102 && resultCode > 0)
    	{
    		// resultCode is the catalog index plus one, so 5 selects chapter 4; cancel (0) and the
    		// standard OK (-1) fail the check above. Changing the page fires onPageSelected, which
    		// sets the title.
    		if (BookContent2Activity.nCurPosition != (resultCode-1))
    		{
    			BookContent2Activity.nCurPosition = resultCode-1;
    			
    			book_pager.setCurrentItem(BookContent2Activity.nCurPosition);
    		}
    	}
    }

	
	private void Result()
	{
		if (this.book == null)
			return;
		
		bc.SaveCatalogInfo(BookContent2Activity.nCurPosition);
		
		
		// Every value is written as a quoted string, e.g.
		// {"CatalogIndex":"2","Catalog":[{"index":"0","progress":"30","read":"true","status":"1"}]};
		// null chapters are left out, so indexes can have gaps.
		String jsondata="{\"CatalogIndex\":\""+BookContent2Activity.nCurPosition+"\"";
    	jsondata+=",\"Catalog\":[";
		for(int i=0;i<this.book.listCatalog.size();i++)
    	{
    		BookCatalogData catalogdata=this.book.listCatalog.get(i);
    		
    		if(catalogdata==null)
    			continue;
    		
    		// The comma is written only after an entry, so a null first chapter leaves no leading
    		// comma in the array.
    		if(!jsondata.endsWith("["))
    			jsondata+=",";
    		
    		jsondata+="{\"index\":\""+i+"\"";
    		jsondata+=",\"progress\":\""+catalogdata.nProgress+"\"";
    		jsondata+=",\"read\":\""+catalogdata.bRead+"\"";
    		jsondata+=",\"status\":\""+catalogdata.nStatus+"\"";
    		jsondata+="}";
    		
    	}
		jsondata+="]}";
		
		Intent intent = new Intent();   
        intent.putExtra("jsondata", jsondata);
    	// Only the result is set here; the activity is closed by the caller's super call.
    	setResult(this.nBookIndex, intent);        
	}
	
	@Override
	public void toBack(View v)
	{
		// The result must be set before the base class handles the back action.
		this.Result();

		super.toBack(v);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// The back key sets the result, then passes the event on to the base class.
			this.Result();
		}
		return super.onKeyDown(keyCode,  event);
	}
	
	private Handler mHandler = new SehHandler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			// Sent by the dialog when the view mode changes: the header is recoloured and the
			// controller refreshes the pages.
			case MsgDefine.MSG_Refurbish: // 阅读模式已更改
				BookContent2Activity.this.LoadViewModel();
				
				BookContent2Activity.bc.NotifyDataSetChanged();
				
				break;
			default:
				// Other messages go to SehHandler's handling, which needs the activity.
				super.handleMessage(BookContent2Activity.this.mActivity, msg);
				break;
			}
		}
	};
}
