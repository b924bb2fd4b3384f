/*
 * Configures a WebView, loads a page into it, and lets the user open an image from the page in
 * ShowWebImageActivity. LoadURL applies the settings and registers a Java object under the name
 * "imagelistner". When the optional WebViewClient is set, it injects a script after each finished
 * page. The script gives every img element a click handler that calls that object's openImage with
 * the image source. A load error, or an HTTP error on the main page, hides the view and shows a
 * toast.
 */
package com.example.seh.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.example.seh.ShowWebImageActivity;
import com.example.seh.utils.ConfigLocal;

public class LoadHtml {

	private WebView mWebView = null;
	private Context mContext = null;
	
	
	public LoadHtml(Context context, WebView webView) {
		mWebView = webView;
		mContext = context;
	}
	
	/**
	 * Always returns true. The settings are applied on every call before loadUrl, so they take
	 * effect for the page being loaded. When isSetWebViewClient is false, the image click script
	 * is never injected.
	 */
	public boolean LoadURL(String url, boolean isSetWebViewClient)
	{
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setBlockNetworkImage(false);
		mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
		
		// Mixed-content mode exists only from API 21, hence the version check.
		if (Build.VERSION.SDK_INT >= 21) {
			mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		

        mWebView.getSettings().setDomStorageEnabled(true);									//设置DomStorage 存储
        
        
		String appCacheDir = mContext.getCacheDir().getAbsolutePath();
        mWebView.getSettings().setAppCachePath(appCacheDir);								//设置应用的缓存路径
        mWebView.getSettings().setAllowFileAccess(true);  									//可以读取文件缓存
        mWebView.getSettings().setAppCacheEnabled(true);      								//启用或禁用应用缓存
        

        
		
        // Only the sign of the increment matters. For example, -2 and -1 both give 75%, any
        // positive value gives 125%, and 0 leaves the WebView's default zoom untouched.
        if( ConfigLocal.getInstance(mContext).nFontSizeIncrement < 0 ) {
        	mWebView.getSettings().setTextZoom(75);
        } else if( ConfigLocal.getInstance(mContext).nFontSizeIncrement > 0 ) {
        	mWebView.getSettings().setTextZoom(125);
        }
		
		// This name must match window.imagelistner in the injected script, or image clicks reach
		// nothing.
		mWebView.addJavascriptInterface(new JavascriptInterface(mContext), "imagelistner");  
		
		if (isSetWebViewClient) {  
			mWebView.setWebViewClient(getWebViewClient());
		}
		mWebView.loadUrl(url);
		
		return true;
	}
	
	private WebViewClient getWebViewClient() 
	{
		return new WebViewClient() {  
			
	        @Override  
	        public void onPageStarted(WebView view, String url, Bitmap favicon) {  
	        	view.getSettings().setJavaScriptEnabled(true);  
	            super.onPageStarted(view, url, favicon);  
	        }  
	
	        @Override  
	        public void onPageFinished(WebView view, String url) {  
	            view.getSettings().setJavaScriptEnabled(true);  
	            super.onPageFinished(view, url);  
	            // html加载完成之后，添加监听图片的点击js函数
	            addImageClickListner();
	        }  
	        
	        @Override
	        public void onReceivedError(WebView view,
	                int errorCode,
	                String description,
	                String failingUrl) {

	        	// Hides the view after any error reported through this callback; nothing in this
	        	// class makes it visible again.
	        	mWebView.setVisibility(View.INVISIBLE);
	            Toast.makeText(mContext, "请检查您的网络设置", Toast.LENGTH_SHORT).show();
	        }
	        
            @Override  
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
            {
	        	// Failures of subresources such as a single image are ignored; only a failure of
	        	// the main page hides the view.
	        	if (!request.isForMainFrame()) {
	        		return;
	        	}
	        	mWebView.setVisibility(View.INVISIBLE);
	            Toast.makeText(mContext, "请检查您的网络设置", Toast.LENGTH_SHORT).show();
            }
        };  
	}
	
	// 注入js函数监听  
	private void addImageClickListner() {  
	    // 这段js函数的功能就是，遍历所有的img几点，并添加onclick函数，函数的功能是在图片点击的时候调用本地java接口并传递url过去
	    mWebView.loadUrl("javascript:(function(){"
	    		+ "var objs = document.getElementsByTagName(\"img\"); "
	    		+ "for(var i=0;i<objs.length;i++)  "
	    		+ "{    objs[i].onclick=function()      {          window.imagelistner.openImage(this.src);      }  "
	    		+ "}"
	    		+ "})()");
	}     
	
	public class JavascriptInterface {
		 
	    private Context context;
	 
	    public JavascriptInterface(Context context) {
	        this.context = context;
	    }
	 
	    /**
	     * On API 17 and later, only methods with this annotation are exposed to page scripts.
	     */
	    @android.webkit.JavascriptInterface
	    public void openImage(String img) {
	 
	        System.out.println(img);
	 
	        Intent intent = new Intent();
	 
	        intent.putExtra("image", img);
	 
	        intent.setClass(context, ShowWebImageActivity.class);
	        // The context may be the application's (WebActivity passes it), which needs a new task.
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	 
	        context.startActivity(intent);
	 
	        System.out.println(img);
	    }
	}	
}
