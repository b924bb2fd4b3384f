/*
 * Fetches a list of study books from a server over the shared TCPClient and shows each book as an
 * expandable group whose children are its catalog files. Each catalog's download and reading state
 * is merged in from the "bookinfo" SharedPreferences. A request from GetBookList or UpdateBookList
 * is answered on mHandler, which hands the JSON to CreateList (full rebuild) or UpdateList (lock
 * flags only). Catalog downloads run on a worker thread that reads the shared download indexes and
 * posts MSG_DownloadBookDone back to mHandler. Results from the reading screen (request 101)
 * recompute one book's progress and then refresh lock states.
 */
package com.example.seh;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.seh.adapter.BookListAdapter;
import com.example.seh.common.CommonBase;
import com.example.seh.entity.BookCatalogData;
import com.example.seh.entity.BookData;
import com.example.seh.net.MsgDefine;
import com.example.seh.net.TCPClient;
import com.example.seh.utils.ErrorCode;
import com.example.seh.utils.SehHandler;
import com.example.seh.utils.WaitHintSingleActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 软考资料列表页面
 */
public class BookListActivity extends ExamListActivity {
	
	/**
	 * Stays null until the first JSON array is parsed; afterwards it is cleared and refilled in
	 * place, and its positions are the list's group positions.
	 */
	private List<BookData> listBookData = null;
	/**
	 * A negative value means download every catalog of the book; it is set from msg.arg2 and reset
	 * to -1 when the download finishes.
	 */
	private int nDownloadCatalogIndex = -1;
	private BookListAdapter adapter = null;
	/**
	 * Group index of the book being downloaded, set from msg.arg1; the worker thread reads it
	 * again, and it is reset to -1 on MSG_DownloadBookDone.
	 */
	private int nDownloadBookIndex = -1;
	
	/**
	 * Holds per-book catalog index, per-catalog progress and read flags, and the cached MD5 of
	 * each downloaded zip.
	 */
	private SharedPreferences sp = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		((TextView)findViewById(R.id.tv_title)).setText("软考资料");
		hintErrorView.setText("获取软考资料列表失败");
		
		sp = BookListActivity.this.getSharedPreferences("bookinfo", Context.MODE_MULTI_PROCESS);
		
