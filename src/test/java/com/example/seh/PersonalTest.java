/*
 * Drives the personal tab under Robolectric against the test server, checking both what it shows
 * and what reaches the server's store. The static helpers openPersonal and row are also used by
 * other tests: openPersonal opens the tab and waits for the user data, and row taps a settings
 * row. Each test logs in, or starts at the login screen. It then acts through views and the most
 * recently shown dialog, and asserts on screen text, started intents, shared preferences and
 * server.getStore() records.
 */
package com.example.seh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import sehserver.Store;

/** The personal page: profile and nickname, version check, rating, about, account cancel, third-party login and logout. */
public class PersonalTest extends AppTestBase {

    /** Opens the personal tab (the last tab icon) and waits for the user data (37). */
    static void openPersonal(MainActivity main) {
        // The personal tab is taken to be the last child of the tab indicator, so a tab added
        // after it would make this open a different page.
        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.main_tab_icon_indicator);
        tabs.getChildAt(tabs.getChildCount() - 1).performClick();
        TextView name = (TextView) main.findViewById(R.id.nickname);
        // The nickname view starts with the placeholder 未知用户. Waiting until it changes shows that
        // the user data reply has been applied, so callers can read the screen right away.
        waitFor("the user data", () -> !name.getText().toString().equals("未知用户"));
    }

    /** Taps a settings row of the personal page. */
    static void row(MainActivity main, int id) {
        // The click goes to the row's inner text view rather than the row itself, so the row must
        // handle clicks on that child.
        main.findViewById(id).findViewById(R.id.text).performClick();
    }

    /**
     * Returns whichever dialog was shown last, which is why the tests look it up again after each
     * step instead of keeping a reference.
     */
    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void profileShowsAndNicknameIsStored() {
        MainActivity main = loginAs("13800000002");
        openPersonal(main);
        String s = screen(main);
        // For this seeded user the page must show the nickname, 50 points and the membership
        // offer.
        assertTrue(s, s.contains("[普通小李]") && s.contains("[50 积分]") && s.contains("[开通会员]"));

        // Tapping the nickname opens an edit dialog, and its OK button sends the new name. The
        // name must then appear on screen and on the server's user record.
        main.findViewById(R.id.nickname).performClick();
        ((TextView) dialog().findViewById(R.id.hint_edit)).setText("小李改名");
        dialog().findViewById(R.id.button_ok).performClick();
        waitFor("the new nickname", () -> ((TextView) main.findViewById(R.id.nickname)).getText().toString().equals("小李改名"));
        assertEquals("小李改名", server.getStore().userByPhone("13800000002").nickname);
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
        // This is the manual check from the login screen. It must offer V1.0.1, and cancelling
        // leaves the login screen usable.
        LoginActivity login = startApp();
        login.findViewById(R.id.login_check_version).performClick();
        waitFor("the update dialog", () -> screen(login).contains("发现新版本 V1.0.1"));
        dialog().findViewById(R.id.button_cancel).performClick();

        // The login answer tells the main screen a newer version exists: it checks by itself.
        LoginActivity l2 = typeLogin(login, "13800000002", "123456");
        waitFor("the main screen", l2::isFinishing);
        MainActivity main = follow(l2, MainActivity.class);
        waitFor("the update dialog", () -> screen(main).contains("发现新版本 V1.0.1"));
        dialog().findViewById(R.id.button_ok).performClick();
        // Accepting the update downloads the package and then starts an installer, so the wait
        // ends once any activity start is queued.
        waitFor("the installer", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer gets a content URI from the app's file provider. The URI points at
        // seh_update.apk in the cache directory, whose bytes must equal the server's seh.apk.
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.example.seh.fileprovider", install.getData().getAuthority());
        assertEquals("/cache/seh_update.apk", install.getData().getPath());
        assertArrayEquals(server.getStore().httpFiles.get("seh.apk"), Files.readAllBytes(new File(main.getCacheDir(), "seh_update.apk").toPath()));

        // Once the server's version is 1.0.0, the same as the app's own version shown on the about
        // page, the next check ends in the up-to-date toast.
        server.getStore().config.put("version", "1.0.0");
        openPersonal(main);
        row(main, R.id.checkupdate);
        waitFor("the answer", () -> "已是最新版本".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void ratingAndAbout() {
        MainActivity main = loginAs("13800000002");
        openPersonal(main);
        // The rating row opens this package's market page with ACTION_VIEW.
        row(main, R.id.personal_score);
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.example.seh", market.getDataString());

        row(main, R.id.about);
        String s = screen(follow(main, AboutActivity.class));
        // The about page must show the version, the contact mailbox and the local server's app
        // URL.
        assertTrue(s, s.contains("1.0.0") && s.contains("service@example.com") && s.contains("http://127.0.0.1:1431/app"));
    }

    @Test
    public void accountCancelFilesRequestAndLogsOut() {
        MainActivity main = loginAs("13800000002");
        openPersonal(main);
        row(main, R.id.account_cancel);
        AccountCancelActivity a = follow(main, AccountCancelActivity.class);
        String s = screen(a);
        assertTrue(s, s.contains("不可恢复") && s.contains("确认注销"));
        dialog().findViewById(R.id.button_ok).performClick();
        // The request is known to have gone once the cancel activity finishes, so the feedback
        // list is checked only after that.
        waitFor("the request", a::isFinishing);
        // The cancellation is stored as one feedback entry. It starts with the phone number and a
        // tab, and contains the cancel request text.
        assertEquals(1, server.getStore().feedbacks.size());
        assertTrue(server.getStore().feedbacks.get(0), server.getStore().feedbacks.get(0).startsWith("13800000002\t")
                && server.getStore().feedbacks.get(0).contains("申请注销账号"));
        follow(a, LoginActivity.class);
        // The default of true makes a missing key fail the check, so passing proves autoLogin was
        // written as false.
        assertFalse(a.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getBoolean("autoLogin", true));
    }

    @Test
    public void thirdPartyNewUserChoosesSubjectThenLogsOut() {
        LoginActivity login = startApp();
        ((CheckBox) login.findViewById(R.id.userauthorization)).setChecked(true);
        login.findViewById(R.id.thirdparty_qq).performClick();
        // A new third-party user is shown a subject list. The wait needs the dialog showing and
        // more than one item, so that position 1 exists.
        waitFor("the subject list", () -> dialog() != null && dialog().isShowing()
                && dialog().findViewById(R.id.listView_subject_list) != null
                && ((ListView) dialog().findViewById(R.id.listView_subject_list)).getCount() > 1);
        ListView subjects = (ListView) dialog().findViewById(R.id.listView_subject_list);
        // Choosing list position 1 is stored as subject 2 on the server, as the assertions below
        // require.
        subjects.performItemClick(subjects.getChildAt(1), 1, subjects.getItemIdAtPosition(1));
        waitFor("the main screen", login::isFinishing);
        MainActivity main = follow(login, MainActivity.class);
        Store.User u = server.getStore().thirdPartyUser("QQ", "QQ-user");
        assertEquals("QQ user", u.nickname);
        assertEquals(2, u.subject);
        openPersonal(main);
        String s = screen(main);
        assertTrue(s, s.contains("[QQ user]"));

        main.findViewById(R.id.edit_login_btn).performClick();
        // Logout finishes the main screen straight away, within the click.
        assertTrue(main.isFinishing());
        follow(main, LoginActivity.class);
        assertFalse(main.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getBoolean("autoLogin", true));
    }
}
