/*
 * Keeps the user's local settings in a single shared instance backed by Android SharedPreferences.
 * The first getInstance(Context) loads every stored value into public fields. Each setter writes
 * through WriteConfig, which commits right away, and most setters update the in-memory field only
 * after a successful write. The view-mode getters turn nViewModel into drawable or color
 * resources. Chapter-selection values are read from and written to preferences directly, under
 * keys built from subject type and module.
 */
package com.example.seh.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.seh.R;

public class ConfigLocal {

	/**
	 * Static and set only by the constructor. Each WriteConfig returns false while it is still
	 * null.
	 */
	static private SharedPreferences spConfig = null;
		
	//显示用户答案		
	public boolean bShowRecordAnswer = false;
	//自动进入下一题
	public boolean bAutoNextTopic = true;	
	//答题区角标
	public boolean bAnswerICO = false;	
	//字体大小
	public int nFontSizeIncrement = 0;	
	//视图模式
	public int nViewModel = DefineLocal.VIEW_MODEL_SUN;	
	//模拟考试是否按倒序进行
	public boolean bExamImitateAntitone = false;
	
	//贴吧URL
	private String strTiebaURL = null;
	//上次登录服务器地址
	public String strLastLoginServerIP = "";
	
	/**
	 * Each read uses the same default as the field initializer, so keys that were never saved
	 * leave the initial values in place.
	 */
	private ConfigLocal(Context context) {
				
		spConfig = context.getSharedPreferences(
				DefineLocal.SEH_LOCAL_CONFIG, Context.MODE_PRIVATE);	
		
		//用户配置信息
		bShowRecordAnswer = spConfig.getBoolean(
				DefineLocal.CONFIG_SHOWRECORDANSWER, false);
		bAutoNextTopic = spConfig.getBoolean(
				DefineLocal.CONFIG_AUTONEXTTOPIC, true);
		bAnswerICO = spConfig.getBoolean(
				DefineLocal.CONFIG_ANSWERICO, false);
		nFontSizeIncrement = spConfig.getInt(
				DefineLocal.CONFIG_FONTSIZE_INCREMENT, 0);
		nViewModel = spConfig.getInt(
				DefineLocal.CONFIG_VIEW_MODEL, DefineLocal.VIEW_MODEL_SUN);		
		bExamImitateAntitone = spConfig.getBoolean(
				DefineLocal.CONFIG_EXAMIMITATE_ANTITONE, false);		
		// Reads with a default of "", so after construction strTiebaURL is an empty string rather
		// than its initial null unless a null was stored.
		strTiebaURL = spConfig.getString(DefineLocal.CONFIG_TIEBA_URL, "");
		strLastLoginServerIP = spConfig.getString(
				DefineLocal.CONFIG_LAST_LOGIN_SERVERIP, "");		
	}

	static private ConfigLocal single = null;

	/**
	 * Lazy, synchronized creation: the context is used only on the first call, and later calls
	 * return the same instance whatever context they pass.
	 */
	static public synchronized ConfigLocal getInstance(Context context) {
		if (null == single) {
			single = new ConfigLocal(context);
		}
		return single;
	}
	
	/**
	 * Returns null until getInstance(Context) has run at least once.
	 */
	static public synchronized ConfigLocal getInstance() {
		return single;
	}
	
	/**
	 * Returns null only when no instance exists and no context is given to build one. Otherwise it
	 * reuses the existing instance or creates it from the context.
	 */
	static public String GetLostLoginServerIP(Context context) {
		if (single == null && context == null) {
			return null;
		}
		ConfigLocal configLocal = ConfigLocal.getInstance(context);
		return configLocal.strLastLoginServerIP;
	}
	
	/**
	 * Rejects a null IP, or the case where no instance can be obtained. After that it returns true
	 * whether the value changed or not.
	 */
	static public boolean SetLostLoginServerIP(Context context, String strServerIP) {
		if (strServerIP == null || (single == null && context == null)) {
			return false;
		}
		ConfigLocal configLocal = ConfigLocal.getInstance(context);
		if (configLocal == null) {
			return false;
		}
		// The field is never null here: it is read with a default of "", and null IPs are refused
		// above. When the value is unchanged, the disk commit is skipped.
		if (configLocal.strLastLoginServerIP.equals(strServerIP))  {
			return true;
		}
		configLocal.strLastLoginServerIP = strServerIP;
		configLocal.WriteConfig(DefineLocal.CONFIG_LAST_LOGIN_SERVERIP, 
				configLocal.strLastLoginServerIP);
		return true;
	}
	
