package com.example.seh.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.example.seh.R;
import com.example.seh.utils.ImageLoaderUtils;

/**
 * 圆形的用户头像，带一圈边框。头像可以是本地文件路径或 http(s) 地址，空时显示默认头像。
 */
public class PersonalPortraitView extends ImageView {

	private final Paint paintBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path pathClip = new Path();

	public PersonalPortraitView(Context context) {
		super(context);
		Init();
	}

	public PersonalPortraitView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init();
	}

	private void Init() {
		setScaleType(ScaleType.CENTER_CROP);
		paintBorder.setStyle(Paint.Style.STROKE);
		paintBorder.setColor(Color.WHITE);
		// 2 dp converted to pixels for the display density.
		paintBorder.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		// Sets the default only when the layout gave no image, so a src from XML is kept.
		if (getDrawable() == null)
			setImageResource(R.mipmap.ico);
	}

	public void setBorderColor(int color) {
		paintBorder.setColor(color);
		invalidate();
	}

	/**
	 * @param strPortrait 本地文件路径或 http(s) 地址；null 或空显示默认头像
	 */
	public void LoadPersonalPortrait(String strPortrait) {
		if (strPortrait == null || strPortrait.isEmpty()) {
			setImageResource(R.mipmap.ico);
		} else if (strPortrait.startsWith("http://") || strPortrait.startsWith("https://")) {
			ImageLoaderUtils.display(getContext(), this, strPortrait, R.mipmap.ico, R.mipmap.ico);
		} else {
			// decodeFile returns null for a missing or undecodable file, which the next line turns
			// into the default image.
			Bitmap bitmap = BitmapFactory.decodeFile(strPortrait);
			if (bitmap == null)
				setImageResource(R.mipmap.ico);
			else
				setImageBitmap(bitmap);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2.0f;
		float cy = getHeight() / 2.0f;
		float fBorder = paintBorder.getStrokeWidth();
		// The stroke is centred on the circle, so half its width is taken off the radius to keep
		// it inside the view: a 100 px view at density 2 has a 4 px stroke, radius 48, and the
		// ring spans 46 to 50.
		float fRadius = Math.min(cx, cy) - fBorder / 2;

		// 只画圆内的部分
		canvas.save();
		pathClip.reset();
		pathClip.addCircle(cx, cy, fRadius, Path.Direction.CW);
		canvas.clipPath(pathClip);
		// The border is drawn after restore, so it is not clipped and covers the cut edge of the
		// image.
		super.onDraw(canvas);
		canvas.restore();

		canvas.drawCircle(cx, cy, fRadius, paintBorder);
	}
}
