// Stand-in for the PhotoView library's com.bm.library.PhotoView: an ImageView that, after enable(),
// shows its picture fitted to the view and lets the user pinch to zoom and drag the zoomed picture.
// A single tap still reaches the view's OnClickListener.
package com.bm.library;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class PhotoView extends ImageView {

	private static final float MAX_SCALE = 4.0f;

	private boolean bEnable = false;
	private Matrix mBaseMatrix;		// 图片适配控件
	private Matrix mSuppMatrix;		// 手势缩放、拖动
	private Matrix mDrawMatrix;
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;
	private float fLastX, fLastY;
	private int nLastPointerCount;

	public PhotoView(Context context) {
		super(context);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	// 开启手势缩放、拖动
	public void enable() {
		if (bEnable) {
			return;
		}
		mBaseMatrix = new Matrix();
		mSuppMatrix = new Matrix();
		mDrawMatrix = new Matrix();
		mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float fFactor = detector.getScaleFactor();
				float fScale = getSuppScale() * fFactor;
				if (fScale > MAX_SCALE) {
					fFactor = MAX_SCALE / getSuppScale();
				}
				mSuppMatrix.postScale(fFactor, fFactor, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
				return true;
			}
		});
		mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return performClick();
			}
		});
		bEnable = true;
		setScaleType(ScaleType.MATRIX);
		updateBaseMatrix();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (bEnable) {
			updateBaseMatrix();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (bEnable) {
			updateBaseMatrix();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!bEnable) {
			return super.onTouchEvent(event);
		}
		mGestureDetector.onTouchEvent(event);
		mScaleDetector.onTouchEvent(event);

		// 所有手指的中心点用于拖动
		float fX = 0, fY = 0;
		int nCount = event.getPointerCount();
		int nUpIndex = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
		int nUsed = 0;
		for (int i = 0; i < nCount; i++) {
			if (i == nUpIndex) {
				continue;
			}
			fX += event.getX(i);
			fY += event.getY(i);
			nUsed++;
		}
		if (nUsed > 0) {
			fX /= nUsed;
			fY /= nUsed;
		}
		if (nUsed != nLastPointerCount) {
			fLastX = fX;
			fLastY = fY;
			nLastPointerCount = nUsed;
		}

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (!mScaleDetector.isInProgress() && getSuppScale() > 1.0f) {
				mSuppMatrix.postTranslate(fX - fLastX, fY - fLastY);
				applyMatrix();
			}
			fLastX = fX;
			fLastY = fY;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			nLastPointerCount = 0;
			// 缩小到原始大小以下时还原
			if (getSuppScale() <= 1.0f) {
				mSuppMatrix.reset();
				applyMatrix();
			}
			break;
		}
		return true;
	}

	private float getSuppScale() {
		float[] values = new float[9];
		mSuppMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	// 图片按比例居中适配控件 (同 FIT_CENTER), 手势变换清零
	private void updateBaseMatrix() {
		Drawable drawable = getDrawable();
		int nViewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int nViewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		mBaseMatrix.reset();
		mSuppMatrix.reset();
		if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
				&& nViewWidth > 0 && nViewHeight > 0) {
			int nWidth = drawable.getIntrinsicWidth();
			int nHeight = drawable.getIntrinsicHeight();
			float fScale = Math.min((float) nViewWidth / nWidth, (float) nViewHeight / nHeight);
			mBaseMatrix.postScale(fScale, fScale);
			// ImageView 绘制时已按 padding 平移
			mBaseMatrix.postTranslate((nViewWidth - nWidth * fScale) / 2, (nViewHeight - nHeight * fScale) / 2);
		}
		applyMatrix();
	}

	private void applyMatrix() {
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mSuppMatrix);
		setImageMatrix(mDrawMatrix);
	}
}
