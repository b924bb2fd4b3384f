/*
 * Draws a ring progress indicator. A light grey full circle forms the track, and a teal arc for
 * the stored percentage starts at the top and runs clockwise, with the percentage as centred text.
 * setValue clamps and stores the value, and setPrecision sets the text's decimal places. Both
 * invalidate, and onDraw derives every size from the padded content area on each draw.
 */
package com.example.seh.Progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 环形进度：灰色底环上画出完成的百分比，中间显示百分比文字（小数位数由 setPrecision 决定）。
 */
public class CircleProgress extends View {

	private int nPrecision = 0;		// 百分比文字的小数位数
	private float fValue = 0.0f;	// 0~100
	private final Paint paintRing = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rectRing = new RectF();

	public CircleProgress(Context context) {
		super(context);
		Init();
	}

	public CircleProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init();
	}

	private void Init() {
		paintRing.setStyle(Paint.Style.STROKE);
		paintRing.setStrokeCap(Paint.Cap.ROUND);
		paintText.setColor(Color.rgb(0x75, 0x70, 0x68));
		paintText.setTextAlign(Paint.Align.CENTER);
	}

	public void setPrecision(int nDecimals) {
		nPrecision = nDecimals;
		invalidate();
	}

	/**
	 * @param fPercent 百分比 0~100；总数为0时调用方会传入 NaN，按 0 处理
	 */
	public void setValue(float fPercent) {
		// Written as !(x >= 0) so that NaN, which fails every comparison, also becomes 0. Values
		// above 100 are capped at 100.
		if (!(fPercent >= 0.0f))
			fPercent = 0.0f;
		else if (fPercent > 100.0f)
			fPercent = 100.0f;
		fValue = fPercent;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		float fSize = Math.min(w, h);
		if (fSize <= 0)
			return;

		// Example: a 200×160 content area gives size 160, stroke 16 and radius 72. The stroke's
		// outer edge then reaches 80 from the centre, exactly half of 160.
		float fStroke = fSize / 10;
		float cx = getPaddingLeft() + w / 2.0f;
		float cy = getPaddingTop() + h / 2.0f;
		float fRadius = (fSize - fStroke) / 2;
		rectRing.set(cx - fRadius, cy - fRadius, cx + fRadius, cy + fRadius);

		paintRing.setStrokeWidth(fStroke);
		paintRing.setColor(Color.rgb(0xe5, 0xe5, 0xe5));
		canvas.drawCircle(cx, cy, fRadius, paintRing);
		paintRing.setColor(Color.rgb(55, 188, 193));
		// The sweep is in degrees: 25% gives 90°, starting at -90, which is the top.
		canvas.drawArc(rectRing, -90, 360 * fValue / 100, false, paintRing);

		paintText.setTextSize(fSize / 4);
		// The format string is built from the precision. For example, precision 0 and 42.6 give
		// "43%".
		String strText = String.format("%." + nPrecision + "f%%", fValue);
		Paint.FontMetrics fm = paintText.getFontMetrics();
		// ascent is negative, so subtracting half of (ascent + descent) lowers the baseline enough
		// to centre the text vertically on cy.
		canvas.drawText(strText, cx, cy - (fm.ascent + fm.descent) / 2, paintText);
	}
}
