/*
 * Lists the chapters of the book passed in (or restored from saved state) and hands the tapped
 * chapter back to the caller. onCreate turns each non-null catalog entry into a row map holding
 * its name, a read-status and size label, and a lock icon, then binds those rows through
 * SimpleFontSizeAdapter. The click listener reads the row's stored catalog index and returns it as
 * the result code plus one, then closes.
 */
package com.example.seh;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.seh.adapter.SimpleFontSizeAdapter;
import com.example.seh.entity.BookCatalogData;
import com.example.seh.entity.BookData;
import com.example.seh.utils.ConfigLocal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookCatalogActivity extends BaseActivity
{
	private BookData book = null ;
	private List<Map<String, Object>> listems = null;
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The book is parcelled here so that onCreate can restore it after a recreation instead of
		// reading the intent again.
		outState.putParcelable("BookCatalogActivity:book", this.book);
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookcatalog);
        
        if (savedInstanceState != null)
        	this.book = savedInstanceState.getParcelable("BookCatalogActivity:book");
        else 
        	this.book = getIntent().getExtras().getParcelable("book");

        // With no book the screen stays empty and listems stays null, so no list or click handling
        // is set up.
        if (this.book == null)
        	return;
        
        TextView title = this.findViewById(R.id.title).findViewById(R.id.tv_title);
        title.setTextSize(20 + ConfigLocal.getInstance(this).nFontSizeIncrement);
        title.setText(book.strName);

        listems = new ArrayList<Map<String, Object>>();

    	// Null chapters are skipped, so a row's list position can differ from its catalog index;
    	// that is why "index" is stored per row.
    	for(int i=0;i<book.listCatalog.size();i++)
    	{
    		BookCatalogData catalogdata = book.listCatalog.get(i);
    		
    		if (catalogdata == null)
    			continue;
    		
    		Map<String, Object> item = new HashMap<String, Object>();
    		item.put("index", i);
    		item.put("name", catalogdata.strName);
    		
    		String strExplicit = null;
    		// Progress above zero gives "已读" plus a percentage, e.g. 45 gives "已读45%  ", and 100
    		// or more gives "已读完 "; zero or less gives "未读".
    		if (catalogdata.nProgress > 0)
    		{
    			strExplicit = "已读";
    			strExplicit = (catalogdata.nProgress >= 100) ? strExplicit + "完 " : strExplicit + catalogdata.nProgress + "%  ";
    		}
    		else
    			strExplicit = "未读" + "  ";
    		
    		// Integer division truncates: 3,500,000 bytes gives kb 3417 and mb 3, shown as "3M";
    		// 500,000 bytes gives kb 488, mb 0, shown as "488K"; under 1024 bytes shows "0K".
    		int kb = catalogdata.nFileSize / 1024;
    		int mb = kb / 1024;
    		
    		if (mb > 0)
    			strExplicit += mb + "M";
    		else
    			strExplicit += kb + "K";
    		item.put("explicit", strExplicit);
    		
    		// The icon depends on the book's lock flag, so every row shows the same one.
    		item.put("lockimg", book.bLock ? R.mipmap.coach_passwd_lock : R.mipmap.apply_total_icon);
    			
    		listems.add(item);
    	}
    	
    	// keys, ids and the font size arrays are paired by position.
    	String[] keys = new String[] { "name", "explicit", "lockimg"};
    	int[] ids = new int[] { R.id.bookname, R.id.bookexplicit, R.id.image_rigth};
        int[] fontsizeids = new int[] { R.id.bookname, R.id.bookexplicit};
        int[] fontsizevalues = new int[] { 18, 16};
    	
    	ListView listView = this.findViewById(R.id.bookcatalog_list);
        SimpleFontSizeAdapter adapter = new SimpleFontSizeAdapter(this, listems,
        	R.layout.layout_catalog_item, keys, ids, fontsizeids, fontsizevalues);
        listView.setAdapter(adapter);
        
        listView.setOnItemClickListener(this.getListItemClick());
    }
    
    private AdapterView.OnItemClickListener getListItemClick()
    {
    	return new AdapterView.OnItemClickListener()
    	{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id)
			{
				Map<String, Object> item = listems.get(position);
				if (item == null)
					return;
				
				// The value was stored as an Integer in an Object map, so it is read back through
				// its string form.
				int index = Integer.parseInt(String.valueOf(item.get("index")));
				// Adding one keeps the code positive; the caller accepts only codes above zero and
				// subtracts one, e.g. chapter 4 returns 5.
				BookCatalogActivity.this.setResult(index+1);
				BookCatalogActivity.this.finish();
			}};
    }
}
