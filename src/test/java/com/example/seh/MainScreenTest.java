/*
 * Checks the main screen after a login. The tests cover the tab indicator and pager kept in step,
 * the exam countdown from the login reply, the double back press that ends the process, and the
 * personal page's subject choice, sign-in, sharing, invitation, VIP pay hint, QR dialogs, display
 * settings and forum tab. Most tests log in with loginAs, open the personal page with openPersonal
 * so the user data has arrived, act on views, and then check both the screen and the server's
 * store. The private helpers read view or row text, convert sp sizes to pixels, and search a view
 * tree for a question's text.
 */
package com.example.seh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.seh.common.Share;
import com.example.seh.entity.AppData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Map;

import sehserver.Store;

/** The main screen after login: its tabs, the exam countdown, leaving, and the personal page's subject, sign-in, sharing and dialogs. */
public class MainScreenTest extends AppTestBase {

    /**
     * If the id is absent or the view is not a TextView, this throws an exception rather than
     * failing an assertion.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The text of a settings row of the personal page (what the user taps). */
    private static TextView row(Activity a, int id) {
        // Each settings row has its own inner R.id.text, so the lookup is done inside the row
        // found by id and never reaches another row.
        return (TextView) a.findViewById(id).findViewById(R.id.text);
    }

    /** Taps the last tab (个人中心) and waits for the user data (37). */
    private static void openPersonal(MainActivity main) {
        ViewGroup tabs = main.findViewById(R.id.main_tab_icon_indicator);
        // The personal tab is taken as the last child, so this works with two tabs or, when a
        // forum address is known, with three.
        tabs.getChildAt(tabs.getChildCount() - 1).performClick();
        // The nickname keeps its placeholder until the user data reply arrives, so a change in it
        // marks that the data is loaded.
        waitFor("the user data", () -> !text(main, R.id.nickname).equals("未知用户"));
    }

    @Test
    public void tabsFollowIndicatorAndPager() {
        MainActivity main = loginAs("13800000002");
        ViewGroup tabs = main.findViewById(R.id.main_tab_icon_indicator);
        ViewPager pager = main.findViewById(R.id.main_tab_pager);
        assertEquals(2, tabs.getChildCount());          // 练习与考试, 个人中心: no forum address known yet
        assertTrue(tabs.getChildAt(0).isSelected());
        tabs.getChildAt(1).performClick();
        // Selection has to follow in both directions: a tab tap moves the pager, and a pager
        // change (below) moves the tab selection.
        assertEquals(1, pager.getCurrentItem());
        assertTrue(tabs.getChildAt(1).isSelected() && !tabs.getChildAt(0).isSelected());
        waitFor("the personal page's data", () -> text(main, R.id.nickname).equals("普通小李"));
        pager.setCurrentItem(0);                        // a swipe back
        assertTrue(tabs.getChildAt(0).isSelected() && !tabs.getChildAt(1).isSelected());
    }

    @Test
    public void examCountdownFromLoginReply() {
        MainActivity main = loginAs("13800000002");
        String date = server.getStore().examinationTime(1);
        // The date string comes from the store for subject 1, and the label puts it on a second
        // line after the fixed prefix.
        assertEquals("考试啦 剩余\n" + date, text(main, R.id.exam_time));
        LocalDate exam = LocalDate.parse(date, DateTimeFormatter.ofPattern("yyyy年MM月dd日"));
        // The expected count is the number of whole days from today to the parsed date, with the
        // same pattern, so an exam ten days ahead must show "10".
        assertEquals(String.valueOf(ChronoUnit.DAYS.between(LocalDate.now(), exam)), text(main, R.id.overplus_days));
    }

