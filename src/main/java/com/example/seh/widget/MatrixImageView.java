/*
 * Shows a drawable through an image matrix that starts as a centred fit and is then changed by
 * pinch and drag gestures. Touch events go to the scale detector first, and to the gesture
 * detector only while no pinch is in progress. Both detectors edit the shared mMatrix and then
 * call CheckBounds, which re-centres the image or removes empty margins and applies the matrix.
 * FitImage rebuilds the matrix and fBaseScale whenever the drawable or the view size changes, so
 * any zoom and pan is lost then. Single taps go to the listener, or to performClick when none is
 * set.
 */
package com.example.seh.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可双指缩放、单指拖动的图片。图片先居中适应控件大小，可放大到 MAX_SCALE 倍，
 * 不能缩得比适应大小更小；单击时通知 OnSingleTapListener。
 */
public class MatrixImageView extends ImageView {

	public interface OnSingleTapListener {
		void onSingleTap();
	}

	private static final float MAX_SCALE = 4.0f;

	private Matrix mMatrix = null;
	/**
	 * Reused buffer for Matrix.getValues, so a scale event does not allocate a new array.
	 */
	private final float[] fValues = new float[9];
	/**
	 * Lower bound of the zoom and the unit that MAX_SCALE multiplies; only FitImage changes it.
	 */
	private float fBaseScale = 1.0f;	// 适应控件大小时的缩放
	private ScaleGestureDetector mScaleDetector = null;
	private GestureDetector mGestureDetector = null;
	private OnSingleTapListener mSingleTapListener = null;

	public MatrixImageView(Context context) {
		super(context);
		Init(context);
	}

	public MatrixImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init(context);
	}

	private void Init(Context context) {
		mMatrix = new Matrix();
		// Without MATRIX scale type, ImageView ignores setImageMatrix.
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Only MSCALE_X is read because every scale here is uniform, so X and Y scale
				// always match.
				mMatrix.getValues(fValues);
				float fScale = fValues[Matrix.MSCALE_X];
				float fFactor = detector.getScaleFactor();
				// The factor is clamped so the result lands exactly on a limit: with base 0.5,
				// current 1.5 and factor 2, 3.0 exceeds 2.0, so the factor becomes 2.0 / 1.5 ≈
				// 1.333 and the new scale is 2.0.
				if (fScale * fFactor < fBaseScale)
					fFactor = fBaseScale / fScale;
				else if (fScale * fFactor > fBaseScale * MAX_SCALE)
					fFactor = fBaseScale * MAX_SCALE / fScale;
				// Scaling about the focus point keeps the spot between the fingers in place;
				// CheckBounds then corrects any margin this opens.
				mMatrix.postScale(fFactor, fFactor, detector.getFocusX(), detector.getFocusY());
				CheckBounds();
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// GestureDetector only goes on to report scrolls and taps for a touch sequence
				// whose onDown returned true.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX/Y are the previous position minus the current one, so they are negated
				// to move the image with the finger.
				mMatrix.postTranslate(-distanceX, -distanceY);
				CheckBounds();
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mSingleTapListener != null)
					mSingleTapListener.onSingleTap();
				else
					performClick();
				return true;
			}
		});
		// A drawable set during the super constructor was skipped by FitImage because mMatrix was
		// still null, so the fit is tried again here; it still does nothing until the view has a
		// size, which onSizeChanged covers.
		FitImage();
	}

	public void setOnSingleTapListener(OnSingleTapListener listener) {
		mSingleTapListener = listener;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		FitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		FitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		// While a pinch is in progress, the gesture detector is not fed, so two-finger movement
		// does not also pan or count as a tap.
		if (!mScaleDetector.isInProgress())
			mGestureDetector.onTouchEvent(event);
		// Always consuming the event keeps the rest of the gesture coming to this view.
		return true;
	}

	/**
	 * 图片居中并整体显示在控件内。
	 */
	private void FitImage() {
		Drawable d = getDrawable();
		// 父类构造时可能已设置图片，此时本类尚未初始化
		if (mMatrix == null || d == null)
			return;
		int w = getWidth();
		int h = getHeight();
		int dw = d.getIntrinsicWidth();
		int dh = d.getIntrinsicHeight();
		// Before layout the size is 0, and drawables without an intrinsic size report -1; in
		// either case the previous matrix is left as it is.
		if (w <= 0 || h <= 0 || dw <= 0 || dh <= 0)
			return;

		// The smaller ratio makes the whole image fit: a 2160x1080 image in a 1080x1920 view gives
		// min(0.5, 1.78) = 0.5, a 1080x540 result, then a translate of (0, 690) centres it
		// vertically.
		fBaseScale = Math.min((float) w / dw, (float) h / dh);
		mMatrix.reset();
		mMatrix.postScale(fBaseScale, fBaseScale);
		mMatrix.postTranslate((w - dw * fBaseScale) / 2, (h - dh * fBaseScale) / 2);
		setImageMatrix(mMatrix);
	}

	/**
	 * 图片小于控件时居中，大于控件时不留空边。
	 */
	private void CheckBounds() {
		Drawable d = getDrawable();
		if (d == null)
			return;
		// The drawable's own bounds are mapped through the current matrix to get where the image
		// sits in view coordinates.
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mMatrix.mapRect(rect);
		int w = getWidth();
		int h = getHeight();

		float dx = 0, dy = 0;
		// Example for a 1080-wide view: a 800-wide image with left 100 gets dx = 140 - 100 = 40,
		// so it is centred; a 2000-wide image with left 50 gets dx = -50; with left -1000 and
		// right 1000, it gets dx = 80.
		if (rect.width() <= w)
			dx = (w - rect.width()) / 2 - rect.left;
		else if (rect.left > 0)
			dx = -rect.left;
		else if (rect.right < w)
			dx = w - rect.right;

		if (rect.height() <= h)
			dy = (h - rect.height()) / 2 - rect.top;
		else if (rect.top > 0)
			dy = -rect.top;
		else if (rect.bottom < h)
			dy = h - rect.bottom;

		// A zero translation still runs, so setImageMatrix also applies a scale change made just
		// before.
		mMatrix.postTranslate(dx, dy);
		setImageMatrix(mMatrix);
	}
}
