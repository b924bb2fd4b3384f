/*
 * Tests the daily-practice calendar reached from main-grid cell 6. month picks the pager page for
 * the current month, todayCell finds today's cell in it and background reads the resource of that
 * cell's day label. The test opens today as a fresh ten-question paper, then writes a finished
 * record into the user's daily map as the server stores one. It reopens the calendar and expects
 * the finished background and the review mode with time used and the saved answer.
 */
package com.example.seh;

import static com.example.seh.PracticeTest.loaded;
import static com.example.seh.PracticeTest.tapGrid;
import static com.example.seh.PracticeTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Map;

import sehserver.Store;

/** Daily practice: the calendar of days practised (125), a day's questions and a finished day's record (TopicActivity model 11). */
public class DayPracticeTest extends AppTestBase {

    static final int DAY = 6;
    /**
     * Read once when the class loads; every helper compares calendar cells against this date.
     */
    static final LocalDate TODAY = LocalDate.now();

    @Test
    public void calendarOpensTheDayAndAFinishedDaysRecord() {
        MainActivity main = loginAs("13800000002");
        DayPracticeActivity d = calendar(main);
        assertTrue(screen(d).contains("[每日一练] [" + TODAY.getYear() + "年" + TODAY.getMonthValue() + "月]"));
        // A day not yet practised must not carry the finished background.
        assertNotEquals(R.drawable.layer_daypractice_item2_finish_s, background(d));
        TopicActivity t = tapToday(d);
        assertEquals("1/10 交卷", title(t, R.id.btn_title_progress) + " " + title(t, R.id.btn_title_submit));

        // the day is done (as the server stores a submitted day): the calendar marks it and opens its record
        Store st = server.getStore();
        Store.User u = st.userByPhone("13800000002");
        Store.Record r = new Store.Record();
        r.id = st.newRecordId();
        r.date = Store.today();
        r.topicIds = new ArrayList<>();
        // The record takes the topic ids the store picks as the daily topics for the user's
        // subject and today, the same set the app would show.
        for (Store.Topic tp : st.dailyTopics(u.subject, r.date)) r.topicIds.add(tp.id);
        int firstOpt = st.topics.get(r.topicIds.get(0)).opts.get(0).id;
        // The first option of the first question gets answer D, which review mode reports as that
        // option's user answer.
        r.answers.put(firstOpt, new Store.Answer("D", 1, r.date + " 08:00:00"));
        // 65 seconds used shows as 01:05 in the review title bar.
        r.usedTime = 65;
        r.examTime = r.date + " 08:00:00";
        u.daily.put(r.date, r);

        DayPracticeActivity d2 = calendar(main);
        assertEquals(R.drawable.layer_daypractice_item2_finish_s, background(d2));
        TopicActivity rec = tapToday(d2);
        assertTrue(screen(rec).contains("[1/10] [讨论] [01:05] [重考]"));
        assertEquals("D", TopicActivity.tc.listTopicOpt[0].strUserAnswer);
    }

    static DayPracticeActivity calendar(MainActivity main) {
        tapGrid(main, DAY);
        DayPracticeActivity d = follow(main, DayPracticeActivity.class);
        waitFor("the calendar", () -> month(d) != null);
        return d;
    }

    /** This month's page of the calendar. */
    static GridView month(DayPracticeActivity d) {
        ViewGroup pager = d.findViewById(R.id.calendar_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            GridView g = pager.getChildAt(i).findViewById(R.id.calendar);
            // A page counts as this month's when its cell 15 belongs to today's month. The map
            // values must be Integer for equals to match getMonthValue.
            if (((Map<?, ?>) g.getAdapter().getItem(15)).get("month").equals(TODAY.getMonthValue())) return g;
        }
        return null;
    }

    static int todayCell(GridView g) {
        // The loop has no bound and stops only on a match, so it relies on month() having returned
        // the page that holds today.
        for (int i = 0; ; i++) {
            Map<?, ?> m = (Map<?, ?>) g.getAdapter().getItem(i);
            if (m.get("month").equals(TODAY.getMonthValue()) && m.get("day").equals(TODAY.getDayOfMonth())) return i;
        }
    }

    static int background(DayPracticeActivity d) {
        GridView g = month(d);
        // A fresh cell view is built from the adapter, so the result does not depend on which
        // cells are laid out. 0 means no background.
        View cell = g.getAdapter().getView(todayCell(g), null, g);
        TextView day = cell.findViewById(R.id.item_name);
        return day.getBackground() == null ? 0 : shadowOf(day.getBackground()).getCreatedFromResId();
    }

    static TopicActivity tapToday(DayPracticeActivity d) {
        GridView g = month(d);
        // The click passes no view, only today's position.
        g.performItemClick(null, todayCell(g), 0);
        waitFor("the day to open", () -> shadowOf(d).peekNextStartedActivity() != null);
        return loaded(follow(d, TopicActivity.class));
    }
}
