/*
 * Feeds an expandable list whose groups are books and whose children are each book's catalog
 * entries. Each row's text is built from read state, progress, file size and download status.
 * Clicks do not act directly. Tapping a group's left area flips the book's bExpand flag and posts
 * an expand or collapse message with the group index. Tapping a status label posts a download
 * message with book and catalog indices, and the Handler's owner does the actual work. On every
 * bind, text sizes add ConfigLocal's font increment to fixed bases.
 */
package com.example.seh.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.seh.R;
import com.example.seh.entity.BookCatalogData;
import com.example.seh.entity.BookData;
import com.example.seh.net.MsgDefine;
import com.example.seh.utils.ConfigLocal;

import java.util.List;

public class BookListAdapter extends BaseExpandableListAdapter {
	
	/**
	 * The caller's list reference is kept as is; view positions index straight into it, and each
	 * book's listCatalog supplies the children.
	 */
	private List<BookData> listBooks=null;
	private Context context=null;
	private Handler mHandler=null;
	
	public BookListAdapter(Handler handler,Context context,List<BookData> books)
	{
		this.context=context;
		mHandler=handler;
		listBooks=books;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		if(listBooks==null)
			return null;
		return listBooks.get(groupPosition).listCatalog.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	private View.OnClickListener GetLinearLeftClick()
	{
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(mHandler==null||listBooks==null)
					return;
				// The group index comes from the tag set in getGroupView, so a view must have been
				// bound before its click can be handled.
				int nSelectPosition=Integer.parseInt(view.getTag().toString());
				
				BookData item=listBooks.get(nSelectPosition);
				if(item==null)
					return;
				// The flag flips before the message is built, so the message type reflects the new
				// state; the list itself is not expanded here.
				item.bExpand=!item.bExpand;
				
				Message msg=new Message();
				if(item.bExpand)//需要展开	
					msg.what=MsgDefine.MSG_ListExpand;
				else
				{
					msg.what=MsgDefine.MSG_ListCollapse;
				}
				msg.arg1=nSelectPosition;
				mHandler.sendMessage(msg);
			}
		};
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		if(listBooks==null)
			return 0;
		return listBooks.get(groupPosition).listCatalog.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		if(listBooks==null)
			return null;
		return listBooks.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		if(listBooks==null)
			return 0;
		return listBooks.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	
	
	@SuppressWarnings("deprecation")
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if(listBooks==null)
			return new View(context);
		BookData item=listBooks.get(groupPosition);
		if(item==null)
			return new View(context);
		
		// A null convertView means there is no recycled row to reuse, so the layout is inflated; a
		// recycled row keeps its old text and listeners until they are overwritten below.
		if(convertView==null)
		{
			convertView=LayoutInflater.from(context).inflate(R.layout.layout_booklist_item,null);
			if(convertView==null)
				return new View(context);
		}
		

		convertView.setBackgroundColor(Color.rgb(0xff, 0xff, 0xff));

		LinearLayout linear=convertView.findViewById(R.id.linearleft);
		linear.setTag(groupPosition);
		// A new listener is attached on every bind, and the tag is refreshed with the current
		// position so a recycled row reports the right book.
		linear.setOnClickListener(GetLinearLeftClick());

		ImageView imgArrow=convertView.findViewById(R.id.image_left);
		if(isExpanded==true)
			imgArrow.setImageResource(R.mipmap.arrow_up_gray);
		else
			imgArrow.setImageResource(R.mipmap.arrow_up_down);
		
		ImageView imgLock=convertView.findViewById(R.id.image_rigth);
		
		if(item.bLock)
			imgLock.setImageResource(R.mipmap.coach_passwd_lock);
		else
			imgLock.setImageResource(R.mipmap.apply_total_icon);
		
		TextView text_name=convertView.findViewById(R.id.bookname);
		text_name.setTextSize(18+ConfigLocal.getInstance(context).nFontSizeIncrement);
		text_name.setText(item.strName);

		TextView text_size=convertView.findViewById(R.id.bookexplicit);
		text_size.setTextSize(16+ConfigLocal.getInstance(context).nFontSizeIncrement);
		String strSize="";
		// Example: a read book with nProgress 45 gives "已读45%  "; nProgress of 100 or more gives
		// "已读完 ".
		if(item.bRead)
			strSize="已读"+(item.nProgress<100?(item.nProgress+"%  "):"完 ");
		else
			strSize="未读  ";
		
		// Integer division: an nFileSize of 3,500,000 gives 3417 K and 3 M, shown as "3M"; 800,000
		// gives 781 K and 0 M, shown as "781K"; anything under 1024 shows "0K".
		int nKSize=item.nFileSize/1024;//单位为K
		int nMSize=nKSize/1024;
		if(nMSize>0)
			strSize+=nMSize+"M";
		else
			strSize+=nKSize+"K";
		text_size.setText(strSize);
		
