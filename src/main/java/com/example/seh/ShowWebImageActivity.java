/*
 * Shows one web image full screen in a zoom-enabled PhotoView and closes on a tap. The URL comes
 * from the "image" extra on the first launch and from the saved state after recreation.
 */
package com.example.seh;

import android.os.Bundle;
import android.view.View;

import com.bm.library.PhotoView;
import com.example.seh.utils.ImageLoaderUtils;

public class ShowWebImageActivity extends BaseActivity {
    private String imageUrl = null;
    private PhotoView imageView = null;

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // The URL is saved so a recreated activity can reload the same image without its intent.
        outState.putString("ShowWebImageActivity:imageURL", imageUrl);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showwebimage);

        // A saved state takes precedence over the intent extra.
        if (savedInstanceState != null) {
            imageUrl = savedInstanceState.getString("ShowWebImageActivity:imageURL");
        }
        else {
            imageUrl = getIntent().getStringExtra("image");
        }

        imageView = findViewById(R.id.show_webimage_imageview);
        imageView.enable();
        ImageLoaderUtils.displayWhole(this, imageView, imageUrl);
        imageView.setOnClickListener(getImageViewClickListener());
    }


    View.OnClickListener getImageViewClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
    }
}
