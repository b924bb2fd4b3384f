package com.example.seh.entity;

import android.app.Application;
import android.os.Handler;

/**
 * 全局应用数据（AndroidManifest 的 android:name）。登录成功后由 LoginActivity / SehHandler 写入，
 * 各页面通过 getApplication() 读取。
 */
public class AppData extends Application {

	/**
	 * These are plain fields with no persistence here. They live only as long as the process.
	 */
	public int g_nUserID = 0;					// 当前登录用户ID，0 表示尚未登录
	public int g_nSubjectType = 0;				// 当前科目，0 表示取最后登录的科目
	public String g_strSubjectName = "";		// 科目名称
	public String g_strQQCrowd = "";			// 客服QQ群
	public String g_strQQCrowdKey = "";			// 客服QQ群key
	public String g_strExamInationTime = "";	// 考试时间，格式 yyyy年MM月dd日
	public boolean g_bUpdateUserInfo = false;	// 需要刷新用户信息
	public Handler mAssociatorHandler = null;	// 微信支付结果回调的接收者
}
