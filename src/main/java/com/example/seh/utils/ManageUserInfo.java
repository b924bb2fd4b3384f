/*
 * Reads and writes the user's login, third-party platform and contact details in the private
 * "userInfo" preferences, behind a singleton created by getInstance(Context). Every read helper
 * returns its default while sp is null. The three contact strings are cached in static fields
 * after the first read, and their setters skip the write when the new value equals the cache.
 * Relogin reads the stored credentials and passes them to TCPClient, choosing password or
 * third-party login.
 */
package com.example.seh.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.seh.R;
import com.example.seh.net.TCPClient;

import java.util.Date;

public class ManageUserInfo {
    private static SharedPreferences sp = null;
    private static ManageUserInfo single = null;
    private static String strContactEmail;
    private static String strAlipayAccount;
    private static String strAlipayName;
    private static int nPasswdBitCount;

    /**
     * The constructor is public and assigns the static sp, so constructing any instance rebinds
     * the preferences that every instance uses.
     */
    public ManageUserInfo(Context context) {
        sp = context.getSharedPreferences("userInfo", 0);
    }

    public static synchronized ManageUserInfo getInstance(Context context) {
        if (single == null) {
            single = new ManageUserInfo(context);
        }
        return single;
    }

    /**
     * Returns null until getInstance(Context) has run once.
     */
    public static synchronized ManageUserInfo getInstance() {
        return single;
    }

    public SharedPreferences.Editor getEditor() {
        if (sp == null) return null;
        return sp.edit();
    }

    private String GetString(String strKey, String strDefault) {
        if (sp == null) return strDefault;
        return sp.getString(strKey, strDefault);
    }

    private int GetInt(String strKey, int nDefault) {
        if (sp == null) return nDefault;
        return sp.getInt(strKey, nDefault);
    }

    /**
     * commit() writes synchronously, but true is returned whatever commit reports.
     */
    private boolean SaveValue(String strKey, int nValue) {
        if (sp == null) return false;
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(strKey, nValue);
        editor.commit();
        return true;
    }

    private boolean SaveValue(String strKey, String strValue) {
        if (sp == null) return false;
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(strKey, strValue);
        editor.commit();
        return true;
    }

    // 获取头像路径
    public String GetPortraitPath() {
        return GetString("portrait", "");
    }

    /**
     * A check is due once the stored deadline has passed. The default 0 makes the very first call
     * return true.
     */
    public boolean IsCheckVersion() {
        if (sp == null) return true;
        long time = sp.getLong("checkversiontime", 0);
        return time < System.currentTimeMillis();
    }

    public boolean SaveCheckVersionTime() {
        if (sp == null) return false;
        SharedPreferences.Editor editor = sp.edit();
        Date date = new Date(System.currentTimeMillis());
        // Moves the deadline to 23:59:59 of today in local time. For example, saving at 10:15
        // stores 23:59:59 of the same day, so IsCheckVersion stays false until midnight, which
        // gives at most one check per day.
        date = new Date(date.getYear(), date.getMonth(), date.getDate(), 23, 59, 59);
        editor.putLong("checkversiontime", date.getTime());
        editor.commit();
        return true;
    }

    // 是否自动登录
    public boolean IsAutoLogin() {
        if (sp == null) return false;
        boolean bAutoLogin = sp.getBoolean("autoLogin", false);
        return bAutoLogin;
    }

    // 得到第三方平台名称
    public String GetPlatform() {
        return GetString("platform", "");
    }

    // 得到第三方平台ID
    public String GetPlatformID() {
        return GetString("platformid", "");
    }

    // 得到第三方平台UID
    public String GetPlatformUID() {
        return GetString("platformuid", "");
    }

    // 获取用户名
    public String GetUserName() {
        return GetString("username", "");
    }

    // 获取密码
    public String GetPassword() {
        return GetString("passwd", "");
    }

    // 获取原来密码
    public String GetPasswordReal() {
        // The stored password has a two-digit count at indexes 9–10. For "abcdefghi07xyz" the
        // count is 7 and "abcdefghixyz" is returned.
        String strPasswd = GetPassword();
        // An empty password is returned as is and leaves nPasswdBitCount untouched.
        if(strPasswd.isEmpty())return strPasswd;
        // A stored value shorter than 11 characters throws StringIndexOutOfBoundsException, and
        // non-digits at indexes 9–10 throw NumberFormatException.
        nPasswdBitCount = Integer.parseInt(strPasswd.substring(9, 11));
        // Caps the count at 32.
        nPasswdBitCount = nPasswdBitCount > 32 ? 32:nPasswdBitCount;
        return strPasswd.substring(0, 9) + strPasswd.substring(11, strPasswd.length());
    }

