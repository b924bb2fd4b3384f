/*
 * Renders Android views into bitmaps and writes bitmaps out as PNG files. takeScreenShot draws the
 * window's decor view through its drawing cache and crops off the status bar strip.
 * getScrollViewBitmap and getListViewBitmap size a bitmap to the summed height of the container's
 * children and draw the container into it; the ScrollView variant first stamps a centered
 * watermark text once per page. savePic and getListViewBitmap write PNG output, and the static
 * methods share no state.
 */
package com.example.seh.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CaptureScreen {
	private static String TAG = "Listview and ScrollView item 截图:";
	
    /**
     * 获取指定Activity的截屏
     */
    public static Bitmap takeScreenShot(Activity activity){
        //View是你需要截图的View
        View view = activity.getWindow().getDecorView();
        // The drawing cache has to be enabled and built before getDrawingCache can return a bitmap
        // of the whole decor view, status bar area included.
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap b1 = view.getDrawingCache();

        //获取状态栏高度
        Rect frame = new Rect();
        // The top of the visible display frame is where app content starts, so it serves as the
        // status bar height to crop away.
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        System.out.println(statusBarHeight);

        //获取屏幕长和高
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        int height = activity.getWindowManager().getDefaultDisplay().getHeight();
        //去掉状态栏
        Bitmap b = Bitmap.createBitmap(b1, 0, statusBarHeight, width, height - statusBarHeight);
        // The cache is released only after the cropped bitmap has been created from it.
        view.destroyDrawingCache();
        return b;
    }
    
    /**
     * 保存到png文件
     */
    public static boolean savePic(Bitmap b,String strFileName){
        // Returns the result of compress on success, and false when the file cannot be opened or
        // writing fails.
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(strFileName);
            // PNG is lossless, so the quality value 90 does not change the output.
            boolean bResult = b.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.flush();
            fos.close();
            return bResult;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
        	e.printStackTrace();
            try {
                fos.close();
            } catch (IOException e1) {
            }
        }
        return false;
    }

    /**
     * nPageHeight must be positive because it divides the total height. The bitmap height is the
     * sum of the direct children's heights, so the capture covers the scrolled content rather than
     * only the visible window.
     */
    public static Bitmap getScrollViewBitmap(ScrollView scrollView, int nPageHeight) {
        int h = 0;
        Bitmap bitmap;
        for (int i = 0; i < scrollView.getChildCount(); i++) {
            h += scrollView.getChildAt(i).getHeight();
        }
        bitmap = Bitmap.createBitmap(scrollView.getWidth(),h, Bitmap.Config.ARGB_8888);
        Canvas cas = new Canvas(bitmap);//画布
        cas.drawColor(Color.WHITE);
        Paint p = new Paint();
        Typeface font = Typeface.create("宋体", Typeface.BOLD);

        p.setColor(Color.rgb(200, 200, 200));
        p.setTypeface(font);
        int cxTopic = bitmap.getWidth() - 40;
        int cxFont = 200;
        // Tries text sizes 200, 180, ..., 20 and stops at the first whose text width is below the
        // bitmap width minus 40; if none fits, the size stays at 20.
        for (int i = 0; i < 10; i++) {
            p.setTextSize(cxFont - 20 * i);
            float textWidth = p.measureText("软考助手");
            if (textWidth < cxTopic) {
                break;
            }
        }
        final float font_w = p.measureText("软考助手");
        // 每页中间绘制水印文字
        int nPages = (h + nPageHeight - 1) / nPageHeight;
        for (int i = 0; i < nPages; i++) {
            int nPageBottomY = (i + 1)*nPageHeight;
            int top = 0;
            // A partial last page centers the text in its remaining height: for i=2, h=2500 and a
            // page height of 1000, top = 2000 + 500/2 = 2250; full pages use their midpoint, e.g.
            // 1500 for i=1. The value is used as the text baseline.
            if (nPageBottomY > h) {
                top = nPageHeight * i + (h - nPageHeight * i) / 2;
            } else {
                top = nPageHeight / 2 + nPageHeight * i;
            }
            cas.drawText("软考助手", bitmap.getWidth()/2 - font_w/2, top, p);
        }
        // The view is drawn after the background and watermark, so it paints over them.
        scrollView.draw(cas);
        return bitmap;
    }


    /*
     * 长列表图片截屏
     */
    public static Bitmap getListViewBitmap(ListView listView, String pathName) {
        // ListView children are only the rows currently laid out, so the height and the capture
        // cover those rows.
        int h = 0;
        for (int i = 0; i < listView.getChildCount(); i++) {
            h += listView.getChildAt(i).getHeight();
        }
        Bitmap bitmap = Bitmap.createBitmap(listView.getWidth(),h, Bitmap.Config.ARGB_8888);
        Canvas cas = new Canvas(bitmap);
        listView.draw(cas);


        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(pathName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // The bitmap is returned whether or not the file could be opened or written.
        if(null != fos) {
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
            } catch (IOException e) {
            }
        }

        return bitmap;
    }
}
