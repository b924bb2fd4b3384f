/*
 * Holds one mock exam paper for the list, with records fetched lazily. eRecordStatus tracks the
 * fetch, and listRecord stays null until records arrive.
 */
package com.example.seh.entity;

import java.util.List;

/**
 * 模拟考试列表中的一套试卷，考试记录在展开时才向服务器获取。
 */
public class ExamImitateItem {

	public int nID = -1;
	public String strName = "";
	public boolean bLock = true;
	public int nAttribute = 0;
	public int nTotalCount = 0;		// 参加考试的总人次
	public int nUserCount = 0;		// 当前用户的考试次数
	public int nTopicType = 1;
	public int eRecordStatus = 0;	// 考试记录：0 尚未获取, 1 正在请求, 2 已获取
	public boolean bExpand = false;
	public List<ExamImitateRecordItem> listRecord = null;	// 获取到记录后才创建

	/**
	 * 考试记录已获取且有记录列表时为 true。
	 */
	public boolean IsLoadRecordFinish()
	{
		// Requires both status 2 and a created list.
		return eRecordStatus == 2 && listRecord != null;
	}
}
