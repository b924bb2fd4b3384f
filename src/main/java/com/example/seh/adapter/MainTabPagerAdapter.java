/*
 * Supplies the main screen's tab pages and picks each page's fragment by the icon resource at its
 * position, not by the position itself. It keeps references to the personal and tieba fragments,
 * set both when getItem creates them and when instantiateItem returns them. That lets
 * UpdatePersonalData and UpdateTiebaData refresh those pages, and each returns false while its
 * fragment is still unknown.
 */
package com.example.seh.adapter;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.example.seh.Exam2Fragment;
import com.example.seh.PersonalFragment;
import com.example.seh.R;
import com.example.seh.TiebaFragment;
import com.example.seh.widget.IconPagerAdapter;

import java.util.List;

public class MainTabPagerAdapter extends FragmentPagerAdapter implements IconPagerAdapter {

	public static final int PAGE_PERSONAL = 1;
    private static final int PAGE_COMMUNITY = 2;
    private static final int PAGE_tieba=3;
    private static final int PAGE_EXAM = 0;
    private PersonalFragment g_PersonalFragment =null;
    private TiebaFragment g_TiebaFragment=null;
    private Activity mainActivity=null;
    
	private List<String> titles=null;
	private List<Integer> icons=null;
	
	public MainTabPagerAdapter(Activity actFather,List<String> titles,List<Integer> icons, FragmentManager fm) {
		super(fm);
		this.titles = titles;
		this.icons = icons;
		mainActivity=actFather;
	}
	
	public List<String> getTitles() {
		return this.titles;
	}

	public List<Integer> getIcons() {
		return this.icons;
	}

	@Override
	public int getIconResId(int index) {
		// The modulo wraps the index, so with 3 icons index 4 gives the icon at 1. An empty icon
		// list makes the modulo throw ArithmeticException.
		return icons.get(index % icons.size());
	}

	@Override
	public int getCount() {
		return titles.size();
	}

	@Override
	public Fragment getItem(int position) {
		// An icon matching none of the three cases leaves the page null.
		Fragment result=null;
		// the tab's icon decides which page it shows
		switch (getIconResId(position)) {
			case R.drawable.tab_group_exam:{
				result=new Exam2Fragment(mainActivity);
				break;			
			}
			case R.drawable.tab_group_personal:{
				g_PersonalFragment=new PersonalFragment(mainActivity);
				result=g_PersonalFragment;
				break;			
			}			
			case R.drawable.tab_group_tieba:
			{
				g_TiebaFragment=new TiebaFragment(mainActivity);
				result=g_TiebaFragment;
				break;
			}
		}
		return result;
	}
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Pages the system restored after a recreation do not pass through getItem, so they are
		// kept here as well.
		Object result=super.instantiateItem(container, position);
		if(result instanceof PersonalFragment)
			g_PersonalFragment=(PersonalFragment)result;
		else if(result instanceof TiebaFragment)
			g_TiebaFragment=(TiebaFragment)result;
		return result;
	}
	/**
	 * The result tells the caller whether the refresh reached a fragment.
	 */
	public boolean UpdatePersonalData()
	{
		if(g_PersonalFragment==null)
			return false;
		g_PersonalFragment.UpdateData();
		return true;
	}
	public boolean UpdateTiebaData()
	{
		if(g_TiebaFragment==null)
			return false;
		g_TiebaFragment.UpdateData();
		return true;
	}
}
