/*
 * Takes mock exams from start to finish. The tests open past papers from the main screen, keep the
 * VIP lock for unpaid users, run and pause the exam clock, and submit answers, checking the answer
 * sheet and the server's record. They also sit a paper again, list the records under each paper,
 * and resume an exam after the process ends. Most steps reuse PracticeTest's static helpers for
 * options, swipes, dialogs and idling, together with the base's follow and waitFor, to move
 * between screens. The helpers at the end open the paper list, start a screen while keeping its
 * controller, read the clock in seconds and find a paper's row by its text.
 */
package com.example.seh;

import static com.example.seh.PracticeTest.IMITATE;
import static com.example.seh.PracticeTest.SEQUENCE;
import static com.example.seh.PracticeTest.dialogView;
import static com.example.seh.PracticeTest.drawable;
import static com.example.seh.PracticeTest.edit;
import static com.example.seh.PracticeTest.idle;
import static com.example.seh.PracticeTest.loaded;
import static com.example.seh.PracticeTest.openPractice;
import static com.example.seh.PracticeTest.option;
import static com.example.seh.PracticeTest.swipe;
import static com.example.seh.PracticeTest.tapGrid;
import static com.example.seh.PracticeTest.type;
import static com.example.seh.PracticeTest.VIP;
import static com.example.seh.PracticeTest.progress;
import static com.example.seh.PracticeTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.example.seh.sqlite.SEHSQLiteOpenHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import sehserver.Store;

/** Mock exams: a past paper from the list, the clock, pausing, submitting, the score, sitting it again. */
public class MockExamTest extends AppTestBase {

    @Test
    public void pastPaperListOpensAPaper() {
        MainActivity main = loginAs("13800000002");
        java.util.ArrayList<View> link = new java.util.ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(link, "历年真题", View.FIND_VIEWS_WITH_TEXT);
        link.get(0).performClick();     // the exam page's link, wired to MainActivity.toImitateExam
        ExamImitateActivity list = follow(main, ExamImitateActivity.class);
        waitFor("the papers", () -> list.listView.getCount() > 0);
        // Position 2 is the third paper, which is locked for this user, so only a hint appears and
        // no screen is started.
        list.listView.performItemClick(null, 2, 2);     // paper 3 is locked for this user
        assertTrue(screen(list).contains("试题未解锁，请开通VIP会员！"));
        assertNull(shadowOf(list).getNextStartedActivity());
        list.listView.performItemClick(null, 0, 0);
        // "1/10" means the first of the paper's ten questions is shown.
        assertEquals("1/10", progress(loaded(follow(list, TopicActivity.class))));
    }

    @Test
    public void sitPaperPauseSubmitAndSitAgain() throws Exception {
        ExamImitateExActivity list = openPapers(loginAs(VIP));
        list.listViewEx.performItemClick(null, 0, 0);
        TopicActivity t = loaded(follow(list, TopicActivity.class));
        assertEquals("1/10", progress(t));
        assertEquals("交卷", title(t, R.id.btn_title_submit));
        // The clock starts at 150 minutes, 9000 seconds, so any value below that shows it is
        // counting down.
        waitFor("the clock to run down from 150 minutes", () -> seconds(t) < 150 * 60);

        t.findViewById(R.id.btn_title_time).performClick();
        assertTrue(screen(t).contains("暂停考试，停止计时。"));
        int paused = seconds(t);
        // After 1.5 s of real time and an idle, the seconds must be unchanged while the pause
        // dialog is open.
        Thread.sleep(1500);
        idle(0);
        assertEquals(paused, seconds(t));
        dialogView(R.id.button_ok).performClick();      // 继续考试
        waitFor("the clock to go on", () -> seconds(t) < paused);

        // Each idle(200) lets the automatic move to the next question happen before the next
        // option is tapped.
        option(t, 0, 1).performClick();    // right, each choice goes on to the next question
        idle(200);
        option(t, 1, 2).performClick();    // right
        idle(200);
        option(t, 2, 1).performClick();    // wrong
        t.findViewById(R.id.btn_title_submit).performClick();
        // Three of the ten questions were answered, so the confirmation counts 7 unanswered.
        assertTrue(screen(t).contains("还有7道题没有, 确认要交卷？"));
        dialogView(R.id.button_ok).performClick();
        waitFor("the answer sheet", () -> shadowOf(t).peekNextStartedActivity() != null);
        AnswerSheetActivity sheet = follow(t, AnswerSheetActivity.class);
        String shown = screen(sheet);
        assertTrue(shown.contains("2分") && shown.contains("满分为75分, 及格分为45分"));
        Store.Record r = server.getStore().userByPhone(VIP).records.get(0);
        assertEquals(2, r.mark);
        // Option index 1 on question 103 is stored as the letter B, and result 1 is the code the
        // record holds for this wrong choice.
        assertEquals("B", r.answers.get(103).userAnswer);
        assertEquals(1, r.answers.get(103).result);

        // a number on the sheet goes back to that question, now marked; then the paper is sat again
        sheet.findViewById(3 + 0x00040000).performClick();
        // The sheet's result is handed to the question screen by hand, because the result is not
        // delivered on its own here.
        shadowOf(t).receiveResult(sheet.getIntent(), shadowOf(sheet).getResultCode(), shadowOf(sheet).getResultIntent());
        waitFor("question 3", () -> progress(t).equals("3/10"));
        idle(200);
        // After submission, question 3 marks the chosen option as wrong and the first option as
        // the right answer.
        assertEquals(R.mipmap.ic_answer_wrong, drawable(option(t, 2, 1)));
        assertEquals(R.mipmap.ic_answer_currect, drawable(option(t, 2, 0)));
        assertEquals("重考", title(t, R.id.btn_title_submit));
        // After submission, the title button reads re-sit, and tapping it goes back to question 1
        // with the clock near its full 9000 seconds.
        t.findViewById(R.id.btn_title_submit).performClick();
        idle(200);
        assertEquals("1/10", progress(t));
        assertEquals("交卷", title(t, R.id.btn_title_submit));
        waitFor("the clock to start over", () -> seconds(t) > 150 * 60 - 3);
        // The earlier choice on question 1 is cleared, so all 10 questions count as unanswered
        // again.
        assertEquals(R.mipmap.ic_b_unselect, drawable(option(t, 0, 1)));
        t.findViewById(R.id.btn_title_submit).performClick();
        assertTrue(screen(t).contains("还有10道题没有"));
    }

