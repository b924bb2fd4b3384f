/*
 * Holds one exam session's state as public fields with defaults, and the field names match the
 * ExamInfo columns in SEHDataBase, with nID matching the inherited _ID.
 */
package com.example.seh.sqlite;

public class ExamInfoDefine {

	static public final int EXAMINFO_STATUS_SAVE = 0;
	static public final int EXAMINFO_STATUS_SAVE_PAUSE = 1;
	static public final int EXAMINFO_STATUS_DELETE = 2;
	
	//考试信息
	public int nID = 0;
	public int nModel = 0;	//顺序、随机
	public int nAttribute = 0;	//类型、习题集、目录
	public int nSubjectType = 0; 	//!< 科目类型
	public int nParam1 = 0; 		//保存不同结构的参数, 目前用于传递题目数量信息, 例如随机模式下为生成的题目数量
	public int nParam2 = 0; 		//随机时，有效
	public int nUsedTime = 0;	//已用时间
	public boolean bAutoClearErrorTopic = true;		//自动清除错题
	public int nCurPosition = 0;	//当前位置
	public int nTopicTime = 0;	//题时
	public boolean bSubmitTest = false;	//是否交卷
	public boolean bTextEnable = false;
	public String strUserAnswerInfo = null;	//!< 用户答案
	/**
	 * A fresh instance starts at EXAMINFO_STATUS_DELETE (2), not a save status, until a caller
	 * assigns nStatus.
	 */
	public int nStatus = EXAMINFO_STATUS_DELETE;
	public int nUpdateTime = 0;
}
