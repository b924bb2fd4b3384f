package com.example.seh.widget;

import android.support.v4.view.ViewPager;

/**
 * Also a page-change listener, so the bound ViewPager can report scrolling and selection to it.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener
{
	// 设计一个ViewPager与所有其他ViewPageIndicator
	// 实现的其它类之间的接口。

	/**
	 * 绑定到一个ViewPager
	 * 
	 * @param view
	 *            要绑定的ViewPager
	 */
	void setViewPager(ViewPager view);

	/**
	 * Binds like setViewPager(ViewPager) and starts at the given page.
	 */
	void setViewPager(ViewPager view, int initialPosition);

	/**
	 * 设置当前页面。
	 * 
	 * @param item
	 *            要切换到的页面。
	 */
	void setCurrentItem(int item);

	/**
	 * 设置一个侦听器来回复用户选择的页面。
	 * 
	 * @param listener
	 *            Listener to set
	 */
	void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

	/**
	 * 通知引导员绑定的页面有改变。
	 */
	void notifyDataSetChanged();

}
