package com.example.seh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.seh.common.DownloadImage;
import com.example.seh.common.Share;
import com.example.seh.dialog.UserAuthorizationDialog;
import com.example.seh.net.TCPClient;
import com.example.seh.sqlite.SEHSQLiteOpenHelper;
import com.example.seh.utils.ConfigLocal;
import com.example.seh.utils.ManageBookInfo;
import com.example.seh.utils.ManageUserInfo;
import com.example.seh.utils.RuntimePermissionManager;
import com.example.seh.utils.WaitHintSingleActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import sehserver.SehServer;

/** Drives the app as a user would under Robolectric: starts screens, waits for the network, reads what they show. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** A fresh backend stand-in for each test, on the port the client uses (null when one already runs there). */
    protected SehServer server;

    @Before
    public void startServer() throws Exception {
        try {
            // BindException means another server already holds the port. Tests then use that
            // server, and this field stays null.
            server = SehServer.start(1410, 1431);
        } catch (java.net.BindException e) {
            System.out.println("using the server stand-in already running on 127.0.0.1:1410");
        }
    }

    /** The app keeps its singletons in statics; a new app start (a new test) begins without them (handlers stay). */
    @After
    public void stopServer() throws Exception {
        TCPClient client = TCPClient.getInstance();
        client.Disconnect();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (clientOf(t) == client) t.join(5000);
        // Only non-final, non-primitive statics can be set to null here; Handler fields are
        // skipped.
        for (Class<?> c : new Class<?>[] {TCPClient.class, SEHSQLiteOpenHelper.class, ManageUserInfo.class, ManageBookInfo.class,
                ConfigLocal.class, UserAuthorizationDialog.class, DownloadImage.class, Share.class, RuntimePermissionManager.class,
                WaitHintSingleActivity.class})
            for (Field f : c.getDeclaredFields())
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.getType().isPrimitive()
                        && f.getType() != android.os.Handler.class) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
        // The server is stopped last, after the client has disconnected.
        if (server != null) server.stop();
    }

    /** The client a network thread belongs to, null for other threads. */
    protected static Object clientOf(Thread t) {
        // The network threads are inner classes of TCPClient, so their class names start with
        // TCPClient$.
        if (!t.getClass().getName().startsWith(TCPClient.class.getName() + "$")) return null;
        try {
            // An inner-class thread holds its enclosing TCPClient in this$0.
            Field f = t.getClass().getDeclaredField("this$0");
            f.setAccessible(true);
            return f.get(t);
        } catch (ReflectiveOperationException e) {
            // Nested classes without an enclosing instance land here and count as other threads.
            return null;
        }
    }

    /** Runs the main looper until the condition holds (the network thread posts its replies there). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Every wait gives up after 15 s in total.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Replies posted by the network thread run only when the main looper is idled, so the
            // condition is checked after each idle.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            // The short sleep gives the network thread time to answer.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Starts the activity that the given one started last, as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // This fails if nothing was started, or a different screen was started.
        if (next == null || !cls.getName().equals(next.getComponent().getClassName()))
            throw new AssertionError(from.getClass().getSimpleName() + " started " + next + ", not " + cls.getSimpleName());
        // The screen gets window focus, as it would after a real start.
        ActivityController<T> c = Robolectric.buildActivity(cls, next).setup().windowFocusChanged(true);
        return c.get();
    }

    /** Starts the app from its launcher and agrees to the terms: the login screen. */
    protected static LoginActivity startApp() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Dialog consent = ShadowDialog.getLatestDialog();
        // The consent dialog shows only when the terms have not been agreed yet.
        if (consent != null && consent.isShowing())
            consent.findViewById(R.id.agree_button).findViewById(R.id.pay_btn).performClick();
        waitFor("the welcome screen to close", welcome::isFinishing);
        return follow(welcome, LoginActivity.class);
    }

    /** Logs in on the login screen as a user would; returns the login screen after the tap. */
    protected static LoginActivity typeLogin(LoginActivity login, String phone, String passwd) {
        ((TextView) login.findViewById(R.id.login_edtId)).setText(phone);
        ((TextView) login.findViewById(R.id.login_edtPwd)).setText(passwd);
        ((android.widget.CheckBox) login.findViewById(R.id.userauthorization)).setChecked(true);
        // toLogin is the login button's click handler, called here directly with a null view.
        login.toLogin(null);
        return login;
    }

    /** From the launcher to the main screen with a seed account (password 123456). */
    protected static MainActivity loginAs(String phone) {
        LoginActivity login = typeLogin(startApp(), phone, "123456");
        waitFor("the main screen", login::isFinishing);
        return follow(login, MainActivity.class);
    }

    /** The visible texts of a view tree, in order. */
    protected static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // Views that are not visible are left out, together with all their children.
        if (v.getVisibility() != View.VISIBLE) return;
        // Empty texts are skipped so they add no empty brackets.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append('[').append(((TextView) v).getText()).append("] ");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    protected static String screen(Activity a) {
        String s = a.getClass().getSimpleName() + ": " + texts(a.getWindow().getDecorView());
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the latest dialog is added, and only while it is showing.
        if (d != null && d.isShowing()) s += "\n  dialog: " + texts(d.getWindow().getDecorView());
        // The dump is printed so a failed assertion can be read against what the screen showed.
        System.out.println(s);
        return s;
    }
}
