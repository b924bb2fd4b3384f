/*
 * Limits touch handling to the opaque parts of a state-list background image. On the first
 * ACTION_DOWN it scales the background's current bitmap to the view size and keeps that copy. Each
 * later ACTION_DOWN is accepted only when its point lies inside the copy and the pixel there is
 * not zero; other actions go straight to FrameLayout. IllegalArgumentException from the framework
 * is caught and printed, and the event then counts as not handled.
 */
package com.example.seh.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * 裁切形状图片的容器
 * 
 */
public class ImageCutFrameLayout extends FrameLayout
{
	private int width = -1;// 当前要设置的宽度
	private int height = -1;// 当前要设置的高度
	/**
	 * Built once, on the first ACTION_DOWN, and reused for every later hit test, so it reflects
	 * the background's drawable state at that first touch.
	 */
	private Bitmap bitmap = null;// 用作计算的bitmap实例

	public ImageCutFrameLayout(Context context) {
		super(context);
	}

	public ImageCutFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageCutFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean bRet = false;
		try {
			bRet = super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return bRet;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (bitmap == null) {
				try {
					width = getWidth();
					height = getHeight();
					StateListDrawable d = (StateListDrawable)this.getBackground();
					BitmapDrawable bd = (BitmapDrawable) d.getCurrent();
					Bitmap bp = bd.getBitmap();
					// Integer arithmetic keeps three decimals and truncates: a 300 px wide view
					// over a 200 px bitmap gives 300000 / 200 = 1500, so scaleW is 1.5.
					float scaleW = (float) (1.0 * (this.getWidth() * 1000 / bp.getWidth()) / 1000);
					float scaleH = (float) (1.0 * (this.getHeight() * 1000 / bp.getHeight()) / 1000);
					Matrix matrix = new Matrix();
					matrix.postScale(scaleW, scaleH);
					this.bitmap = Bitmap.createBitmap(bp, 0, 0, bp.getWidth(), bp.getHeight(), matrix, true);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					return false;
				}
			}
			try {
				int nX = (int) event.getX();
				int nY = (int) event.getY();
				if (this.bitmap == null || nX < 0 || nY < 0 || nX >= this.bitmap.getWidth() || nY >= this.bitmap.getHeight()) {
					// Returning false for ACTION_DOWN tells the framework this view does not take
					// the gesture, so the touch goes to views below and its later events do not
					// arrive here.
					return false;
				}
				// 透明像素不响应点击
				if (this.bitmap.getPixel(nX, nY) == 0x00000000) {
					return false;
				}
				return (super.onTouchEvent(event));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				return false;
			}
		} else {
			try {
				return (super.onTouchEvent(event));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			return false;
		}
	}
}
