/*
 * Thin static helpers that load an image path into an ImageView through Glide. Two variants
 * request an 80% thumbnail, and one of those adds placeholder and error drawables. displayWhole
 * loads the image alone.
 */
package com.example.seh.utils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class ImageLoaderUtils {

	//加载图片
	public static void display(Context context,ImageView img,String path){
		// A null view fails here with IllegalArgumentException before any Glide request starts.
		if (img==null){
			throw new IllegalArgumentException("argument error");
		}
		// thumbnail(0.8f) loads a copy at 80% of the target size first.
		Glide.with(context)
				.load(path)
				.thumbnail(0.8f)
				.into(img);
	}

	//加载图片，带占位图和错误图
	public static void display(Context context,ImageView img,String path,int placeholderResId,
							   int errorResId){
		if (img==null){
			throw new IllegalArgumentException("argument error");
		}
		// The two int arguments are Glide's placeholder and error drawables, as resource ids.
		Glide.with(context)
				.load(path)
				.thumbnail(0.8f)
				.placeholder(placeholderResId)
				.error(errorResId)
				.crossFade()
				.fitCenter()
				.into(img);
	}

	//加载完整图片，不使用缩略图
	public static void displayWhole(Context context,ImageView img,String path){
		if (img==null){
			throw new IllegalArgumentException("argument error");
		}
		Glide.with(context)
				.load(path)
				.into(img);
	}
}
