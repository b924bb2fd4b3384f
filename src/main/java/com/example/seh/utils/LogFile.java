package com.example.seh.utils;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Process-wide log writer. The instance and the file writer live in static fields, so every caller
 * shares one file.
 */
public class LogFile {
	private static LogFile mLogWriter = null;
	private static String mPath = null;
	private static SimpleDateFormat df = null;
	private static Writer mWriter = null;
	private boolean bWriteLog = false;
	private boolean bPrintLog = false;

	private LogFile(String path, boolean bWriteLog, boolean bPrintLog) {
		mPath = path;
		mWriter = null;
		this.bWriteLog = bWriteLog;
		this.bPrintLog = bPrintLog;
	}

	static public LogFile open(String path, boolean bWriteLog,
			boolean bPrintLog) {
		// Only the first call sets the path and flags; later calls keep the first instance's flags
		// and path but still reopen the writer below.
		if (mLogWriter == null) {
			mLogWriter = new LogFile(path, bWriteLog, bPrintLog);
		}

		if (!bWriteLog) {
			return mLogWriter;
		}

		File logFile = new File(mPath);
		try {
			// FileWriter without the append flag truncates the file on every open. With a
			// 2048-character buffer, each print flushes explicitly so lines reach disk
			// immediately.
			mWriter = new BufferedWriter(new FileWriter(mPath), 2048);
		} catch (IOException e) {

			e.printStackTrace();
		}
		// "hh" is the 12-hour clock with no AM/PM marker, so 01:00 and 13:00 both print as 01.
		df = new SimpleDateFormat("[yy-MM-dd hh:mm:ss]: ");
		return mLogWriter;
	}


	public void close() throws IOException
	{
		// Throws NullPointerException if open was never called with file writing enabled.
		mWriter.close();
	}

	public void print(String record) {

		if(bPrintLog){
			Log.d("CH_XHT", record);
		}

		// When file writing is off, mWriter and df may be null, so this return must come before
		// any writer access.
		if (!bWriteLog) {
			return;
		}


		try {
			mWriter.write(df.format(new Date()));
			mWriter.write(record);
			mWriter.write("\r\n");
			mWriter.flush();
		} catch (IOException e) {

			e.printStackTrace();
		}

	}

	/**
	 * Same as print(String) but prefixes the class's simple name, e.g. "[24-01-02 03:04:05]:
	 * MainActivity hello".
	 */
	public void print(Class cls, String record) {

		if(bPrintLog){
			Log.d("Debug", record);
		}

		if (!bWriteLog) {
			return;
		}

		try {
			mWriter.write(df.format(new Date()));
			mWriter.write(cls.getSimpleName() + " ");
			mWriter.write(record);
			mWriter.write("\r\n");
			mWriter.flush();
		} catch (IOException e) {

			e.printStackTrace();
		}

	}

}
