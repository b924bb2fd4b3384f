/*
 * Checks that becoming VIP from the personal page takes a server-confirmed payment or enough
 * points, never only the payment provider's own answer. Each test logs in and reaches the price
 * list through openAssociator, then taps whichever pay button payButton finds live. It reads the
 * outcome both on screen and in the server's store: lastOrder gives the order's status and pay
 * type, and userByPhone gives the VIP flag and points. waitFor lets the app run while waiting.
 * waitServer only sleeps, so the test can mark an order paid on the server before the app handles
 * the payment answer.
 */
package com.example.seh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.example.seh.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.Test;

import java.util.function.BooleanSupplier;

import sehserver.Store;

/** Becoming VIP from the personal page: prices (57), order (59), Alipay / WeChat stand-ins, cancel (61), query (63). */
public class AssociatorTest extends AppTestBase {

    /**
     * Kept from openAssociator so that a test can later hand the VIP screen's result back to the
     * main screen with receiveResult.
     */
    private MainActivity main;

    /** From the personal page's "开通会员" to the price list. */
    private AssociatorActivity openAssociator(String phone) {
        main = loginAs(phone);
        PersonalTest.openPersonal(main);
        main.findViewById(R.id.associator).performClick();
        AssociatorActivity a = follow(main, AssociatorActivity.class);
        // Waiting for the first term's price text ensures the price list has come from the server
        // before any pay button is tapped.
        waitFor("the prices", () -> ((TextView) a.findViewById(R.id.associator_term_1).findViewById(R.id.term_money)).getText().toString().equals("¥30"));
        return a;
    }

    /** The pay button in use (the inline bar or the floating one). */
    private static Button payButton(AssociatorActivity a, boolean alipay) {
        // The pay buttons exist twice, in the inline bar and in the floating bar. The floating
        // ones are taken whenever pay_drift_button is visible, otherwise the inline ones; each
        // holder view carries its own pay_btn.
        boolean drift = a.findViewById(R.id.pay_drift_button).getVisibility() == View.VISIBLE;
        int id = alipay ? (drift ? R.id.alipay_drift_pay_button : R.id.alipay_pay_button) : (drift ? R.id.wechat_drift_pay_button : R.id.wechat_pay_button);
        return (Button) a.findViewById(id).findViewById(R.id.pay_btn);
    }

    /** Waits on the server side only (the app's main looper does not run meanwhile). */
    private static void waitServer(String what, BooleanSupplier c) throws InterruptedException {
        // Up to 500 polls 20 ms apart, about ten seconds in all. The condition is read once more
        // after the loop so the assertion message names what never happened.
        for (int i = 0; i < 500 && !c.getAsBoolean(); i++) Thread.sleep(20);
        assertTrue(what, c.getAsBoolean());
    }

    /**
     * Walks the store's orders map and keeps whatever value comes last, which the tests read as
     * the newest order. It returns null when the store holds no order.
     */
    private Store.Order lastOrder() {
        Store.Order last = null;
        for (Store.Order o : server.getStore().orders.values()) last = o;
        return last;
    }

    @Test
    public void unpaidAnswersCancelTheOrder() {
        AssociatorActivity a = openAssociator("13800000002");
        assertTrue(screen(a).contains("1个月会员"));

        // The Alipay answer here is a mid-way cancel. The app shows it, and the server's latest
        // order ends with status 2 and pay type alipay.
        payButton(a, true).performClick();
        waitFor("the Alipay answer", () -> screen(a).contains("支付失败(用户中途取消), 取消订单。"));
        waitFor("the cancelled order", () -> lastOrder().status == 2);
        assertEquals("alipay", lastOrder().payType);

        // The WeChat path goes through WXPayEntryActivity, which follow starts so that its answer
        // reaches the screen. A failed answer also cancels the order, the user stays without VIP
        // and the screen stays open for another try.
        payButton(a, false).performClick();
        waitFor("WeChat opened", () -> shadowOf(a).peekNextStartedActivity() != null);
        follow(a, WXPayEntryActivity.class);
        waitFor("the WeChat answer", () -> screen(a).contains("支付失败, 取消订单。"));
        waitFor("the cancelled order", () -> lastOrder().status == 2 && lastOrder().payType.equals("wechat"));
        assertFalse(server.getStore().userByPhone("13800000002").isVip());
        assertFalse(a.isFinishing());
    }

    @Test
    public void vipOnlyAfterAPaidAnswerTheServerConfirms() throws Exception {
        AssociatorActivity a = openAssociator("13800000002");
        // WeChat reports result 0, yet the server's order was never paid, so the app's query fails
        // with 开通会员失败 and the user gets no VIP.
        WXAPIFactory.setNextPaymentResult(0);
        payButton(a, false).performClick();
        waitFor("WeChat opened", () -> shadowOf(a).peekNextStartedActivity() != null);
        follow(a, WXPayEntryActivity.class);
        waitFor("the query answer", () -> screen(a).contains("开通会员失败"));
        assertFalse(server.getStore().userByPhone("13800000002").isVip());

        // Alipay reports "9000". waitServer keeps the app's looper still until the order exists,
        // so markOrderPaid succeeds before the app asks the server, and only then does the screen
        // close with result code 1.
        PayTask.setNextResultStatus("9000");
        payButton(a, true).performClick();
        waitServer("the Alipay order", () -> lastOrder().payType.equals("alipay"));
        assertTrue(server.markOrderPaid(lastOrder().id));
        waitFor("the screen to close", a::isFinishing);
        assertEquals(1, shadowOf(a).getResultCode());
        assertTrue(server.getStore().userByPhone("13800000002").isVip());
        // Result code 1 handed back to the main screen makes it refresh and show [已开通会员].
        shadowOf(main).receiveResult(a.getIntent(), 1, shadowOf(a).getResultIntent());
        assertTrue(screen(main).contains("[已开通会员]"));
    }

    @Test
    public void pointsCoveringThePriceRedeemVip() {
        // 3050 points are given before the screen loads. Choosing spinner position 30 turns the
        // pay button into 使用积分兑换, and redeeming leaves 50 points, so the redemption costs 3000
        // (3050 − 3000 = 50).
        server.getStore().userByPhone("13800000002").points = 3050;
        AssociatorActivity a = openAssociator("13800000002");
        ((Spinner) a.findViewById(R.id.integral_spinner)).setSelection(30);
        waitFor("the redeem button", () -> payButton(a, true).getText().toString().equals("使用积分兑换"));
        payButton(a, true).performClick();
        waitFor("the screen to close", a::isFinishing);
        assertTrue(server.getStore().userByPhone("13800000002").isVip());
        assertEquals(50, server.getStore().userByPhone("13800000002").points);
        shadowOf(main).receiveResult(a.getIntent(), 1, shadowOf(a).getResultIntent());
        String s = screen(main);
        assertTrue(s, s.contains("[已开通会员]") && s.contains("[50 积分]"));
    }
}
