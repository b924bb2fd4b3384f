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
			// The first open truncates the file; a later open closes the previous writer and
			// appends. With a 2048-character buffer, each print flushes explicitly so lines
			// reach disk immediately.
			boolean bReopen = (mWriter != null);
			if (bReopen) {
				mWriter.close();
			}
			mWriter = new BufferedWriter(new FileWriter(mPath, bReopen), 2048);
		} catch (IOException e) {
			// Without a writer nothing is written to the file.
			mWriter = null;
			e.printStackTrace();
		}
		// "HH" is the 24-hour clock, so 01:00 and 13:00 print as 01 and 13.
		df = new SimpleDateFormat("[yy-MM-dd HH:mm:ss]: ");
		return mLogWriter;
	}


	public void close() throws IOException
	{
		// Throws NullPointerException if no log file was opened (file writing never enabled, or the
		// file could not be opened).
		mWriter.close();
	}

	public void print(String record) {

		if(bPrintLog){
			Log.d("CH_XHT", record);
		}

		// When file writing is off or the file could not be opened, mWriter and df may be null,
		// so this return must come before any writer access.
		if (!bWriteLog || mWriter == null) {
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

		if (!bWriteLog || mWriter == null) {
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
