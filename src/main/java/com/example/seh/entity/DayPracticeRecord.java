package com.example.seh.entity;

/**
 * 每日一练某一天的练习记录。
 */
public class DayPracticeRecord {

	/**
	 * Day of the month, matching the key used in DayPracticeRecordMonth.mapDay.
	 */
	public int nDay = 0;				// 日
	public int nRecordID = 0;
	public int nMark = 0;
	public int nUsedTime = 0;
	public String strExamTime = "";		// 实际练习时间 yyyy-MM-dd HH:mm:ss
	public boolean bRemediation = false;	// 是否在当天之后补做的
}
