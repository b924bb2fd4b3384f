/*
 * Robolectric tests that drive the register, forgotten-password and change-password screens as a
 * user would, against the test server. Each test waits on the main looper for network replies and
 * checks what the UI shows (toasts, dialogs, finishing screens) and what the server store now
 * holds. The helpers share one flow: open builds the register screen from the intent the login
 * link started. fillForm types the phone, waits until the code button turns green, and then
 * fetches the issued SMS code. submitAndClose submits the form and dismisses the invitation dialog
 * that follows.
 */
package com.example.seh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.smssdk.SMSSDK;

import com.example.seh.common.CommonBase;
import com.example.seh.entity.AppData;
import com.example.seh.utils.ManageUserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sehserver.Store;

/** Register with an SMS code, reset a forgotten password, change the password. */
public class AccountTest extends AppTestBase {

    @Test
    public void registerWithSmsCodeThenLogIn() {
        LoginActivity login = startApp();
        ActivityController<RegisterActivity> c = open(login, R.id.login_txtRegister);
        fillForm(c.get(), "13900000009", "abc123");
        pickSubject(c.get(), 1);
        // List row 1 shows this subject; the server stores it as subject 2, asserted below.
        assertEquals("系统架构设计师", ((TextView) c.get().findViewById(R.id.register_subject)).getText().toString());
        // 验证码框有焦点时空着点了注册, 填上验证码后再点 (36)
        TextView code = (TextView) c.get().findViewById(R.id.register_verifycode);
        // The issued code is kept so the field can be emptied for one click and refilled for the
        // real submission.
        String sms = code.getText().toString();
        code.requestFocus();
        code.setText("");
        // The click with an empty code must not submit, or the following submitAndClose would find
        // the screen already handled.
        c.get().findViewById(R.id.register_btn).performClick();
        code.setText(sms);
        submitAndClose(c);

        Store.User u = server.getStore().userByPhone("13900000009");
        assertEquals(2, u.subject);
        typeLogin(login, "13900000009", "abc123");
        waitFor("the main screen", login::isFinishing);
        MainActivity main = follow(login, MainActivity.class);
        // The app's logged-in user ID must be the ID the server gave the new account.
        assertEquals(u.id, ((AppData) main.getApplication()).g_nUserID);
    }

    @Test
    public void forgottenPasswordIsReset() {
        LoginActivity login = startApp();
        // The forgotten-password link opens the same RegisterActivity; filling it in sets a new
        // password, and logging in with that password must reach the main screen.
        ActivityController<RegisterActivity> c = open(login, R.id.login_txtForgotPwd);
        fillForm(c.get(), "13800000002", "reset1");
        submitAndClose(c);

        typeLogin(login, "13800000002", "reset1");
        waitFor("the main screen", login::isFinishing);
        follow(login, MainActivity.class);
    }

    @Test
    public void registerRefusesKnownPhoneWrongCodeAndTakenPhone() {
        ActivityController<RegisterActivity> c = open(startApp(), R.id.login_txtRegister);
        RegisterActivity reg = c.get();
        // 已注册的手机号: 不能获取验证码, 点错误图标显示原因
        typePhone(reg, "13800000001");
        View phoneStatus = reg.findViewById(R.id.register_phone_status);
        // The phone check answers asynchronously, so the status icon is clicked on every poll
        // until its toast gives the reason.
        waitFor("the phone check", () -> {
            phoneStatus.performClick();
            return "用户已经存在".equals(ShadowToast.getTextOfLatestToast());
        });
        reg.findViewById(R.id.register_get_verifycode).performClick();
        // No code was issued for the registered number, so the code button stayed inactive.
        assertNull(SMSSDK.getLastCode("13800000001"));

        // 换一个号码, 验证码填错: 不提交注册
        ((EditText) reg.findViewById(R.id.register_phone)).getText().clear();
        String code = fillForm(reg, "13900000008", "abc123");
        pickSubject(reg, 0);
        ((TextView) reg.findViewById(R.id.register_verifycode)).setText(code + "9");
        reg.findViewById(R.id.register_btn).performClick();
        waitFor("the code refusal", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(server.getStore().userByPhone("13900000008"));

        // 提交前这个号码在别处注册了: 服务端回 17, 界面提示, 不当作注册成功
        synchronized (server.getStore()) {
            server.getStore().newUser(1).phone = "13900000008";
        }
        ((TextView) reg.findViewById(R.id.register_verifycode)).setText(code);
        reg.findViewById(R.id.register_btn).performClick();
        waitFor("the refusal", () -> "用户已经存在".equals(ShadowToast.getTextOfLatestToast()));
        // The refused registration leaves the screen open.
        assertFalse(reg.isFinishing());
        // Destroyed here since submitAndClose, which usually does it, is not used.
        c.pause().stop().destroy();
    }

    @Test
    public void passwordIsChangedFromPersonalPage() {
        MainActivity main = loginAs("13800000002");
        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.main_tab_icon_indicator);
        // The last tab of the indicator opens the personal page.
        tabs.getChildAt(tabs.getChildCount() - 1).performClick();
        main.findViewById(R.id.revise_passwd).findViewById(R.id.text).performClick();
        RevisePasswdActivity rev = follow(main, RevisePasswdActivity.class);
        // 焦点没离开过输入框: 新密码空着 (8), 或确认之后又改了新密码 (21), 都不提交
        passwd(rev, R.id.current_passwd, "123456");
        rev.findViewById(R.id.revisepasswd_btn).performClick();
        passwd(rev, R.id.new_passwd, "654321");
        passwd(rev, R.id.affirm_passwd, "654321");
        passwd(rev, R.id.new_passwd, "654322");
        rev.findViewById(R.id.revisepasswd_btn).performClick();
        // The wrong current password is sent, and the server refuses it.
        passwd(rev, R.id.current_passwd, "000000");
        passwd(rev, R.id.new_passwd, "654321");
        passwd(rev, R.id.affirm_passwd, "654321");
        rev.findViewById(R.id.revisepasswd_btn).performClick();
        waitFor("the refusal", () -> "修改密码失败(旧密码与当前密码不一致)".equals(ShadowToast.getTextOfLatestToast()));
        // Compared ignoring case because MD5 hex may be upper or lower case.
        assertTrue(CommonBase.getMD5("123456").equalsIgnoreCase(server.getStore().userByPhone("13800000002").pwMd5));

        // Only the current password is corrected; the new and confirm fields still hold 654321.
        passwd(rev, R.id.current_passwd, "123456");
        rev.findViewById(R.id.revisepasswd_btn).performClick();
        waitFor("the screen to close", rev::isFinishing);
        assertTrue(CommonBase.getMD5("654321").equalsIgnoreCase(server.getStore().userByPhone("13800000002").pwMd5));
        // After a password change, auto-login is switched off.
        assertFalse(ManageUserInfo.getInstance(rev).IsAutoLogin());
    }

