/*
 * Drives the withdraw screen and its records screen end to end through Robolectric, checking both
 * the views and the test server's Store. openWithdraw logs in as one user, goes through the
 * personal screen to the withdraw screen, and waits for a balance of ￥120.50 that both tests start
 * from. The first test withdraws 100, checks the stored record, cancels it on the records screen
 * and sees the balance restored. The second test puts 23 withdrawals straight into the Store, then
 * expects the records list to load 20 rows and fetch the last 3 when scrolled to its end.
 */
package com.example.seh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.time.Duration;
import java.util.Map;

import sehserver.Store;

/** Withdrawing invitation rewards (129, 131) and the records with cancelling (133, 135). */
public class WithdrawTest extends AppTestBase {

    /**
     * Casts the view to TextView, so an id of any other kind of view fails with
     * ClassCastException.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private WithdrawDepositActivity openWithdraw() {
        MainActivity main = loginAs("13800000003");
        PersonalTest.openPersonal(main);
        // The personal screen has to show [INV003] before the test goes on to the withdraw row.
        assertTrue(screen(main).contains("[INV003]"));
        PersonalTest.row(main, R.id.withdraw_deposit);
        WithdrawDepositActivity w = follow(main, WithdrawDepositActivity.class);
        // Waits until the balance view shows this starting figure, because the later balance
        // checks are computed from it.
        waitFor("the balance", () -> text(w, R.id.cashable_money).equals("￥120.50"));
        return w;
    }

    @Test
    public void withdrawThenCancelInRecords() {
        WithdrawDepositActivity w = openWithdraw();
        assertTrue(screen(w).contains("[3]") && screen(w).contains("[100元]"));
        ((TextView) w.findViewById(R.id.alipay_account)).setText("zhang@alipay.com");
        ((TextView) w.findViewById(R.id.alipay_name)).setText("张三");
        ((TextView) w.findViewById(R.id.relation_mail)).setText("zhang@example.com");
        w.findViewById(R.id.radio_money_3).performClick();
        w.findViewById(R.id.withdraw_deposit_button).performClick();
        // 120.50 minus the chosen 100 gives 20.50.
        waitFor("the new balance", () -> text(w, R.id.cashable_money).equals("￥20.50"));
        Store.User u = server.getStore().userByPhone("13800000003");
        assertEquals(1, u.withdrawals.size());
        assertEquals(100, u.withdrawals.get(0).money);
        assertEquals("zhang@alipay.com", u.withdrawals.get(0).account);
        // With 20.50 left, the test expects the 100 option to turn disabled.
        assertFalse(w.findViewById(R.id.radio_money_3).isEnabled());

        w.findViewById(R.id.tv_title_right).performClick();
        WithdrawDepositRecordActivity r = follow(w, WithdrawDepositRecordActivity.class);
        waitFor("the records", () -> screen(r).contains("[审核中]") && screen(r).contains("[100元]"));
        ListView list = r.listView;
        // The first child is the only withdrawal this user has, the one just made.
        list.getChildAt(0).findViewById(R.id.wdr_item_repeal).performClick();
        waitFor("the cancelled row", () -> screen(r).contains("[撤消]"));
        // u is the Store object read before cancelling, so the server's change to status 3 is seen
        // through it.
        assertEquals(3, u.withdrawals.get(0).status);

        r.findViewById(R.id.btn_title_back).performClick();
        // Robolectric does not pass the finished screen's result back by itself, so the test hands
        // the records screen's result code to the withdraw screen, which should then show 120.50
        // again.
        shadowOf(w).receiveResult(r.getIntent(), shadowOf(r).getResultCode(), null);
        waitFor("the balance back", () -> text(w, R.id.cashable_money).equals("￥120.50"));
    }

    @Test
    public void recordsLoadTheNextPageAtTheEnd() {
        Store.User u = server.getStore().userByPhone("13800000003");
        // 23 rows fill a first page of 20 and leave 3 for the next page; the money values run from
        // 1 to 23.
        for (int i = 1; i <= 23; i++) {
            Store.Withdrawal x = new Store.Withdrawal();
            x.id = server.getStore().newWithdrawalId();
            x.userId = u.id;
            x.money = i;
            x.status = 2;
            x.account = "acc" + i;
            x.applyTime = "2026-01-01 10:00:00";
            u.withdrawals.add(x);
        }
        WithdrawDepositActivity w = openWithdraw();
        w.findViewById(R.id.tv_title_right).performClick();
        WithdrawDepositRecordActivity r = follow(w, WithdrawDepositRecordActivity.class);
        ListView list = r.listView;
        waitFor("the first page", () -> list.getCount() == 20);
        // Position 19 is the last row of the first page.
        list.setSelection(19);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));	// a frame: the list lays out at its end
        // Robolectric fires no scroll callback from setSelection, so the test calls the list's
        // listener with the idle state itself.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor("the next page", () -> list.getCount() == 23);
        // The last of the 23 rows is expected to hold the withdrawal of 1, which was the first one
        // added.
        assertEquals("1元", ((Map<?, ?>) list.getItemAtPosition(22)).get("money"));
    }
}
