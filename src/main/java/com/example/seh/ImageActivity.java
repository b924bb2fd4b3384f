/*
 * Shows a cached image in a zoomable view and closes on a click or single tap; the file name comes
 * from the "path" extra or, after recreation, from saved state.
 */
package com.example.seh;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import com.example.seh.widget.MatrixImageView;

public class ImageActivity extends BaseActivity {

	String imgPath = null;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keeps the path so a recreated activity reloads the same file without the intent.
		outState.putString("ImageActivity:IMAGEPATH", imgPath);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_image); 

		if(savedInstanceState != null){
			imgPath = savedInstanceState.getString("ImageActivity:IMAGEPATH");
		}else{
			imgPath = getIntent().getExtras().getString("path");
		}
		
		// The path is relative to the app cache directory; if decoding yields no bitmap the
		// activity finishes at once.
		Bitmap bitmap = BitmapFactory.decodeFile(getCacheDir()+"/"+imgPath, null);
		if(bitmap == null){
			finish();
			return;
		}
		
		MatrixImageView mss = findViewById(R.id.scale_image);
		mss.setOnClickListener(getImageViewClickListener());
		mss.setOnSingleTapListener(getImageViewSingleTapListener());
		mss.setImageBitmap(bitmap);
	}

	View.OnClickListener getImageViewClickListener(){
		return new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		};
	}

	MatrixImageView.OnSingleTapListener getImageViewSingleTapListener(){
		return new MatrixImageView.OnSingleTapListener(){
			@Override
			public void onSingleTap() {
				finish();
			}
		};
	}
}
