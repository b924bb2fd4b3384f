/*
 * Gathers the app's shared constants. These are the preferences file name and the keys ConfigLocal
 * stores under, feature switches, permission request codes, drawing defaults, the font-size and
 * view-mode ranges, feedback kinds, and the numeric exam subject codes. GetSEHTypeStr is the one
 * method, and it turns a subject code into its Chinese display name.
 */
package com.example.seh.utils;

public class DefineLocal {
	
	/** 获取系统安装权限 */
    public static final int REQUESTCODE_PERMISSION_INSTALL_PACKAGES = 20000;
    /** 获取系统安装权限 */
    public static final int REQUESTCODE_INSTALL_PACKAGES = 20001;
	
	/**
	 * Name of the SharedPreferences file that ConfigLocal opens in private mode. Renaming it means
	 * the app starts again from default settings.
	 */
	public static final String SEH_LOCAL_CONFIG = "seh_local_config";
	public static final String SEH_MANAGE_BOOKINFO = "bookinfo";
	//系统自动更新
	public static final boolean ENABLE_SEH_AUTOUPDATE = true;
	//百度自动更新
	public static final boolean ENABLE_BAIDU_AUTOUPDATE = false;
	//360自动更新
	public static final boolean ENABLE_360_AUTOUPDATE = false;
	//百度手机安全联盟接入
	public static final boolean ENABLE_BAIDU_MSSP = false;
	
	
	public static final boolean ENABLE_USERANSWER_LOCALSAVE = true;
	
	
	public static final boolean ANTI_ALIAS = true;
	
	public static final int DEFAULT_SIZE = 150;
	
	public static final int DEFAULT_START_ANGLE = 270;
	public static final int DEFAULT_SWEEP_ANGLE = 360;
	public static final int DEFAULT_MAX_VALUE = 100;
	public static final int DEFAULT_VALUE = 50;
	public static final int DEFAULT_HINT_SIZE = 15;
	public static final int DEFAULT_VALUE_SIZE = 15;
	public static final int DEFAULT_UNIT_SIZE = 30;
	public static final int DEFAULT_ARC_WIDTH = 15;
	public static final int DEFAULT_ANIM_TIME = 1000;
	public final static int DEFAULT_WAVE_HEIGHT = 40;

	/**
	 * Only the string value is what is stored on disk. Several CONFIG_ constants, such as this one
	 * and CONFIG_EXAMIMITATE_ANTITONE, have values beginning with CONTACT_. Changing any value
	 * leaves previously saved settings under the old key.
	 */
	public static final String CONFIG_USERAGREEMENT = "CONTACT_USERAGREEMENT";
	
	public static final String CONTACT_EMAIL = "CONTACT_EMAIL";
	
	public static final String CONFIG_ALIPAY_ACCOUNT = "CONTACT_ALIPAY_ACCOUNT";
	
	public static final String CONFIG_ALIPAY_NAME = "CONTACT_ALIPAY_NAME";
	
	public static final String CONFIG_SHOWRECORDANSWER = "CONFIG_SHOWRECORDANSWER";
	
	public static final String CONFIG_AUTONEXTTOPIC = "CONFIG_AUTONEXTTOPIC";
	
	public static final String CONFIG_FONTSIZE_INCREMENT = "CONFIG_FONTSIZE_INCREMENT";
	
	public static final String CONFIG_ANSWERICO = "CONFIG_ANSWERICO";
	
	public static final String CONFIG_VIEW_MODEL = "CONFIG_VIEW_MODEL";
	
	public static final String CONFIG_EXAMIMITATE_ANTITONE = "CONTACT_EXAMIMITATE_ANTITONE";
	
	public static final String CONFIG_TIEBA_URL = "CONFIG_TIEBA_URL";
	
	public static final String CONFIG_LAST_LOGIN_SERVERIP = "CONFIG_LAST_LOGIN_SERVERIP";
	
	/**
	 * Font-size step range: 0 is standard, and the allowed values run from -3 to 3.
	 */
	public static final int FONTSIZE_INCREMENT_MIN = -3;
	public static final int FONTSIZE_INCREMENT_MAX = 3;
	public static final int FONTSIZE_INCREMENT_STANDARD = 0;
	
	/**
	 * View-mode codes start at 1, so a 0 is handled by ConfigLocal's fallback to the sun
	 * resources.
	 */
	public static final int VIEW_MODEL_SUN = 1;
	public static final int VIEW_MODEL_MOON = 2;
	public static final int VIEW_MODEL_EYE = 3;
	
