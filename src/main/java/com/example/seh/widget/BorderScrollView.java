/*
 * Reports each arrival at the bottom or top edge of a scroll view, and whether the finger was
 * still down. Every scroll change checks the position. onBottom or onTop fires right away. The
 * matching "UP" callback fires at the same time if no touch is active, or at the next ACTION_UP if
 * one is. A flag stops repeat reports until the view scrolls away from both edges.
 */
package com.example.seh.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class BorderScrollView extends ScrollView {
	private OnBorderListener onBorderListener;
	private View contentView;
	/**
	 * Armed flag: cleared after an edge report and set again only by scrolling between the edges.
	 */
	private boolean bNotify = true;
	/**
	 * True from ACTION_UP until the next touch event of any other kind, so fling scrolling after
	 * the lift counts as no finger down.
	 */
	private boolean bActionUP = false; 
	/**
	 * These two flags defer the "UP" callback to the next ACTION_UP when the edge was reached with
	 * the finger down.
	 */
	private boolean bBottomNotify = false;
	private boolean bTopNotify = false;
 
	public BorderScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
 
	public BorderScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
 
	public BorderScrollView(Context context) {
		super(context);
	}
 
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		doOnBorderListener();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_UP:
				bActionUP = true;
				if (bBottomNotify) {
					onBorderListener.onBottomUP();
					bBottomNotify = false;
				}
				if (bTopNotify) {
					onBorderListener.onTopUP();
					bTopNotify = false;
				}
				break;
			default:
				bActionUP = false;
			}
			
			return super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return false;
		}
	}
 
	// Scroll到底部或者顶部调用接口
	private void doOnBorderListener() {
		// 底部
		if (contentView == null)  contentView = getChildAt(0);
		// Bottom counts once the child height is at most scrollY plus view height. Example: a
		// child of 2000, a height of 800 and a scrollY of 1200 give 2000 <= 2000. This check runs
		// first, so short content at scrollY 0 reports bottom, not top.
		if (null != contentView && contentView.getMeasuredHeight() <= getScrollY() + getHeight()) {
			if (null != onBorderListener && bNotify) {
				// Scroll过程中有手指
				bBottomNotify = !bActionUP;
				onBorderListener.onBottom();
				// Scroll过程中没有手指
				if (bActionUP) {
					onBorderListener.onBottomUP();
				}
				bNotify = false;
			}
		// 顶部
		} else if (getScrollY() == 0) {
			if (null != onBorderListener && bNotify) {
				bTopNotify = !bActionUP;
				onBorderListener.onTop();
				if (bActionUP) {
					onBorderListener.onTopUP();
				}
				bNotify = false;
			}
		// 重置notify标志
		} else {
			// Scrolling away from both edges re-arms reporting for the next arrival.
			bNotify = true;
		}
	}
 
	/**
	 * Caches the first child on the first call with a non-null listener; later child changes are
	 * not picked up.
	 */
	public void setOnBorderListener(OnBorderListener onBorderListener) {
		this.onBorderListener = onBorderListener;
		if (this.onBorderListener == null) return;
		if (contentView == null)  contentView = getChildAt(0);
	}
 
	public interface OnBorderListener {
		/**
		 * Scroll至底部回调
		 */
		public void onBottom();

		/**
		 * Scroll至顶部回调
		 */
		public void onTop();
		
		/**
		 * Scroll至底部抬起手指回调
		 */
		public void onBottomUP();

		/**
		 * Scroll至顶部抬起手指回调
		 */
		public void onTopUP();
	}
}
