/*
 * Tests the exam records screen for the VIP user. record appends a Store.Record to that user's
 * records with paper, mark, time used and exam time, and openRecords taps the records cell and
 * waits for the list's adapter. The tests check a row's text, reviewing one record in
 * TopicActivity with its answers and answer sheet, paging by the server's page_slots setting, the
 * reload after a review returns, and clearing all records down to the empty-state hint.
 */
package com.example.seh;

import static com.example.seh.PracticeTest.RECORDS;
import static com.example.seh.PracticeTest.dialogView;
import static com.example.seh.PracticeTest.drawable;
import static com.example.seh.PracticeTest.idle;
import static com.example.seh.PracticeTest.loaded;
import static com.example.seh.PracticeTest.option;
import static com.example.seh.PracticeTest.tapGrid;
import static com.example.seh.PracticeTest.VIP;
import static com.example.seh.PracticeTest.progress;
import static com.example.seh.PracticeTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.AbsListView;

import org.junit.Test;

import sehserver.Store;

/** The exam records screen: the list, reviewing one with its answer sheet, clearing them. */
public class ExamRecordTest extends AppTestBase {

    @Test
    public void listAndReviewOne() {
        Store.Record r = record(1, 1, 600, "2026-05-01 09:30:00");
        // Question 1 was answered B and shows as right. Question 2 was answered A and shows as
        // wrong, with its third option marked as the right one.
        r.answers.put(101, new Store.Answer("B", 2, r.examTime));
        r.answers.put(102, new Store.Answer("A", 1, r.examTime));
        ExamRecordActivity records = openRecords(loginAs(VIP));
        String shown = screen(records);
        // The row shows mark 1 as 1分 and 600 seconds used as 10:00.
        assertTrue(shown.contains("[2019年上半年 软件设计师 基础知识] [2026-05-01 09:30:00] [1分] [10:00]"));

        records.listView.performItemClick(null, 0, 0);
        TopicActivity t = loaded(follow(records, TopicActivity.class));
        waitFor("the record's answers", () -> drawable(option(t, 0, 1)) == R.mipmap.ic_answer_currect);
        assertEquals(R.mipmap.ic_answer_wrong, drawable(option(t, 1, 0)));
        assertEquals(R.mipmap.ic_answer_currect, drawable(option(t, 1, 2)));
        assertEquals("重考", title(t, R.id.btn_title_submit));
        assertEquals("10:00", title(t, R.id.btn_title_time));

        // its answer sheet; closing it leaves the record open
        t.findViewById(R.id.btn_title_progress).performClick();
        AnswerSheetActivity sheet = follow(t, AnswerSheetActivity.class);
        // The sheet gives the mark, full and pass marks and the time used from the record.
        assertTrue(screen(sheet).contains("[		1分] [满分为75分, 及格分为45分, 用时为10:00]"));
        sheet.findViewById(R.id.btn_title_back).performClick();
        // The sheet's result goes back with no intent, and the review screen stays open.
        shadowOf(t).receiveResult(sheet.getIntent(), shadowOf(sheet).getResultCode(), null);
        assertFalse(t.isFinishing());
    }

    @Test
    public void moreRecordsComeWhenScrolledToTheEnd() {
        // page_slots 2 makes the server send two records per page. The idle-scroll callback is
        // called directly to ask for the next page, taking three records from 2 shown to 3.
        server.getStore().config.put("page_slots", "2");
        for (int mark = 1; mark <= 3; mark++) record(1, mark, 60, "2026-05-0" + mark + " 10:00:00");
        ExamRecordActivity records = openRecords(loginAs(VIP));
        assertEquals(2, records.listView.getCount());
        shadowOf(records.listView).getOnScrollListener().onScrollStateChanged(records.listView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor("the next page", () -> records.listView.getCount() == 3);
        idle(100);
        String shown = screen(records);
        assertTrue(shown.contains("[3分]") && shown.contains("[2分]") && shown.contains("[1分]"));

        // back from reviewing one, meanwhile two more exams were taken: the reload pages through all five
        records.listView.performItemClick(null, 0, 0);
        TopicActivity t = loaded(follow(records, TopicActivity.class));
        // Two more records are added while the review is open. Result code 0 reloads from the
        // first page (two rows), and one idle scroll brings the list to all five.
        for (int mark = 4; mark <= 5; mark++) record(1, mark, 60, "2026-05-0" + mark + " 10:00:00");
        shadowOf(records).receiveResult(t.getIntent(), 0, null);
        waitFor("the first page again", () -> records.listView.getAdapter() != null && records.listView.getCount() == 2);
        shadowOf(records.listView).getOnScrollListener().onScrollStateChanged(records.listView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor("the rest", () -> records.listView.getCount() == 5);
    }

    @Test
    public void clearThem() {
        record(1, 5, 60, "2026-05-01 10:00:00");
        MainActivity main = loginAs(VIP);
        ExamRecordActivity records = openRecords(main);
        // OK clears the user's records on the server and closes the screen.
        records.findViewById(R.id.exam_record_text).performClick();     // 清空考试记录
        assertTrue(screen(records).contains("您确定要清除所有考试记录？"));
        dialogView(R.id.button_ok).performClick();
        waitFor("the screen to close", records::isFinishing);
        assertTrue(server.getStore().userByPhone(VIP).records.isEmpty());

        // with none left the screen says so and closes
        tapGrid(main, RECORDS);
        ExamRecordActivity none = follow(main, ExamRecordActivity.class);
        // With no records the screen shows a dialog instead of a list; its OK closes the screen.
        waitFor("the hint", () -> dialogView(R.id.button_ok) != null);
        assertTrue(screen(none).contains("还没有考试记录！"));
        dialogView(R.id.button_ok).performClick();
        assertTrue(none.isFinishing());
    }

    /**
     * Records go straight into the store; newRecordId supplies the id.
     */
    Store.Record record(int paper, int mark, int usedTime, String examTime) {
        Store.Record r = new Store.Record();
        r.id = server.getStore().newRecordId();
        r.paperId = paper;
        r.mark = mark;
        r.usedTime = usedTime;
        r.examTime = examTime;
        server.getStore().userByPhone(VIP).records.add(r);
        return r;
    }

    /**
     * Waiting for the adapter means the first page has arrived.
     */
    static ExamRecordActivity openRecords(MainActivity main) {
        tapGrid(main, RECORDS);
        ExamRecordActivity records = follow(main, ExamRecordActivity.class);
        waitFor("the records", () -> records.listView.getAdapter() != null);
        idle(100);
        return records;
    }
}