		TextView text_status=convertView.findViewById(R.id.bookstatus);
		text_status.setTextSize(16+ConfigLocal.getInstance(context).nFontSizeIncrement);
		// Status 2 clears the underline and any click listener from an earlier binding of a recycled
		// view; statuses outside 0 to 3 keep the previous text.
		switch(item.nStatus)
		{
		case 0:
			// Group rows pass -1 as the catalog position, so the download message carries -1 in
			// arg2 for a whole book.
			UpdateStatus(text_status,groupPosition,-1,"下载");
			break;
		case 2:
			text_status.setText("已下载");//不用设置 onclick
			text_status.setTextColor(Color.rgb(0x75,0x70,0x68));
			text_status.getPaint().setFlags(0);//去掉下划线
			text_status.setOnClickListener(null);
			break;
		case 1:
			UpdateStatus(text_status,groupPosition,-1,"下载失败");
			break;
		case 3:
			UpdateStatus(text_status,groupPosition,-1,"更新");
			break;
		}
		return convertView ;
	}
	

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		if(listBooks==null)
			return new View(context);

		BookData itemParent=listBooks.get(groupPosition);
		if(itemParent==null)
			return new View(context);
		
		BookCatalogData item=listBooks.get(groupPosition).listCatalog.get(childPosition);
		if(item==null)
			return new View(context);
		
		if(convertView==null)
		{
			convertView=LayoutInflater.from(context).inflate(R.layout.layout_catalog_item,null);
			if(convertView==null)
				return new View(context);
		}

		convertView.setBackgroundColor(Color.rgb(0xfc, 0xfc, 0xfc));
		
		ImageView imgLock=convertView.findViewById(R.id.image_rigth);
		
		// The lock icon follows the parent book, so every catalog entry of a locked book shows as
		// locked.
		if(itemParent.bLock)
			imgLock.setImageResource(R.mipmap.coach_passwd_lock);
		else
			imgLock.setImageResource(R.mipmap.apply_total_icon);
		
		TextView text_name=convertView.findViewById(R.id.bookname);//目录名
		text_name.setTextSize(18+ConfigLocal.getInstance(context).nFontSizeIncrement);
		text_name.setText(item.strName);

		TextView text_size=convertView.findViewById(R.id.bookexplicit);
		text_size.setTextSize(16+ConfigLocal.getInstance(context).nFontSizeIncrement);
		String strSize="";//item.bRead是否阅读 itemParent.nProgress阅读进度
		// The read mark is per entry, but the percentage shown is the parent book's nProgress.
		if(item.bRead)
			strSize="已读"+(itemParent.nProgress<100?(itemParent.nProgress+"%  "):"完 ");
		else
			strSize="未读  ";
		
		int nKSize=item.nFileSize/1024;//单位为K
		int nMSize=nKSize/1024;
		if(nMSize>0)
			strSize+=nMSize+"M";
		else
			strSize+=nKSize+"K";
		
		text_size.setText(strSize);
		
		TextView text_status=convertView.findViewById(R.id.bookstatus);//文件状态
		text_status.setTextSize(16+ConfigLocal.getInstance(context).nFontSizeIncrement);
		switch(item.nStatus)
		{
		case 0://还没下载
			// Both indices are stored on the label, so the download message names this catalog
			// entry within its book.
			UpdateStatus(text_status,groupPosition,childPosition,"下载");
			break;
		case 2:
			text_status.setText("已下载");
			text_status.setTextColor(Color.rgb(0x75,0x70,0x68));//灰色
			//去掉下划线
			text_status.getPaint().setFlags(0);
			text_status.setOnClickListener(null);
			break;
		case 1:
			UpdateStatus(text_status,groupPosition,childPosition,"下载失败");
			break;
		case 3:
			UpdateStatus(text_status,groupPosition,childPosition,"更新");
			break;
		}
		return convertView ;
	}
	
	/**
	 * Makes a status label actionable: it sets the underline, link color, both position tags, the
	 * text and a fresh click listener. Case 2 undoes all of these except the tags.
	 */
	private void UpdateStatus(TextView text_status,int nBookPos,int nCatalogPos,String strStatus)
	{
		//添加下划线功能
		text_status.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);//添加下划线
		int nColor=Color.rgb(0x6D,0x68,0xC4);
		text_status.setTextColor(nColor);
		text_status.setTag(R.id.book_pos, nBookPos);
		text_status.setTag(R.id.catalog_pos, nCatalogPos);
		text_status.setText(strStatus);
		text_status.setOnClickListener(GetBookStatusClickListener());
	}

	
	private View.OnClickListener GetBookStatusClickListener()
	{
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				// UpdateStatus always sets both tags before attaching this listener; they hold
				// boxed Integers, so they are parsed through toString.
				int nBookPos=Integer.parseInt(view.getTag(R.id.book_pos).toString());
				int nCatalogPos=Integer.parseInt(view.getTag(R.id.catalog_pos).toString());

				Message msg=new Message();
				msg.what=MsgDefine.MSG_DownloadBook;
				msg.arg1=nBookPos;
				msg.arg2=nCatalogPos;
				// arg1 is the book index and arg2 the catalog index, or -1 for the book row
				// itself.
				mHandler.sendMessage(msg);
				
			}
		};
	}


	@Override
	public boolean hasStableIds() {
		// Group and child ids are their raw positions, as returned by getGroupId and getChildId.
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
