package com.example.seh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.example.seh.common.CommonBase;
import com.example.seh.sqlite.SEHSQLiteOpenHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sehserver.Store;

/** Practice from the exam tab: in order, in reverse, at random, the unanswered ones; answering a question. */
public class PracticeTest extends AppTestBase {

    // cells of the exam tab's grid
    static final int SEQUENCE = 0, REVERSE = 1, RANDOM = 2, IMITATE = 4, NOTANSWERED = 5, RECORDS = 13;

    @Test
    public void inOrder() {
        MainActivity main = loginAs(VIP);
        TopicActivity t = openPractice(main, SEQUENCE, 0);
        assertEquals("1/12", progress(t));
        assertTrue(page(t, 0).contains("在CPU中"));
        // Changing the page also needs the pager to lay out the next page before it can be read.
        swipe(t, 1);
        assertEquals("2/12", progress(t));
        assertTrue(page(t, 1).contains("0.729"));
        leave(t);
        // leaving on page 2 is the progress the exam tab offers next time
        assertEquals(2, practice(2, 1).progress);
    }

    @Test
    public void inReverse() {
        TopicActivity t = openPractice(loginAs(VIP), REVERSE, 0);
        assertEquals("1/12", progress(t));
        assertTrue(page(t, 0).contains("HTTP协议默认使用的端口号"));
        assertTrue(page(t, 1).contains("Cache与主存之间的地址映射"));
    }

    @Test
    public void atRandom() {
        TopicActivity t = openPractice(loginAs(VIP), RANDOM, 0);
        assertEquals("1/12", progress(t));
        // the pages follow the order the server drew for this practice
        for (int i = 0; i < 2; i++)
            assertTrue(page(t, i).contains(question(practice(3, 1).order.get(i))));
    }

    @Test
    public void notAnsweredYet() {
        MainActivity main = loginAs(VIP);
        Store.User u = me();
        // Marking question 101 as answered leaves 11 of the 12. The first page is then the next
        // question.
        u.answered.put(101, new Store.Answer("B", 2, Store.now()));
        TopicActivity t = openPractice(main, NOTANSWERED, 0);
        assertEquals("1/11", progress(t));
        assertTrue(page(t, 0).contains("3个部件串联"));
        leave(t);

        // with everything answered the screen says so and leaves
        for (int id : server.getStore().opts.keySet()) u.answered.put(id, new Store.Answer("A", 1, Store.now()));
        // All questions are answered now, so the topic screen opens only to show the hint.
        tapGrid(main, NOTANSWERED);
        waitFor("the practice progress", () -> dialogView(R.id.exam2_Practice_item1) != null);
        dialogView(R.id.exam2_Practice_item1).performClick();
        TopicActivity done = follow(main, TopicActivity.class);
        waitFor("the hint", () -> dialogView(R.id.button_ok) != null);
        assertTrue(screen(done).contains("您所有题目都已经练习完啦！"));
        dialogView(R.id.button_ok).performClick();
        assertTrue(done.isFinishing());
    }

    @Test
    public void answerShowsRightWrongAndExplanation() throws Exception {
        TopicActivity t = openPractice(loginAs(VIP), SEQUENCE, 0);
        option(t, 0, 0).performClick();    // A; the answer is B
        waitFor("the explanation", () -> page(t, 0).contains("指令寄存器IR保存当前正在执行的指令"));
        assertTrue(page(t, 0).contains(" 参考答案 \t\tB"));
        assertEquals(R.mipmap.ic_answer_wrong, drawable(option(t, 0, 0)));
        assertEquals(R.mipmap.ic_answer_currect, drawable(option(t, 0, 1)));
        // the answer is locked now
        option(t, 0, 2).performClick();
        // Answers are locked, so tapping C leaves its unselected icon in place.
        assertEquals(R.mipmap.ic_c_unselect, drawable(option(t, 0, 2)));
        // the picture of question 3 came over request 9
        File img = new File(t.getCacheDir(), "img_topology.png");
        waitFor("the picture", img::exists);
        assertArrayEquals(server.getStore().images.get("img_topology.png"), Files.readAllBytes(img.toPath()));

        leave(t);       // the answers go to the server on the way out
        // The sequential practice is stored under model 2, type 1 (see openPractice).
        assertEquals("A", practice(2, 1).answers.get(101).userAnswer);
        assertTrue(me().wrong.contains(101));
    }

    /** 解释 redraws the page with its explanation, and the page then offers to add an analysis. */
    @Test
    public void explainOffersToAddAnAnalysis() {
        TopicActivity t = openPractice(loginAs(VIP), SEQUENCE, 0);
        t.findViewById(R.id.btn_title_submit).performClick();     // 解释
        waitFor("the explanation", () -> page(t, 0).contains("指令寄存器IR保存当前正在执行的指令"));
        View v = option(t, 0, 0);
        while (v.findViewById(R.id.add_analyse_hint) == null) v = (View) v.getParent();
        v.findViewById(R.id.topic_scroll).scrollTo(0, 10000);     // down to the analyses
        idle(600);
        assertEquals(View.VISIBLE, v.findViewById(R.id.add_analyse_hint).getVisibility());
    }

