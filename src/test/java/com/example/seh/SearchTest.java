/*
 * Drives the search screen, which is opened from grid cell 9 of the exam tab. A word set in the
 * search box is submitted through the IME search action, and a hit from the result list opens in
 * the topic screen. The tests reuse PracticeTest's helpers to tap the grid and to read a loaded
 * topic page. They cover a word that finds one question, the client's checks on empty and
 * over-long input, and a word with no hits.
 */
package com.example.seh;

import static com.example.seh.PracticeTest.loaded;
import static com.example.seh.PracticeTest.page;
import static com.example.seh.PracticeTest.tapGrid;
import static com.example.seh.PracticeTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Searching questions by a word (101) and opening the hits (TopicActivity model 8). */
public class SearchTest extends AppTestBase {

    static final int SEARCH = 9;

    @Test
    public void wordFindsQuestionsAndOpensThem() {
        SearchTopicActivity s = open(loginAs("13800000002"));
        search(s, "n<10");          // in an explanation; the key goes to the server as typed
        waitFor("the hits", () -> s.listView.getAdapter() != null);
        // One hit, listed under its exam paper with a count of 1.
        assertTrue(screen(s).contains("[搜索到相关题目] [1] [\t\t\t2019年上半年 软件设计师 基础知识] [1]"));
        s.listView.performItemClick(null, 0, 0);
        // Opening the hit gives a topic screen that holds only that question, hence 1/1.
        TopicActivity t = loaded(follow(s, TopicActivity.class));
        assertEquals("1/1", title(t, R.id.btn_title_progress));
        assertTrue(page(t, 0).contains("对n个元素进行快速排序，平均时间复杂度为（ ）。"));
    }

    @Test
    public void emptyLongAndUnknownWords() {
        SearchTopicActivity s = open(loginAs("13800000002"));
        search(s, "");
        // These toasts are read without waiting, so the empty and length checks happen on the
        // client before any request.
        assertEquals("请输入需要搜索相关题目", ShadowToast.getTextOfLatestToast());
        search(s, new String(new char[1024]).replace('\0', 'x'));
        assertEquals("输入的长度不能超过1024个字符", ShadowToast.getTextOfLatestToast());
        search(s, "不存在的词");
        waitFor("the answer", () -> "没有搜索相关题目".equals(ShadowToast.getTextOfLatestToast()));
        // With no hits the list is never given an adapter.
        assertNull(s.listView.getAdapter());
    }

    static SearchTopicActivity open(MainActivity main) {
        tapGrid(main, SEARCH);
        return follow(main, SearchTopicActivity.class);
    }

    /**
     * onEditorAction with IME_ACTION_SEARCH triggers the same handler as the keyboard's search
     * key.
     */
    static void search(SearchTopicActivity s, String word) {
        EditText e = s.findViewById(R.id.btn_search);
        e.setText(word);
        e.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }
}