    @Test
    public void backTwiceLeaves() {
        MainActivity main = loginAs("13800000002");
        // This ACTION_DOWN event is dispatched again later as the second press. The first down and
        // up only show the toast, and the screen stays open.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.dispatchKeyEvent(back);
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出软考助手", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // the second press ends the process: catch that here instead of ending the test run
        SecurityManager before = System.getSecurityManager();
        // Every permission is allowed so that only exit is intercepted: System.exit(0) then throws
        // a SecurityException with "exit 0", and the test run keeps going.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            main.dispatchKeyEvent(back);
            fail("the app did not end");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // The previous manager is restored in finally, so later tests never run under this
            // one, whatever the outcome.
            System.setSecurityManager(before);
        }
        // The screen has already been asked to finish before the process exit was requested.
        assertTrue(main.isFinishing());
    }

    @Test
    public void chosenSubjectIsStoredAndShown() {
        MainActivity main = loginAs("13800000002");
        openPersonal(main);
        TextView subject = row(main, R.id.subject);
        assertEquals("软件设计师", subject.getText().toString());
        subject.performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView_subject_list);
        // The list fills after a server reply, and its two items can come in either order, so the
        // position of the wanted subject is looked up by name.
        waitFor("the subject list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        int pos = "系统架构设计师".equals(((Map<?, ?>) list.getAdapter().getItem(1)).get("name")) ? 1 : 0;
        list.performItemClick(null, pos, pos);
        assertEquals("系统架构设计师", subject.getText().toString());
        // The app's subject type becomes 2 as soon as the item is tapped, while the server's copy
        // is updated by a later request and has to be waited for.
        assertEquals(2, ((AppData) main.getApplication()).g_nSubjectType);
        waitFor("the server to store it", () -> server.getStore().userByPhone("13800000002").subject == 2);
    }

    @Test
    public void signInAddsPoints() {
        MainActivity main = loginAs("13800000002");
        openPersonal(main);
        main.findViewById(R.id.signin).performClick();
        waitFor("the sign-in reply", () -> text(main, R.id.signin).equals("已签到"));
        // The user starts with 50 points in the store, and a sign-in adds 10, giving 60 on screen
        // and on the server.
        assertEquals("60 积分", text(main, R.id.personal_integral));
        assertEquals("通过签到获取了10积分", ShadowToast.getTextOfLatestToast());
        assertEquals(60, server.getStore().userByPhone("13800000002").points);
    }

    @Test
    public void secondSignInSameDayGetsServersAnswer() {
        MainActivity main = loginAs("13800000002");
        openPersonal(main);
        // the same account signs in on another device after this page was loaded
        server.getStore().userByPhone("13800000002").signins.add(Store.today());
        main.findViewById(R.id.signin).performClick();
        waitFor("the refusal", () -> "签到失败(已经签到)".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("签到", text(main, R.id.signin));
        assertEquals("50 积分", text(main, R.id.personal_integral));
        assertEquals(50, server.getStore().userByPhone("13800000002").points);
    }

    @Test
    public void sharingTheAppAddsPoints() {
        MainActivity main = loginAs("13800000002");
        openPersonal(main);
        row(main, R.id.recommend_fellow).performClick();
        ListView chooser = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 3 of the chooser is the QQ friends target, and sharing there adds 5 points: 50 + 5
        // = 55.
        assertEquals("QQ好友", chooser.getAdapter().getItem(3));
        chooser.performItemClick(null, 3, 3);
        waitFor("the share reward", () -> text(main, R.id.personal_integral).equals("55 积分"));
        assertEquals("通过分享APP获取了5积分", ShadowToast.getTextOfLatestToast());
        assertEquals(55, server.getStore().userByPhone("13800000002").points);
    }

    @Test
    public void sharedAppTextOfAUserWithoutInvitationCodeClaimsNone() {
        MainActivity main = loginAs("13800000002");
        openPersonal(main);
        row(main, R.id.recommend_fellow).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // The text handed to the share library is read back, and for this user it must contain the
        // app's pitch and download line.
        String shared = cn.sharesdk.onekeyshare.OnekeyShare.getLastText();
        assertTrue(shared, shared.startsWith("软考助手APP为考生推荐") && shared.contains("下载地址: "));
    }

    @Test
    public void invitationSharedEarnsPointsUpToTheDailyLimit() {
        MainActivity main = loginAs("13800000003");
        openPersonal(main);
        // User 13800000003 has an invitation code, so the recommend row is hidden and the
        // invitation row shows the code instead.
        assertFalse(main.findViewById(R.id.recommend_fellow).isShown());
        assertEquals("INV003", ((TextView) main.findViewById(R.id.invitation).findViewById(R.id.text_right)).getText().toString());
        row(main, R.id.invitation).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("INV003", ((TextView) d.findViewById(R.id.invitation_code_info)).getText().toString());
        TextView points = main.findViewById(R.id.personal_integral);
        // Starting from 350, each WeChat share adds 5 until a daily cap of 360 is reached, so the
        // third share leaves the total unchanged.
        for (String total : new String[] {"355 积分", "360 积分", "360 积分"}) {
            // Blanking the label first lets waitFor see each reply's rewrite, even the third one,
            // which writes the same 360.
            points.setText("");                       // so that each reply's rewrite shows
            d.findViewById(R.id.share_wechat).performClick();
            waitFor("the share reward", () -> points.getText().toString().equals(total));
        }
        assertEquals("分享成功！", ShadowToast.getTextOfLatestToast());    // the third share adds nothing
        assertEquals(360, server.getStore().userByPhone("13800000003").points);
    }

    @Test
    public void qqGroupOfTheLoginReplyInTheServiceHint() {
        MainActivity main = loginAs("13800000002");
        openPersonal(main);
        main.findViewById(R.id.associator).performClick();
        AssociatorActivity vip = follow(main, AssociatorActivity.class);
        // The one-element array is a mutable slot that the lambda can fill. Which bar carries the
        // price depends on the screen's height, so both are checked.
        TextView[] pay = new TextView[1];     // the inline or the floating pay bar, as the screen's height decides
        waitFor("the prices", () -> {
            for (int bar : new int[] {R.id.alipay_pay_button, R.id.alipay_drift_pay_button})
                if (((TextView) vip.findViewById(bar).findViewById(R.id.pay_btn)).getText().toString().startsWith("支付宝支付(¥"))
                    pay[0] = vip.findViewById(bar).findViewById(R.id.pay_btn);
            return pay[0] != null;
        });
        pay[0].performClick();
        waitFor("the unpaid order's hint", () -> ShadowDialog.getLatestDialog().findViewById(R.id.service_qq) != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.service_qq).isShown());
        TextView qq = ShadowDialog.getLatestDialog().findViewById(R.id.service_qq);
        assertEquals("100000001", qq.getText().toString());
        qq.performClick();
        // Tapping the service QQ number starts an activity whose URL ends in the URL-encoded
        // "k=qqkey-sd" taken from the login reply.
        assertTrue(shadowOf(vip).getNextStartedActivity().getDataString().endsWith("k%3Dqqkey-sd"));
    }

    @Test
    public void wechatDialogsShowTheirQrCodes() {
        MainActivity main = loginAs("13800000002");
        openPersonal(main);
        row(main, R.id.wechat_mp).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("关注公众号", ((TextView) d.findViewById(R.id.tv_dialog_title)).getText().toString());
        assertTrue(d.findViewById(R.id.wx_qr_code).isShown());
        d.findViewById(R.id.button_close).performClick();
        assertFalse(d.isShowing());
        row(main, R.id.wechat_wxopen).performClick();
        d = ShadowDialog.getLatestDialog();
        assertEquals("微信小程序", ((TextView) d.findViewById(R.id.tv_dialog_title)).getText().toString());
        assertTrue(((TextView) d.findViewById(R.id.wx_explain)).getText().toString().contains("微信中搜索"));
        // The drawable is checked by the resource id it was created from, which tells the
        // mini-program code apart from the official-account one.
        assertEquals(R.mipmap.qrcode_wx_open, shadowOf(((android.widget.ImageView) d.findViewById(R.id.wx_qr_code)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void settingsAreStoredAndApplied() {
        MainActivity main = loginAs("13800000002");
        openPersonal(main);
        row(main, R.id.config).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // The max font button stores a step of 3, and the toggle turns auto-next off. Both are
        // written to the "seh_local_config" preferences at once.
        d.findViewById(R.id.font_max).performClick();
        d.findViewById(R.id.auto_next_topic).findViewById(R.id.togbtn).performClick();
        SharedPreferences sp = main.getSharedPreferences("seh_local_config", 0);
        assertEquals(3, sp.getInt("CONFIG_FONTSIZE_INCREMENT", 0));
        assertFalse(sp.getBoolean("CONFIG_AUTONEXTTOPIC", true));
        // Rows are 18 sp at the standard size, so the max step makes them 18 + 3 = 21 sp, compared
        // in pixels through sp().
        waitFor("the rows' larger text", () -> row(main, R.id.subject).getTextSize() == sp(main, 18 + 3));
        d.onBackPressed();
        // a question screen reads them too: its question text is 20 plus the step
        ((ViewGroup) main.findViewById(R.id.main_tab_icon_indicator)).getChildAt(0).performClick();
        ((GridView) main.findViewById(R.id.exam_grid)).performItemClick(null, 0, 0);      // 顺序练习
        waitFor("the practice dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.exam2_Practice_item1) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.exam2_Practice_item1).performClick();
        TopicActivity topic = follow(main, TopicActivity.class);
        TextView[] question = new TextView[1];
        // The assignment inside the condition keeps the found view, so no second search is needed
        // after the wait.
        waitFor("the first question", () -> (question[0] = question(topic.getWindow().getDecorView())) != null);
        // Question text is 20 sp plus the same step of 3, giving 23 sp, compared in pixels within
        // 0.01.
        assertEquals(sp(main, 20 + 3), question[0].getTextSize(), 0.01);
        // the question screen's settings dialog, shown again after the size was changed on the personal page, marks the new size
        topic.findViewById(R.id.btn_title_omit).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.config).findViewById(R.id.text).performClick();
        Dialog topicConfig = ShadowDialog.getLatestDialog();
        topicConfig.onBackPressed();
        openPersonal(main);
        row(main, R.id.config).performClick();
        // The same dialog object d is used after the row tap, so the personal page shows its
        // settings dialog again rather than a new one.
        d.findViewById(R.id.font_standard).performClick();
        d.onBackPressed();
        topic.findViewById(R.id.btn_title_omit).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.config).findViewById(R.id.text).performClick();
        // The question screen shows its earlier dialog object again, and it must now mark the
        // standard size in green and the max size in black.
        assertTrue(topicConfig.isShowing());
        assertEquals(0xFF00C356, ((TextView) topicConfig.findViewById(R.id.font_standard)).getCurrentTextColor());
        assertEquals(0xFF000000, ((TextView) topicConfig.findViewById(R.id.font_max)).getCurrentTextColor());
    }

    private static float sp(Activity a, int size) {
        // Converts sp to pixels with the screen's density and font scale. For example, at a scale
        // of 1, 21 sp is 21 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, a.getResources().getDisplayMetrics());
    }

    /** The first question text (TopicFragment indents it with two tabs) in a view tree. */
    private static TextView question(View v) {
        // The search is depth-first in child order and returns the first TextView whose text
        // starts with two tabs, or null if none does.
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith("\t\t")) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = question(((ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        return null;
    }

    @Test
    public void forumTabOpensItsPage() {
        MainActivity main = loginAs("13800000002");
        // Opening the personal page fetches the user data with the forum address, and the tab is
        // added only when the main screen is built again after logging in anew.
        openPersonal(main);                             // the user data carries the forum address
        main.findViewById(R.id.edit_login_btn).performClick();
        LoginActivity login = typeLogin(follow(main, LoginActivity.class), "13800000002", "123456");
        waitFor("the main screen", login::isFinishing);
        MainActivity again = follow(login, MainActivity.class);
        ViewGroup tabs = again.findViewById(R.id.main_tab_icon_indicator);
        // With the forum address known, there are three tabs, and the forum tab sits at index 1.
        assertEquals(3, tabs.getChildCount());
        tabs.getChildAt(1).performClick();
        WebView web = again.findViewById(R.id.web_view);
        // The web view must have loaded the page whose address comes from the store's
        // url("tieba.html").
        assertEquals(server.getStore().url("tieba.html"), shadowOf(web).getLastLoadedUrl());
        // turned, the screen and its pages are built anew by the system: the forum tab still opens its page
        MainActivity turned = Robolectric.buildActivity(MainActivity.class, again.getIntent()).setup().recreate().get();
        ((ViewGroup) turned.findViewById(R.id.main_tab_icon_indicator)).getChildAt(1).performClick();
        // recreate() rebuilds the screen the way the system does on a configuration change, and
        // the rebuilt forum tab must still load the same address.
        assertEquals(server.getStore().url("tieba.html"), shadowOf((WebView) turned.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
