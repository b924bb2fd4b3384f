/*
 * Drives the login screen through the app's real network client against the test server. The tests
 * cover a successful login, the toasts for an empty phone, an empty password, a wrong password, an
 * unknown phone and a refused connection, the dialog for a disabled account, a reply whose user id
 * is 0, and the automatic login from a saved account on the next start. Each test builds on the
 * base class's startApp, typeLogin, loginAs, follow and waitFor, and reads or changes the server's
 * store before or after it acts. Before a second login attempt, a test waits in netThreadEnded for
 * the first attempt's client thread to end, so the two attempts never overlap.
 */
package com.example.seh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.example.seh.entity.AppData;
import com.example.seh.net.TCPClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Logging in with phone and password through the real client against the server stand-in. */
public class LoginTest extends AppTestBase {

    @Test
    public void phoneLoginOpensMainScreen() {
        MainActivity main = loginAs("13800000002");
        AppData app = (AppData) main.getApplication();
        // The user id that the app keeps in its application object after login must equal the id
        // the server's store holds for this phone.
        assertEquals(server.getStore().userByPhone("13800000002").id, app.g_nUserID);
        screen(main);
    }

    @Test
    public void emptyFieldAndWrongPasswordAreShown() {
        LoginActivity login = typeLogin(startApp(), "", "123456");
        assertEquals("请输入有效的手机号码", ShadowToast.getTextOfLatestToast());
        typeLogin(login, "13800000002", "");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        // The empty-field toasts above are asserted at once, but a wrong password is refused in
        // the server's reply, so its toast has to be waited for.
        typeLogin(login, "13800000002", "654321");
        waitFor("the refusal", () -> "用户名或密码错误, 登录服务器失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        // 被拒之后再登录时连不上服务器: 提示连接失败 (19)
        netThreadEnded();
        server.stop();
        typeLogin(login, "13800000002", "123456");
        waitFor("the connection failure", () -> "与服务器连接失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void loginReplyWithoutUserIdDoesNotCrash() {
        // With the stored id set to 0, the login reply carries UserID 0, and the test passes as
        // long as the login screen still finishes.
        server.getStore().userByPhone("13800000002").id = 0;   // 应答里 UserID 为 0 (6)
        LoginActivity login = typeLogin(startApp(), "13800000002", "123456");
        waitFor("the login to finish", login::isFinishing);
    }

    @Test
    public void unknownPhoneAndDisabledAccountAreRefused() {
        LoginActivity login = typeLogin(startApp(), "13900000000", "123456");
        waitFor("the refusal", () -> "用户未注册, 登录服务器失败".equals(ShadowToast.getTextOfLatestToast()));
        netThreadEnded();
        // 13800000004 is a disabled account in the store, and its refusal comes as a dialog rather
        // than a toast.
        typeLogin(login, "13800000004", "123456");
        waitFor("the disabled notice", () -> dialogText().contains("您的帐号目前被系统暂时禁用"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void savedAccountLogsInOnNextStart() throws Exception {
        loginAs("13800000002");
        // 进程结束后再次启动: 单例重新开始, 保存的帐号留在 SharedPreferences 里; 服务端也重新启动
        stopServer();
        startServer();
        // 已同意过条款: 欢迎页 200 ms 后自己进入登录页
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Idling the main looper for 200 ms runs the Welcome screen's delayed move to the login
        // screen. Without this, follow would find no started activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        LoginActivity login = follow(welcome, LoginActivity.class);
        // The phone field is filled from the saved account, and the login then starts on its own
        // with no tap.
        assertEquals("13800000002", ((TextView) login.findViewById(R.id.login_edtId)).getText().toString());
        waitFor("the automatic login", login::isFinishing);
        follow(login, MainActivity.class);
    }

    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns "" when no dialog has been shown or the latest one is dismissed. This lets
        // waitFor conditions call contains on the result and keep polling instead of throwing.
        return d == null || !d.isShowing() ? "" : texts(d.getWindow().getDecorView());
    }

    /** A user takes longer to try again than the network thread of the refused login takes to end. */
    static void netThreadEnded() {
        // The current client is captured once, then every live thread is polled until clientOf
        // reports none that belongs to it.
        TCPClient current = TCPClient.getInstance();
        waitFor("the network thread to end", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.isAlive() && clientOf(t) == current));
    }
}
