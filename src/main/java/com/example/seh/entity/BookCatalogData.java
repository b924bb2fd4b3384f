/*
 * Holds one downloadable catalogue file of a book and makes it Parcelable: its URL, digest, zip
 * password, size, download status and reading progress. The Parcel constructor reads the fields in
 * exactly the order writeToParcel writes them, and the boolean is stored as one byte.
 */
package com.example.seh.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 书籍的一个目录（一个zip文件）。随 BookData 一起打包传递，读写顺序必须一致。
 */
public class BookCatalogData implements Parcelable {

	public int id;
	public String strName;
	public String strURL;
	public String strDigest;	// 文件MD5
	public String strUnpw;		// zip密码
	public int nFileSize;		// 字节
	public int nStatus;			// 0 未下载, 1 下载失败, 2 已下载且校验通过, 3 与服务器不一致
	public int nProgress;		// 阅读进度 0~100
	public boolean bRead;

	public BookCatalogData()
	{
		id = 0;
		strName = "";
		strURL = "";
		strDigest = "";
		strUnpw = "";
		nFileSize = 0;
		nStatus = 0;
		nProgress = 0;
		bRead = false;
	}

	protected BookCatalogData(Parcel in) {
		// Any new field must sit at the same position here and in writeToParcel. Otherwise every
		// later field reads shifted data.
		id = in.readInt();
		strName = in.readString();
		strURL = in.readString();
		strDigest = in.readString();
		strUnpw = in.readString();
		nFileSize = in.readInt();
		nStatus = in.readInt();
		nProgress = in.readInt();
		// Only a byte equal to 1 reads back as true, matching the 1/0 written below.
		bRead = in.readByte() == 1;
	}

	public static final Creator<BookCatalogData> CREATOR = new Creator<BookCatalogData>() {
		@Override
		public BookCatalogData createFromParcel(Parcel in) {
			return new BookCatalogData(in);
		}

		@Override
		public BookCatalogData[] newArray(int size) {
			return new BookCatalogData[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written in the same order the Parcel constructor reads. BookData nests these objects by
		// calling this method through writeTypedList.
		dest.writeInt(id);
		dest.writeString(strName);
		dest.writeString(strURL);
		dest.writeString(strDigest);
		dest.writeString(strUnpw);
		dest.writeInt(nFileSize);
		dest.writeInt(nStatus);
		dest.writeInt(nProgress);
		dest.writeByte((byte) (bRead ? 1 : 0));
	}
}