    @Test
    public void freeTextAnswerReachesServer() {
        TopicActivity t = openPractice(loginAs(VIP), SEQUENCE, 1);   // 应用技术
        type(edit(t, "问题1："), "外部实体：\"读者\" & <管理员>");
        leave(t);
        assertEquals("外部实体：\"读者\" & <管理员>", practice(2, 2).answers.get(109).userAnswer);
        assertEquals(4, practice(2, 2).answers.get(109).result);     // free text is not marked
    }

    @Test
    public void collect() {
        TopicActivity t = openPractice(loginAs(VIP), SEQUENCE, 0);
        Store.User u = me();
        t.findViewById(R.id.btn_title_collect).performClick();
        assertEquals("已收藏", title(t, R.id.btn_title_collect));
        // The title flips at once, while the server's favourites change later. Hence the wait.
        waitFor("the favourite on the server", () -> u.favourites.contains(1));
        t.findViewById(R.id.btn_title_collect).performClick();
        assertEquals("收藏", title(t, R.id.btn_title_collect));
        waitFor("the favourite to go", () -> !u.favourites.contains(1));
    }

    @Test
    public void answerSheet() {
        TopicActivity t = openPractice(loginAs(VIP), SEQUENCE, 0);
        option(t, 0, 0).performClick();
        t.findViewById(R.id.btn_title_progress).performClick();
        PopupWindow sheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(sheet.isShowing());
        // Only option A was tapped, and it is wrong: 1 answered, 1 wrong.
        assertTrue(texts(sheet.getContentView()).contains("[共] [12] [题, 已做] [1] [题, 做错] [1] [题]"));
        GridView cells = sheet.getContentView().findViewById(R.id.answersheet_card);
        assertEquals(12, cells.getCount());
        // Cell 4 is question 5, so the pager must show 5/12.
        cells.performItemClick(null, 4, 4);
        // The sheet closes on a posted step, so the looper has to run first.
        idle(200);
        assertFalse(sheet.isShowing());
        assertEquals("5/12", progress(t));
    }