		// Only sends the request; the list is built later, when MSG_Resp_BookList reaches
		// mHandler.
		GetBookList();
	}
	
	/**
	 * Always reports success, because the reload result arrives asynchronously through mHandler.
	 */
	@Override
	boolean RefurbishData()
	{
		GetBookList();
		return true;
	}
	
	private void GetBookList()
	{
		WaitHintSingleActivity.initLoginingDlg(BookListActivity.this, getString(R.string.loading));
		WaitHintSingleActivity.showLoginingDlg();
		// The error/hint layout stays hidden until the response handler decides whether to show
		// it.
		layoutView.setVisibility(View.INVISIBLE);
		TCPClient.getInstance().addMsgToSendList(MsgDefine.MSG_Req_BookList, null, mHandler);
	}
	
	private void UpdateBookList()
	{
		WaitHintSingleActivity.initLoginingDlg(BookListActivity.this, getString(R.string.updateing));
		WaitHintSingleActivity.showLoginingDlg();
		// Unlike GetBookList, this leaves the visible list in place; the reply goes to UpdateList,
		// which only changes lock flags.
		TCPClient.getInstance().addMsgToSendList(MsgDefine.MSG_Req_UpdateBookList, null, mHandler);
	}
	
	private void CreateList(String strXML)
	{
		// On a null or empty reply, and on an empty array below, the previous list and adapter are
		// kept unchanged.
		if(strXML == null || strXML.isEmpty())
		{
			return;
		}
		
		// Any locked book sets this, and the banner ad is shown once after parsing.
		boolean bHaveLock = false;
		try {
			JSONArray jsonArrayRoot= new JSONArray(strXML);
			if(jsonArrayRoot.length() <= 0)
			{
				return;
			}
			
			if(listBookData != null)
			{
				listBookData.clear();
			}
			else
			{
				listBookData = new ArrayList<BookData>();
			}
			
			for(int i = 0; i < jsonArrayRoot.length(); i++)
			{
				JSONObject jsonBook = (JSONObject) jsonArrayRoot.opt(i);
				if(jsonBook == null)
				{
					continue;
				}
				
				BookData bookData = new BookData();
				bookData.nID = jsonBook.getInt("id");
				bookData.bLock = (jsonBook.getInt("lock") == 1);
				bookData.strName = jsonBook.getString("name");
				bookData.nFileSize = jsonBook.getInt("filesize");
				
				if(bookData.bLock) 
				{
					bHaveLock = true;
				}
				
				// How far the book has been read, as an index into its catalog array; it defaults
				// to 0, the first catalog.
				int nReadCatalogIndex = sp.getInt("book_" + bookData.nID + "_catalogindex", 0); //已阅读到目录下标
				int nReadCatalogSize = 0; //已阅读完的目录文件大小总和
				int nCurCatalogSize = 0; //已阅读到的目录文件大小
				int nReadCatalogProgress = 0; //已阅读到的目录进度
				// The catalog array key embeds the book id, e.g. "Catalog7" for id 7.
				JSONArray jsonArrayCatalog = jsonBook.getJSONArray("Catalog"+bookData.nID);
				for(int j = 0; j < jsonArrayCatalog.length(); j++)
				{
					JSONObject jsonCatalog = (JSONObject) jsonArrayCatalog.opt(j);
					if(jsonCatalog == null)
					{
						continue;
					}
					
					BookCatalogData catalogData = new BookCatalogData();
					catalogData.id = jsonCatalog.getInt("id");
					catalogData.strName = jsonCatalog.getString("name");
					catalogData.strURL = jsonCatalog.getString("url");
					catalogData.strDigest = jsonCatalog.getString("digest");
					catalogData.strUnpw = jsonCatalog.getString("unpw");
					catalogData.nFileSize = jsonCatalog.getInt("filesize");
					// Status codes used here and in DownloadFile: 0 no local zip, 1 download
					// failed, 2 zip matches digest, 3 zip differs.
					catalogData.nStatus = 0;
					
					if(CommonBase.fileIsExists(getFilesDir().getPath() + "/bookcatalog_" + catalogData.id + ".zip"))
					{
						// The MD5 is hashed from the file only when no cached value exists, and it
						// is cached after a successful hash, so later list loads skip rehashing.
						String strFileMD5 = sp.getString("bookcatalog_" + catalogData.id + "_md5", "");
						if(strFileMD5 == null || strFileMD5.isEmpty())
						{
							strFileMD5 = CommonBase.getFileMD5(getFilesDir().getPath() + "/bookcatalog_" + catalogData.id + ".zip");
							if(strFileMD5 == null || strFileMD5.isEmpty())
							{
								// When the MD5 cannot be computed, the catalog is still listed, as
								// differing (3), so it can be downloaded again.
								strFileMD5 = "";
							}
							else
							{
								SharedPreferences.Editor editor = sp.edit();
								editor.putString("bookcatalog_" + catalogData.id + "_md5", strFileMD5);
								editor.commit();
							}
						}
						// 本地文件校验通过为2，否则为3
						if(strFileMD5.equalsIgnoreCase(catalogData.strDigest))
						{
							catalogData.nStatus = 2;
						}
						else
						{
							catalogData.nStatus = 3;
						}
					}
					
					// Stored progress is a percentage and is clamped to 0..100; any progress above
					// 0 also marks the catalog as read.
					catalogData.nProgress = sp.getInt("book_" + catalogData.id + "_progress", 0);
					catalogData.bRead = sp.getBoolean("book_" + catalogData.id + "_read", false);
					if(catalogData.nProgress > 100)
					{
						catalogData.nProgress = 100;
					}
					else if(catalogData.nProgress < 0)
					{
						catalogData.nProgress = 0;
					}
					
					if(!catalogData.bRead && catalogData.nProgress > 0)
					{
						catalogData.bRead = true;
					}
					
					if(catalogData.bRead)
					{
						bookData.bRead = true;
					}
					
					// Catalogs before the read index count in full, the catalog at the index
					// counts by its percentage, and later ones count nothing.
					if(nReadCatalogIndex > j)
					{
						nReadCatalogSize += catalogData.nFileSize;
					}
					else if(nReadCatalogIndex == j)
					{
						nCurCatalogSize = catalogData.nFileSize;
						nReadCatalogProgress = catalogData.nProgress;
					}
					
					bookData.listCatalog.add(catalogData);
				}
				
				// Example: book filesize 1000, catalogs 300, 500, 200, read index 1 at 40%:
				// 300*100/1000 = 30, plus 500*40/1000 = 20, giving 50. With a filesize of 0, the
				// double division yields Infinity or NaN; the int cast turns these into
				// Integer.MAX_VALUE or 0, and the clamp then gives 100 or 0.
				bookData.nProgress = (int)(nReadCatalogSize * 100.0 / bookData.nFileSize + nCurCatalogSize * (double)nReadCatalogProgress / bookData.nFileSize);
				if(bookData.nProgress > 100)
				{
					bookData.nProgress = 100;
				}
				else if(bookData.nProgress < 0)
				{
					bookData.nProgress = 0;
				}
				// Called only after every catalog and the progress have been filled in.
				bookData.UpdateStatus();
				
				listBookData.add(bookData);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// If the array itself failed to parse on the first load, there is nothing to bind. A
		// failure partway through leaves the books parsed so far in the list, and they are shown.
		if(listBookData == null)
		{
			return ;
		}
		
		//有未解锁的书籍时显示广告
		if(bHaveLock)
		{
			ShowBannerAd();
		}
		
		// A fresh adapter is built on each full load and gets mHandler, whose download, expand and
		// collapse cases act on group indexes.
		adapter = new BookListAdapter(mHandler, context, listBookData);
		listViewEx.setGroupIndicator(null);//去掉系统的下拉图标  
		listViewEx.setAdapter(adapter);
		listViewEx.setOnGroupClickListener(GetGroupClickListener());
		listViewEx.setOnChildClickListener(GetChildClickListener());
	}
	
	/**
	 * Books are matched by id and only their lock flag is refreshed; progress and catalogs are
	 * left untouched, so a list must already exist.
	 */
	private void UpdateList(String strXML)
	{
		if(strXML == null || strXML.isEmpty() || listBookData == null)
		{
			return;
		}
		
		try {
			JSONArray jsonArrayRoot= new JSONArray(strXML);
			if(jsonArrayRoot.length() <= 0)
			{
				return;
			}
			
			for(int i = 0; i < jsonArrayRoot.length(); i++)
			{
				//获取到数据
				JSONObject jsonBook = (JSONObject) jsonArrayRoot.opt(i);
				// The array position is tried as a fast match first, with a search by id as the
				// fallback.
				BookData bookData = GetBookData(i, jsonBook.getInt("id"));
				if(bookData != null)
				{
					bookData.bLock = (jsonBook.getInt("lock") == 1);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if(adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
	}
	
	private BookData GetBookData(int nGroupIndex, int nBookID)
	{
		// An out-of-range position returns null without searching by id.
		if(listBookData == null || nGroupIndex < 0 || listBookData.size() <= nGroupIndex || nBookID < 0)
		{
			return null;
		}
		
		//判断数据有效性
		BookData bookData = listBookData.get(nGroupIndex);
		if(bookData != null && bookData.nID == nBookID)
		{
			return bookData;
		}
		
		//判断所有数据
		for(int i = 0; i < listBookData.size(); i++)
		{
			bookData = listBookData.get(i);
			if(bookData != null && bookData.nID == nBookID)
			{
				return bookData;
			}
		}
		
		return null;
	}
	
	private ExpandableListView.OnGroupClickListener GetGroupClickListener()
	{
		// Consumes the click so tapping a group opens the book instead of expanding it; expansion
		// happens only through MSG_ListExpand.
		return new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// -1 tells the reading screen that no specific catalog was chosen.
				StartBookContentActivity(groupPosition, -1);
				return true;
			}
		};
	}
	
	private ExpandableListView.OnChildClickListener GetChildClickListener()
	{
		return new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {
				StartBookContentActivity(groupPosition, childPosition);
				return true;
			}
		};
	}
	
	private void StartBookContentActivity(int nGroupIndex, int nChildIndex)
	{
		if(listBookData == null || nGroupIndex < 0)
		{
			return ;
		}
		
		BookData bookData = listBookData.get(nGroupIndex);
		if(bookData == null)
		{
			return ;
		}
		else if(bookData.bLock)
		{
			// Locked books show the upgrade dialog and never open.
			UpgradeAssociatorActivity.ShowDlg(context, "书籍未解锁，请开通VIP会员！");
			return ;
		}
			
		Intent intent = new Intent(context, BookContent2Activity.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("book", bookData);
		bundle.putInt("bookindex", nGroupIndex);
		bundle.putInt("catalogindex", nChildIndex);
		intent.putExtras(bundle);
		// Request code 101 is matched in onActivityResult, where the result code carries the book
		// index back.
		startActivityForResult(intent, 101);
	}
	
	/**
	 * Runs on the download thread and mutates the catalog's nStatus, which the UI reads after
	 * MSG_DownloadBookDone triggers a refresh.
	 */
	private boolean DownloadFile(BookCatalogData bcd)
	{
		if(bcd == null)
		{
			return false;
		}
		
		String strCatalogFile = getFilesDir().getPath() + "/bookcatalog_" + bcd.id;
		String strCatalogFileZIP = strCatalogFile + ".zip";
		// For a mismatching file, the zip and the same path without ".zip" are both deleted before
		// fetching again.
		if(bcd.nStatus == 3)
		{
			CommonBase.DeleteDir(new File(strCatalogFile));
			CommonBase.DeleteDir(new File(strCatalogFileZIP));
		}
		if(CommonBase.DownloadFile(bcd.strURL, strCatalogFileZIP, bcd.nFileSize) == false)
		{
			bcd.nStatus = 1;
			return false;
		}
		
		// The MD5 is cached even when it does not match, so the next CreateList compares the
		// cached value and still reports status 3.
		String strFileMD5 = CommonBase.getFileMD5(strCatalogFileZIP);
		if(strFileMD5 != null && !strFileMD5.isEmpty())
		{
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("bookcatalog_" + bcd.id + "_md5", strFileMD5);
			editor.commit();
		}
		
		// 本地文件校验通过为2，否则为3
		if(strFileMD5 == null || strFileMD5.isEmpty() || !strFileMD5.equalsIgnoreCase(bcd.strDigest))
		{
			bcd.nStatus = 3;
			return false;
		}
		
		bcd.nStatus = 2;
		return true;
	}
	
	private boolean DownloadFile()
	{
		// Checks run on the UI thread; the worker re-reads the book through the same index.
		if(listBookData == null || listBookData.isEmpty() || nDownloadBookIndex < 0)
		{
			return false;
		}
		
		BookData bookData = listBookData.get(nDownloadBookIndex);
		if(bookData == null)
		{
			return false;
		}
		else if(bookData.bLock)
		{
			UpgradeAssociatorActivity.ShowDlg(context, "书籍未解锁，请开通VIP会员！");
			return false;
		}
		
		WaitHintSingleActivity.initLoginingDlg(context, getString(R.string.downloading));
		WaitHintSingleActivity.showLoginingDlg();
		new Thread()
		{
			@Override
			public void run() {
				
				BookData bookData = listBookData.get(nDownloadBookIndex);
				if(bookData != null)
				{
					// A whole-book download fetches catalogs one after another; a failed catalog
					// does not stop the loop, but a null entry ends it.
					if(nDownloadCatalogIndex < 0)
					{
						for(int i = 0; i < bookData.listCatalog.size(); i++)
						{
							BookCatalogData bcd = bookData.listCatalog.get(i);
							if(bcd == null)
							{
								break;
							}
	
							DownloadFile(bcd);
						}
					}
					else
					{
						BookCatalogData bcd = bookData.listCatalog.get(nDownloadCatalogIndex);
						if(bcd != null)
						{
							DownloadFile(bcd);
						}
					}
				}
				
				if(bookData != null)
				{
					bookData.UpdateStatus();
				}
				
				// Sent on every path through the thread, so the wait dialog is always closed and
				// the indexes are always reset.
				mHandler.sendEmptyMessage(MsgDefine.MSG_DownloadBookDone);
			}
		}.start();
		
		return true;
	}
	
	private Handler mHandler = new SehHandler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			case MsgDefine.MSG_Resp_BookList: //获取资料列表完成消息
				WaitHintSingleActivity.closeLoginingDlg();
				// A database error on the server is shown as a "being organized" notice, and
				// bRefurbishData is set false.
				if(msg.arg1 == ErrorCode.ERR_OPERATEDB_FAIL)
				{
					bRefurbishData = false;
					hintErrorView.setText("正在整理相关资料，敬请期待……");
					hintBlankView.setVisibility(View.GONE);
					layoutView.setVisibility(View.VISIBLE);
				}
				else if(msg.arg1 != 0)
				{
					String strMsg = "向服务器获取软考资料失败("+ErrorCode.GetErrorCodeStr(msg.arg1)+")";
					Toast.makeText(context, strMsg, Toast.LENGTH_SHORT).show();
					layoutView.setVisibility(View.VISIBLE);
				}
				else
				{
					// Success hides the error layout before the list is built.
					layoutView.setVisibility(View.GONE);
					listViewEx.setVisibility(View.VISIBLE);
					CreateList(msg.getData().getString("xml"));
				}
				
				break;
			case MsgDefine.MSG_Resp_UpdateBookList: //获取锁定状态完成消息
				{
					WaitHintSingleActivity.closeLoginingDlg();
					if(msg.arg1 != 0)
					{
						String strMsg = "向服务器更新状态失败("+ErrorCode.GetErrorCodeStr(msg.arg1)+")";
						Toast.makeText(context, strMsg, Toast.LENGTH_SHORT).show();
					}
					else
					{
						UpdateList(msg.getData().getString("xml"));
					}
				}
				break;
			case MsgDefine.MSG_DownloadBookDone: //资料下载完成消息
				WaitHintSingleActivity.closeLoginingDlg();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				
				nDownloadBookIndex = -1;
				nDownloadCatalogIndex = -1;
				break;
			case MsgDefine.MSG_DownloadBook: //下载资料消息
				// arg1 is the group index and arg2 the catalog index, negative for the whole book.
				nDownloadBookIndex = msg.arg1;
				nDownloadCatalogIndex = msg.arg2;
				DownloadFile();
				break;
			case MsgDefine.MSG_ListExpand: //打开列表消息
				listViewEx.expandGroup(msg.arg1);
				break;
			case MsgDefine.MSG_ListCollapse: //关闭列表消息
				listViewEx.collapseGroup(msg.arg1);
				break;
			default:
				super.handleMessage(BookListActivity.this.mContext, msg);
				break;
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result of 1 for request 100 refreshes only lock states.
		if(requestCode == 100 && resultCode == 1)
		{
			UpdateBookList();
		}
		else if(requestCode == 101)
		{
			if(listBookData == null || data == null)
			{
				return;
			}
			
			// The result code is used directly as the book index, so the reading screen must
			// return the index it received as "bookindex".
			int nBookIndex = resultCode;
			BookData bookData = listBookData.get(nBookIndex);
			if(bookData == null)
			{
				return;
			}
			
			// Expected fields: CatalogIndex, and a Catalog array whose entries hold index,
			// progress, status and read.
			String strJson = data.getExtras().getString("jsondata");
			if(strJson == null || strJson.isEmpty())
			{
				return ;
			}
			
			try {
				JSONObject jsonObject = new JSONObject(strJson);
				int nCatalogIndex = jsonObject.getInt("CatalogIndex"); //已阅读目录下标
				int nReadCatalogSize = 0; //已阅读完的目录文件大小总和
				int nCurCatalogSize = 0; //已阅读到的目录文件大小
				int nReadCatalogProgress = 0; //已阅读到的目录进度
				JSONArray jsonArrayCatalog = jsonObject.getJSONArray("Catalog");
				for(int i = 0; i < jsonArrayCatalog.length(); i++)
				{
					JSONObject jsonCatalog = (JSONObject) jsonArrayCatalog.opt(i);
					if(jsonCatalog == null)
					{
						continue;
					}
					
					int nIndex = jsonCatalog.getInt("index");
					// The entry to update is chosen by its "index" field, while the progress sum
					// below compares CatalogIndex with the array position i.
					BookCatalogData bookCatalogData = bookData.listCatalog.get(nIndex);
					if(bookCatalogData == null)
					{
						continue;
					}
					bookCatalogData.nProgress = jsonCatalog.getInt("progress");
					bookCatalogData.nStatus = jsonCatalog.getInt("status");
					bookCatalogData.bRead = jsonCatalog.getBoolean("read");
					
					if(bookCatalogData.nProgress > 100)
					{
						bookCatalogData.nProgress = 100;
					}
					else if(bookCatalogData.nProgress < 0)
					{
						bookCatalogData.nProgress = 0;
					}
					
					if(!bookCatalogData.bRead && bookCatalogData.nProgress > 0)
					{
						bookCatalogData.bRead = true;
					}
					
					if(nCatalogIndex > i)
					{
						nReadCatalogSize += bookCatalogData.nFileSize;
					}
					else if(nCatalogIndex == i)
					{
						nCurCatalogSize = bookCatalogData.nFileSize;
						nReadCatalogProgress = bookCatalogData.nProgress;
					}
					
					if(bookCatalogData.bRead)
					{
						bookData.bRead = true;
					}
				}
				bookData.UpdateStatus();
				
				// Same formula as in CreateList; the result is kept only in memory and is not
				// written to preferences here.
				bookData.nProgress = (int)(nReadCatalogSize * 100.0 / bookData.nFileSize + nCurCatalogSize * (double)nReadCatalogProgress / bookData.nFileSize);
				if(bookData.nProgress > 100)
				{
					bookData.nProgress = 100;
				}
				else if(bookData.nProgress < 0)
				{
					bookData.nProgress = 0;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// After the progress update, the server is asked again for lock states, and UpdateList
			// then refreshes the adapter.
			UpdateBookList();
		}
	}
}
