/*
 * Installs one dispatcher in ViewPager's single listener slot from each constructor; the
 * overridden setter only stores its argument in mListener, so the dispatcher is never replaced.
 * For every event, the dispatcher calls the set listener first, then each added one in order,
 * working on a copy taken at that moment. Added listeners cannot be removed.
 */
package com.example.seh.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * ViewPager 可以挂多个页面切换监听：support-v4 r7 只有 setOnPageChangeListener 一个监听位，
 * 这里把那一个监听位占下来，再分发给 setOnPageChangeListener 设置的监听和
 * addOnPageChangeListener 加入的所有监听（按加入顺序，加几次就收几次）。
 */
public class SEHViewPager extends ViewPager {

	private ViewPager.OnPageChangeListener mListener = null;	// setOnPageChangeListener 设置的
	private final List<ViewPager.OnPageChangeListener> listListener = new ArrayList<>();

	public SEHViewPager(Context context) {
		super(context);
		// super is needed because this class's own override would only store the dispatcher in
		// mListener; mDispatcher is already assigned here since field initializers run before the
		// constructor body.
		super.setOnPageChangeListener(mDispatcher);
	}

	public SEHViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnPageChangeListener(mDispatcher);
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		// Replaces the earlier set listener; passing null removes it.
		mListener = listener;
	}

	public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		listListener.add(listener);
	}

	private List<ViewPager.OnPageChangeListener> GetListeners() {
		// 复制一份，监听里再加监听时不影响本次分发
		List<ViewPager.OnPageChangeListener> list = new ArrayList<>();
		if (mListener != null)
			list.add(mListener);
		list.addAll(listListener);
		return list;
	}

	private final ViewPager.OnPageChangeListener mDispatcher = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			for (ViewPager.OnPageChangeListener l : GetListeners())
				l.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}

		@Override
		public void onPageSelected(int position) {
			for (ViewPager.OnPageChangeListener l : GetListeners())
				l.onPageSelected(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			for (ViewPager.OnPageChangeListener l : GetListeners())
				l.onPageScrollStateChanged(state);
		}
	};
}
