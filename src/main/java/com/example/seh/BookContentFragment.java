/*
 * Shows one catalog entry of a book as local HTML in a WebView, keeps the reading position, and
 * lets the reader tap images to open them in another screen. onCreateView sets up the WebView and
 * a hint overlay, applies the view-model colors, then calls LoadHtml. LoadHtml downloads the
 * entry's zip on a background thread when it is missing; the handler then runs ShowHtml, which
 * unzips the archive, reads index.html and loads it. When the page finishes, an injected script
 * routes image taps to JavascriptInterface, and the handler scrolls back to the stored offset.
 */
package com.example.seh;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.seh.common.CommonBase;
import com.example.seh.controller.BookController;
import com.example.seh.entity.BookCatalogData;
import com.example.seh.net.MsgDefine;
import com.example.seh.utils.ConfigLocal;
import com.example.seh.utils.ManageBookInfo;
import com.example.seh.utils.SehHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import net.lingala.zip4j.exception.ZipException;

public class BookContentFragment extends Fragment {
	/**
	 * Static and shared by every instance; setController must run before any view is created,
	 * because onCreateView reads the catalog entry from it.
	 */
	private static BookController bookController = null;
	public static void setController(BookController controller) {
		bookController = controller;
	}
	
	private static final String KEY_POSITION = "BookContentFragment:POSITION";
	private BookCatalogData mBookCatalog = null;
	private LinearLayout layoutHintView = null;	
	/**
	 * Set true only in ShowHtml, once content reaches the WebView, so SaveCatalogInfo leaves
	 * progress alone when only a hint was shown.
	 */
	private boolean bShowBookContent = false;
	private Activity context = null;
	private WebView mWebView = null;
	
	/**
	 * Stays -1 when the no-argument constructor is used, until saved state supplies the real
	 * index.
	 */
	private int mPosition = -1;
	/**
	 * CSS block from LoadViewModel that ShowHtml appends to the page; null means no extra styling.
	 */
	private String strHtmlStyle = null;
	
	public BookContentFragment() {
	}
	
	public BookContentFragment(int nPosition) {
		mPosition = nPosition;
	}
	
	/**
	 * Storing the position lets a recreated fragment, built with the no-argument constructor, find
	 * its catalog entry again in onCreateView.
	 */
	@Override  
    public void onSaveInstanceState(Bundle outState) {  
        super.onSaveInstanceState(outState);  
        outState.putInt(KEY_POSITION, mPosition);  
    }  

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The controller's context is preferred, and the hosting activity is the fallback when no
		// controller context is available.
		if(context == null && bookController != null) {
			context = bookController.getContext();
		}
		if(context == null) {
			context = getActivity();
		}
		if (savedInstanceState != null){  
            mPosition = savedInstanceState.getInt(KEY_POSITION);  
        }
		mBookCatalog = bookController.GetBookCatalog(mPosition);
		
    	View view = LayoutInflater.from(context).inflate(R.layout.layout_webview, null);
    	if(view == null) {
    		return null;
    	}
    	layoutHintView = view.findViewById(R.id.hintinfo);
    	
		mWebView = view.findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        
        //允许页面内部使用存储功能
        mWebView.getSettings().setDomStorageEnabled(true);
        String cacheDirPath = context.getCacheDir().getAbsolutePath();
        mWebView.getSettings().setAppCachePath(cacheDirPath);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAppCacheEnabled(true);
        
        //开启访问缩放功能
        mWebView.getSettings().setSupportZoom(true);
        // A negative increment gives 75 percent text zoom and a positive one gives 125 percent;
        // zero leaves the WebView default.
        if(ConfigLocal.getInstance(context).nFontSizeIncrement < 0) {
        	mWebView.getSettings().setTextZoom(75);            
        }
        else if(ConfigLocal.getInstance(context).nFontSizeIncrement > 0) {
        	mWebView.getSettings().setTextZoom(125);
        }
        
