// Stand-in for the PhotoView library's com.bm.library.PhotoView: the app's own zoom view, widget.MatrixImageView,
// does the work (the picture fitted to the view, pinch to zoom, drag; a single tap reaches the OnClickListener).
package com.bm.library;

import android.content.Context;
import android.util.AttributeSet;

import com.example.seh.widget.MatrixImageView;

public class PhotoView extends MatrixImageView {

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// 手势缩放、拖动: MatrixImageView 始终开启
	public void enable() {
	}
}
