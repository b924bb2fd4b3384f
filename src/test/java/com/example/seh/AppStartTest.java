/*
 * Walks the app's first start with Robolectric: the launcher must show the consent dialog,
 * agreeing must close it and open the login screen, and a seed account's login must reach the main
 * screen showing its practice entry.
 */
package com.example.seh;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The app's start: the launcher shows the consent dialog, agreeing opens the login screen, logging in the main screen. */
public class AppStartTest extends AppTestBase {

    @Test
    public void launcherShowsConsentThenLoginThenMain() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertTrue(screen(welcome).contains("同意"));
        Dialog consent = ShadowDialog.getLatestDialog();
        // The agree control is a compound view; the click goes to its inner pay_btn.
        consent.findViewById(R.id.agree_button).findViewById(R.id.pay_btn).performClick();
        waitFor("login screen", welcome::isFinishing);
        LoginActivity login = follow(welcome, LoginActivity.class);
        assertTrue(screen(login).contains("登录"));
        typeLogin(login, "13800000001", "123456");
        waitFor("main screen", login::isFinishing);
        assertTrue(screen(follow(login, MainActivity.class)).contains("顺序练习"));
    }
}