    /** Opens the register (type 1) or reset (type 2) screen from its link on the login screen. */
    private static ActivityController<RegisterActivity> open(LoginActivity login, int link) {
        login.findViewById(link).performClick();
        // Robolectric only records started intents, so the activity is built from the one the link
        // started.
        return Robolectric.buildActivity(RegisterActivity.class, shadowOf(login).getNextStartedActivity()).setup();
    }

    /** Types the phone number key by key; the screen asks the server whether it is registered (33). */
    private static void typePhone(RegisterActivity reg, String phone) {
        EditText edit = (EditText) reg.findViewById(R.id.register_phone);
        // Appending one character at a time gives one text change per key, as typing would,
        // instead of one change for the whole number.
        for (char ch : phone.toCharArray()) edit.append(String.valueOf(ch));
    }

    /** Types the phone, gets the SMS code once the code button turns green, fills the rest; returns the code. */
    private static String fillForm(RegisterActivity reg, String phone, String passwd) {
        typePhone(reg, phone);
        waitFor("the phone check", () -> {
            Drawable bg = reg.findViewById(R.id.register_get_verifycode).getBackground();
            // The green background is the sign that the phone check passed and the code button
            // works.
            return bg instanceof ColorDrawable && ((ColorDrawable) bg).getColor() == Color.rgb(107, 189, 61);
        });
        reg.findViewById(R.id.register_get_verifycode).performClick();
        // Reads the code last issued for this phone, so the form can be filled with the correct
        // one.
        String code = SMSSDK.getLastCode(phone);
        ((TextView) reg.findViewById(R.id.register_verifycode)).setText(code);
        ((TextView) reg.findViewById(R.id.register_passwd)).setText(passwd);
        ((TextView) reg.findViewById(R.id.register_affirm_passwd)).setText(passwd);
        ((CheckBox) reg.findViewById(R.id.userauthorization)).setChecked(true);
        return code;
    }

    /** The subject field opens the subject list (55); picks the row. */
    private static void pickSubject(RegisterActivity reg, int row) {
        reg.findViewById(R.id.register_subject).performClick();
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView_subject_list);
        // The subject list is filled asynchronously, so the click waits for an adapter; the row is
        // passed as both position and id.
        waitFor("the subjects", () -> list.getAdapter() != null);
        list.performItemClick(null, row, row);
    }

    /** Submits; on the server's answer the invitation dialog shows, "暂不加入" closes the screen. */
    private static void submitAndClose(ActivityController<RegisterActivity> c) {
        c.get().findViewById(R.id.register_btn).performClick();
        waitFor("the invitation", () -> LoginTest.dialogText().contains("诚邀您加入"));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_cancel).performClick();
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
    }

    /**
     * Each password row is a compound view; the text goes into its inner passwd_input field.
     */
    private static void passwd(RevisePasswdActivity rev, int row, String text) {
        ((TextView) rev.findViewById(row).findViewById(R.id.passwd_input)).setText(text);
    }
}
