/*
 * Represents one book with its catalogue list and makes it Parcelable. The catalogues are nested
 * through writeTypedList and readTypedList with BookCatalogData.CREATOR. The book's nStatus is
 * derived from the catalogue statuses only when UpdateStatus is called, so it is recomputed there
 * after catalogue statuses change.
 */
package com.example.seh.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 一本软考资料及其目录列表。通过 Bundle("book") 在页面间传递，目录随之一起打包。
 */
public class BookData implements Parcelable {

	public int nID;
	public boolean bLock;
	public String strName;
	public int nFileSize;		// 字节
	public int nProgress;		// 阅读进度 0~100
	public boolean bRead;
	public int nStatus;			// 0 下载, 1 下载失败, 2 已下载, 3 更新
	public boolean bExpand;		// 列表中是否展开
	public List<BookCatalogData> listCatalog;

	public BookData()
	{
		nID = 0;
		bLock = true;
		strName = "";
		nFileSize = 0;
		nProgress = 0;
		bRead = false;
		nStatus = 0;
		bExpand = false;
		listCatalog = new ArrayList<>();
	}

	protected BookData(Parcel in) {
		nID = in.readInt();
		bLock = in.readByte() == 1;
		strName = in.readString();
		nFileSize = in.readInt();
		nProgress = in.readInt();
		bRead = in.readByte() == 1;
		nStatus = in.readInt();
		bExpand = in.readByte() == 1;
		listCatalog = new ArrayList<>();
		// The typed list is read last, matching writeTypedList at the end of writeToParcel.
		in.readTypedList(listCatalog, BookCatalogData.CREATOR);
	}

	public static final Creator<BookData> CREATOR = new Creator<BookData>() {
		@Override
		public BookData createFromParcel(Parcel in) {
			return new BookData(in);
		}

		@Override
		public BookData[] newArray(int size) {
			return new BookData[size];
		}
	};

	/**
	 * 由各目录的状态得出整本书的状态（书籍行的按钮下载全部目录）：
	 * 有目录下载失败 → 1 下载失败；否则有目录与服务器不一致 → 3 更新；
	 * 否则全部目录已下载 → 2 已下载；其余（有未下载的目录、或没有目录） → 0 下载。
	 */
	public void UpdateStatus()
	{
		boolean bFail = false;
		boolean bDiffer = false;
		// Starts false for an empty list, so a book without catalogues ends as 0, not 2.
		boolean bAllFinish = !listCatalog.isEmpty();
		for (BookCatalogData data : listCatalog) {
			// Null entries are skipped and do not prevent the all-downloaded state.
			if (data == null)
				continue;
			if (data.nStatus == 1)
				bFail = true;
			else if (data.nStatus == 3)
				bDiffer = true;
			// Example: statuses {2, 1, 3} set the fail flag, so the book becomes 1 even though one
			// catalogue differs. {2, 2} gives 2, and {2, 0} gives 0.
			if (data.nStatus != 2)
				bAllFinish = false;
		}

		if (bFail)
			nStatus = 1;
		else if (bDiffer)
			nStatus = 3;
		else if (bAllFinish)
			nStatus = 2;
		else
			nStatus = 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(nID);
		dest.writeByte((byte) (bLock ? 1 : 0));
		dest.writeString(strName);
		dest.writeInt(nFileSize);
		dest.writeInt(nProgress);
		dest.writeByte((byte) (bRead ? 1 : 0));
		dest.writeInt(nStatus);
		dest.writeByte((byte) (bExpand ? 1 : 0));
		dest.writeTypedList(listCatalog);
	}
}
