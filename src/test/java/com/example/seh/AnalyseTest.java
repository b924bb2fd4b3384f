/*
 * Robolectric tests for question analyses reached from two exam-tab cells, reusing PracticeTest's
 * helpers for grid taps, dialogs and topic pages. They check the listing and its empty case, then
 * a full path: liking an analysis, publishing analyses, replying in the detail screen, the version
 * counters in the local SQLite database, and the redraw after returning. Results are checked both
 * on screen and in the server store.
 */
package com.example.seh;

import static com.example.seh.PracticeTest.dialogView;
import static com.example.seh.PracticeTest.loaded;
import static com.example.seh.PracticeTest.option;
import static com.example.seh.PracticeTest.page;
import static com.example.seh.PracticeTest.tapGrid;
import static com.example.seh.PracticeTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.seh.sqlite.SEHSQLiteOpenHelper;

import org.junit.Test;

import java.util.Map;

import sehserver.Store;

/** Question analyses (103-111), my notes (model 9) and the analysed questions (model 10) from the exam tab. */
public class AnalyseTest extends AppTestBase {

    /**
     * Grid cell indices passed to tapGrid.
     */
    static final int NOTES = 7, ANALYSED = 8;

    @Test
    public void myNotesShowTheQuestionsIAnalysed() {
        TopicActivity t = openRow(loginAs("13800000001"), NOTES);
        // This account has analysed exactly one question.
        assertEquals("1/1", title(t, R.id.btn_title_progress));
        String p = page(t, 0);
        assertTrue(p.contains("在CPU中，（ ）用于保存当前正在执行的指令。"));
        assertTrue(p.contains("[会员小王] [0] [指令寄存器存放当前正在执行的指令，程序计数器存放下一条指令的地址，别混淆。] [查看全部1条回复 >]"));
    }

    @Test
    public void withoutNotesTheTabOffersPractice() {
        MainActivity main = loginAs("13800000002");
        tapGrid(main, NOTES);
        waitFor("the progress", () -> dialogView(R.id.exam2_Practice_item1) != null);
        dialogView(R.id.exam2_Practice_item1).performClick();
        assertTrue(screen(main).contains("还没有发表过分析, 快去练习中发表你的高见吧!"));
        // The empty message shows first, and nothing is started until OK is tapped; OK then opens
        // practice with model 2.
        assertEquals(null, shadowOf(main).peekNextStartedActivity());
        dialogView(R.id.button_ok).performClick();      // 顺序练习
        assertEquals(2, shadowOf(main).getNextStartedActivity().getIntExtra("model", -1));
    }

