/*
 * Covers ChapterActivity in its three modes, opened from main-grid cells 3, 10 and 11: chapter
 * practice, favourites and wrong questions. open taps a cell and waits for either a filled list or
 * the empty-state view, and row taps a list row and waits for the loaded TopicActivity. Each test
 * acts in the app, then checks both the server's store for that user (practice answers,
 * favourites, wrong list) and what a reopened list shows. The wrong-questions test seeds the store
 * before logging in.
 */
package com.example.seh;

import static com.example.seh.PracticeTest.dialogView;
import static com.example.seh.PracticeTest.loaded;
import static com.example.seh.PracticeTest.option;
import static com.example.seh.PracticeTest.page;
import static com.example.seh.PracticeTest.tapGrid;
import static com.example.seh.PracticeTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;

import java.util.Arrays;

import sehserver.Store;

/** Chapter practice, my favourites and my wrong questions: ChapterActivity in its three models, rows open TopicActivity 4/5/6. */
public class ChapterTest extends AppTestBase {

    /**
     * Main-grid positions of the three entries.
     */
    static final int CHAPTERS = 3, FAVOURITES = 10, WRONG = 11;

    @Test
    public void chapterRowOpensItsQuestionsAndShowsTheProgress() {
        MainActivity main = loginAs("13800000002");
        ChapterActivity ch = open(main, CHAPTERS);
        String s = screen(ch);
        assertTrue(s.contains("[章节练习] [计算机组成与体系结构（基础知识）] [总题数 ] [3]"));
        assertTrue(s.contains("[数据结构与算法（应用技术）] [总题数 ] [1]"));
        TopicActivity t = row(ch, 0);
        assertEquals("1/3", title(t, R.id.btn_title_progress));
        assertTrue(page(t, 0).contains("在CPU中，（ ）用于保存当前正在执行的指令。"));
        // Option index 1 is B, the right answer. That is why the reopened list shows 100.00% with
        // one right and none wrong.
        option(t, 0, 1).performClick();     // B, right
        t.findViewById(R.id.btn_title_back).performClick();
        // The list is reopened only once the server holds the answer, so its statistics include
        // it.
        waitFor("the answer on the server", () -> !user().practice(4, 1, 1).answers.isEmpty());

        assertTrue(screen(open(main, CHAPTERS)).contains(
                "[计算机组成与体系结构（基础知识）] [总题数 ] [3] [   正确率 ] [100.00%] [答对 ] [1] [   答错 ] [0] [继续练习]"));
    }

    @Test
    public void collectedQuestionListedThenCleared() {
        MainActivity main = loginAs("13800000002");
        TopicActivity t = row(open(main, CHAPTERS), 0);
        t.findViewById(R.id.btn_title_collect).performClick();
        waitFor("the favourite on the server", () -> user().favourites.contains(1));

        ChapterActivity fav = open(main, FAVOURITES);
        assertTrue(screen(fav).contains("[我的收藏] [清空收藏] [计算机组成与体系结构（基础知识）] [总题数 ] [1]"));
        TopicActivity t5 = row(fav, 0);
        assertEquals("1/1 已收藏", title(t5, R.id.btn_title_progress) + " " + title(t5, R.id.btn_title_collect));
        assertTrue(page(t5, 0).contains("在CPU中"));

        fav.findViewById(R.id.exam_record_text).performClick();
        assertTrue(screen(fav).contains("您确定要清除所有收藏题？"));
        dialogView(R.id.button_ok).performClick();
        // Once cleared, the list is replaced by layoutView with its 还没有收藏的题目 text.
        waitFor("the empty list", () -> texts(fav.layoutView).contains("还没有收藏的题目"));
        assertTrue(user().favourites.isEmpty());
    }

    @Test
    public void wrongQuestionsListedOpenedAndCleared() {
        // The three seeded wrong questions fall in three different chapter rows, so the adapter
        // has three rows, and clearing the first chapter removes only 101.
        user().wrong.addAll(Arrays.asList(101, 103, 120));
        MainActivity main = loginAs("13800000002");
        ChapterActivity w = open(main, WRONG);
        assertTrue(screen(w).contains("[我的错题] [清空错题] [计算机组成与体系结构（基础知识）] [总题数 ] [1]"));
        assertEquals(3, w.listView.getAdapter().getCount());

        // Tapping a chapter first asks whether questions answered right leave the wrong list.
        // After OK, the questions open with 移除 in the title bar.
        w.listView.performItemClick(null, 0, 0);
        assertTrue(screen(w).contains("答对的题目是否自动移出错题？"));
        dialogView(R.id.button_ok).performClick();
        TopicActivity t = loaded(follow(w, TopicActivity.class));
        assertTrue(screen(t).contains("[1/1] [讨论] [移除]"));
        assertTrue(page(t, 0).contains("在CPU中"));

        // a long press clears one chapter, the title button all of them
        ListView lv = w.listView;
        // The long-press listener is called directly with no view, at row 0.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        assertTrue(screen(w).contains("您确定要清除“计算机组成与体系结构（基础知识）”的所有错题？"));
        dialogView(R.id.button_ok).performClick();
        waitFor("the chapter to go", () -> lv.getAdapter().getCount() == 2);
        assertFalse(user().wrong.contains(101));
        assertEquals(2, user().wrong.size());
        w.findViewById(R.id.exam_record_text).performClick();
        dialogView(R.id.button_ok).performClick();
        waitFor("the empty list", () -> texts(w.layoutView).contains("还没有错题"));
        assertTrue(user().wrong.isEmpty());
    }

    /**
     * The user every test in this class logs in as.
     */
    Store.User user() {
        return server.getStore().userByPhone("13800000002");
    }

    static ChapterActivity open(MainActivity main, int cell) {
        tapGrid(main, cell);
        ChapterActivity ch = follow(main, ChapterActivity.class);
        // Either condition ends the wait: a mode with nothing to list shows layoutView instead of
        // setting an adapter.
        waitFor("the chapters", () -> ch.listView.getAdapter() != null || ch.layoutView.getVisibility() == View.VISIBLE);
        return ch;
    }

    static TopicActivity row(ChapterActivity ch, int row) {
        ch.listView.performItemClick(null, row, row);
        return loaded(follow(ch, TopicActivity.class));
    }
}