    /** Mark and pass: only auto-marked papers get a mark; free text counts as neither right nor wrong. */
    @Test
    public void scoringOfPaperNotAutoMarked() {
        ExamImitateExActivity list = openPapers(loginAs(VIP));
        // Position 1 is the applied-technique paper with free-text answers, which is not marked
        // automatically.
        list.listViewEx.performItemClick(null, 1, 1);       // 应用技术: free text, not auto-marked
        TopicActivity t = loaded(follow(list, TopicActivity.class));
        // The answer includes & and angle brackets, and it must reach the record unchanged.
        type(edit(t, "问题1："), "读者 & <管理员>");
        swipe(t, 1);
        option(t, 1, 0).performClick();    // A, the answer is B
        t.findViewById(R.id.btn_title_submit).performClick();
        dialogView(R.id.button_ok).performClick();
        waitFor("the answer sheet", () -> shadowOf(t).peekNextStartedActivity() != null);
        AnswerSheetActivity sheet = follow(t, AnswerSheetActivity.class);
        String shown = screen(sheet);
        assertTrue(shown.contains("不能自动阅卷") && shown.contains("及格分为45分"));
        Store.Record r = server.getStore().userByPhone(VIP).records.get(0);
        assertEquals(0, r.mark);
        // Free text gets result 4, neither right nor wrong, and the wrong choice A on question 110
        // gets result 1. Question 112 was never reached, so it has no entry.
        assertEquals(4, r.answers.get(109).result);
        assertEquals("读者 & <管理员>", r.answers.get(109).userAnswer);
        assertEquals(1, r.answers.get(110).result);
        assertEquals("A", r.answers.get(110).userAnswer);
        assertFalse(r.answers.containsKey(112));

        // closing the sheet ends the exam; the list now has the record under the paper
        sheet.findViewById(R.id.btn_title_back).performClick();
        // Results are passed back in two steps: the closed sheet finishes the question screen, and
        // that screen's result then makes the list reload.
        shadowOf(t).receiveResult(sheet.getIntent(), shadowOf(sheet).getResultCode(), null);
        assertTrue(t.isFinishing());
        shadowOf(list).receiveResult(t.getIntent(), shadowOf(t).getResultCode(), null);
        // The reload is complete once the list has all 3 paper groups again.
        waitFor("the list again", () -> list.listViewEx.getExpandableListAdapter() != null && list.listViewEx.getExpandableListAdapter().getGroupCount() == 3);
        idle(100);
        View row = groupRow(list, "2019年上半年 软件设计师 应用技术");
        assertTrue(texts(row).contains("1 人次"));
        // Tapping a row's left part asks the server for that paper's records and expands group 1
        // when they arrive.
        row.findViewById(R.id.linearleft).performClick();
        waitFor("the records", () -> list.listViewEx.isGroupExpanded(1));
        idle(100);
        assertTrue(screen(list).contains("不能自动阅卷"));
    }

