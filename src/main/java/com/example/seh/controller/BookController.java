/*
 * Wraps one BookData for a paging screen. getPagerAdapter builds a BookPagerAdapter that receives
 * this controller, so the adapter can read the chapter count and catalog entries through it. The
 * adapter is kept so later refreshes and catalog saves reach the same pager. Call getPagerAdapter
 * before SaveCatalogInfo, which uses the stored adapter without checking it.
 */
package com.example.seh.controller;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.example.seh.BaseActivity;
import com.example.seh.BookContentFragment;
import com.example.seh.adapter.BookPagerAdapter;
import com.example.seh.entity.BookCatalogData;
import com.example.seh.entity.BookData;

public class BookController {
	private BaseActivity context = null;
	private BookData book = null;
	private BookPagerAdapter pagerAdapter;
	
	public BookController(BaseActivity context, BookData book) {
		super();
		this.context = context;
		this.book = book;
	}
	
	public FragmentStatePagerAdapter getPagerAdapter(FragmentManager fm) {
		// Each call replaces the stored adapter, so NotifyDataSetChanged and SaveCatalogInfo act
		// on the adapter created most recently.
		pagerAdapter = new BookPagerAdapter(fm, this);
		return pagerAdapter;
	}

	/////////////////////////////////////////
	// 更新数据
	public void NotifyDataSetChanged() {
		// Does nothing before an adapter exists or once the activity is finishing.
		if (pagerAdapter == null || context.isFinishing()) {
			return;
		}
		
		pagerAdapter.notifyDataSetChanged();
	}
	
	//////////////////////////////////////////
	// 图书目录数
	public int getBookChapterCount() {
		if (book == null) {
			return 0;
		}
		
		return book.listCatalog.size();
	}
	
	////////////////////////////////////////////////////
	// 获取Activity对象
	public BaseActivity getContext() {
		return context;
	}
	
	////////////////////////////////////////////////////
	// 获取图书目录
	public BookCatalogData GetBookCatalog(int nChapterPos) {
		// Only negative positions return null; the upper bound is left to List.get.
		if (book == null || nChapterPos < 0) {
			return null;
		}
		
		return book.listCatalog.get(nChapterPos);
	}
	
	////////////////////////////////////////////////////
	// 保存用户当前图书章节/小节选择信息
	public boolean SaveCatalogInfo(int nChapterPos) {
		// Returns false when that page has no fragment or there is no book. Otherwise the fragment
		// stores its selection under the book's nID.
		BookContentFragment fragment = pagerAdapter.getFragment(nChapterPos);
		if (fragment == null || book == null) {
			return false;
		}
		
		return fragment.SaveCatalogInfo(book.nID);
	}
}
