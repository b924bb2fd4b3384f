/*
 * Draws an image loaded from a file path into a radio button, after the left compound padding and
 * centred vertically. The four-argument constructor calls LoadImage: while the file is absent a
 * placeholder is drawn and a handler polls for it. Once the file exists it is decoded and its
 * background colour is made fully transparent. onDraw then scales it once into imageResize and
 * resizes the button to fit. Attaching and detaching the view resume and stop the polling.
 */
package com.example.seh.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.widget.RadioButton;

import com.example.seh.R;
import com.example.seh.common.CommonBase;
import com.example.seh.net.MsgDefine;

public class ImageRadioButton extends RadioButton
{
	/**
	 * Scaled copy of image made by onDraw; LoadImage sets it to null so the next draw rebuilds it
	 * from the new image.
	 */
	private Bitmap		imageResize		= null;
	private Bitmap		image			= null;
	/**
	 * Placeholder shown while the file is missing; while it is non-null, polling is active, which
	 * onAttachedToWindow checks.
	 */
	private Bitmap		imageWait		= null;
	/**
	 * Shown when the file exists but decoding or the transparency pass yields null.
	 */
	private Bitmap		imageFail		= null;
	private String		imagePath		= null;
	private boolean		bSetHeight		= true;
	private float		fImageScaleX	= 0.0f;
	/**
	 * Multiplies the image height when onDraw decides whether the button must grow; zero or less
	 * leaves it unchanged.
	 */
	private float		fImageScaleY	= 0.0f;

	private Context		mContext		= null;

	public ImageRadioButton(Context context)
	{
		super(context);
	}

	public ImageRadioButton(Context context, String imagePathOrName, float scaleX, float scaleY)
	{
		super(context);
		mContext = context;
		fImageScaleX = scaleX;
		fImageScaleY = scaleY;
		imagePath = imagePathOrName;
		// Field initializers, mHandler included, run before this body, so LoadImage can already
		// queue messages.
		LoadImage();
	}