    @Test
    public void shareScreenshot() {
        TopicActivity t = openPractice(loginAs(VIP), SEQUENCE, 0);
        t.findViewById(R.id.btn_title_share).performClick();
        waitFor("the platforms", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor("the share to finish", () -> "分享成功！".equals(ShadowToast.getTextOfLatestToast()));
        // The screenshot goes to a folder named after the package in external storage.
        File shot = new File(Environment.getExternalStorageDirectory(), t.getPackageName() + "/topicshare.png");
        assertTrue(shot.length() > 0);
    }

    /** The exam tab offers to go on from the saved page; the local answers count only while their version is the server's. */
    @Test
    public void resumeRules() {
        MainActivity main = loginAs(VIP);
        TopicActivity t = openPractice(main, SEQUENCE, 0);
        option(t, 0, 0).performClick();     // wrong
        swipe(t, 1);
        // A right answer moves on to the next page by itself.
        option(t, 1, 2).performClick();     // right, goes on to page 3
        idle(200);
        assertEquals("3/12", progress(t));
        leave(t);
        assertEquals(3, practice(2, 1).progress);

        // meanwhile another device answered question 3: the server's version moves on
        practice(2, 1).answers.put(103, new Store.Answer("C", 1, Store.now()));
        // The version bump makes the local answers stale, so the client takes the server's. Page 3
        // then shows 103 as a wrong C, and page 2 keeps its right answer, which was sent on the
        // first leave.
        practice(2, 1).version++;
        TopicActivity t2 = openPractice(main, SEQUENCE, 0);
        waitFor("the saved page", () -> progress(t2).equals("3/12"));
        idle(200);
        assertTrue(page(t2, 2).contains(" 参考答案 \t\tA"));
        assertEquals(R.mipmap.ic_answer_wrong, drawable(option(t2, 2, 2)));
        assertEquals(R.mipmap.ic_answer_currect, drawable(option(t2, 1, 2)));
        leave(t2);

        // starting over clears them
        tapGrid(main, SEQUENCE);
        waitFor("the practice progress", () -> dialogView(R.id.practice_afresh) != null);
        // 102 is right; 101 and 103 are wrong.
        assertTrue(screen(main).contains("[答对 ] [1] [   答错 ] [2]"));
        dialogView(R.id.practice_afresh).performClick();
        // In this dialog the cancel button is the one labelled 重新练习.
        dialogView(R.id.button_cancel).performClick();      // 重新练习
        t = loaded(follow(main, TopicActivity.class));
        assertEquals("1/12", progress(t));
        assertEquals(R.mipmap.ic_a_unselect, drawable(option(t, 0, 0)));
        assertTrue(practice(2, 1).answers.isEmpty());
    }

    // ------------------------------------------------------------------ helpers, also used by the exam tests

    static final String VIP = "13800000001";

    Store.User me() {
        return server.getStore().userByPhone(VIP);
    }

    Store.Practice practice(int model, int type) {
        // Model and type pick the practice. The third argument is always 0 in these tests.
        return me().practice(model, type, 0);
    }

    String question(int topicId) {
        Matcher m = Pattern.compile("text=\"([^\"]*)\"").matcher(server.getStore().topics.get(topicId).questionXml);
        // This takes the first text attribute, cut to 6 characters. It returns null if the XML has
        // none, and throws if that text is shorter than 6.
        return m.find() ? m.group(1).substring(0, 6) : null;   // before any inline markup
    }

    static void idle(long ms) {
        // This advances the fake main-looper clock by ms and runs whatever falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void tapGrid(MainActivity main, int cell) {
        ((GridView) main.findViewById(R.id.exam_grid)).performItemClick(null, cell, cell);
    }

    static View dialogView(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null while no dialog is showing, so waitFor can poll until one opens.
        return d == null || !d.isShowing() ? null : d.findViewById(id);
    }

    /** A practice cell of the exam tab, then the row of a topic type in its progress dialog. */
    static TopicActivity openPractice(MainActivity main, int cell, int row) {
        // Row 0 is the first topic type. Any other row picks the second.
        int item = row == 0 ? R.id.exam2_Practice_item1 : R.id.exam2_Practice_item2;
        tapGrid(main, cell);
        waitFor("the practice progress", () -> dialogView(item) != null);
        dialogView(item).performClick();
        // The model for the progress lookup below comes from {2, 12, 3}[cell]: SEQUENCE 2, REVERSE
        // 12, RANDOM 3. Cells other than these and NOTANSWERED, IMITATE among them, would index
        // past the array.
        TopicActivity t = loaded(follow(main, TopicActivity.class));
        // practice takes the server's answer sheet (51) before the user answers, as over a quick network
        if (cell != NOTANSWERED)
            waitFor("the answer sheet", () -> SEHSQLiteOpenHelper.getInstance(t).GetPracticeProgresID(
                    CommonBase.GetSubjectType(t), new int[] {2, 12, 3}[cell], row + 1, 0) > 0);
        return t;
    }

    /** Waits for the topics and lets the pager lay out and jump. */
    static TopicActivity loaded(TopicActivity t) {
        // The progress title reads "n/m" only once the topics are in.
        waitFor("the topics", () -> progress(t).contains("/"));
        idle(300);
        return t;
    }

    static void leave(TopicActivity t) {
        t.findViewById(R.id.btn_title_back).performClick();
        waitFor("the topic screen to close", t::isFinishing);
    }

    /** The text of a title button (icon + text tile). */
    static String title(TopicActivity t, int id) {
        return ((TextView) t.findViewById(id).findViewById(R.id.btn_ico_text_image_text)).getText().toString();
    }

    static String progress(TopicActivity t) {
        return title(t, R.id.btn_title_progress);
    }

    /** Option radio of a choice page, ids as TopicFragment makes them. */
    static View option(TopicActivity t, int page, int opt) {
        // The option index is in the low bits and page + 1 is shifted left 15. Page 1, option 2
        // gives 2 | (2 << 15) = 65538. The option index must stay below 32768.
        return t.findViewById(opt | ((page + 1) << 15));
    }

    /** What a choice page shows. */
    static String page(TopicActivity t, int page) {
        // Two levels up from an option is the whole page.
        return texts((View) option(t, page, 0).getParent().getParent());
    }

    static int drawable(View radio) {
        // This tells which icon resource an option shows, and so whether it is selected, right or
        // wrong.
        return shadowOf(((RadioButton) radio).getButtonDrawable()).getCreatedFromResId();
    }

    static void swipe(TopicActivity t, int page) {
        ((ViewPager) t.findViewById(R.id.topic_pager)).setCurrentItem(page);
        idle(200);
    }

    /** The answer box of a free-text page, found by the page's text. */
    static EditText edit(TopicActivity t, String pageText) {
        // Breadth-first walk over every view of the window.
        ArrayDeque<View> views = new ArrayDeque<>(Collections.singleton(t.getWindow().getDecorView()));
        for (View v; (v = views.poll()) != null; ) {
            // The box belongs to the first page whose text, read from the box's parent, contains
            // pageText.
            if (v instanceof EditText && texts((View) v.getParent()).contains(pageText)) return (EditText) v;
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) views.add(((ViewGroup) v).getChildAt(i));
        }
        throw new AssertionError("no answer box under " + pageText);
    }

    /** Typing an answer and moving on, which takes the focus away. */
    static void type(EditText answer, String text) {
        answer.requestFocus();
        answer.setText(text);
        // The answer is taken when the box loses focus, so focus is cleared only after the text is
        // set.
        answer.clearFocus();
    }
}
