/*
 * Keeps a horizontal row of icon tabs in step with a ViewPager, one equal-width ImageView per
 * page. It registers itself as the pager's page change listener and forwards every callback to an
 * optional chained listener. Tab clicks and page changes both go through setCurrentItem, which
 * moves the pager and refreshes the selected state of every tab.
 */
package com.example.seh.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * 主界面底部的图标页签：ViewPager 每页一个图标（IconPagerAdapter.getIconResId，选择器图片，
 * state_selected 为当前页），点击图标切换页面，页面切换后选中对应图标。
 */
public class IconPageIndicator extends LinearLayout implements PageIndicator {

	private ViewPager mViewPager = null;
	private ViewPager.OnPageChangeListener mListener = null;	// 串接的监听

	public IconPageIndicator(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
	}

	public IconPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	@Override
	public void setViewPager(ViewPager view) {
		// Attaching the same pager again does nothing.
		if (mViewPager == view)
			return;
		// Detaches from the previous pager so it stops calling this indicator.
		if (mViewPager != null)
			mViewPager.setOnPageChangeListener(null);
		// view must not be null, because the next line calls it directly.
		mViewPager = view;
		// SEHViewPager 会把这个监听和 addOnPageChangeListener 加入的监听一起分发
		mViewPager.setOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		if (mViewPager == null)
			return;
		// 已是当前页时 ViewPager 不会再通知页面切换
		mViewPager.setCurrentItem(item);
		// Each tab's selected state comes from its index, so at most one tab is selected. If item
		// is out of range, none is.
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).setSelected(i == item);
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		removeAllViews();
		if (mViewPager == null || mViewPager.getAdapter() == null)
			return;

		// The pager's adapter must implement IconPagerAdapter, or this cast throws
		// ClassCastException.
		IconPagerAdapter adapter = (IconPagerAdapter) mViewPager.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			final int nIndex = i;
			ImageView tab = new ImageView(getContext());
			tab.setImageResource(adapter.getIconResId(i));
			tab.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setCurrentItem(nIndex);
				}
			});
			// A width of 0 with weight 1 splits the bar evenly across all tabs.
			addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
		}
		// After rebuilding, selects the tab for the pager's current page.
		setCurrentItem(mViewPager.getCurrentItem());
		requestLayout();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null)
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		// The tabs are updated before forwarding, so the chained listener sees the indicator
		// already in step.
		setCurrentItem(position);
		if (mListener != null)
			mListener.onPageSelected(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null)
			mListener.onPageScrollStateChanged(state);
	}
}
