/*
 * Checks how the client keeps its session with the test server over its TCP connection. The tests
 * cover logging out and in as another user, logging in again after the server restarts, waiting
 * out data recovery, and being logged out when the same account logs in on another socket. They
 * also check that the client and server agree on encryption, and cover long requests and failed
 * downloads. Tests drive the UI under Robolectric and move the main looper's clock by hand,
 * because the client's polls are scheduled on it. netField reads TCPClient's private state by
 * reflection, and exchange plays a second device by writing raw frames on its own socket.
 */
package com.example.seh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.seh.common.CommonBase;
import com.example.seh.entity.AppData;
import com.example.seh.net.TCPClient;
import com.example.seh.utils.ManageUserInfo;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;

import sehserver.SehServer;

/** Session upkeep: log out, log in again after a dropped connection, be logged out by a login elsewhere, long requests and failed downloads. */
public class SessionTest extends AppTestBase {

    @Test
    public void logoutReturnsToLoginScreen() {
        MainActivity main = loginAs("13800000002");
        openPersonalTab(main);
        main.findViewById(R.id.edit_login_btn).performClick();
        LoginActivity login = follow(main, LoginActivity.class);
        assertTrue(main.isFinishing());
        assertFalse(ManageUserInfo.getInstance(login).IsAutoLogin());

        LoginTest.netThreadEnded();
        typeLogin(login, "13800000001", "123456");
        waitFor("the main screen", login::isFinishing);
        MainActivity other = follow(login, MainActivity.class);
        // The new session must hold the other user's id in the application's global state.
        assertEquals(server.getStore().userByPhone("13800000001").id, ((AppData) other.getApplication()).g_nUserID);
    }

    @Test
    public void loginAgainAfterDroppedConnection() throws Exception {
        MainActivity main = loginAs("13800000002");
        server.stop();
        // The client must notice the drop by clearing its private mChannel. Only then does a new
        // server start on the same ports.
        waitFor("the client to see the connection drop", () -> netField("mChannel") == null);
        server = SehServer.start(1410, 1431);
        // 个人中心要用户数据 (37): 客户端先重连并重新登录 (117)
        openPersonalTab(main);
        waitFor("the personal data", () -> texts(main.getWindow().getDecorView()).contains("[普通小李]"));
    }