    /** A paper's records that the server could not give (gone, error 13) are asked for again on the next tap. */
    @Test
    public void recordsAskedAgainAfterAFailedQuery() {
        Store.User u = server.getStore().userByPhone(VIP);
        Store.Record r = new Store.Record();
        // The record exists before the list loads, so the row offers records, and it is removed
        // afterwards so that the first query finds none.
        r.id = server.getStore().newRecordId();
        r.paperId = 2;
        r.usedTime = 60;
        r.examTime = "2026-05-01 10:00:00";
        u.records.add(r);
        ExamImitateExActivity list = openPapers(loginAs(VIP));
        u.records.clear();      // cleared on another device meanwhile
        View row = groupRow(list, "2019年上半年 软件设计师 应用技术");
        row.findViewById(R.id.linearleft).performClick();
        waitFor("the hint", () -> dialogView(R.id.button_cancel) != null);
        assertTrue(screen(list).contains("还没有考试记录，是否立即考试？"));
        dialogView(R.id.button_cancel).performClick();
        // Adding the record back checks that the earlier failure did not stop this second tap from
        // asking the server again.
        u.records.add(r);       // and sat again
        row.findViewById(R.id.linearleft).performClick();
        waitFor("the records", () -> list.listViewEx.isGroupExpanded(1));
    }

    @Test
    public void interruptedExamResumesFromSQLite() {
        MainActivity main = loginAs(VIP);
        ExamImitateExActivity list = openPapers(main);
        list.listViewEx.performItemClick(null, 0, 0);
        // start keeps the controller, so the test can later pause, stop and destroy the screen the
        // way a process ending would.
        ActivityController<TopicActivity> c = start(list, TopicActivity.class);
        TopicActivity t = loaded(c.get());
        option(t, 0, 1).performClick();
        idle(200);
        option(t, 1, 0).performClick();
        idle(200);
        waitFor("the clock", () -> seconds(t) < 150 * 60);
        int left = seconds(t);
        // the app goes to the background and its process ends
        c.pause().stop().destroy();
        // The helper's database is closed as well, so the next start reads the saved exam back
        // from SQLite.
        SEHSQLiteOpenHelper.getInstance(main).CloseDB();

        // the next start goes back into the exam as it was
        MainActivity again = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().get();
        TopicActivity r = loaded(follow(again, TopicActivity.class));
        // Two questions were answered and each moved on automatically, so the exam resumes at
        // question 3.
        waitFor("question 3", () -> progress(r).equals("3/10"));
        assertTrue(seconds(r) <= left);     // the clock goes on from where it was
        // Question 2's option A shows as selected, which means the saved answers were restored.
        assertEquals(R.mipmap.ic_a_select, drawable(option(r, 1, 0)));     // the page beside it shows its answer
        r.findViewById(R.id.btn_title_submit).performClick();
        // Two of the ten questions are answered, so 8 remain.
        assertTrue(screen(r).contains("还有8道题没有"));
    }

    @Test
    public void vipLocksStayForUsersWhoHaveNotPaid() {
        MainActivity main = loginAs("13800000002");
        ExamImitateExActivity list = openPapers(main);
        list.listViewEx.performItemClick(null, 2, 2);       // 2020年下半年: members only
        assertTrue(screen(list).contains("试题未解锁，请开通VIP会员！"));
        assertNull(shadowOf(list).peekNextStartedActivity());

        TopicActivity t = openPractice(main, SEQUENCE, 0);
        // Swiping 10 times reaches question 11 of the sequential practice, which is members only,
        // so its question text stays hidden.
        swipe(t, 10);
        String shown = screen(t);
        assertTrue(shown.contains("本题为会员专享"));
        assertFalse(shown.contains("Cache与主存之间的地址映射") || shown.contains("HTTP协议默认使用的端口号"));
        t.findViewById(R.id.vip_lock_text).performClick();
        idle(100);
        // Tapping the lock opens the membership screen.
        assertEquals(AssociatorActivity.class.getName(), shadowOf(t).getNextStartedActivity().getComponent().getClassName());
    }

    // ------------------------------------------------------------------ helpers

    static ExamImitateExActivity openPapers(MainActivity main) {
        tapGrid(main, IMITATE);
        ExamImitateExActivity list = follow(main, ExamImitateExActivity.class);
        waitFor("the papers", () -> list.listViewEx.getExpandableListAdapter() != null);
        idle(100);
        return list;
    }

    /** Like follow, keeping the controller to drive the screen's life. */
    static <T extends Activity> ActivityController<T> start(Activity from, Class<T> cls) {
        // getNextStartedActivity consumes the intent, and setup() then creates, starts and resumes
        // the screen it names.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup();
    }

    /** Seconds left on the exam clock (mm:ss). */
    static int seconds(TopicActivity t) {
        String[] mmss = title(t, R.id.btn_title_time).split(":");
        // Minutes can exceed 59, so "149:58" gives 149 × 60 + 58 = 8998.
        return Integer.parseInt(mmss[0]) * 60 + Integer.parseInt(mmss[1]);
    }

    static View groupRow(ExamImitateExActivity list, String name) {
        // Only the rows currently laid out are searched, and a missing row fails with an
        // AssertionError that names it.
        for (int i = 0; i < list.listViewEx.getChildCount(); i++)
            if (texts(list.listViewEx.getChildAt(i)).contains(name)) return list.listViewEx.getChildAt(i);
        throw new AssertionError("no row " + name);
    }
}