    @Test
    public void readLikePublishAndReply() {
        Store st = server.getStore();
        TopicActivity t = openRow(loginAs("13800000002"), ANALYSED);
        // The page view is the grandparent of the first option, so its texts cover that question's
        // analyses.
        View pg = (View) option(t, 0, 0).getParent().getParent();
        assertTrue(texts(pg).contains("[试题分析] [会员小王] [0] [指令寄存器存放当前正在执行的指令"));

        pg.findViewById(R.id.laud_ico).performClick();
        // The like count changes on screen at once, while the server records user 2's like later.
        assertEquals("1", ((TextView) pg.findViewById(R.id.laud_count)).getText().toString());
        waitFor("the like on the server", () -> st.analyses.get(1).lauds.contains(2));

        t.findViewById(R.id.add_analyse_hint).performClick();
        TextView input = (TextView) dialogView(R.id.input_content);
        input.setText("   ");
        dialogView(R.id.publist).performClick();          // blanks are not sent
        // The pause gives a blank analysis time to reach the server if it were sent; the store
        // must still hold its two entries.
        PracticeTest.idle(500);
        assertEquals(2, st.analyses.size());
        input.setText("IR存指令, PC存地址 <别混>");
        dialogView(R.id.publist).performClick();
        waitFor("the published analysis", () -> texts(pg).contains("[试题分析] [普通小李] [0] [IR存指令, PC存地址 <别混>]"));
        Store.Analysis mine = st.analyses.get(3);
        // A new analysis gets id 3 and parentId 0; a reply, further down, carries the id of its
        // analysis instead.
        assertEquals("101 2 0 IR存指令, PC存地址 <别混>", mine.optId + " " + mine.userId + " " + mine.parentId + " " + mine.content);
        t.findViewById(R.id.add_analyse_hint).performClick();
        ((TextView) dialogView(R.id.input_content)).setText("再补一条");
        dialogView(R.id.publist).performClick();
        waitFor("the second analysis", () -> texts(pg).contains("[普通小李] [0] [再补一条]"));
        // Analyses are listed newest first, with the seed analysis last.
        String newestFirst = "[普通小李] [0] [再补一条] [回复] [普通小李] [0] [IR存指令, PC存地址 <别混>] [回复] [会员小王]";
        assertTrue(texts(pg), texts(pg).contains(newestFirst));

        // Row tagged 1 is the seed analysis; tapping it opens its detail screen.
        item(pg, 1).performClick();
        TopicAnalyseDetailed det = follow(t, TopicAnalyseDetailed.class);
        waitFor("the replies", () -> item(det.findViewById(R.id.topic_analyse), 2) != null);
        assertTrue(screen(det).contains("[推广小张] [0] [回复 会员小王: 补充一句：顺序执行时PC会自动加1。]"));
        item(det.findViewById(R.id.topic_analyse), 2).findViewById(R.id.reply).performClick();
        ((TextView) dialogView(R.id.input_content)).setText("明白了");
        dialogView(R.id.publist).performClick();
        waitFor("the reply", () -> texts(det.getWindow().getDecorView()).contains("[普通小李] [0] [回复 推广小张: 明白了]"));
        Store.Analysis reply = st.analyses.get(5);
        // The answer to reply 2 is stored under analysis 1, with the replied-to user's nickname,
        // so analysis 1 now has two replies.
        assertEquals("1 推广小张 明白了", reply.parentId + " " + reply.nicknameReply + " " + reply.content);
        assertEquals(2, st.analyses.get(1).replies.size());

        // liking a reply moves on the stored versions of its analysis and of the question's analyses
        SEHSQLiteOpenHelper db = SEHSQLiteOpenHelper.getInstance(det);
        int analysis = db.GetAnalyseReplyVersion(1), question = db.GetAnalyseVersion(101);
        item(det.findViewById(R.id.topic_analyse), 2).findViewById(R.id.laud_ico).performClick();
        // One like on a reply must raise both stored versions by exactly one.
        waitFor("the versions", () -> db.GetAnalyseReplyVersion(1) == analysis + 1 && db.GetAnalyseVersion(101) == question + 1);

        // back on the question, its page is redrawn in the same order, the seed analysis with its new reply
        det.findViewById(R.id.btn_title_back).performClick();
        // Robolectric does not return results by itself, so the detail screen's result is handed
        // back to the topic screen.
        shadowOf(t).receiveResult(det.getIntent(), shadowOf(det).getResultCode(), shadowOf(det).getResultIntent());
        PracticeTest.idle(300);
        String redrawn = page(t, 0);
        // The redraw keeps the newest-first order and shows the new reply count.
        assertTrue(redrawn, redrawn.contains(newestFirst) && redrawn.contains("[查看全部2条回复 >]"));
    }

    /** A cell of the exam tab, then the first topic type of its progress dialog. */
    static TopicActivity openRow(MainActivity main, int cell) {
        tapGrid(main, cell);
        waitFor("the progress", () -> dialogView(R.id.exam2_Practice_item1) != null);
        dialogView(R.id.exam2_Practice_item1).performClick();
        TopicActivity t = loaded(follow(main, TopicActivity.class));
        // Returns only once the seed analysis is on screen, so callers can read the analyses at
        // once.
        waitFor("the analyses", () -> texts(t.getWindow().getDecorView()).contains("[试题分析] [会员小王]"));
        return t;
    }

    /** The row of an analysis (tagged with its id) in a list of analyses. */
    static View item(View list, int id) {
        // Rows are tagged with Integer ids; equals compares the tag by value, and null is returned
        // when no row matches.
        ViewGroup g = list.findViewById(R.id.topic_analyse);
        for (int i = 0; i < g.getChildCount(); i++)
            if (Integer.valueOf(id).equals(g.getChildAt(i).getTag())) return g.getChildAt(i);
        return null;
    }
}