    @Test
    public void mainScreenWaitsForDataRecovery() throws Exception {
        // The loop below ends once the store sets the value below zero, or after 100 rounds.
        server.getStore().userByPhone("13800000002").recoverProgress = 0;   // the server is recovering the user's data
        MainActivity main = loginAs("13800000002");
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < 100 && server.getStore().userByPhone("13800000002").recoverProgress >= 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));   // the client polls 127 every 500 ms
            // The short real sleep gives other threads time to run between clock steps.
            Thread.sleep(50);
            // The dialog text is collected on every round, so a progress message that shows for
            // only a few rounds is still caught.
            shown.append(LoginTest.dialogText());
        }
        assertTrue(shown.toString(), shown.toString().contains("数据恢复中(50%)"));
        waitFor("the main screen's start after the recovery (its version check)", () -> LoginTest.dialogText().contains("发现新版本"));
        assertTrue(main.findViewById(R.id.main_tab_pager).isShown());
    }

    @Test
    public void secondDataRecoveryOnAPageIsWaitedForToo() throws Exception {
        MainActivity main = loginAs("13800000002");
        openPersonalTab(main);
        waitFor("the personal data", () -> texts(main.getWindow().getDecorView()).contains("[普通小李]"));
        sehserver.Store.User me = server.getStore().userByPhone("13800000002");
        me.recoverProgress = 0;             // a long recovery (30 status polls) while the user signs in
        main.findViewById(R.id.signin).performClick();
        int[] resets = {0};
        // Each time the server reaches 50 it is put back to 0, and each reset counts as one poll.
        // After 28 resets the recovery is left to finish.
        runClockUntil("28 polls", () -> {
            if (me.recoverProgress == 50) { me.recoverProgress = 0; resets[0]++; }
            return resets[0] == 28;
        });
        runClockUntil("the sign-in", () -> texts(main.getWindow().getDecorView()).contains("[已签到]"));
        me.recoverProgress = 0;             // a second, short one while the user shares the app
        main.findViewById(R.id.recommend_fellow).findViewById(R.id.text).performClick();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        runClockUntil("the share reward", () -> texts(main.getWindow().getDecorView()).contains("[65 积分]"));
    }

    /** Runs the main looper's clock (the recovery polls wait 0.5 to 3 s) until the condition holds. */
    private static void runClockUntil(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Allows at most 1000 steps of 100 ms, which is 100 s of looper time, each with a 5 ms
        // real sleep, before failing.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
            if (condition.getAsBoolean()) return;
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    @Test
    public void loggedOutWhenSameAccountLogsInElsewhere() throws Exception {
        MainActivity main = loginAs("13800000002");
        // A second socket on port 1410 acts as another device logging in to the same account while
        // the app stays connected.
        try (Socket other = new Socket("127.0.0.1", 1410)) {
            // Request 115 answers with the gzip-compressed public key. The login body is then
            // encoded with the key that SehServer derives from it.
            String publicKey = new String(new GZIPInputStream(new ByteArrayInputStream(exchange(other, 115, new byte[0])))
                    .readAllBytes(), StandardCharsets.UTF_8);
            String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><Login user=\"13800000002\" passwd=\"" + CommonBase.getMD5("123456")
                    + "\" version=\"1.0.0\" deviceid=\"other\" logincount=\"1\" logintime=\"0\" />";
            String reply = new String(exchange(other, 117, TCPClient.encode(SehServer.deriveKey(publicKey), xml.getBytes("UTF-8"))), "UTF-8");
            // The second login must succeed and carry the account's user id in its reply. The app
            // on the first connection must then show the logged-out notice.
            assertTrue(reply, reply.contains("\"UserID\":" + server.getStore().userByPhone("13800000002").id));
            waitFor("the logged-out notice", () -> LoginTest.dialogText().contains("该帐号在其它设备上登录！"));
        }
    }

    @Test
    public void clientEncryptionMatchesServer() throws Exception {
        // the key handshake: P = "abc" → SHA-1(DES("CHANGEME", P)) → key text
        assertEquals("f8aecdede0229314b426977ba3fabd1100dbad61", TCPClient.getInstance().DataToSHA1(TCPClient.encode("CHANGEME", "abc")));
        // The server derives this 16-character key from the same text, so both sides end up with
        // the same key.
        assertEquals("cded931426977Bad", SehServer.deriveKey("abc"));
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><userregister username=\"13900000007\" passwd=\"x\" />";
        // A request sealed by the client's encode must decrypt back to the same XML with the
        // server's DES helper and key.
        byte[] sealed = TCPClient.encode(SehServer.DES_KEY, xml);
        assertEquals(xml, new String(SehServer.des(Cipher.DECRYPT_MODE, SehServer.DES_KEY, sealed), StandardCharsets.UTF_8));
    }

    @Test
    public void longFeedbackIsSent() {
        MainActivity main = loginAs("13800000002");
        PersonalTest.openPersonal(main);
        PersonalTest.row(main, R.id.feedback);
        FeedbackActivity f = follow(main, FeedbackActivity.class);
        ((TextView) f.findViewById(R.id.feedback_mailbox)).setText("li@example.com");
        ((TextView) f.findViewById(R.id.feedback_content)).setText("希望增加夜间模式。".repeat(500));   // 请求超过 10 KB
        f.findViewById(R.id.feedback_submit).performClick();
        // The finished activity is taken as the sign that the long request went through.
        waitFor("the feedback to be filed", f::isFinishing);
    }

    @Test
    public void missingImageIsReportedAsError() {
        MainActivity main = loginAs("13800000002");
        List<Message> replies = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain copies each reply, because the looper recycles the original
                // message once handleMessage returns.
                replies.add(Message.obtain(msg));
            }
        };
        // Request 9 downloads an image by name, and this name is one the server does not have.
        TCPClient.getInstance().addMsgToSendList(9, -1, "no-such-image.png", main, handler);
        waitFor("the download reply", () -> !replies.isEmpty());
        // The failure comes back as what 10, with the failed request code in arg1.
        assertEquals(10, replies.get(0).what);
        assertEquals(9, replies.get(0).arg1);   // 服务端没有这张图
    }

    /**
     * Unlike PersonalTest.openPersonal, this does not wait for the user data, so callers wait for
     * the text they need.
     */
    private static void openPersonalTab(MainActivity main) {
        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.main_tab_icon_indicator);
        tabs.getChildAt(tabs.getChildCount() - 1).performClick();
    }

    /**
     * Reads a private field of the TCPClient singleton. A missing field becomes
     * IllegalStateException, which fails the test at once.
     */
    private static Object netField(String name) {
        try {
            Field f = TCPClient.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(TCPClient.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A second device on its own connection: one request frame, the body of its reply (error 0 expected). */
    private static byte[] exchange(Socket s, int code, byte[] body) throws IOException {
        // The little-endian request frame is five 4-byte ints followed by the body. The third int
        // is the length of what follows it: the code and one more int, which is 8 bytes, plus the
        // body.
        ByteBuffer req = ByteBuffer.allocate(20 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        req.putInt(0x54485851).putInt(2).putInt(8 + body.length).putInt(code).putInt(2).put(body);
        s.getOutputStream().write(req.array());
        DataInputStream in = new DataInputStream(s.getInputStream());
        byte[] head = new byte[12];
        in.readFully(head);
        // The reply starts with a 12-byte head, and its int at offset 8 gives the length of the
        // rest.
        byte[] rest = new byte[ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt(8)];
        in.readFully(rest);
        ByteBuffer r = ByteBuffer.wrap(rest).order(ByteOrder.LITTLE_ENDIAN);
        // In the rest, offset 0 holds the request code plus one and offset 8 holds the error code.
        // The reply body starts at offset 20.
        assertEquals(code + 1, r.getInt(0));
        assertEquals(0, r.getInt(8));
        return Arrays.copyOfRange(rest, 20, rest.length);
    }
}
