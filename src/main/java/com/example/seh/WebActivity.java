/*
 * Opens a page described by the launching Intent: it reads the url, title and WebViewClient
 * extras, shows the title, and passes the url and flag to LoadHtml, which loads it into the
 * layout's WebView.
 */
package com.example.seh;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.example.seh.common.LoadHtml;

public class WebActivity extends BaseActivity
{
	private WebView mWebView = null;
	private String strURL = null;
	private LoadHtml mLoadHtml = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);

		// The Intent must carry extras; getExtras() returns null when it has none, and this
		// chained call would then throw.
		strURL = getIntent().getExtras().getString("url");

		TextView title = findViewById(R.id.tv_title);
		title.setText(getIntent().getExtras().getString("title"));

		mWebView = findViewById(R.id.web_view);
		mLoadHtml = new LoadHtml(getApplicationContext(), mWebView);
		// getBoolean yields false when the WebViewClient extra is absent.
		mLoadHtml.LoadURL(strURL, getIntent().getExtras().getBoolean("WebViewClient"));
	}
}
