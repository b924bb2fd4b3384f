/*
 * Shows a month-by-month calendar of daily practice records and opens the practice screen for a
 * chosen day. onCreate builds a CalendarController around mHandler and starts loading, and the
 * pager is built only after the first successful MSG_Resp_GetDayPracticeRecord. The handler also
 * takes the month-step and day-select messages that DayPracticeFragment sends through
 * controller.SendMsg, so nCurPosition and the pager page are changed in one place. When the
 * practice screen returns, onActivityResult drops the month's cached data if asked and refreshes
 * the current page.
 */
package com.example.seh;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.example.seh.controller.CalendarController;
import com.example.seh.entity.DayPracticeRecord;
import com.example.seh.net.MsgDefine;
import com.example.seh.sqlite.SEHSQLiteOpenHelper;
import com.example.seh.utils.SehHandler;
import com.example.seh.widget.SEHViewPager;

public class DayPracticeActivity extends BaseActivity{
    private TextView viewShowYearMonth = null;
    private SEHViewPager calendar_pager = null;
    private CalendarController controller = null;
    private Activity activity = null;
    private int nCurPosition = 0;
    private String strDayPracticeDate = null;
    /**
     * Runs on the main thread, so pager and controller calls here need no locking; nCurPosition is
     * the index of the visible month page and is kept in step with the pager by every case below
     * and by onPageSelected.
     */
    private Handler mHandler = new SehHandler(){
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                case MsgDefine.MSG_Resp_GetDayPracticeRecord:
                    if( 0 == msg.arg1 )
                    {
                        String strContent = msg.getData().getString("xml");
                        controller.ParseData(strContent);
                        // The pager is created only once, on the first successful response; later
                        // responses only re-parse data into the controller, and a failed response
                        // (arg1 non-zero) leaves the screen without a pager.
                        if( null == calendar_pager )
                        {
                            calendar_pager = findViewById(R.id.calendar_pager);
                            calendar_pager.setAdapter(getPagerAdapter());
                            calendar_pager.addOnPageChangeListener(getOnPageChangeListener());
                            // Pages run from the begin month up to the last month, so the count
                            // minus one opens the calendar on the newest month.
                            nCurPosition = controller.GetMonthCount() - 1;
                            calendar_pager.setCurrentItem(nCurPosition);
                            controller.NotifyDataSetChanged();
                        }
                    }
                    break;
                case MsgDefine.MSG_Goto_MonthPre:
                    // Lower bound check: on the first page a tap on a previous-month cell does
                    // nothing.
                    if( nCurPosition > 0 )
                    {
                        --nCurPosition;
                        calendar_pager.setCurrentItem(nCurPosition);
                        controller.NotifyDataSetChanged();
                    }
                    break;
                case MsgDefine.MSG_Goto_MonthNext:
                    // Upper bound check against the month count, so a tap on a next-month cell in
                    // the last month is ignored.
                    if( nCurPosition + 1 < controller.nMonthCount)
                    {
                        ++nCurPosition;
                        calendar_pager.setCurrentItem(nCurPosition);
                        controller.NotifyDataSetChanged();
                    }
                    break;
                case MsgDefine.MSG_Goto_DayPractice:
                {
                    // The fragment packs year into arg1 and day | (month << 16) into arg2, e.g.
                    // 2019-03-07 gives arg1 2019 and arg2 196615; (196615 >> 16) & 0xFF is 3 and
                    // 196615 & 0xFF is 7, so strYearMonth is "2019-03" and the date "2019-03-07".
                    String strYearMonth = String.format("%04d-%02d", msg.arg1, ((msg.arg2>>16)&0x00FF));
                    strDayPracticeDate = String.format("%s-%02d", strYearMonth, msg.arg2&0x00FF);
                    controller.SelectYearMonthDay(strYearMonth, msg.arg2&0x00FF);
                    Intent intent = new Intent(activity, TopicActivity.class);
                    DayPracticeRecord item = controller.GetData(strYearMonth, msg.arg2&0x00FF);
                    // With no record for that day the score extras are left out and only the fixed
                    // extras below are sent.
                    if( null != item )
                    {
                        intent.putExtra( "recordID", item.nRecordID );
                        intent.putExtra( "mark", item.nMark );
                        intent.putExtra( "usedTime", item.nUsedTime );
                    }
                    intent.putExtra("attribute", 1);
                    intent.putExtra("model", 11);
                    intent.putExtra("topicfilter", strDayPracticeDate);
                    intent.putExtra("from", "DayPractice");
                    // Request code 1 is what onActivityResult checks; strDayPracticeDate is set
                    // above before this launch, so it holds the date when the result arrives.
                    startActivityForResult(intent, 1);
                }
                    break;
                default:
                    super.handleMessage(activity, msg);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_day_practice);
        activity = this;
        ((TextView)findViewById(R.id.tv_title)).setText("每日一练");
        viewShowYearMonth = findViewById(R.id.show_year_month);
        controller = new CalendarController(this, mHandler);
        // Only starts the load; nothing is drawn until the handler gets a successful response.
        controller.LoadData(null);
        SEHSQLiteOpenHelper.getInstance(this).DeleteExamInfo();
    }

    private ViewPager.OnPageChangeListener getOnPageChangeListener() {
        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int position) {
                // Maps a page index to a calendar month by counting months from the begin month,
                // e.g. begin month 11 and position 3 give (10 + 3) / 12 = 1 extra year and (10 +
                // 3) % 12 + 1 = 2, so February of the following year.
                int nYearCount = (controller.nBeginMonth - 1 + position)/12; //每年 12个月
                int nYear = controller.nBeginYear + nYearCount;
                int nMonth = (controller.nBeginMonth - 1 + position)%12 + 1;
                // Keeps swipe navigation in step with the arrow messages, which bound-check
                // against this value.
                nCurPosition = position;
                viewShowYearMonth.setText(String.valueOf(nYear)+"年"+String.valueOf(nMonth)+"月");
            }
        };
    }

    private FragmentStatePagerAdapter getPagerAdapter() {
        FragmentStatePagerAdapter adapter = controller.getPagerAdapter(getSupportFragmentManager());
        adapter.notifyDataSetChanged();
        return adapter;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only result code 1 from the practice screen clears data; the first 7 characters of
        // "yyyy-MM-dd" are the "yyyy-MM" key, e.g. "2019-03".
        if( requestCode == 1 && resultCode == 1 )
        {
            controller.DelMonthData(strDayPracticeDate.substring(0, 7));
        }
        // Runs for every returned result, so the visible page is refreshed even when nothing was
        // deleted.
        controller.UpdateFragment(nCurPosition);
    }

}