    	// The refresh layout becomes the hint content; both it and the hint container retry
    	// LoadHtml when tapped.
    	mHintView = null;
    	View hintView = LayoutInflater.from(context).inflate(R.layout.layout_refurbish, null);
    	if(hintView != null) {
    		mHintView = hintView;
    		mHintErrorView = mHintView.findViewById(R.id.exam_hint_error);
    		mHintBlankView = mHintView.findViewById(R.id.exam_hint_blank);
    		mHintView.setOnClickListener(getHintClick());
    		layoutHintView.setOnClickListener(getHintClick());
    	}
    	
    	// Runs before LoadHtml so strHtmlStyle and the hint colors are ready before any content or
    	// hint is shown.
    	LoadViewModel();
    	
        // The name must match window.imagelistner in the script that addImageClickListner injects.
        mWebView.addJavascriptInterface(new JavascriptInterface(context), "imagelistner");
        mWebView.setWebViewClient(getWebViewClient());
        
        LoadHtml();
        
        return view;
	}
	
	private WebViewClient getWebViewClient() {
		return new WebViewClient(){
        	@Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
        		view.getSettings().setJavaScriptEnabled(true);
                super.onPageStarted(view, url, favicon);
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
            	view.getSettings().setJavaScriptEnabled(true);
                super.onPageFinished(view, url);
                // Images exist only after the page finishes loading, so the click hooks are
                // injected here, and the hint overlay is hidden only now.
                addImageClickListner();
                
                layoutHintView.setVisibility(View.GONE);

                // The 200 ms delay gives layout time to settle before the handler scrolls to the
                // stored offset.
                mHandler.sendEmptyMessageDelayed(MsgDefine.MSG_Refurbish, 200);
            }
            
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any load or HTTP error hides the WebView and shows a network-settings toast.
                mWebView.setVisibility(View.INVISIBLE);
                
                Toast.makeText(context, "请检查您的网络设置", Toast.LENGTH_SHORT).show();
            }
            
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            	mWebView.setVisibility(View.INVISIBLE);
            	Toast.makeText(context, "请检查您的网络设置", Toast.LENGTH_SHORT).show();
            }
        };		
	}
	
	private TextView mHintErrorView = null;
	private TextView mHintBlankView = null;
	private View mHintView = null;
	
	/**
	 * Cases 1 to 3 each set a background color resource on the WebView and hint view and build a
	 * CSS block that colors p, h3, h4 and table text; case 2 also recolors the hint texts, and any
	 * other value clears the style.
	 */
	private void LoadViewModel() {
		switch(ConfigLocal.getInstance(context).nViewModel) {
    	case 1:
    		mWebView.setBackgroundColor(getResources().getColor(R.color.color_viewmodel_sun_background));
    		if(mHintView != null) 
    			mHintView.setBackgroundColor(getResources().getColor(R.color.color_viewmodel_sun_background));
			
			strHtmlStyle = "<style type='text/css'>p {color:#757575}";  
			strHtmlStyle += "h3 {color:#757575;}";  
			strHtmlStyle += "h4 {color:#757575;}";  
			strHtmlStyle += "table {color:#757575;}";  
			strHtmlStyle += "</style>";  
    		break;
    	case 2:
    		mWebView.setBackgroundColor(getResources().getColor(R.color.color_viewmodel_moon_background));
    		if(mHintView != null) 
    			mHintView.setBackgroundColor(getResources().getColor(R.color.color_viewmodel_moon_background));
    		if(mHintErrorView != null)
    			mHintErrorView.setTextColor(getResources().getColor(R.color.color_viewmodel_moon_text));
    		if(mHintBlankView != null)
    			mHintBlankView.setTextColor(getResources().getColor(R.color.color_viewmodel_moon_text));
    		
			strHtmlStyle = "<style type='text/css'>p {color:#6A7580}";  
			strHtmlStyle += "h3 {color:#6A7580;}";  
			strHtmlStyle += "h4 {color:#6A7580;}";  
			strHtmlStyle += "table {color:#6A7580;}";  
			strHtmlStyle += "</style>";   
    		break;
    	case 3:
    		mWebView.setBackgroundColor(getResources().getColor(R.color.color_viewmodel_eye_background));
    		if(mHintView != null) 
    			mHintView.setBackgroundColor(getResources().getColor(R.color.color_viewmodel_eye_background));
			
			strHtmlStyle = "<style type='text/css'>p {color:#757575}";  
			strHtmlStyle += "h3 {color:#757575;}";  
			strHtmlStyle += "h4 {color:#757575;}";  
			strHtmlStyle += "table {color:#757575;}";  
			strHtmlStyle += "</style>";  
    		break;
		default:
			strHtmlStyle = null;
    		break;
    	}
	}
	
	public boolean SaveCatalogInfo(int nBookId) {
		if(mBookCatalog == null) return false;

		// Progress is the bottom edge of the visible area over the scaled content height, e.g.
		// content 1000 at scale 1.5 gives 1500, height 500 plus scroll 250 gives 750, so progress
		// is 50.
		float nContentHeight = mWebView.getContentHeight() * mWebView.getScale();
		float nCurHeight = mWebView.getHeight() + mWebView.getScrollY();
		if(bShowBookContent && nContentHeight > 0) {
			mBookCatalog.nProgress = (int)(nCurHeight*100/nContentHeight);
		}

		// The raw scroll offset, this book's catalog index, the progress and a read flag are all
		// written in one commit.
		SharedPreferences.Editor shEditor = ManageBookInfo.getInstance().getEditor();
		shEditor.putString("bookcatalog_"+mBookCatalog.id+"_posY", String.valueOf(mWebView.getScrollY()));
		shEditor.putInt("book_"+nBookId+"_catalogindex", mPosition);
		shEditor.putInt("book_"+mBookCatalog.id+"_progress", mBookCatalog.nProgress);
		mBookCatalog.bRead = true;
		shEditor.putBoolean("book_"+mBookCatalog.id+"_read", true);		
		shEditor.commit();
		
		return true;
	}	
	
	private boolean LoadHtml() {
		if(mBookCatalog == null) return false;
		
		// A zip file at this path means the download has already happened, so ShowHtml can run at
		// once.
		String strLocalHtml = context.getFilesDir().getPath()+"/bookcatalog_"+mBookCatalog.id+".zip";
		if(!CommonBase.fileIsExists(strLocalHtml)) {
			ShowHintInfo("正在下载数据……", true);
			// The download runs off the UI thread; nStatus becomes 1 on failure or 2 on success,
			// and in both cases the handler is told so ShowHtml runs back on the handler's thread.
			new Thread(){
				@Override
				public void run() {
					if(mBookCatalog == null) return ;
					
					String strLocalHtml = context.getFilesDir().getPath()+"/bookcatalog_"+mBookCatalog.id+".zip";
					if(!CommonBase.DownloadFile(mBookCatalog.strURL, strLocalHtml, mBookCatalog.nFileSize)) {
						mBookCatalog.nStatus = 1;
					} else {
						mBookCatalog.nStatus = 2;
					}
					mHandler.sendEmptyMessage(MsgDefine.MSG_DownloadBookDone);
				};
			}.start();
			return true;
		}

		ShowHtml();
		
		return true;
	}
	
	/**
	 * Replaces the hint container's children with the refresh view and hides the WebView; the
	 * blank view is hidden only when bShowErrorText is true.
	 */
	private void ShowHintInfo(String strInfo, boolean bShowErrorText) {
		layoutHintView.setVisibility(View.VISIBLE);
		layoutHintView.removeAllViews();
		if(mHintErrorView != null) {
			mHintErrorView.setText(strInfo);
		}
		if(mHintBlankView != null && bShowErrorText) {
			mHintBlankView.setVisibility(View.GONE);
		}
		if(mHintView != null) {
			// The -1 arguments are MATCH_PARENT for width and height.
			layoutHintView.addView(mHintView, -1, -1);			
		}
		mWebView.setVisibility(View.GONE);
	}
	
	private View.OnClickListener getHintClick() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoadHtml();
			}
		};
	}
	
	private void ShowHtml() {
		String strContent = null;
		if(mBookCatalog == null) {
			ShowHintInfo("获取图书信息失败，请返回重新加载", true);
			return ;
		}		
		
		String strLocalHtmlFolder = context.getFilesDir().getPath()+"/bookcatalog_"+mBookCatalog.id;
		// An existing folder is reused; otherwise the downloaded zip is extracted, and the archive
		// password is the MD5 of the entry's strUnpw.
		if(!CommonBase.fileIsExists(strLocalHtmlFolder)) {
			String strLocalZip = strLocalHtmlFolder+".zip";
			if(!CommonBase.fileIsExists(strLocalZip)) {
				ShowHintInfo("下载电子书籍失败", false);
				return ;
			}
	
			try {
				String strMd5Zip = CommonBase.getMD5(mBookCatalog.strUnpw);
				CommonBase.unzip(strLocalZip, strLocalHtmlFolder, strMd5Zip);
			} catch (ZipException e) {
				e.printStackTrace();
				// 删除解压了一部分的目录，下次重新解压
				CommonBase.DeleteDir(new File(strLocalHtmlFolder));
			}
		}

		FileInputStream fis = null;
		try {
			// The whole index.html is read into one buffer sized by available() and decoded as
			// UTF-8; any failure leaves strContent null.
			File file = new File(strLocalHtmlFolder+"/index.html");
			fis = new FileInputStream(file);
			byte[] rspByte = new byte[fis.available()];
			fis.read(rspByte);
			fis.close();
			strContent = new String(rspByte, "UTF-8");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// 返回的Html文件内容
		if(strContent == null) {
			ShowHintInfo("加载图书失败，请返回重新加载", true);
			return ;
		}

		// The loading hint stays over the page until onPageFinished hides it, while the WebView is
		// made visible again just below.
		ShowHintInfo("正在加载数据……", true);

		bShowBookContent = true;
		mWebView.setVisibility(View.VISIBLE);
		if (strHtmlStyle != null) {  
			strContent += strHtmlStyle;  
		}		
		// The base URL points at the unzipped folder so relative images and styles in index.html
		// resolve to local files.
		mWebView.loadDataWithBaseURL("file://" + strLocalHtmlFolder+"/", strContent, "text/html", "utf-8", null);
	}

	private void addImageClickListner() {
        // Gives every img element an onclick that passes its src to the Java openImage method.
        mWebView.loadUrl("javascript:(function(){" +
                "var objs = document.getElementsByTagName(\"img\"); " +
                "for(var i=0;i<objs.length;i++)  " +
                "{" +
                "    objs[i].onclick=function()  " +
                "    {  " +
                "          window.imagelistner.openImage(this.src);  " +
                "    }  " +
                "}" +
                "})()");
	}

	/**
	 * Methods marked with the JavascriptInterface annotation can be called from page script
	 * through the name registered in onCreateView.
	 */
	public class JavascriptInterface {
        private Context context;
        public JavascriptInterface(Context context) {
            this.context = context;
        }

		@android.webkit.JavascriptInterface
        public void openImage(String imagePath) {
            System.out.println(imagePath);
            Intent intent = new Intent();
            intent.putExtra("image", imagePath);
            intent.setClass(context, ShowWebImageActivity.class);
            context.startActivity(intent);
            System.out.println(imagePath);
        }
    }
   
	/**
	 * Receives the download-done message from the worker thread and the delayed scroll message
	 * from onPageFinished; every other message goes to SehHandler.
	 */
	private Handler mHandler = new SehHandler() {
        @Override
        public void handleMessage(Message msg) {  
        	switch(msg.what) {
            case MsgDefine.MSG_DownloadBookDone:
            	ShowHtml();
                break;
            case MsgDefine.MSG_Refurbish:
        		if(mBookCatalog == null) return ;
        		int nPos = ManageBookInfo.getInstance().getBookCatalogPosY(mBookCatalog.id);
        		// A stored offset of zero or less means there is nothing to restore, so the page
        		// stays at the top.
        		if(nPos <= 0) return ;
        		// 加载完毕后让webview自动滚动到指定的位置
        		mWebView.scrollTo(0, nPos);        		
                break;
            default:
            	super.handleMessage(context, msg);
                break;
        	}            
        }  
	};        
}
