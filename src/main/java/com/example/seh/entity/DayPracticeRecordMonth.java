/*
 * Caches one month of daily practice records keyed by day, plus the selected day and a flag to
 * refetch the month.
 */
package com.example.seh.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * 每日一练某个月的练习记录，按日索引。
 */
public class DayPracticeRecordMonth {

	public boolean bRequestData = false;	// 需要重新向服务器申请本月数据
	public int nSelectDay = 0;				// 选中的日，0 表示没有选中
	public Map<Integer, DayPracticeRecord> mapDay = new HashMap<>();
}