    // 获取密码位数
    public int GetPasswdBitCount() {
        // Only meaningful after GetPasswordReal has parsed a password; before that it is 0.
        return nPasswdBitCount;
    }

    // 获取联系邮箱
    public String GetContactEmail() {
        // An empty stored value is cached as "", not null, so the preferences are read only once.
        if (strContactEmail == null) {
            strContactEmail = GetString("CONTACT_EMAIL", "");
        };
        return strContactEmail;
    }

    // 得到支付宝帐号
    public String GetAlipayAccount() {
        if (strAlipayAccount == null) {
            strAlipayAccount = GetString("CONTACT_ALIPAY_ACCOUNT", "");
        }
        return strAlipayAccount;
    }

    // 得到支付宝姓名
    public String GetAlipayName() {
        if (strAlipayName == null) {
            strAlipayName = GetString("CONTACT_ALIPAY_NAME", "");
        }
        return strAlipayName;
    }

    // 获取最后登录用户ID
    public int GetLastLoginUserID() {
        int nUserID = GetInt("LastLoginUserID", 0);
        return nUserID;
    }

    // 保存用户ID
    public boolean SaveLastLoginUserID(int nUserID) {
        if (sp == null) return false;
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("LastLoginUserID", nUserID);
        editor.commit();
        return true;
    }

    // 获取最后登录科目
    public int GetLastLoginSubjectType() {
        int nSubjectType = GetInt("LastLoginSubjectType", 0);
        return nSubjectType;
    }

    // 保存登录科目
    public boolean SaveLastLoginSubjectType(int nLastLoginSubjectType) {
        return SaveValue("LastLoginSubjectType", nLastLoginSubjectType);
    }

    // 保存联系邮箱
    public boolean SetContactEmail(String strContactEmail) {
        // Null or empty input is rejected with false. A value equal to the cache returns true
        // without writing.
        if (strContactEmail == null || strContactEmail.isEmpty()) return false;
        // The parameter shadows the static cache, so the class name is needed to reach the cached
        // value.
        boolean bret = strContactEmail.equals(ManageUserInfo.strContactEmail);
        if (bret) return true;
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("CONTACT_EMAIL", strContactEmail);
        editor.commit();
        ManageUserInfo.strContactEmail = strContactEmail;
        return true;
    }

    // 保存支付宝帐号
    public boolean SetAlipayAccount(String strAlipayAccount) {
        if (strAlipayAccount == null || strAlipayAccount.isEmpty()) return false;
        boolean bret = strAlipayAccount.equals(ManageUserInfo.strAlipayAccount);
        if (bret) return true;
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("CONTACT_ALIPAY_ACCOUNT", strAlipayAccount);
        editor.commit();
        ManageUserInfo.strAlipayAccount = strAlipayAccount;
        return true;
    }

    // 保存支付宝姓名
    public boolean SetAlipayName(String strAlipayName) {
        if (strAlipayName == null || strAlipayName.isEmpty()) return false;
        boolean bret = strAlipayName.equals(ManageUserInfo.strAlipayName);
        if (bret) return true;
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("CONTACT_ALIPAY_NAME", strAlipayName);
        editor.commit();
        ManageUserInfo.strAlipayName = strAlipayName;
        return true;
    }

    /**
     * Returns false for a null context, and otherwise returns whatever the TCPClient login
     * reports. The server address and version come from string resources.
     */
    public boolean Relogin(Context context) {
        if (context == null) return false;

        String strPlatform = GetPlatform();
        // An empty platform means an account login, which sends the password with its embedded
        // count removed.
        if (strPlatform.isEmpty()) {
            TCPClient tcpclient = TCPClient.getInstance();
            return tcpclient.Login(context, context.getString(R.string.serverip),
                    GetUserName(),
                    GetPasswordReal(), context.getString(R.string.version_name));
        } else {
            TCPClient tcpclient = TCPClient.getInstance();
            // Third-party login sends the stored platform, id and uid, with empty strings and 0
            // for the remaining arguments.
            return tcpclient.LoginThirdParty(context, context.getString(R.string.serverip),
                    strPlatform,
                    GetPlatformID(),
                    GetPlatformUID(), "", "", 0,
                    context.getString(R.string.version_name));
        }
    }
}
