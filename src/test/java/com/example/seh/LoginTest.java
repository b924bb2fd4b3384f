package com.example.seh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.seh.entity.AppData;

import org.junit.Test;

/** Logging in with phone and password through the real client against the server stand-in. */
public class LoginTest extends AppTestBase {

    @Test
    public void phoneLoginOpensMainScreen() {
        MainActivity main = loginAs("13800000002");
        AppData app = (AppData) main.getApplication();
        assertEquals(server.getStore().userByPhone("13800000002").id, app.g_nUserID);
        screen(main);
    }
}