	/**
	 * Read from preferences on every call instead of being cached in a field. It defaults to true,
	 * so a fresh install reports that the agreement should be shown.
	 */
	public boolean ShowUserAgreement() {
		return spConfig.getBoolean(
				DefineLocal.CONFIG_USERAGREEMENT, true);
	}
	
	public void SetUserAgreement(boolean bShow) {
		WriteConfig(DefineLocal.CONFIG_USERAGREEMENT, bShow);
	}
	
	/**
	 * Uses commit(), which writes synchronously, so the call blocks until the value is stored. It
	 * returns false only when preferences have not been opened.
	 */
	private boolean WriteConfig(String key, boolean value) {
		if (spConfig == null) {
			return false;
		}
		SharedPreferences.Editor sharedata = spConfig.edit();
		sharedata.putBoolean(key, value);
		sharedata.commit();
		return true;
	}
	
	private boolean WriteConfig(String key, int value) {
		if (spConfig == null) {
			return false;
		}
		SharedPreferences.Editor sharedata = spConfig.edit();
		sharedata.putInt(key, value);
		sharedata.commit();
		return true;
	}

	private boolean WriteConfig(String key, String value) {
		if (spConfig == null) {
			return false;
		}
		SharedPreferences.Editor sharedata = spConfig.edit();
		sharedata.putString(key, value);
		sharedata.commit();
		return true;
	}
	
	//显示用户答案
	public boolean SetShowRecordAnswer(boolean enable) {
		// Persists first and changes the field only when the write succeeds, so the field never
		// runs ahead of what is stored.
		if (!WriteConfig(DefineLocal.CONFIG_SHOWRECORDANSWER, enable)) {
			return false;
		}
		bShowRecordAnswer = enable;
		return true;
	}
	
	//自动进入下一题
	public boolean SetAutoNextTopic(boolean enable) {
		if (!WriteConfig(DefineLocal.CONFIG_AUTONEXTTOPIC, enable)) {
			return false;
		}
		bAutoNextTopic = enable;
		return true;
	}
	
	public boolean SetAnswerICO(boolean enable) {
		if (!WriteConfig(DefineLocal.CONFIG_ANSWERICO, enable)) {
			return false;
		}
		bAnswerICO = enable;
		return true;
	}
	
	/**
	 * Stores any value passed in. The FONTSIZE_INCREMENT_MIN to MAX range (-3 to 3) in DefineLocal
	 * is not applied here.
	 */
	public boolean SetFontSizeIncrement(int nFontSizeIncrement) {
		if (!WriteConfig(DefineLocal.CONFIG_FONTSIZE_INCREMENT, nFontSizeIncrement)) {
			return false;
		}
		this.nFontSizeIncrement = nFontSizeIncrement;
		return true;
	}
	
	
	public boolean SetViewModel(int nViewModel) {
		if (!WriteConfig(DefineLocal.CONFIG_VIEW_MODEL, nViewModel)) {
			return false;
		}
		this.nViewModel = nViewModel;
		return true;
	}
	
	/**
	 * Maps nViewModel 1, 2 or 3 to the sun, moon or eye drawable, and any other value falls back
	 * to sun. For example, a stored 0 gives the sun style.
	 */
	public int GetViewModelAddAnalyseHintStyle() {
		int id = R.drawable.topic_analyse_style_sun;
		switch (nViewModel) {
		case DefineLocal.VIEW_MODEL_SUN:
			id = R.drawable.topic_analyse_style_sun;
			break;
		case DefineLocal.VIEW_MODEL_MOON:
			id = R.drawable.topic_analyse_style_moon;
			break;
		case DefineLocal.VIEW_MODEL_EYE:
			id = R.drawable.topic_analyse_style_eye;
			break;
		default:
			id = R.drawable.topic_analyse_style_sun;
			break;
		}
		return id;
	}
	
	public int GetViewModelAnalysePublishStyle() {
		int id = R.drawable.topic_analyse_publish_style_sun;
		switch (nViewModel) {
		case DefineLocal.VIEW_MODEL_SUN:
			id = R.drawable.topic_analyse_publish_style_sun;
			break;
		case DefineLocal.VIEW_MODEL_MOON:
			id = R.drawable.topic_analyse_publish_style_moon;
			break;
		case DefineLocal.VIEW_MODEL_EYE:
			id = R.drawable.topic_analyse_publish_style_eye;
			break;
		default:
			id = R.drawable.topic_analyse_publish_style_sun;
			break;
		}
		return id;
	}
	
