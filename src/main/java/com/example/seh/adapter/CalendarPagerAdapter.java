/*
 * Pages a practice calendar month by month. Each position gets a DayPracticeFragment built with
 * the shared controller and is registered, so getFragment returns the page alive at that index, or
 * null once it is destroyed. The page count is read from the controller once, at construction.
 */
package com.example.seh.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.example.seh.DayPracticeFragment;
import com.example.seh.controller.CalendarController;

public class CalendarPagerAdapter extends FragmentStatePagerAdapter {

	private SparseArray<DayPracticeFragment> regFragments=null;
	private CalendarController controller=null;
	private int nMonthCount=0;
	
	public CalendarPagerAdapter(FragmentManager fm,CalendarController controller) {
		super(fm);
		this.controller=controller;
		// Read only here, so getCount does not see a later change in the controller's month count.
		nMonthCount=this.controller.GetMonthCount();
		
		regFragments = new SparseArray<DayPracticeFragment>();
	}
	
	@Override
	public Fragment getItem(int position) {
		DayPracticeFragment fragment=new DayPracticeFragment(controller,position);
		regFragments.put(position, fragment);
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
		   // The entry is removed first, so the registry stays current even when the superclass
		   // call throws IllegalStateException, which is only logged.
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
		return nMonthCount;
	}


	public DayPracticeFragment getFragment(int nPage)
	{
		return regFragments.get(nPage);
	}
	
}