	/**
	 * 得到图片的透明效果
	 * @param bitmap 原bitMap
	 * @param alpha 透明级别(0~100)
	 * @param zeroColor RGB风格的颜色(为-1时取左上角像素的颜色)
	 * @param colorT 颜色容差
	 * @return 处理过后的实例
	 */
	public Bitmap getTransparentBitmap(Bitmap bitmap, int alpha, int zeroColor, int colorT) {
		if (bitmap == null) {
			return null;
		}
		int nPix = bitmap.getWidth() * bitmap.getHeight();
		int[] pixels = new int[nPix];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		if (zeroColor == -1) {
			// With -1 the key colour is the top-left pixel with its alpha byte dropped.
			zeroColor = pixels[0] & 0xffffff;
		}
		int cBegin = 0, cEnd = 0;
		int r = (zeroColor >> 16) & 0xff;
		int g = (zeroColor >> 8) & 0xff;
		int b = zeroColor & 0xff;
		// Range is built per channel and each channel is compared on its own, so the test is a
		// per-channel box; e.g. colour 0x808080 with tolerance 5 gives 0x7B7B7B to 0x858585.
		cBegin = getColorValue(r - colorT, 16) | getColorValue(g - colorT, 8) | getColorValue(b - colorT, 0);
		cEnd = getColorValue(r + colorT, 16) | getColorValue(g + colorT, 8) | getColorValue(b + colorT, 0);
		// alpha is a 0 to 100 percentage: 50 gives 127, and the 0 passed by LoadImage makes
		// matching pixels fully transparent.
		int nAlpha = (alpha * 255) / 100;
		for (int i = 0; i < nPix; i++) {
			int c = pixels[i] & 0xffffff;
			if ((cBegin & 0xff0000) <= (c & 0xff0000) && (c & 0xff0000) <= (cEnd & 0xff0000)
					&& (cBegin & 0xff00) <= (c & 0xff00) && (c & 0xff00) <= (cEnd & 0xff00)
					&& (cBegin & 0xff) <= (c & 0xff) && (c & 0xff) <= (cEnd & 0xff)) {
				// Keeps the RGB of a matching pixel and replaces only its alpha byte; other pixels
				// keep their original alpha.
				pixels[i] = pixels[i] & 0xffffff | (nAlpha << 24);
			}
		}
		return Bitmap.createBitmap(pixels, bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
	}

	// 如果没有图片则动态加载
	private boolean LoadImage()
	{
		if (!CommonBase.fileIsExists(imagePath)) {
			if (imageWait == null)
				imageWait = BitmapFactory.decodeResource(this.getResources(), R.mipmap.img_load);
			// Polls every 100 ms until the file exists; each failed load queues the next message
			// through the handler. Polling pauses while the button is off the screen.
			mHandler.sendEmptyMessageDelayed(MsgDefine.MSG_Timer, 100);
			return false;
		} else {
			if (imageWait != null) {
				imageWait.recycle();
				imageWait = null;
			}
			// decodeFile gives null for an unreadable file, and getTransparentBitmap passes that
			// null on, which selects the failure image.
			image = BitmapFactory.decodeFile(imagePath);
			// 处理此图片的背景色
			image = getTransparentBitmap(image, 0, -1, 5);
			if (image == null) {
				if (imageFail == null) {
					imageFail = BitmapFactory.decodeResource(this.getResources(), R.mipmap.img_fail);
				}
			} else if (imageFail != null) {
				imageFail.recycle();
				imageFail = null;
			}
			imageResize = null;
			return true;
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// Priority is placeholder, then failure image, then the loaded image; each is drawn on top
		// of the button's own content.
		if (imageWait != null) {
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			int imgStartX = getCompoundPaddingLeft();
			int imgStartY = (this.getHeight() - imageWait.getHeight()) / 2;
			canvas.drawBitmap(imageWait, imgStartX, imgStartY, paint);
		} else if (imageFail != null) {
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			int imgStartX = getCompoundPaddingLeft();
			int imgStartY = (this.getHeight() - imageFail.getHeight()) / 2;
			canvas.drawBitmap(imageFail, imgStartX, imgStartY, paint);
		} else if (image != null) {
			if (imageResize == null) {
				int nImageHeight = image.getHeight();
				int nHeight = this.getHeight();
				if (fImageScaleY > 0.0f) {
					nImageHeight = (int) (nImageHeight * fImageScaleY);
				}
				if (nHeight < nImageHeight) {
					nHeight = nImageHeight + 10;
				}
				float maxHeight = nHeight - 10;// 这里表示图片距离边界的间距
				float maxWidth = getWidth() - getCompoundPaddingLeft() - 20;
				
				// 高度最多放大到原图的4倍
				if (maxHeight / image.getHeight() >4.0f){
					maxHeight = image.getHeight()*4; 
				}
				// Example: a 100x50 image in a 300 px high button with no scale gives maxHeight
				// 290, capped to 200 since 290/50 exceeds 4, so realWidth is 400; if maxWidth is
				// at least 400 the size stays 400x200, otherwise width is clamped and height
				// follows the aspect ratio.
				float realWidth = image.getWidth() * maxHeight / image.getHeight();
				float realHeight = maxHeight;
				if (realWidth > maxWidth) {
					realWidth = maxWidth;
					realHeight = (maxWidth * image.getHeight()) / image.getWidth();
				}
				// The button becomes 10 px taller than the image but never under 200 px; since
				// imageResize is set below, the redraw after this resize reuses it instead of
				// recomputing.
				int mh = (int)realHeight+10;
				if(mh<200)
					mh = 200;
				this.setHeight(mh);
				float scaledWidth = realWidth / image.getWidth();
				float scaledHeight = realHeight / image.getHeight();
				// Height is zero when, for example, maxWidth is 0, which clamps both sizes to 0;
				// the unscaled image is drawn then.
				if(scaledHeight == 0){
					imageResize = image;
				}else{
					Matrix matrix = new Matrix();
					matrix.postScale(scaledWidth, scaledHeight);
					imageResize = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
				}
			}
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			int imgStartX = getCompoundPaddingLeft();
			int imgStartY = (this.getHeight() - imageResize.getHeight()) / 2;
			canvas.drawBitmap(imageResize, imgStartX, imgStartY, paint);
		}
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Resumes polling only while the placeholder is shown, and hasMessages keeps a second
		// timer chain from starting when one is already queued.
		if (imageWait != null && !mHandler.hasMessages(MsgDefine.MSG_Timer)) {
			mHandler.sendEmptyMessageDelayed(MsgDefine.MSG_Timer, 100);
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// Dropping the pending timer means LoadImage is not called while the view is detached.
		mHandler.removeMessages(MsgDefine.MSG_Timer);
		super.onDetachedFromWindow();
	}

	private static int getColorValue(int v, int bit)
	{
		// Clamps a channel to 0 to 255 and shifts it into place: getColorValue(-3, 8) is 0 and
		// getColorValue(260, 16) is 0xff0000.
		if (v > 255) {
			return 0xff << bit;
		} else if (v < 0) {
			return 0;
		} else {
			return (v & 0xff) << bit;
		}
	}

	/**
	 * Built with the no-argument constructor, so it runs on the Looper of the thread that creates
	 * the view; a successful load ends polling and requests a redraw, while a failed one has
	 * already queued the next tick.
	 */
	private Handler	mHandler	= new Handler()
								{
									@Override
									public void handleMessage(Message msg)
									{
										if (msg.what == MsgDefine.MSG_Timer) {
											if (LoadImage()) {
												postInvalidate();
											}
										}
									}
								};
}
