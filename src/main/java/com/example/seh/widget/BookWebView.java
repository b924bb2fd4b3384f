/*
 * Reports a horizontal swipe to a Handler at most once per touch while the web view still scrolls
 * normally. Each press records its starting screen x and clears the notified flag. A move whose
 * signed distance exceeds 300 px sends MSG_LeftRightSlide with that distance in arg1. Release
 * clears the flag again. IllegalArgumentException from the base touch handling is printed and the
 * event is reported as not handled.
 */
package com.example.seh.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.example.seh.net.MsgDefine;

public class BookWebView extends WebView{
	private float xDown = 0;
	private float xMove = 0;
	/**
	 * Measured in raw screen pixels, so it does not scale with density or with the view's
	 * position.
	 */
	private static final int XDISTANCE_MIN = 300;
	private boolean bNotify = false;
	private Handler mHandler = null;

	public BookWebView(Context context) {
		super(context);
	}

	public BookWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BookWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Must be set before a swipe crosses the threshold, since the move branch sends to this
	 * handler directly.
	 */
	public void SetHandler(Handler handler) {
		mHandler = handler;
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
			case MotionEvent.ACTION_DOWN:
		        xDown = ev.getRawX();
		        bNotify = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// 横向滑动超过阈值时，每次按下只通知一次翻页
		        xMove = ev.getRawX();
		        // A positive distance means a rightward swipe; the signed value is sent in arg1
		        // with what = MSG_LeftRightSlide.
		        int nDistance = (int)(xMove - xDown);
				// Example: down at x = 100 and a move to x = 450 give 350 > 300, so arg1 = 350 is
				// sent once; further moves in the same press are ignored.
				if (!bNotify && Math.abs(nDistance) > XDISTANCE_MIN) {
					Message msg = new Message();
					msg.what = MsgDefine.MSG_LeftRightSlide;
					msg.arg1 = nDistance;
					mHandler.sendMessage(msg);
					bNotify = true;
				}
				break;
			case MotionEvent.ACTION_UP:
				bNotify = false;
				break;
			default:
				break;
			}
			
			// The event still reaches WebView, so its own scrolling and clicks keep working.
			return super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return false;
		}
	}
}
