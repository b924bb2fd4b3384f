/*
 * Stores one user's practice progress, answers, cleared wrong topics, explanation versions, a
 * single mock-exam record, and cached topic analyses with their replies in an SQLite file named
 * after that user's ID. Callers get the shared helper from getInstance, and each operation opens
 * the database lazily through GetReadableDB or GetWritableDB, which return null instead of
 * throwing when the file cannot be opened. Practice rows carry a sync flag: inserts set it to 1,
 * GetSyncPracticeInfo turns pending rows into XML and marks them 2, and SyncPracticeInfoFinish
 * resets 2 to 0 and empties ClearErrorTopic, so those two calls must run in that order around an
 * upload. The mock-exam row is mirrored in the public stExamInfo field, which LoadExamInfo fills
 * once and the exam write methods keep current.
 */
package com.example.seh.sqlite;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.example.seh.common.CommonBase;
import com.example.seh.entity.AppData;
import com.example.seh.entity.TopicAnalyseData;
import com.example.seh.entity.TopicOptData;
import com.example.seh.utils.ManageUserInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SEHSQLiteOpenHelper  extends SQLiteOpenHelper {
	/**
	 * Used as the file name only when no Activity or application object is available; otherwise
	 * GetDBName builds a per-user name.
	 */
	private static final String DATABASE_NAME = "SEHSQLite.db";
	/**
	 * Raising this makes onUpgrade run one step for each version between the stored one and this
	 * one, so each new number needs its own case in that switch.
	 */
	private static final int DATABASE_VERSION = 3;
	/**
	 * Shared helper returned by getInstance; CloseDB sets it back to null so the next getInstance
	 * builds a new helper and recomputes the file name.
	 */
	private static SEHSQLiteOpenHelper single = null;
	/**
	 * Set by the Activity constructor and read by InsertExamInfo to reach the application object;
	 * the other constructor leaves it as it was.
	 */
	private static Activity activity = null;
	
	/**
	 * Set to true inside onCreate, so it turns true only after the first open of a file that did
	 * not exist yet, and nothing here sets it back.
	 */
	public boolean bCreateDB = false;		// 是否创建数据库文件
	/**
	 * In-memory copy of the ExamInfo row; once its nID is above 0, LoadExamInfo returns without
	 * querying, and InsertExamInfo and DeleteExamInfo update it after each successful write.
	 */
	public ExamInfoDefine stExamInfo = null;
	
	/**
	 * GetDBName runs before super, which is why it is static and receives the Activity as an
	 * argument.
	 */
	public SEHSQLiteOpenHelper(Activity a) {
		super(a, GetDBName(a), null, DATABASE_VERSION);
		activity = a;
	}
	/**
	 * Opens whatever file name, factory and version the caller supplies; this path neither
	 * consults the user ID nor sets the static activity used by InsertExamInfo.
	 */
	public SEHSQLiteOpenHelper(Context context, String name,SQLiteDatabase.CursorFactory factory,int version) {
		super(context, name, factory, version);
	}

	/**
	 * Synchronized so two threads cannot both see null and build two helpers; the Activity matters
	 * only on the first call, so later calls get the same file even after a user change, until
	 * CloseDB clears the instance.
	 */
	public static synchronized SEHSQLiteOpenHelper getInstance(Activity a) {
		if ( null == single ) {
			single = new SEHSQLiteOpenHelper(a);
		}
		return single;
	}	

	// 获取数据库名称
	private static String GetDBName(Activity a) {
		if ( null == a ) {	// 程序异常了，给默认的值
			return DATABASE_NAME;
		}
		
		// The application object is cast to AppData to read the logged-in user ID held in
		// g_nUserID.
		AppData theApp = ((AppData) a.getApplication());
		if ( null == theApp ) {
			return DATABASE_NAME;
		}
		else {
			int nUserID = theApp.g_nUserID;
			if ( nUserID <= 0 ) {	// 可能退出登录了，使用最后登录的User
				ManageUserInfo manageUserInfo = ManageUserInfo.getInstance(a);
				// No further check follows, so if the last-login ID is also 0 the name becomes
				// SEHSQLite_0.db.
				nUserID = manageUserInfo.GetLastLoginUserID();
			}
			// For user 42 this gives SEHSQLite_42.db in the app's databases directory.
			return "SEHSQLite_" + nUserID + ".db";
		}
	}
	
	/**
	 * Creates the two practice tables with their indexes, the ClearErrorTopic set and
	 * ExplainVersion; all statements share one try, so a failing statement silently skips every
	 * statement after it.
	 */
	private void CreateTable1(SQLiteDatabase db) {
		try {
			db.execSQL("Create TABLE PracticeProgress " +
					"(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"subject_type INTEGER, " +
					"topic_type INTEGER, " +
					"chapter INTEGER, " +
					"model INTEGER, " +
					"sequence INTEGER, " +
					"version INTEGER, " +
					"sync INTEGER);");
			// The indexed columns cover the WHERE used by GetPracticeProgresColumn (subject_type,
			// model, topic_type, chapter) plus sync.
			db.execSQL("Create INDEX idx_PracticeProgress ON PracticeProgress(chapter, model, topic_type, subject_type, sync);");
			
			db.execSQL("Create TABLE PracticeProgressDetailed " + 
					"(_id INTEGER PRIMARY KEY AUTOINCREMENT, " + 
					"progress_id INTEGER, " +
					"topic_type INTEGER, " +
					"topic_opt_id INTEGER, " +
					"sequence INTEGER, " +
					"user_answer TEXT, " +
					"result INTEGER, " +
					"refer_result TEXT, " +
					"answer_time TEXT, " +
					"sync INTEGER);");
			// Serves the progress_id lookups in LoadAnswerSheet, DeletePracticeDetailed and
			// GetSyncPracticeDetailed.
			db.execSQL("Create INDEX idx_PracticeProgressDetailed ON PracticeProgressDetailed(progress_id, sync)");
			
			// topic_opt_id is the primary key, so each topic appears at most once;
			// InsertClearErrorTopic checks first and reports a repeat as success.
			db.execSQL("Create TABLE ClearErrorTopic (topic_opt_id INTEGER PRIMARY KEY);");
			// With topic_opt_id as primary key, inserting a topic that is already present fails,
			// so callers must take the update path for known topics.
			db.execSQL("Create TABLE ExplainVersion (topic_opt_id INTEGER PRIMARY KEY, version INTEGER, attribute INTEGER);");
		} catch (Exception e) {
		}
	}
	
	/**
	 * Creates the mock-exam, analysis-version, analysis and reply tables; it runs from onCreate
	 * and again when upgrading to version 2, and as in CreateTable1 a failing statement skips the
	 * rest.
	 */
	private void CreateTable2(SQLiteDatabase db) {
		try {
			// _id is INTEGER PRIMARY KEY, so an insert without _id gets a new row ID, which
			// InsertExamInfo keeps as stExamInfo.nID.
			db.execSQL("Create TABLE ExamInfo " +
					"(_id INTEGER PRIMARY KEY," +
					"model INTEGER," +
					"attribute INTEGER," +
					"subjecttype INTEGER," +
					"param1 INTEGER," +
					"param2 INTEGER," +
					"usedtime INTEGER," +
					"autoclearerrortopic INTEGER," +
					"curposition INTEGER," +
					"topictime INTEGER," +
					"submittest INTEGER," +
					"textenable INTEGER," +
					"useranswerinfo TEXT," +
					"status INTEGER," +
					"update_time INTEGER);");
			db.execSQL("Create INDEX idx_ExamInfo ON ExamInfo(model, status)");
			db.execSQL("Create TABLE TopicAnalyseVersion " + 
					"(_id INTEGER PRIMARY KEY," +
					"topic_opt_id INTEGER," +
					"version INTEGER);");
			db.execSQL("Create INDEX idx_TopicAnalyseVersion ON TopicAnalyseVersion(topic_opt_id)");
			// _id is declared INTEGER KEY rather than a primary key, so SQLite assigns nothing;
			// InsertTopicAnalyse writes the ID it receives and checks for an existing row itself
			// through IsTableExist.
			db.execSQL("Create TABLE TopicAnalyse " +
					"(_id INTEGER KEY," +
					"topic_opt_id INTEGER," +
					"nickname TEXT," +
					"portrait TEXT," +
					"laud INTEGER," +
					"laud_count INTEGER," +
					"reply_count INTEGER," +
					"content TEXT," +
					"version INTEGER);");
			db.execSQL("Create INDEX idx_TopicAnalyse ON TopicAnalyse(topic_opt_id)");
			// Same _id handling as TopicAnalyse; table_analyse_id links each reply to the _id of a
			// TopicAnalyse row.
			db.execSQL("Create TABLE TopicAnalyseReply " +
					"(_id INTEGER KEY," + 
					"table_analyse_id INTEGER," +
					"nickname TEXT," +
					"portrait TEXT," +
					"nickname_reply TEXT," +
					"laud INTEGER," +
					"laud_count INTEGER," +
					"content TEXT);");
			db.execSQL("Create INDEX idx_TopicAnalyseReply ON TopicAnalyseReply(table_analyse_id)");
		} catch (Exception e) {
		}
	}
	
	/**
	 * Adds the version column to a PracticeProgress table built at version 1; any error, such as
	 * the column already existing, is swallowed.
	 */
	private void AlterTable2(SQLiteDatabase db) {
		try {
			db.execSQL("alter table PracticeProgress add version INTEGER");
		} catch (Exception e) {
		}
	}
	
	/**
	 * After topic_type is added, every existing answer row is deleted, so no detail row is left
	 * with a NULL topic_type; progress rows are kept.
	 */
	private void AlterTable3(SQLiteDatabase db) {
		try {
			db.execSQL("alter table PracticeProgressDetailed add topic_type INTEGER");
			db.execSQL("delete from PracticeProgressDetailed");
		} catch (Exception e) {
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Callers can read this after the first open to learn that a new, empty file was made.
		bCreateDB = true;
		
		CreateTable1(db);
		CreateTable2(db);
	}
	
	@Override
	public void onOpen(SQLiteDatabase db) {
		
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Applies each step after oldVersion in order; for example, going from 1 to 3 runs case 2
		// (the version-2 tables plus PracticeProgress.version) and then case 3, while going from 2
		// to 3 runs only case 3.
		for (int i = oldVersion + 1; i <= newVersion; i++) {
			switch (i) {
			case 2:
				CreateTable2(db);
				AlterTable2(db);
				break;
			case 3:
				AlterTable3(db);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Clears only the static reference, so the next getInstance builds a new helper and recomputes
	 * the per-user file name; this object stays usable by code still holding it.
	 */
	public void CloseDB() {
		single = null;
	}
	
	/* ---------------------------------------------------------------------------- */

	private SQLiteDatabase GetReadableDB() {
		// Returns null when the file cannot be opened; other exceptions from getReadableDatabase
		// reach the caller, and most callers catch them in their own try.
		SQLiteDatabase db = null;
		try {
			db = this.getReadableDatabase();
		} catch (SQLiteCantOpenDatabaseException e) {
			e.printStackTrace();
			return null;
		}
		return db;
	}
	
	private SQLiteDatabase GetWritableDB() {
		// Same contract as GetReadableDB for the writable connection; every caller checks for null
		// before use.
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
		} catch (SQLiteCantOpenDatabaseException e) {
			e.printStackTrace();
			return null;
		}
		return db;
	}	
	
	/* -------------------------------- 答题 -------------------------------------- */
	
	// 插入答题进展
	public boolean InsertPracticeInfo(int subject_type, int model, 
			int detailed_topic_type, int detailed_topic_opt_id, int topic_type,
			int chapter, int progress_sequence, int detailed_sequence,
			int detailed_result, String detailed_user_answer, String detailed_refer_result) {
		// A version of -1 leaves the progress row's version column untouched, and the overload's
		// default sync of 1 marks the row for upload.
		int progressID = InsertPracticeProgress(subject_type, model, topic_type, chapter, progress_sequence, -1);
		// 0 covers no database, a failed update or an exception, and -1 a failed insert; either
		// way no detail row is written.
		if (progressID <= 0) {
			return false;
		}
		
		return InsertPracticeDetailed(progressID, detailed_topic_type, detailed_topic_opt_id, detailed_sequence, detailed_result, detailed_user_answer, detailed_refer_result);
	}
	
	public int InsertPracticeProgress(int subject_type, int model, int topic_type,
			int chapter, int sequence, int version) {
		// Defaults to sync 1, so the row is picked up by the next GetSyncPracticeInfo.
		return InsertPracticeProgress(subject_type, model, topic_type, chapter, sequence, version, 1);
	}
	
	// 插入答题进展进度
	public int InsertPracticeProgress(int subject_type, int model, int topic_type,
			int chapter, int sequence, int version, int sync){
		try {			
			SQLiteDatabase db = GetWritableDB();
			if ( null == db ) {
				return 0;
			}
			
			// Finds the single progress row for this subject, mode, topic type and chapter; 0
			// means no row exists yet.
			int nOld_progress_id = GetPracticeProgresID(subject_type, model, topic_type, chapter);
			
			if (nOld_progress_id > 0) {
				// Reads the stored value, which is one above what was passed in; a saved sequence
				// 4 reads back as 5.
				int nSequence = GetPracticeProgresSequence(nOld_progress_id);
				// When the stored sequence already equals the new one, the same answer was
				// recorded before and nothing is written, unless the row is to be marked for
				// upload. The existing ID is returned.
				if (nSequence == sequence + 1 && sync == 0) {		// 相等，说明已经添加过了，直接返回ID
					return nOld_progress_id;
				}
			}
			
			ContentValues values = new ContentValues();
			// Stored one higher than given, which keeps position 0 (stored as 1) apart from the 0
			// the lookups return when no row exists; GetSyncPracticeInfo subtracts 1 again before
			// upload.
			values.put("sequence", sequence + 1);
			values.put("sync",sync);
			// Negative versions, as passed by InsertPracticeInfo, keep the stored version on
			// update and leave the column NULL on insert.
			if(version >= 0)
			values.put("version", version);
			
			if (nOld_progress_id > 0) {		// 存在就更新
				// If no row is updated, control falls through to the final return 0.
				int num = db.update("PracticeProgress", values, "_id=?", new String[]{ String.valueOf(nOld_progress_id) });
				if (num > 0) {
					return nOld_progress_id;
				}
			}
			else {
				// Key columns are written only on insert, so an update never moves a row to
				// another subject, mode, topic type or chapter.
				values.put("subject_type", subject_type);
				values.put("topic_type", topic_type);
				values.put("chapter", chapter);
				values.put("model", model);
				
				long progressID = db.insert("PracticeProgress",null,values);
				// db.insert returns -1 on failure, which callers treat like 0 because they test
				// for values of 0 or less.
				return (int) progressID;
			}
		} catch (Exception e) {
		}
		return 0;
	}
	
	// 插入答题进展详细信息
	public boolean InsertPracticeDetailed(int progress_id, int detailed_topic_type, int detailed_topic_opt_id, int detailed_sequence, int detailed_result, String detailed_user_answer, String detailed_refer_result) {
		// Defaults to sync 1, so the answer is included in the next GetSyncPracticeInfo.
		return InsertPracticeDetailed(progress_id, detailed_topic_type, detailed_topic_opt_id, detailed_sequence, detailed_result, detailed_user_answer, detailed_refer_result, 1);
	}

	// -----自己操作事务----
	public boolean beginTransaction() {
		// Each of the three methods asks for the writable connection, which SQLiteOpenHelper keeps
		// open and reuses, so insert and update calls made on the same thread between
		// beginTransaction and endTransaction belong to one transaction.
		SQLiteDatabase db = GetWritableDB();
		if ( null == db ) {
			return false;
		}
		
		db.beginTransaction();
		return true;
	}
	/**
	 * Must come before endTransaction; without it, endTransaction rolls back every write made
	 * since beginTransaction.
	 */
	public boolean setTransactionSuccessful() {
		SQLiteDatabase db = GetWritableDB();
		if ( null == db ) {
			return false;
		}
		
		db.setTransactionSuccessful();
		return true;
	}
	
	/**
	 * Call once for each beginTransaction, also after a failure; it commits only when
	 * setTransactionSuccessful was called first.
	 */
	public boolean endTransaction() {
		SQLiteDatabase db = GetWritableDB();
		if ( null == db ) {
			return false;
		}
		
		db.endTransaction();
		return true;
	}
	// -----自己操作事务----
	
	
	// 插入答题进展详细信息
	public boolean InsertPracticeDetailed(int progress_id, int detailed_topic_type, int detailed_topic_opt_id, int detailed_sequence, int detailed_result, String detailed_user_answer, String detailed_refer_result, int sync) {
		// Rejects 0 and -1, the failure values of InsertPracticeProgress.
		if (progress_id <= 0) {
			return false;
		}
		
		try {	
			SQLiteDatabase db;
			db = GetWritableDB();
			if ( null == db ) {
				return false;
			}
			
			// Answer time is a year-month-day hour:minute:second string in the device's default
			// time zone; it is sent as AnswerTime during sync.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = new Date(System.currentTimeMillis());
			ContentValues values = new ContentValues();
			values.put("progress_id", progress_id);
			values.put("topic_type", detailed_topic_type);
			values.put("topic_opt_id", detailed_topic_opt_id);
			values.put("sequence", detailed_sequence);
			values.put("user_answer", detailed_user_answer);
			values.put("result", detailed_result);
			values.put("refer_result", detailed_refer_result);
			values.put("answer_time", sdf.format(date));
			values.put("sync", sync);
			

			// Each call adds a new row; nothing checks for an earlier answer with the same
			// progress_id and sequence.
			if(db.insert("PracticeProgressDetailed",null,values) > 0)
				return true;
			else 
				return false;
		} catch (Exception e) {
			return false;
		}
	}
	
	// 插入消除错题
	public boolean InsertClearErrorTopic(int nTopicOptID) {
		if (nTopicOptID <= 0) {
			return false;
		}
		
		try {
			// 不用重复添加
			boolean bIsClearErrorTopic = IsClearErrorTopic(nTopicOptID);
			if (bIsClearErrorTopic) {
				return true;
			}
			
			SQLiteDatabase db = this.GetWritableDB();
			if ( null == db ) {
				return false;
			}
			
			ContentValues values = new ContentValues();
			values.put("topic_opt_id", nTopicOptID);
			
			if ( db.insert("ClearErrorTopic",null,values) > 0 ) {
				return true;
			}
			
		} catch (Exception e) {
		}
		return false;
	}

	// 通过类型删除答题进展
	public boolean DeletePracticeInfo(int subject_type, int model, int topic_type, int father_id) {
		// father_id is matched against the chapter column, as in every progress lookup.
		int nProgressID = GetPracticeProgresID(subject_type, model,topic_type, father_id);
		if (nProgressID <= 0) {
			return false;
		}
		return DeletePracticeInfo(nProgressID);
	}
	
	public boolean DeletePracticeInfo(int progress_id) {
		if (progress_id <= 0) {
			return false;
		}		
		
		try {
			SQLiteDatabase db = this.GetWritableDB();
			if ( null == db ) {
				return false;
			}

			// Detail rows are removed first and their result is ignored, so a progress without
			// answers can still be deleted; the return value reflects only the PracticeProgress
			// delete.
			DeletePracticeDetailed(progress_id);

			int nNum = db.delete("PracticeProgress", "_id=?", new String[]{ String.valueOf(progress_id) });							
			if(nNum != 0){
				return true;
			}						
		} catch (Exception e) {
		}
				
		return false;
	}
	
	public boolean DeletePracticeDetailed(int progress_id) {
		if (progress_id <= 0) {
			return false;
		}		
		
		try {
			SQLiteDatabase db = this.GetWritableDB();
			if ( null == db ) {
				return false;
			}
			
			// delete to PracticeProgressDetailed			
			int nNum = db.delete("PracticeProgressDetailed","progress_id=?",new String[]{ String.valueOf(progress_id) });
			// Also returns false when the progress simply had no answers, since zero deleted rows
			// cannot be told apart from failure.
			if(nNum != 0)
				return true;
		} catch (Exception e) {
		}
		
		return false;
	}

	/**
	 * These three wrappers read one column of the matching progress row through
	 * GetPracticeProgresColumn; the sequence variant returns the stored value, one above what was
	 * passed in.
	 */
	public int GetPracticeProgresID(int subject_type, int model, int topic_type,int father_id) {
		return GetPracticeProgresColumn("_id", subject_type, model, topic_type, father_id);
	}
	
	public int GetPracticeProgresSequence(int subject_type, int model, int topic_type, int father_id) {
		return GetPracticeProgresColumn("sequence", subject_type, model, topic_type, father_id);
	}
	
	public int GetPracticeProgresVersion(int subject_type, int model, int topic_type,int father_id) {
		return GetPracticeProgresColumn("version", subject_type, model, topic_type, father_id);
	}
	
	
	/**
	 * Looks the row up by _id and returns the stored sequence, or 0 for a non-positive ID, a
	 * missing row or an error.
	 */
	public int GetPracticeProgresSequence(int nProgressID) {
		if (nProgressID <= 0) {
			return 0;
		}
		
		int nSequence = 0;		
		try {
			SQLiteDatabase db = this.GetReadableDB();
			if ( null == db ) {
				return 0;
			}

			Cursor cursor = db.query("PracticeProgress", new String[] {"sequence"}, "_id=?",new String[]{String.valueOf(nProgressID)}, null, null, null,null);
			if (cursor == null)	{
				return 0;
			}
			
			if (cursor.moveToFirst() && !cursor.isAfterLast()) {
				nSequence = cursor.getInt(0);
				cursor.close();
			}
			else {
				cursor.close();
			}
		} catch (Exception e) {
		}
		
		return nSequence;
	}
	
	/**
	 * strColumnName becomes the selected column and father_id is compared with chapter; the first
	 * matching row's value is returned, or 0 when nothing matches or the database fails.
	 */
	public int GetPracticeProgresColumn(String strColumnName, int subject_type, int model, int topic_type,int father_id) {
		int nColumnValue = 0;			
		
		try {	
			SQLiteDatabase db;
			// The writable open is tried first; if it fails, 0 is returned without attempting a
			// read.
			db = GetWritableDB();
			if ( null == db ) {
				return 0;
			}
			db = GetReadableDB();
			if ( null == db ) {
				return 0;
			}
			
			Cursor cursor = db.query("PracticeProgress",new String[] {strColumnName},
					"subject_type=? and model=? and topic_type=? and chapter=?",new String[]{String.valueOf(subject_type),
					String.valueOf(model), String.valueOf(topic_type), String.valueOf(father_id)}, 
					null, null, null,null);
			if (cursor == null)	{
				return 0;
			}
			
			if (cursor.moveToFirst() && !cursor.isAfterLast()) {
				nColumnValue = cursor.getInt(0);
				cursor.close();
			}
			else {
				cursor.close();
			}
		} catch (Exception e) {
		}
		
		return nColumnValue;
	}
	
	/**
	 * True only when a row with this topic_opt_id exists; an unreadable database or an error reads
	 * as false.
	 */
	private boolean IsClearErrorTopic(int nTopicOptID) {
		try {
			SQLiteDatabase db = this.GetReadableDB();
			if ( null == db ) {
				return false;
			}
			
			String strQuery = "topic_opt_id=?";
			Cursor cursor = db.query("ClearErrorTopic",null,strQuery,new String[]{String.valueOf(nTopicOptID)},null,null,null,null);	
			if (cursor == null)	{
				return false;
			}
			
			boolean bClearErrorTopic = false;
			if (cursor.moveToFirst() && !cursor.isAfterLast()) {
				bClearErrorTopic = true;
			}
			cursor.close();
			
			return bClearErrorTopic;
		} catch (Exception e) {
		}
		
		return false;
	}

	
	//加载答题纸
	public boolean LoadAnswerSheet(int nProgressID, TopicOptData[] pstAnswerSheet, int nAnswerSheetSize) {
		// Fills pstAnswerSheet in place, using each detail row's sequence as the array index.
		if (nProgressID <= 0 || pstAnswerSheet == null || nAnswerSheetSize <= 0) {
			return false;
		}
		
		try {				
			SQLiteDatabase db = this.GetReadableDB();
			if ( null == db ) {
				return false;
			}
			
			Cursor cursor = db.query("PracticeProgressDetailed",new String[] {"topic_opt_id",
					"sequence", "user_answer", "refer_result", "topic_type"},
					"progress_id=?",new String[]{String.valueOf(nProgressID)},
					null, null, null,null);
			if (cursor == null)	{
				return false;
			}
			
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				int nSequence = cursor.getInt(1);
				
				// Rows with a sequence outside 0 to nAnswerSheetSize-1 are skipped; with a size of
				// 50, a row with sequence 50 or -1 is ignored.
				if (nSequence >= 0 && nSequence < nAnswerSheetSize) {
					// An existing element is reused and only the answer fields below are
					// overwritten; a null slot gets a new TopicOptData.
					if ( null == pstAnswerSheet[nSequence] ) {
						pstAnswerSheet[nSequence] = new TopicOptData();
					}
					pstAnswerSheet[nSequence].strUserAnswer = cursor.getString(2);
					pstAnswerSheet[nSequence].strResult = cursor.getString(3);
					pstAnswerSheet[nSequence].nType = cursor.getInt(4);
					// nID receives the topic_opt_id of the answer row.
					pstAnswerSheet[nSequence].nID = cursor.getInt(0);
					pstAnswerSheet[nSequence].bSubmitPracticeUserAnswer = false;		// 已在数据库存储，就不要再进行存储了
					
					pstAnswerSheet[nSequence].bShowExplain = true;
					pstAnswerSheet[nSequence].bHaveUserAnswer = true;
				}				
				cursor.moveToNext();
			}
			
			cursor.close();
		} catch (Exception e) {
			return false;
		}
		// Also true when the progress has no detail rows, in which case the array is unchanged.
		return true;
	}

	/**
	 * Sets the sync flag and writes nVersion + 1, where nVersion is the value the caller just
	 * read; for example, 3 becomes 4.
	 */
	private boolean UpdatePracticeProgressSync(int nProgressID, int nSync, int nVersion) {		
		//数据有效性判断
		if (nProgressID <= 0) {
			return false;
		}
		
		try {
			SQLiteDatabase db = this.GetWritableDB();
			if ( null == db ) {
				return false;
			}
			ContentValues values = new ContentValues();
			values.put("sync", nSync);
			values.put("version", nVersion + 1);
			
			int num = db.update("PracticeProgress", values,"_id=?", new String[]{ String.valueOf(nProgressID) });
			if(num > 0) {
				return true;
			}
		} catch (Exception e) {
		}
				
		return false;
	}
	
	/**
	 * Builds one SyncClearErrorTopic element with a topicopt child per row, or an empty string
	 * when the table is empty or cannot be read.
	 */
	private String GetSyncClearErrorTopicInfo() {
		String strSyncClearErroTopic = "";		
		
		try {
			SQLiteDatabase db = this.GetReadableDB();
			if ( null == db ) {
				return "";
			}
			
			Cursor cursor = db.query("ClearErrorTopic",
					new String[] {"topic_opt_id"}, null,null, null, null,
					null,null);
			if (cursor == null)	{
				return "";
			}
			
			if (cursor.moveToFirst() && !cursor.isAfterLast()) {
				// The opening tag is written only after moveToFirst succeeds, so an empty table
				// yields no empty wrapper.
				strSyncClearErroTopic = "<SyncClearErrorTopic OptType=\"1\">";
				while (!cursor.isAfterLast()) {							
					String strOneItem = "<topicopt id=\"";
					strOneItem += cursor.getInt(0);
					strOneItem += "\"/>";
					
					strSyncClearErroTopic = strSyncClearErroTopic + strOneItem;
					
					cursor.moveToNext();						
				}
				strSyncClearErroTopic += "</SyncClearErrorTopic>";
				cursor.close();
			}
			else {
				cursor.close();
			}
		} catch (Exception e) {
		}
		
		return strSyncClearErroTopic;
	}

	public String GetSyncPracticeInfo() {
		SQLiteDatabase db = null;
		// null signals that the database could not be opened at all; an empty string means there
		// was nothing to send.
		String strSyncPracticeInfo = null;
		try {
			db = this.GetReadableDB();
			if (null == db) {
				return null;
			}
			strSyncPracticeInfo = "";
			// Cleared-topic XML comes first and those rows are not marked;
			// SyncClearErrorTopicFinish later deletes the whole table.
			strSyncPracticeInfo += this.GetSyncClearErrorTopicInfo();

			// sync<>0 selects new rows (1) and rows left at 2 by an earlier collection that never
			// reached SyncPracticeInfoFinish, so those are sent again.
			Cursor cursor = db.query("PracticeProgress", new String[] {
					"_id", "subject_type", "topic_type", "chapter", "model",
					"sequence", "version", "sync" }, "sync<>?",
					new String[] { "0" }, null, null, null, null);
			if (cursor == null) {
				return strSyncPracticeInfo;
			}

			if (cursor.moveToFirst() && !cursor.isAfterLast()) {
				while (!cursor.isAfterLast()) {
					int nSequence = cursor.getInt(5);
					String strSyncPractice = "";
					strSyncPractice += "<SyncPractice  OptType=\"0\" ";

					strSyncPractice += "SubjectType=\"";
					strSyncPractice += cursor.getString(1);
					strSyncPractice += "\"";

					strSyncPractice += " TopicType=\"";
					strSyncPractice += cursor.getString(2);
					strSyncPractice += "\"";

					strSyncPractice += " Chapter=\"";
					strSyncPractice += cursor.getString(3);
					strSyncPractice += "\"";

					strSyncPractice += " Model=\"";
					strSyncPractice += cursor.getString(4);
					strSyncPractice += "\"";

					strSyncPractice += " Sequence=\"";
					// Reverses the +1 applied on insert; a stored 5 is sent as Sequence="4".
					strSyncPractice += String.valueOf(nSequence - 1);
					strSyncPractice += "\">";

					// Adds item elements for this progress's pending answers; that call also marks
					// those answers as 2.
					strSyncPractice += this
							.GetSyncPracticeDetailed(cursor.getInt(0));

					// Marks the row as collected (sync 2) and raises its version; a later
					// InsertPracticeProgress with sync 1 sets it back to 1, so
					// SyncPracticeInfoFinish leaves it pending for the next upload.
					this.UpdatePracticeProgressSync(cursor.getInt(0), 2,
							cursor.getInt(6));

					strSyncPractice += "</SyncPractice>";
					strSyncPracticeInfo += strSyncPractice;

					cursor.moveToNext();
				}
				cursor.close();
			} else {
				cursor.close();
			}

			return strSyncPracticeInfo;
		} catch (Exception e) {
		}

		return strSyncPracticeInfo;

	}

	
	/**
	 * Sets one detail row's sync flag by _id; GetSyncPracticeDetailed calls it with 2.
	 */
	private boolean UpdatePracticDetailedSync(int nDetailedID, int nSync) {		
		//数据有效性判断
		if (nDetailedID <= 0) {
			return false;
		}
		
		try {						
			SQLiteDatabase db = this.GetWritableDB();
			if ( null == db ) {
				return false;
			}
			ContentValues values = new ContentValues();
			values.put("sync", nSync);
			
			int nNum = db.update("PracticeProgressDetailed", values,"_id=?", new String[]{ String.valueOf(nDetailedID) });
			if(nNum > 0) {
				return true;
			}				
		} catch (Exception e) {
		}
				
		return false;
	}
	
	/**
	 * 获取详细的答题进度
	 * @param i_nProgressID
	 * @return
	 */
	private String GetSyncPracticeDetailed(int i_nProgressID) {
		String strSyncPracticeDetailed = "";		
		if (i_nProgressID <= 0) {
			return "";
		}
		
		try {
			SQLiteDatabase db = this.GetReadableDB();
			if ( null == db ) {
				return "";
			}
			
			// Only answers with sync 1 or 2 are included, and refer_result and topic_type are not
			// part of the upload.
			Cursor cursor = db.query("PracticeProgressDetailed",new String[] 
					{"_id","topic_opt_id", "sequence", "user_answer", "result", "answer_time", "sync"},
					"progress_id=? and sync<>?",new String[]{String.valueOf(i_nProgressID),"0" }, 
					null, null, null,null);
			if (cursor == null)	{
				return "";
			}
			
			if (cursor.moveToFirst() && !cursor.isAfterLast()) {
				String strItems = "";
				while (!cursor.isAfterLast()) {
					String strOneItem = "<item TopicOptID=\"";
					strOneItem += cursor.getString(1);
	            	strOneItem += "\"";

	             	strOneItem += " Sequence=\"";
	              	strOneItem += cursor.getString(2);
	              	strOneItem += "\"";

	             	strOneItem += " UserAnswer=\"";
	              	// Only UserAnswer goes through CommonBase.XMLTransferredMeaning; the other
	              	// attributes come from numeric and time columns.
	              	strOneItem += CommonBase.XMLTransferredMeaning(cursor.getString(3));
	              	strOneItem += "\"";

	             	strOneItem += " Result=\"";
	              	strOneItem += cursor.getString(4);
	              	strOneItem += "\"";

	             	strOneItem += " AnswerTime=\"";
	              	strOneItem += cursor.getString(5);
	              	strOneItem += "\"";

	             	strOneItem += "/>";
					
	    			// Each emitted answer is marked 2 right away, while an answer inserted after
	    			// this query keeps sync 1 and waits for the next upload.
	    			this.UpdatePracticDetailedSync(cursor.getInt(0),2);
					
					strItems +=  strOneItem;
					
					cursor.moveToNext();
				}	
				cursor.close();
				strSyncPracticeDetailed = strItems;
			}
			else {
				cursor.close();
			}
		} catch (Exception e) {
		}
				
		return strSyncPracticeDetailed;
	}
	
	/**
	 * 答题进度同步完成
	 */
	public boolean SyncPracticeInfoFinish() {
		try {
			// Only the last call's value is returned; the results for ClearErrorTopic and the
			// detail rows are overwritten.
			boolean bRet = SyncClearErrorTopicFinish();
			// Both resets change only rows still at 2, so anything written with sync 1 after
			// collection stays pending.
			bRet = SyncPracticeFinish("PracticeProgressDetailed", "sync");
			
			bRet = SyncPracticeFinish("PracticeProgress", "sync");
			return bRet;
		} catch (Exception e) {
		}
				
		return false;
	}
	
	/**
	 * Resets sync 2 to 0 in PracticeProgressDetailed, the same effect as SyncPracticeFinish with
	 * that table and column.
	 */
	private boolean SyncPracticeDetailedFinish() {
		try {
			SQLiteDatabase db = this.GetWritableDB();
			if ( null == db ) {
				return false;
			}
			ContentValues values = new ContentValues();
			values.put("sync",0);
			
			int num = db.update("PracticeProgressDetailed", values,"sync=?", new String[]{ "2" });
			if(num > 0)
				return true;			
		} catch (Exception e) {
		}
		
		return false;
	}

	
	/**
	 * 同步完成：将同步中的标记重置为0
	 * @return
	 */
	private boolean SyncPracticeFinish(String strTable, String strColumnName) {
		// Returns false when no row was at 2, not only on error.
		try {
			SQLiteDatabase db = this.GetWritableDB();
			if ( null == db ) {
				return false;
			}
			ContentValues values = new ContentValues();
			values.put(strColumnName, 0);
			
			// strColumnName is both the column being reset and the one tested for 2.
			int num = db.update(strTable, values,strColumnName + "=?", new String[]{ "2" });
			if(num > 0)
				return true;			
		} catch (Exception e) {
		}
		
		return false;
	}

	
	/**
	 * 消除错题同步完成：清空消除错题表
	 */
	private boolean SyncClearErrorTopicFinish() {
		try {
			SQLiteDatabase db = this.GetWritableDB();
			if ( null == db ) {
				return false;
			}

			// Deletes every row; returns false when the table was already empty.
			int num = db.delete("ClearErrorTopic",null,null);
			if(num != 0)
				return true;
		} catch (Exception e) {
		}
		
		return false;
	}
	
	
	/* -------------------------------- 解析 -------------------------------------- */
	
	/**
	 * 插入解析
	 * @param nTopicOptID
	 * @param nVersion
	 * @return
	 */
	public boolean InsertExplainVersion(int nTopicOptID, int nVersion, int nAttribute, boolean bUpdate) {
		// Picks update for a stored topic and insert otherwise; the caller must know which
		// applies, because the insert fails on the topic_opt_id primary key.
		if (bUpdate) {
			return UpdateExplainVersion(nTopicOptID, nVersion, nAttribute);
		}
		else {
			return InsertExplainVersion(nTopicOptID, nVersion, nAttribute);
		}
	}
	
	public boolean InsertExplainVersion(int nTopicOptID, int nVersion, int nAttribute) {
		// Version 0 is allowed; negative versions and non-positive topic IDs are rejected.
		if (nTopicOptID <= 0 || nVersion < 0) {
			return false;
		}
		
		try {
			SQLiteDatabase db = this.GetWritableDB();
			if ( null == db ) {
				return false;
			}
			
			ContentValues values = new ContentValues();
			values.put("topic_opt_id", nTopicOptID);
			values.put("version", nVersion);
			values.put("attribute", nAttribute);

			long num = db.insert("ExplainVersion",null,values);
			if(num > 0)
				return true;
		} catch (Exception e) {
		}
		return false;
	}
	
	public boolean UpdateExplainVersion(int nTopicOptID, int nVersion, int nAttribute) {
		if (nTopicOptID <= 0 || nVersion < 0) {
			return false;
		}
		
		try {
			SQLiteDatabase db = this.GetWritableDB();
			if ( null == db ) {
				return false;
			}
			ContentValues values = new ContentValues();
			values.put("version", nVersion);
			values.put("attribute", nAttribute);
			
			// Returns false when the topic has no row yet.
			int num = db.update("ExplainVersion", values,"topic_opt_id=?", new String[]{ String.valueOf(nTopicOptID) });
			if(num > 0) {
				return true;
			}
		} catch (Exception e) {
		}
		
		return false;
	}

	public int GetExplainVersion(int nExplainID) {
		return GetExplainVersionInfo("version", nExplainID);
	}
	
	public int GetExplainAttribute(int nExplainID) {
		return GetExplainVersionInfo("attribute", nExplainID);
	}

	/**
	 * Returns -1 for a non-positive ID, a missing row or an error, so a stored version 0 stays
	 * distinct from an absent one.
	 */
	public int GetExplainVersionInfo(String strColumnName, int nExplainID) {
		if (nExplainID <= 0) {
			return -1;
		}
		
		int nExplainInfo = -1;		
		try {		
			SQLiteDatabase db = this.GetReadableDB();
			if ( null == db ) {
				return -1;
			}
			Cursor cursor = db.query("ExplainVersion",new String[] {strColumnName}, "topic_opt_id=?", new String[]{String.valueOf(nExplainID)}, null, null, null,null);
			if (cursor == null)	{
				return -1;
			}
			
			if (cursor.moveToFirst() && !cursor.isAfterLast()) {
				nExplainInfo = cursor.getInt(0);
				cursor.close();
			} else {
				cursor.close();
			}
		} catch (Exception e) {
		}
		
		return nExplainInfo;
	}
	
	// 加载模考信息
	public boolean LoadExamInfo() {
		// Once the cache holds an ID, no query runs, so later direct changes to the table are not
		// picked up.
		if (stExamInfo != null && stExamInfo.nID > 0) {
			return true;
		}
		
		try {
			SQLiteDatabase db = this.GetReadableDB();
			if ( null == db ) {
				return false;
			}
			
			// No WHERE or ORDER BY is used, so the first row returned is taken whatever its
			// status, and a soft-deleted exam is loaded too.
			Cursor cursor = db.query("ExamInfo", new String[] {"_id", "model", "attribute", "param1", "param2", "usedtime", "autoclearerrortopic", "curposition", "topictime", "submittest", "textenable", "useranswerinfo", "status", "update_time", "subjecttype"}, null, null, null,null,null,null);
			if (cursor == null)	{
				return false;
			}
			
			if (cursor.moveToFirst() && !cursor.isAfterLast()) {		// 只该读取第一个
				if ( null == stExamInfo ) {
					stExamInfo = new ExamInfoDefine();
				}
				stExamInfo.nID = cursor.getInt(0);
				stExamInfo.nModel = cursor.getInt(1);
				stExamInfo.nAttribute = cursor.getInt(2);
				stExamInfo.nParam1 = cursor.getInt(3);
				stExamInfo.nParam2 = cursor.getInt(4);
				stExamInfo.nUsedTime = cursor.getInt(5);
				// Booleans are stored as 1 or 0; any nonzero value reads as true.
				stExamInfo.bAutoClearErrorTopic = cursor.getInt(6) == 0 ? false : true;
				stExamInfo.nCurPosition = cursor.getInt(7);
				stExamInfo.nTopicTime = cursor.getInt(8);
				stExamInfo.bSubmitTest = cursor.getInt(9) == 0 ? false : true;
				stExamInfo.bTextEnable = cursor.getInt(10) == 0 ? false : true;
				stExamInfo.strUserAnswerInfo = cursor.getString(11);
				stExamInfo.nStatus = cursor.getInt(12);
				stExamInfo.nUpdateTime = cursor.getInt(13);				
				stExamInfo.nSubjectType = cursor.getInt(14);
				cursor.close();
				return true;
			} else {
				cursor.close();
			}
		} catch (Exception e) {
		}
		
		return false;
	}
	
	// 插入模考信息
	public boolean InsertExamInfo(int nModel, int nAttribute, int nParam1, int nParam2, int nUsedtime, boolean bAutoClearErrorTopic, int nCurPostion, int nTopicTime, boolean bSubmitTest, boolean bTextEnable, String strUserAnswerInfo, int nStatus, int nSubjectType) {
		// Fills stExamInfo from the table so the code below can choose update over insert.
		LoadExamInfo();
		
		SQLiteDatabase db = this.GetWritableDB();
		if ( null == db ) {
			return false;
		}
		
		// The static activity set by the Activity constructor is read here; a null application
		// object ends the call with false.
		AppData theApp = ((AppData) activity.getApplication());
		if ( null == theApp ) {
			return false;
		}
		
		// 保存的时间精确到分钟
		int nUpdateTime = (int) (System.currentTimeMillis()/60000);
		
		// update_time holds whole minutes of System.currentTimeMillis() cut to int; for example,
		// 119,999 ms gives 1.
		ContentValues values = new ContentValues();
		values.put("model", nModel);		
		values.put("attribute", nAttribute);
		values.put("subjecttype", nSubjectType);
		
		values.put("param1", nParam1);
		values.put("param2", nParam2);
		
		values.put("usedtime", nUsedtime);
		// Boolean values are stored as 1 or 0, which LoadExamInfo reads back with a nonzero test.
		values.put("autoclearerrortopic", bAutoClearErrorTopic);
		values.put("curposition", nCurPostion);
		values.put("topictime", nTopicTime);
		values.put("submittest", bSubmitTest);
		values.put("textenable", bTextEnable);
		values.put("useranswerinfo", strUserAnswerInfo);
		values.put("status", nStatus);
		values.put("update_time", nUpdateTime);
		
		int num = 0;
		// With a known row, num is the update count; otherwise it is the new row ID, or -1 when
		// the insert fails.
		if (stExamInfo != null && stExamInfo.nID > 0) {
			num = db.update("ExamInfo",values,"_id=?",new String[]{String.valueOf(stExamInfo.nID)});
		} else {
			num = (int) db.insert("ExamInfo",null,values);
		}
				
		
		if (num > 0) {
			// A new cache takes the inserted row ID as nID; an existing cache keeps its ID and
			// only has its fields refreshed.
			if (stExamInfo == null) {
				stExamInfo = new ExamInfoDefine();
				stExamInfo.nID = num;
			}
			stExamInfo.nModel = nModel;
			stExamInfo.nAttribute = nAttribute;
			stExamInfo.nSubjectType = nSubjectType;
			stExamInfo.nParam1 = nParam1;
			stExamInfo.nParam2 = nParam2;
			stExamInfo.nUsedTime = nUsedtime;
			stExamInfo.bAutoClearErrorTopic = bAutoClearErrorTopic;
			stExamInfo.nCurPosition = nCurPostion;
			stExamInfo.nTopicTime = nTopicTime;
			stExamInfo.bSubmitTest = bSubmitTest;
			stExamInfo.bTextEnable = bTextEnable; 
			stExamInfo.strUserAnswerInfo = strUserAnswerInfo;
			stExamInfo.nStatus = nStatus;
			stExamInfo.nUpdateTime = nUpdateTime;
			return true;
		}
		
		return false;
	}
	
	// 删除模考信息，就是修改状态
	public boolean DeleteExamInfo() {
		// LoadExamInfo must find a row first, which guarantees stExamInfo is non-null below.
		if (!LoadExamInfo()) {
			return false;
		}
		
		SQLiteDatabase db = this.GetWritableDB();
		if ( null == db ) {
			return false;
		}
		
		ContentValues values = new ContentValues();
		// Soft delete: the row stays, so LoadExamInfo still returns it and callers must check
		// nStatus.
		values.put("status", ExamInfoDefine.EXAMINFO_STATUS_DELETE);

		int num = db.update("ExamInfo",values,"_id=?",new String[]{ String.valueOf(stExamInfo.nID) });
		if (num <= 0) {
			return false;
		}
		stExamInfo.nStatus = ExamInfoDefine.EXAMINFO_STATUS_DELETE;

		return true;
	}

	/**
	 * 判断是否存在其中
	 * @param strTable
	 * @param strIDName
	 * @param nID
	 * @return
	 */
	public boolean IsTableExist(String strTable, String strIDName, int nID) {
		// Table and column names go into the query as given; any row whose ID column equals nID
		// makes the result true.
		if (nID <= 0) {
			return false;
		}
		try {
			SQLiteDatabase db = this.GetReadableDB();
			if ( null == db ) {
				return false;
			}
			
			Cursor cursor = db.query(strTable, new String[] {strIDName}, strIDName + "=?", new String[]{ String.valueOf(nID) }, null, null, null,null);
			if (cursor == null)	{
				return false;
			}
			
			if (cursor.moveToFirst() && !cursor.isAfterLast()) {
				cursor.close();
				return true;
			} else {
				cursor.close();
			}
		} catch (Exception e) {
		}
		
		return false;
	}
	
	/**
	 * Passes null strings, so an update keeps the stored nickname, portrait and content, and an
	 * insert leaves them NULL.
	 */
	public boolean InsertTopicAnalyse(int nAnalyseID, int nTopicOptID, boolean bLaud, int nLaudCount, int nReplyCount, int nVersion) {
		return InsertTopicAnalyse(nAnalyseID, nTopicOptID, bLaud, nLaudCount, nReplyCount, null, null, null, nVersion);
	}
	
	public boolean InsertTopicAnalyse(int nAnalyseID, int nTopicOptID, boolean bLaud, int nLaudCount, int nReplyCount, String strNickName, String strPortrait, String strContent, int nVersion) {
		try {
			SQLiteDatabase db = this.GetWritableDB();
			if ( null == db ) {
				return false;
			}
			ContentValues values = new ContentValues();
			values.put("laud", bLaud);
			values.put("laud_count", nLaudCount);
			values.put("reply_count", nReplyCount);
			values.put("version", nVersion);
			
			// Null or empty strings are left out of the values, so an update keeps the stored text
			// and an insert leaves the column NULL.
			if (strNickName != null && !strNickName.isEmpty()) {
				values.put("nickname", strNickName);
			}
			if (strPortrait != null && !strPortrait.isEmpty()) {
				values.put("portrait", strPortrait);
			}
			if (strContent != null && !strContent.isEmpty()) {
				values.put("content", strContent);
			}
			
			// Upsert keyed by the supplied analysis ID; the ID and topic link are written only
			// when the row is new.
			if (IsTableExist("TopicAnalyse", "_id", nAnalyseID)) {
				return db.update("TopicAnalyse",values,"_id=?",new String[]{ String.valueOf(nAnalyseID) }) > 0;
			}
			else {
				values.put("_id", nAnalyseID);
				values.put("topic_opt_id", nTopicOptID);
				
				return db.insert("TopicAnalyse",null,values) > 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Changes only reply_count and version; returns false when no row has this ID.
	 */
	public boolean UpdateTopicAnalyse(int nAnalyseID, int nReplyCount, int nVersion) {
		try {
			SQLiteDatabase db = this.GetWritableDB();
			if ( null == db ) {
				return false;
			}
			
			ContentValues values = new ContentValues();
			values.put("reply_count", nReplyCount);
			values.put("version", nVersion);
			
			return db.update("TopicAnalyse",values,"_id=?",new String[]{ String.valueOf(nAnalyseID) }) > 0;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Same upsert pattern as InsertTopicAnalyse, keyed by the reply ID and linked to nAnalyseID
	 * only on insert.
	 */
	public boolean InsertTopicAnalyseReply(int nReplyID, int nAnalyseID, boolean bLaud, int nLaudCount, String strNickName, String strPortrait, String nickName_reply, String strContent) {
		try {
			SQLiteDatabase db = this.GetWritableDB();
			if ( null == db ) {
				return false;
			}
			
			ContentValues values = new ContentValues();				
			values.put("laud", bLaud);
			values.put("laud_count", nLaudCount);
			
			if (strNickName != null && !strNickName.isEmpty()) {
				values.put("nickname", strNickName);
			}
			if (strPortrait != null && !strPortrait.isEmpty()) {
				values.put("portrait", strPortrait);
			}
			if (strContent != null && !strContent.isEmpty()) {
				values.put("content", strContent);
			}
			if (nickName_reply != null && !nickName_reply.isEmpty()) {
				values.put("nickname_reply", nickName_reply);
			}
			
			if (IsTableExist("TopicAnalyseReply", "_id", nReplyID)) {
				return db.update("TopicAnalyseReply",values,"_id=?",new String[]{ String.valueOf(nReplyID) }) > 0;
			}
			else {
				values.put("_id", nReplyID);
				values.put("table_analyse_id", nAnalyseID);
				
				return db.insert("TopicAnalyseReply",null,values) > 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Unlike InsertTopicAnalyse, every value is written as given, so a null argument clears that
	 * column.
	 */
	public boolean UpdateTopicAnalyse(int nAnalyseID, String strNickName, String strPortrait, String strContent) {
		try {
			SQLiteDatabase db = this.GetWritableDB();
			if ( null == db ) {
				return false;
			}
			if (!IsTableExist("TopicAnalyse", "_id", nAnalyseID)) {		// 不存在，直接返回失败
				return false;
			}
			
			ContentValues values = new ContentValues();
			values.put("nickname", strNickName);
			values.put("portrait", strPortrait);
			values.put("content", strContent);
			
			return db.update("TopicAnalyse",values,"_id=?",new String[]{ String.valueOf(nAnalyseID) }) > 0;
		} catch (Exception e) {
		}
		return false;
	}
	
	/**
	 * As with the analysis version, the row must already exist, and null arguments clear their
	 * columns.
	 */
	public boolean UpdateTopicAnalyseReply(int nReplyID, String strNickName, String nickName_reply, String strPortrait, String strContent) {
		try {
			SQLiteDatabase db = this.GetWritableDB();
			if ( null == db ) {
				return false;
			}
			if (!IsTableExist("TopicAnalyseReply", "_id", nReplyID)) {		// 不存在，直接返回失败
				return false;
			}
			
			ContentValues values = new ContentValues();
			values.put("nickname", strNickName);
			values.put("portrait", strPortrait);
			values.put("content", strContent);
			values.put("nickname_reply", nickName_reply);
			
			return db.update("TopicAnalyseReply",values,"_id=?",new String[]{ String.valueOf(nReplyID) }) > 0;
		} catch (Exception e) {
		}
		return false;
	}
	
	/**
	 * Only ID, like state, counts and version are loaded; the text is read on demand by
	 * LoadTopicAnalyseContent.
	 */
	public boolean LoadTopicAnalyseList(TopicOptData topicOptData) {
		if (topicOptData == null) {
			return false;
		}
		
		try {
			SQLiteDatabase db = this.GetReadableDB();
			if ( null == db ) {
				return false;
			}
			
			// Liked analyses come first, then higher IDs within each group.
			Cursor cursor = db.query("TopicAnalyse", new String[] {"_id", "laud", "laud_count", "reply_count", "version"}, "topic_opt_id=?", new String[]{ String.valueOf(topicOptData.nID) }, null, null, "laud desc,_id desc", null);
			if (cursor == null)	{
				return false;
			}
			
			// Returns false when the topic has no stored analyses; rows are handed over without
			// the duplicate check used for replies.
			if (!cursor.moveToFirst()) {
				cursor.close();
				return false;
			}
			
			while (!cursor.isAfterLast()) {
				TopicAnalyseData pData = new TopicAnalyseData();
				pData.nID = cursor.getInt(0);
				// Only a stored 1 reads as liked, matching the 1 or 0 written for Boolean values.
				pData.bLaud = cursor.getInt(1) == 1 ? true : false;
				pData.nLaudCount = cursor.getInt(2);
				pData.nReplyCount = cursor.getInt(3);
				pData.nVersion = cursor.getInt(4);
				topicOptData.PutTopicAnalyseData(pData);
				
				cursor.moveToNext();
			}
			
			cursor.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Reply rows whose IDs are already in analyseData are skipped, so repeated loads do not add
	 * duplicates.
	 */
	public boolean LoadTopicAnalyseReplyList(TopicAnalyseData analyseData) {
		if (analyseData == null) {
			return false;
		}
		 
		try {
			SQLiteDatabase db = this.GetReadableDB();
			if ( null == db ) {
				return false;
			}
			
			// As in LoadTopicAnalyseList, only ID and like data are read; the text comes from
			// LoadTopicAnalyseReplyContent.
			Cursor cursor = db.query("TopicAnalyseReply", new String[] {"_id", "laud", "laud_count"}, "table_analyse_id=?", new String[]{ String.valueOf(analyseData.nID) }, null, null, null,null);
			if (cursor == null)	{
				return false;
			}
			
			if (!cursor.moveToFirst()) {
				cursor.close();
				return false;
			}
			
			while (!cursor.isAfterLast()) {
				if (analyseData.IsAnalyseIDExist(cursor.getInt(0))) {
					cursor.moveToNext();
					continue;
				}
				
				TopicAnalyseData pData = new TopicAnalyseData();
				pData.nID = cursor.getInt(0);
				pData.bLaud = cursor.getInt(1) == 1 ? true : false;
				pData.nLaudCount = cursor.getInt(2);
				analyseData.PutTopicAnalyseData(pData);
				
				cursor.moveToNext();
			}

			cursor.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	// 加载解析的基本数据
	public boolean LoadTopicAnalyseBaseInfo(int nAnalyseID, TopicAnalyseData analyseData) {
		// Overwrites only like state, like count and reply count in analyseData; returns false
		// when no row exists.
		if (nAnalyseID <= 0 || analyseData == null) {
			return false;
		}
		
		try {
			SQLiteDatabase db = this.GetReadableDB();
			if ( null == db ) {
				return false;
			}
			
			Cursor cursor = db.query("TopicAnalyse",new String[] {"laud", "laud_count", "reply_count"}, "_id=?",new String[]{String.valueOf(nAnalyseID)}, null, null, null,null);
			if (cursor == null)	{
				return false;
			}
			
			if (cursor.moveToFirst() && !cursor.isAfterLast()) {								
				analyseData.bLaud = (cursor.getInt(0) == 1 ? true: false);
				analyseData.nLaudCount = cursor.getInt(1);
				analyseData.nReplyCount = cursor.getInt(2);
			
				cursor.close();
				return true;
			}
			else {
				cursor.close();
				return false;
			}
		} catch (Exception e) {
		}
		
		return false;
	}
	
	
	// 加载解析内容
	public boolean LoadTopicAnalyseContent(int nAnalyseID, TopicAnalyseData analyseData) {
		// The result depends on content: a row with empty or NULL content returns false even
		// though nickname and portrait were copied.
		if (nAnalyseID <= 0 || analyseData == null) {
			return false;
		}
		
		try {
			SQLiteDatabase db = this.GetReadableDB();
			if ( null == db ) {
				return false;
			}
			
			Cursor cursor = db.query("TopicAnalyse",new String[] {"nickname", "portrait", "content"}, "_id=?",new String[]{String.valueOf(nAnalyseID)}, null, null, null,null);
			if (cursor == null)	{
				return false;
			}
			
			if (cursor.moveToFirst() && !cursor.isAfterLast()) {								
				analyseData.strNickName = cursor.getString(0);
				analyseData.strPortrait = cursor.getString(1);
				analyseData.strContent = cursor.getString(2);

				cursor.close();
			}
			else {
				cursor.close();
				return false;
			}
		} catch (Exception e) {
		}
		
		// After an exception, this check falls back to whatever content analyseData already held.
		return analyseData.strContent != null && !analyseData.strContent.isEmpty();
	}
	
	/**
	 * Same as LoadTopicAnalyseContent plus nickname_reply, except that an exception returns false.
	 */
	public boolean LoadTopicAnalyseReplyContent(int nReplyID, TopicAnalyseData analyseData) {
		if (nReplyID <= 0 || analyseData == null) {
			return false;
		}
		
		try {
			SQLiteDatabase db = this.GetReadableDB();
			if ( null == db ) {
				return false;
			}
			
			Cursor cursor = db.query("TopicAnalyseReply",new String[] {"nickname", "portrait", "content", "nickname_reply"}, "_id=?",new String[]{String.valueOf(nReplyID)}, null, null, null,null);
			if (cursor == null)	{
				return false;
			}
			
			if (cursor.moveToFirst() && !cursor.isAfterLast()) {								
				analyseData.strNickName = cursor.getString(0);
				analyseData.strPortrait = cursor.getString(1);
				analyseData.strContent = cursor.getString(2);
				analyseData.strNickNameReply = cursor.getString(3);

				cursor.close();
			}
			else {
				cursor.close();
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		
		
		return analyseData.strContent != null && !analyseData.strContent.isEmpty();
	}
	

	/**
	 * These three read through GetTableValueInt and so return -1 when no row exists.
	 */
	public int GetAnalyseVersion(int nTopicOptID) {
		return GetTableValueInt("TopicAnalyseVersion", "version", "topic_opt_id", nTopicOptID);
	}
	
	public int GetAnalyseVersionID(int nTopicOptID) {
		return GetTableValueInt("TopicAnalyseVersion", "_id", "topic_opt_id", nTopicOptID);
	}
	
	/**
	 * The per-analysis reply version lives in the TopicAnalyse row itself.
	 */
	public int GetAnalyseReplyVersion(int nAnalyseID) {
		return GetTableValueInt("TopicAnalyse", "version", "_id", nAnalyseID);
	}
	
	/**
	 * 获取某个字段的整型值
	 * @param strTable
	 * @param strColumnName
	 * @param strIDName
	 * @param nID
	 * @return
	 */
	public int GetTableValueInt(String strTable, String strColumnName, String strIDName, int nID) {
		// -1 doubles as "not found", so AddTopicAnalyseVersion can add 1 to start at 0.
		if ( nID <= 0 ) {
			return -1;
		}
		
		try {			
			SQLiteDatabase db = this.GetReadableDB();
			if ( null == db ) {
				return -1;
			};
			
			// Table and column names are inserted as given, and the first matching row's value is
			// returned.
			Cursor cursor = db.query(strTable, new String[] {strColumnName}, strIDName + "=?", new String[]{ String.valueOf(nID) }, null, null, null,null);
			if (cursor == null)	{
				return -1;
			}
			
			if (cursor.moveToFirst() && !cursor.isAfterLast()) {
				int nColumnValue = cursor.getInt(0);
				cursor.close();
				return nColumnValue;
			} else {
				cursor.close();
			}
		} catch (Exception e) {
		}
		
		return -1;
	}
	
	public boolean SetTableValueInt(String strTable, String strIDName, int nID, String strColumnName, int nColumnValue) {
		// Negative values are rejected, so -1 cannot be stored here; the result is also false when
		// no row matched.
		if (strIDName == null || strIDName.isEmpty() || strColumnName == null || strColumnName.isEmpty() || nID <= 0 || nColumnValue < 0) {
			return false;
		}
		
		try {
			SQLiteDatabase db = this.GetWritableDB();
			if ( null == db ) {
				return false;
			}
			
			ContentValues values = new ContentValues();
			values.put(strColumnName, nColumnValue);
			return db.update(strTable,values,strIDName + "=?",new String[]{ String.valueOf(nID) }) > 0;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public boolean InsertTopicAnalyseVersion(int nTopicOptID, int nVersion) {
		if (nTopicOptID <= 0 || nVersion < 0) {
			return false;
		}
		
		try {
			SQLiteDatabase db = this.GetWritableDB();
			if ( null == db ) {
				return false;
			}
			ContentValues values = new ContentValues();
			values.put("version", nVersion);
			
			// One version row per topic: an existing _id means update, and -1 means insert with
			// the topic ID.
			int nID = this.GetAnalyseVersionID(nTopicOptID);
			if (nID > 0) {
				return db.update("TopicAnalyseVersion",values,"_id=?",new String[]{ String.valueOf(nID) }) > 0;
			} else {
				values.put("topic_opt_id", nTopicOptID);
				
				return db.insert("TopicAnalyseVersion",null,values) > 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * 增加解析的版本号
	 * @param nTopicOptID
	 * @return
	 */
	public boolean AddTopicAnalyseVersion(int nTopicOptID) {
		int nVersion = GetAnalyseVersion(nTopicOptID) + 1;		// -1+1 = 0 or n+1
		
		// A stored 3 becomes 4 through the update path.
		return InsertTopicAnalyseVersion(nTopicOptID, nVersion);		
	}
	
	/**
	 * 更新解析的点赞数
	 * @param nAnalyseID
	 * @param bLaud
	 * @param nLaudCount
	 * @return
	 */
	public boolean UpdateTopicAnalyseLaud(int nAnalyseID, boolean bLaud, int nLaudCount) {
		// Writes the like state and count as given, without recounting; returns false when the
		// analysis row does not exist.
		if (nAnalyseID <= 0) {
			return false;
		}
		
		try {
			SQLiteDatabase db = this.GetWritableDB();
			if ( null == db ) {
				return false;
			}
			
			ContentValues values = new ContentValues();
			values.put("laud", bLaud);
			values.put("laud_count", nLaudCount);
			
			return db.update("TopicAnalyse",values,"_id=?",new String[]{ String.valueOf(nAnalyseID) }) > 0;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Same as UpdateTopicAnalyseLaud, but for a row in TopicAnalyseReply.
	 */
	public boolean UpdateTopicAnalyseReplyLaud(int nReplyID, boolean bLaud, int nLaudCount) {
		if (nReplyID <= 0) {
			return false;
		}
		
		try {
			SQLiteDatabase db = this.GetWritableDB();
			if ( null == db ) {
				return false;
			}
			
			ContentValues values = new ContentValues();
			values.put("laud", bLaud);
			values.put("laud_count", nLaudCount);
			
			return db.update("TopicAnalyseReply",values,"_id=?",new String[]{ String.valueOf(nReplyID) }) > 0;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
