package com.example.seh.entity;

/**
 * 一次模拟考试的记录。
 */
public class ExamImitateRecordItem {

	public int nID = -1;
	public boolean bLock = true;
	public int nAttribute = 0;		// bit0 为 1 表示自动评分
	/**
	 * Seconds. For example, 125 means 2 minutes 5 seconds.
	 */
	public int nUsedTime = 0;		// 用时（秒）
	public int nMark = 0;			// 得分
	public String strExamtime = "";	// 考试时间 yyyy-MM-dd HH:mm:ss
}
