/*
 * Singleton over the "bookinfo" preferences that reads a book's saved catalog position.
 * getInstance(Context) must run first, because the no-argument getInstance returns null until it
 * has.
 */
package com.example.seh.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class ManageBookInfo {
	private static SharedPreferences sp = null;
	private static ManageBookInfo single=null;
	private ManageBookInfo(Context context)
	{		
		sp = context.getSharedPreferences("bookinfo", Context.MODE_PRIVATE);
	}

    public static synchronized ManageBookInfo getInstance(Context context)
    {     
        if (single == null)
        {  
            single = new ManageBookInfo(context);           
        }
        return single;
    }
    
    public static synchronized ManageBookInfo getInstance()
    {    
        return single; 
    }

	public SharedPreferences.Editor getEditor() {
		return sp.edit();
	}

	// 获取书本目录索引
	public int getBookCatalogIndex(int bookid) {
		String str = "book_" + bookid + "_catalogindex";
		// The key takes the form "book_5_catalogindex" for book 5, and 0 is returned when nothing
		// is stored.
		return sp.getInt(str, 0);
	}

	// 获取书本目录偏移Y轴的值
	public int getBookCatalogPosY(int bookid) {
		String str = "bookcatalog_" + String.valueOf(bookid) + "_posY";
		// This value is stored as a string under a different key shape, for example
		// "bookcatalog_5_posY". A missing key parses "0" to 0, but a stored string that is not
		// numeric throws NumberFormatException.
		return Integer.parseInt(sp.getString(str, "0"));
	}

}
