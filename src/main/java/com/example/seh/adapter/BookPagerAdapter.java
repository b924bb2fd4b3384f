/*
 * Pages a book chapter by chapter, creating one BookContentFragment per chapter index. Live
 * fragments are kept in a SparseArray so callers can reach the page at an index. Only the
 * two-argument constructor builds that registry and reads the chapter count. With the one-argument
 * form, the count stays 0 and getFragment returns null.
 */
package com.example.seh.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.example.seh.BookContentFragment;
import com.example.seh.controller.BookController;

public class BookPagerAdapter extends FragmentStatePagerAdapter {

	//按页码保存已创建的页面，键只能为int
	private SparseArray<BookContentFragment> regFragments=null;
	private int nBookChapterCount=0;//章节数量
	
	public BookPagerAdapter(FragmentManager fm) {
		super(fm);
	}
	
	public BookPagerAdapter(FragmentManager fm,BookController bookController) {
		super(fm);
		
		regFragments = new SparseArray<BookContentFragment>();
		// The controller is handed to the fragment class before any page exists, because getItem
		// passes each new fragment only its chapter index.
		BookContentFragment.setController(bookController);
		nBookChapterCount=bookController.getBookChapterCount();
	}
	
	@Override
	public Fragment getItem(int item) {
		BookContentFragment fragment = new BookContentFragment(item);
		regFragments.put(item, fragment);
		return fragment;
	}
	
	
	// 返回POSITION_NONE，刷新数据时重建所有页面
	@Override
	public int getItemPosition(Object object) {
		return PagerAdapter.POSITION_NONE;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
	   if(regFragments!=null)
	   {
		   // The entry is removed before the superclass call, so the registry drops the page even
		   // when that call throws.
		   regFragments.remove(position);
	   }
	   try
	   {
		   super.destroyItem(container, position, object);
	   }
	   catch(IllegalStateException e)    
	   {    
	       e.printStackTrace();    
	   }    
	}

	@Override
	public int getCount() {
		return nBookChapterCount;
	}
	
	//取已创建的页面，没有时返回null
	public BookContentFragment getFragment(int nPage) {
		if(regFragments==null||nPage<0)
			return null;
		
		return regFragments.get(nPage);
	}


}
