/*
 * Draws the normal TextView content, then paints a rotated colored band with a bold label across
 * it. All band and text geometry is scaled from the measured height. The default rotation is 315
 * degrees. The setters return this so they can be chained. They do not call invalidate, so new
 * values appear on the next draw.
 */
package com.example.seh.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class BevelTextView extends TextView {
	private int defaultRotate = 315; // 控件从左下-右上像上倾斜45°，基准0°
	private String labelText = "八二折"; // 标签文本
	private int labelColor = Color.rgb(242, 94, 94); // 标签背景
	private int textColor = Color.WHITE; // 标签文本字体颜色

	public BevelTextView(Context context) {
		super(context);
	}

	public BevelTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BevelTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BevelTextView(Context context, AttributeSet attrs, int defStyle,
			int defStyle2) {
		super(context, attrs, defStyle, defStyle2);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();

		Paint rectPaint = new Paint();
		rectPaint.setColor(labelColor);
		rectPaint.setStyle(Paint.Style.FILL);

		// The canvas turns about (0, 5h/8) and then shifts down by h/8, and the band is 3h/8 tall
		// across the full width. Example: with h = 80, the pivot y is 50, the shift is 10 and the
		// band is 30 tall.
		canvas.rotate(defaultRotate, 0, (1 * h / 2) + (h / 8));
		canvas.translate(0, h / 8);
		Rect rect = new Rect(0, 0, w, (3 * h / 8));
		canvas.drawRect(rect, rectPaint);

		Paint textPaint = new Paint();
		textPaint.setColor(textColor);
		textPaint.setTextAlign(Paint.Align.LEFT);
		// Text size is 3/11 of the band height in integer math: a 30 px band gives 90/11 = 8.
		textPaint.setTextSize(rect.height() * 3 / 11);
		textPaint.setFakeBoldText(true);
		// The text is centered on x = h*307/700, and its baseline is 3h/9 - bottom/9, both in
		// integer math. Example: h = 80 and bottom = 30 give x = 35 minus half the text width, and
		// y = 26 - 3 = 23.
		canvas.drawText(labelText, rect.left + (h * 307 / 700)
				- textPaint.measureText(labelText) / 2,
				(3 * h) / 9 - rect.bottom / 9, textPaint);
	}

	public BevelTextView retateView(int retate) {
		defaultRotate = retate;
		return this;
	}

	public BevelTextView setLabelText(String text) {
		labelText = text;
		return this;
	}

	public BevelTextView setLabelColor(int color) {
		labelColor = color;
		return this;
	}

	public BevelTextView setLabelTextColor(int color) {
		textColor = color;
		return this;
	}
}