	/**
	 * The sun and eye modes use the same font color, and only the moon mode differs.
	 */
	public static final String VIEW_MODEL_SUN_FONT_COLOR = "#757575";
	public static final String VIEW_MODEL_MOON_FONT_COLOR = "#6A7580";
	public static final String VIEW_MODEL_EYE_FONT_COLOR = "#757575";
	
	/**
	 * Four feedback kinds numbered 0 to 3.
	 */
	public static final int FEEDBACK_SUGGESTION = 0;
	public static final int FEEDBACK_CORRECTION = 1;
	public static final int FEEDBACK_APPLYDEBLOCKING = 2;
	public static final int FEEDBACK_APPABNORMAL = 3;
	
	static public final int DOWNLOADIMAGE_ONE_MAX_COUNT = 10;
	static public final int DOWNLOADIMAGE_ONE_TIME_INTERVAL = 10;
	
	/**
	 * Subject codes 0 to 19 are private, so code outside this class works only with the raw int
	 * and reaches the names through GetSEHTypeStr. Code 0 stands for all subjects.
	 */
	private static final int eSEHTAll = 0;
	private static final int eSEHTSoftwareDesigner = 1;
	private static final int eSEHTNetEngineer = 2;
	private static final int eSEHTProgrammer = 3;
	private static final int eSEHTSIPMEngineer = 4;
	private static final int eSEHTISPManager = 5;
	private static final int eSEHTNetManager = 6;
	private static final int eSEHTISSupervisor = 7;
	private static final int eSEHTSystemAnalyst = 8;
	private static final int eSEHTISManager = 9;
	private static final int eSEHTSADesigner = 10;
	private static final int eSEHTNetLayoutDesigner = 11;
	private static final int eSEHTDataDaseEngineer = 12;
	private static final int eSEHTSoftwareEvaluate = 13;
	private static final int eSEHTISEngineer = 14;
	private static final int eSEHTEmbedSystemDesigner = 15;
	private static final int eSEHTECommerceDesigner = 16;
	private static final int eSEHTIDTechnician = 17;
	private static final int eSEHTMultimediaDesigner = 18;
	private static final int eSEHTSystemLayoutManager = 19;
	
	/**
	 * Always returns a non-null name. For example, 2 gives "网络工程师", while 20 or -1 fall to the
	 * default and give "未知类型".
	 */
	static public String GetSEHTypeStr(int nSEHType) {
		String strType = "";
		switch (nSEHType) {
		case eSEHTAll:
			strType = "所有的科目";
			break;
		case eSEHTSoftwareDesigner:
			strType = "软件设计师";
			break;
		case eSEHTNetEngineer:
			strType = "网络工程师";
			break;
		case eSEHTProgrammer:
			strType = "程序员";
			break;
		case eSEHTSIPMEngineer:
			strType = "系统集成项目管理工程师";
			break;
		case eSEHTISPManager:
			strType = "信息系统项目管理师";
			break;
		case eSEHTNetManager:
			strType = "网络管理员";
			break;
		case eSEHTISSupervisor:
			strType = "信息系统监理师";
			break;
		case eSEHTSystemAnalyst:
			strType = "系统分析师";
			break;
		case eSEHTISManager:
			strType = "信息系统管理工程师";
			break;
		case eSEHTSADesigner:
			strType = "系统架构设计师";
			break;
		case eSEHTNetLayoutDesigner:
			strType = "网络规划设计师";
			break;
		case eSEHTDataDaseEngineer:
			strType = "数据库系统工程师";
			break;
		case eSEHTSoftwareEvaluate:
			strType = "软件评测师";
			break;
		case eSEHTISEngineer:
			strType = "信息安全工程师";
			break;
		case eSEHTEmbedSystemDesigner:
			strType = "嵌入式系统设计师";
			break;
		case eSEHTECommerceDesigner:
			strType = "电子商务设计师";
			break;
		case eSEHTIDTechnician:
			strType = "信息处理技术员";
			break;
		case eSEHTMultimediaDesigner:
			strType = "多媒体应用设计师";
			break;
		case eSEHTSystemLayoutManager:
			strType = "系统规划与管理师";
			break;
		default:
			strType = "未知类型";
			break;
		}
		return strType;
	}
}