	/**
	 * The sun color is loaded before the switch, so a view model outside 1 to 3 keeps the sun
	 * background. The two color getters below follow the same pattern.
	 */
	public int GetViewModelBackgroundColor(Context context) {
		int nColor = context.getResources().getColor(R.color.color_viewmodel_sun_background);
		switch (nViewModel) {
		case DefineLocal.VIEW_MODEL_SUN:
			nColor = context.getResources().getColor(R.color.color_viewmodel_sun_background);
			break;
		case DefineLocal.VIEW_MODEL_MOON:
			nColor = context.getResources().getColor(R.color.color_viewmodel_moon_background);
			break;
		case DefineLocal.VIEW_MODEL_EYE:
			nColor = context.getResources().getColor(R.color.color_viewmodel_eye_background);
			break;
		}
		return nColor;
	}
	
	public int GetViewModelFontColor(Context context) {
		int nColor = context.getResources().getColor(R.color.color_viewmodel_sun_text);
		switch (nViewModel) {
		case DefineLocal.VIEW_MODEL_SUN:
			nColor = context.getResources().getColor(R.color.color_viewmodel_sun_text);
			break;
		case DefineLocal.VIEW_MODEL_MOON:
			nColor = context.getResources().getColor(R.color.color_viewmodel_moon_text);
			break;
		case DefineLocal.VIEW_MODEL_EYE:
			nColor = context.getResources().getColor(R.color.color_viewmodel_eye_text);
			break;
		}
		return nColor;
	}
	
	public int GetViewModelCutOffRuleColor(Context context) {
		int nColor = context.getResources().getColor(R.color.color_viewmodel_sun_cut_off_rule);
		switch (nViewModel) {
		case DefineLocal.VIEW_MODEL_SUN:
			nColor = context.getResources().getColor(R.color.color_viewmodel_sun_cut_off_rule);
			break;
		case DefineLocal.VIEW_MODEL_MOON:
			nColor = context.getResources().getColor(R.color.color_viewmodel_moon_cut_off_rule);
			break;
		case DefineLocal.VIEW_MODEL_EYE:
			nColor = context.getResources().getColor(R.color.color_viewmodel_eye_cut_off_rule);
			break;
		}
		return nColor;
	}
	
	public boolean IsExamImitateAntitone() {
		return bExamImitateAntitone;
	}
	
	/**
	 * Unlike the other setters, the field changes before the write and the write result is not
	 * checked, so the field is updated even when nothing is stored.
	 */
	public void SetExamImitateAntitoneEnable(boolean bEnable) {
		bExamImitateAntitone = bEnable;
		WriteConfig(DefineLocal.CONFIG_EXAMIMITATE_ANTITONE, bEnable);
	}
	
	public String GetTiebaURL() {
		return strTiebaURL;
	}
	
	/**
	 * Same order as SetExamImitateAntitoneEnable: the field is assigned first and the method
	 * returns true regardless of the write.
	 */
	public boolean SetTiebaURL(String value) {
		strTiebaURL = value;
		WriteConfig(DefineLocal.CONFIG_TIEBA_URL, value);
		return true;
	}
	
	/**
	 * Builds the key from both numbers: subject 1 and module 2 give "ChapterSelectChapterID_1_2".
	 * It returns -1 when nothing has been saved for that pair.
	 */
	public int GetChapterSelectChapterID(int nSubjectType, int nModule) {
		String key = "ChapterSelectChapterID_"
				+ nSubjectType + "_" + nModule;
		return spConfig.getInt(key, -1);
	}
	
	public int GetChapterSelectTopicType(int nSubjectType, int nModule) {
		String key = "ChapterSelectTopicType_"
				+ nSubjectType + "_" + nModule;
		return spConfig.getInt(key, -1);
	}
	
	/**
	 * The key format must stay identical to the one in GetChapterSelectChapterID, or saved
	 * selections will not be found again. The topic-type pair below follows the same rule.
	 */
	public void SetChapterSelectChapterID(int nSubjectType, int nModule
			, int nChapterID) {
		String key = "ChapterSelectChapterID_"
				+ nSubjectType + "_" + nModule;
		WriteConfig(key, nChapterID);
	}
	
	public void SetChapterSelectTopicType(int nSubjectType, int nModule
			, int nTopicTypeID) {
		String key = "ChapterSelectTopicType_"
				+ nSubjectType + "_" + nModule;
		WriteConfig(key, nTopicTypeID);
	}
}
