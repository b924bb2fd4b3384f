/*
 * Displays one chapter of a book as local HTML and remembers the reader's place in it. Each
 * chapter's zip file is downloaded on a worker thread if it is not already stored, then unpacked
 * with a password and shown in a WebView. The handler is the hub: it shows the page when a
 * download finishes, switches chapters on a swipe, and restores the saved scroll position once a
 * page has loaded. Reading position, progress and the read flag are kept in the "bookinfo"
 * preferences. When the reader leaves, a JSON summary of every chapter's state is returned to the
 * caller.
 */
package com.example.seh;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.seh.common.CommonBase;
import com.example.seh.entity.BookCatalogData;
import com.example.seh.entity.BookData;
import com.example.seh.net.MsgDefine;
import com.example.seh.utils.ConfigLocal;
import com.example.seh.utils.SehHandler;
import com.example.seh.utils.WaitHintSingleActivity;
import com.example.seh.widget.BookWebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import net.lingala.zip4j.exception.ZipException;

public class BookContentActivity extends BaseActivity
{
	private LinearLayout layoutHintView = null;
	private boolean bShowBookContent = false;
	private TextView mTitleView = null;
	private SharedPreferences sp = null;
	private int nCatalogIndex = 0;
	private int nBookIndex = 0;
	private BookWebView mWebView = null;
	private BookData book = null;
	private Context context = null;
	/**
	 * Runs on the main thread, so the download thread reaches the UI only by sending
	 * MSG_DownloadBookDone here. Messages with no case of their own go on to the SehHandler base.
	 */
	private Handler mHandler = new SehHandler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case MsgDefine.MSG_DownloadBookDone:
				WaitHintSingleActivity.closeLoginingDlg();
				ShowHtml();
				break;
			// A positive arg1 moves to the previous chapter and any other value to the next one.
			// At either end the break leaves without saving anything. Otherwise the chapter being
			// left (data, read before the index changes) has its position and progress saved,
			// while the stored chapter index already holds the new one.
			case MsgDefine.MSG_LeftRightSlide:
			{
				BookCatalogData data = book.listCatalog.get(nCatalogIndex);
				if(msg.arg1 > 0)
				{
					if (nCatalogIndex <= 0)
						break;
					nCatalogIndex--;
				}
				else
				{
					if (nCatalogIndex + 1 >= book.listCatalog.size())
						break;
					nCatalogIndex++;
				}

				SaveCatalogInfo(data);
				LoadHtml();
				break;
			}
			// Sent 200 ms after a page finishes loading, so the content has a height before it is
			// scrolled. The position comes back as a string, with "0" when none was saved.
			case MsgDefine.MSG_Refurbish:
			{
				if (book == null)
					return;
				BookCatalogData data = book.listCatalog.get(nCatalogIndex);
				if (data == null)
					return;
				String strPosY = sp.getString("bookcatalog_" + String.valueOf(data.id) + "_posY", "0");
				mWebView.scrollTo(0, Integer.parseInt(strPosY));
				break;
			}
			default:
				super.handleMessage(mContext, msg);
				break;
			}

		}
	};

	/**
	 * Progress is the bottom edge of the visible area as a percentage of the scaled content
	 * height. For example, content 1000 px at scale 1.5 gives 1500; a view 600 px high scrolled to
	 * 300 gives 900 * 100 / 1500 = 60. Progress is only recomputed once a page has been shown and
	 * has a height, but the scroll position is always stored and the chapter is always marked
	 * read.
	 */
	private void SaveCatalogInfo(BookCatalogData data)
	{
		if (data == null)
			return;
		float nContentHeight = mWebView.getContentHeight() * mWebView.getScale();
		float nCurrentPos = mWebView.getHeight() + mWebView.getScrollY();
		if (bShowBookContent && nContentHeight > 0)
			data.nProgress = (int) (nCurrentPos * 100 / nContentHeight);

		SharedPreferences.Editor ed = sp.edit();
		ed.putString("bookcatalog_" + data.id + "_posY", String.valueOf(mWebView.getScrollY()));
		ed.putInt("book_" + book.nID + "_catalogindex", nCatalogIndex);
		ed.putInt("book_" + data.id + "_progress", data.nProgress);
		data.bRead = true;
		ed.putBoolean("book_" + data.id + "_read", true);
		ed.commit();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The book object and both indexes are kept so a recreated activity reopens the same
		// chapter without the intent extras.
		outState.putParcelable("BookContentActivity:book", book);
		outState.putInt("BookContentActivity:bookindex", nBookIndex);
		outState.putInt("BookContentActivity:catalogindex", nCatalogIndex);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookcontent);
		context = this;
		if (savedInstanceState != null)
		{
			book = savedInstanceState.getParcelable("BookContentActivity:book");
			nBookIndex = savedInstanceState.getInt("BookContentActivity:bookindex");
			nCatalogIndex = savedInstanceState.getInt("BookContentActivity:catalogindex");
		}
		else
		{
			book = getIntent().getExtras().getParcelable("book");
			nBookIndex = getIntent().getExtras().getInt("bookindex");
			nCatalogIndex = getIntent().getExtras().getInt("catalogindex");
		}
		sp = getSharedPreferences("bookinfo", Context.MODE_MULTI_PROCESS);// 共享数据
		// A negative index from the caller means "resume": it takes the chapter stored by
		// SaveCatalogInfo, or the first chapter if none was stored.
		if (nCatalogIndex < 0)
			nCatalogIndex = sp.getInt("book_" + book.nID + "_catalogindex", 0);

		layoutHintView = findViewById(R.id.hintinfo);
		View v = findViewById(R.id.bookcontent_head);
		mTitleView = v.findViewById(R.id.tv_title);
		mTitleView.setTextSize(18 + ConfigLocal.getInstance(context).nFontSizeIncrement);
		TextView tvCatalog = v.findViewById(R.id.tv_catalog);
		tvCatalog.setTextSize(18 + ConfigLocal.getInstance(context).nFontSizeIncrement);
		tvCatalog.setOnClickListener(getCatalogClick());

		mWebView = this.findViewById(R.id.web_view);
		mWebView.SetHandler(mHandler);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
		mWebView.getSettings().setDomStorageEnabled(true);
		String dir = this.getApplicationContext().getCacheDir().getAbsolutePath();
		mWebView.getSettings().setAppCachePath(dir);
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.getSettings().setAppCacheEnabled(true);
		// The page's injected script calls this object through the name "imagelistner", which
		// addImageClickListner uses.
		mWebView.addJavascriptInterface(new JavascriptInterface(this), "imagelistner");
		mWebView.setWebViewClient(getWebViewClient());
		LoadHtml();
	}
	
	/**
	 * Saves the current place before the catalog opens. The catalog replies to request code 102,
	 * which onActivityResult handles.
	 */
	private View.OnClickListener getCatalogClick()
	{
		return new View.OnClickListener()
		{
			public void onClick(View v)
			{
				BookCatalogData data = book.listCatalog.get(nCatalogIndex);
				if (data == null)
					return;
				SaveCatalogInfo(data);
				Intent intent = new Intent(context, BookCatalogActivity.class);
				Bundle bundle = new Bundle();
				bundle.putParcelable("book", book);
				intent.putExtras(bundle);
				startActivityForResult(intent, 102);
			}
		};
	}

	/**
	 * Returns true both when the page is shown at once and when a download has only been started.
	 * It returns false only for a null chapter entry.
	 */
	private boolean LoadHtml()
	{
		BookCatalogData data = book.listCatalog.get(nCatalogIndex);
		if (data == null)
			return false;
		String strFile = getFilesDir().getPath() + "/bookcatalog_" + data.id + ".zip";
		if (CommonBase.fileIsExists(strFile))
		{
			ShowHtml();
			return true;
		}

		WaitHintSingleActivity.initLoginingDlg(this, getString(R.string.downloading));
		WaitHintSingleActivity.showLoginingDlg();
		(new Thread()
		{
			// The chapter is looked up again when the thread runs, so it follows nCatalogIndex at
			// that moment. Status 1 marks a failed download and 2 a finished one; this status goes
			// back to the caller in Result. The done message is sent in both cases, and ShowHtml
			// then shows a hint if no zip exists.
			public void run()
			{
				BookCatalogData data = book.listCatalog.get(nCatalogIndex);
				if (data == null)
					return;

				String strFilePath = getFilesDir().getPath() + "/bookcatalog_" + data.id + ".zip";
				boolean result = CommonBase.DownloadFile(data.strURL, strFilePath, data.nFileSize);
				if (!result)
					data.nStatus = 1;
				else
					data.nStatus = 2;
				mHandler.sendEmptyMessage(MsgDefine.MSG_DownloadBookDone);
			}
		}).start();
		return true;
	}

	/**
	 * With bLoadFail set, the blank text is hidden and no tap listener is added. Otherwise tapping
	 * the hint calls LoadHtml again to retry. The web view is always hidden while a hint is shown.
	 */
	private void ShowHintInfo(String strReason, boolean bLoadFail)
	{
		layoutHintView.setVisibility(View.VISIBLE);
		layoutHintView.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate(R.layout.layout_refurbish, null);
		if (v != null)
		{
			TextView tvError = v.findViewById(R.id.exam_hint_error);
			tvError.setText(strReason);
			TextView tvBlank = v.findViewById(R.id.exam_hint_blank);
			if (bLoadFail)
				tvBlank.setVisibility(View.GONE);
			else
			{
				v.setOnClickListener(getHintClick());
				layoutHintView.setOnClickListener(getHintClick());
			}
			layoutHintView.addView(v);
		}
		mWebView.setVisibility(View.GONE);
	}

	private View.OnClickListener getHintClick()
	{
		return new View.OnClickListener()
		{
			public void onClick(View v)
			{
				LoadHtml();
			}
		};
	}

	private void ShowHtml()
	{
		if (book == null)
		{
			ShowHintInfo("加载图书信息失败，请返回重新加载", true);
			return;
		}
		BookCatalogData data = book.listCatalog.get(nCatalogIndex);
		if (data == null)
		{
			ShowHintInfo("加载图书章节信息失败，请返回重新加载", true);
			return;
		}
		mTitleView.setText(data.strName);

		// The unpacked folder has the zip's path without ".zip". The zip is only unpacked when
		// that folder does not yet exist.
		String strDirPath = getFilesDir().getPath() + "/bookcatalog_" + data.id;
		if (!CommonBase.fileIsExists(strDirPath))
		{
			if (!CommonBase.fileIsExists(strDirPath + ".zip"))
			{
				ShowHintInfo("下载电子书籍失败", false);
				return;
			}
			try
			{
				// The zip password is the MD5 of the chapter's strUnpw.
				CommonBase.unzip(strDirPath + ".zip", strDirPath, CommonBase.getMD5(data.strUnpw));
			}
			catch (ZipException e)
			{
				e.printStackTrace();
				// A partly unpacked folder is removed, so the next display unpacks again.
				CommonBase.DeleteDir(new File(strDirPath));
			}
		}

		String html = null;
		try
		{
			File file = new File(strDirPath + "/index.html");
			FileInputStream fis = new FileInputStream(file);
			// available() is used as the whole file length, and one read fills the buffer.
			byte[] buffer = new byte[fis.available()];
			fis.read(buffer);
			fis.close();
			html = new String(buffer, "utf-8");
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		if (html == null)
		{
			ShowHintInfo("加载图书失败，请返回重新加载", true);
			return;
		}

		bShowBookContent = true;
		layoutHintView.setVisibility(View.GONE);
		mWebView.setVisibility(View.VISIBLE);
		// A file base URL pointing into the unpacked folder lets relative image and style links in
		// index.html load from disk.
		mWebView.loadDataWithBaseURL("file://" + strDirPath + "/", html, "text/html", "utf-8", null);
	}

	private WebViewClient getWebViewClient()
	{
		return new WebViewClient()
		{
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				view.getSettings().setJavaScriptEnabled(true);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				view.getSettings().setJavaScriptEnabled(true);
				super.onPageFinished(view, url);
				// Runs after each page load because the script sets handlers on the img nodes of
				// the page now in the view.
				addImageClickListner();
				mHandler.sendEmptyMessageDelayed(MsgDefine.MSG_Refurbish, 200);
			}

			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				mWebView.setVisibility(View.INVISIBLE);
				Toast.makeText(getApplicationContext(), "请检查您的网络设置", Toast.LENGTH_SHORT).show();
			}

			public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
			{
				mWebView.setVisibility(View.INVISIBLE);
				Toast.makeText(getApplicationContext(), "请检查您的网络设置", Toast.LENGTH_SHORT).show();
			}
		};
	}

	private void addImageClickListner()
	{
		// 这段js函数的功能就是，遍历所有的img节点，并添加onclick函数
		mWebView.loadUrl("javascript:(function(){" + "var objs = document.getElementsByTagName(\"img\"); " + "for(var i=0;i<objs.length;i++)  " + "{    objs[i].onclick=function()  " + "    {  "
				+ "        window.imagelistner.openImage(this.src);  " + "    }  " + "}" + "})()");
	}

	/**
	 * openImage runs when an image in the page is tapped. It opens ShowWebImageActivity with the
	 * image's src as the "image" extra.
	 */
	public class JavascriptInterface
	{
		private Context context;

		public JavascriptInterface(Context context)
		{
			this.context = context;
		}

		@android.webkit.JavascriptInterface
		public void openImage(String img)
		{
			System.out.println(img);
			Intent intent = new Intent();
			intent.putExtra("image", img);
			intent.setClass(context, ShowWebImageActivity.class);
			context.startActivity(intent);
			System.out.println(img);

		}
	}

	@Override
	protected void onDestroy()
	{
		// Closes the download dialog so it does not outlive the activity while a download is still
		// running.
		WaitHintSingleActivity.closeLoginingDlg();
		super.onDestroy();
	}

	/**
	 * Every value in the JSON is written as a quoted string, for example
	 * {"CatalogIndex":"2","Catalog":[{"index":"0","progress":"60","read":"true","status":"2"}]}.
	 * The book index is passed as the result code, so the caller learns which book changed.
	 */
	private void Result()
	{
		if (mWebView == null || book == null)
			return;
		BookCatalogData data = book.listCatalog.get(nCatalogIndex);
		if (data == null)
			return;
		SaveCatalogInfo(data);
		String jsonStr = "{\"CatalogIndex\":" + "\"" + nCatalogIndex + "\"";
		jsonStr = jsonStr + ",\"Catalog\":[";
		for (int i = 0; i < book.listCatalog.size(); ++i)
		{
			BookCatalogData catalogData = book.listCatalog.get(i);
			if (catalogData == null)
				continue;
			// The comma depends on whether an entry was written already, so a skipped null entry
			// at index 0 leaves no leading comma.
			if (!jsonStr.endsWith("["))
				jsonStr = jsonStr + ",";
			jsonStr = jsonStr + "{\"index\":" + "\"" + i + "\"";
			jsonStr = jsonStr + ",\"progress\":" + "\"" + catalogData.nProgress + "\"";
			jsonStr = jsonStr + ",\"read\":" + "\"" + catalogData.bRead + "\"";
			jsonStr = jsonStr + ",\"status\":" + "\"" + catalogData.nStatus + "\"";
			jsonStr = jsonStr + "}";
		}
		jsonStr = jsonStr + "]}";
		Intent intent = new Intent();
		intent.putExtra("jsondata", jsonStr);
		setResult(nBookIndex, intent);
	}

	@Override
	public void toBack(View v)
	{
		Result();
		super.toBack(v);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
		// The result has to be set before the base class handles Back and the activity finishes.
		case KeyEvent.KEYCODE_BACK:
			Result();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case 102:
		{
			// The catalog returns the chosen chapter index plus one, so a result of 3 selects
			// index 2. Zero or less means no choice was made, and the current chapter is only
			// reloaded when the choice differs.
			if (resultCode <= 0)
				return;
			if (nCatalogIndex != resultCode - 1)
			{
				nCatalogIndex = resultCode - 1;
				LoadHtml();
			}
			break;
		}
		}
	}

}
