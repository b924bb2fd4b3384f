/*
 * Draws one month of the practice calendar as a 6-week grid and colours it with that month's
 * record from the shared CalendarController. The constructor works out the page's year, month and
 * the allowed day range from the pager position. When the record is not ready yet, onCreateView
 * starts a short timed poll through mHandler until it appears or the retries run out. Cell taps
 * are turned into month-step or day-select messages sent back through the controller.
 */
package com.example.seh;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.example.seh.adapter.CalendarAdapter;
import com.example.seh.controller.CalendarController;
import com.example.seh.dialog.HintAlertDialog;
import com.example.seh.dialog.HintAlertDialogCallback;
import com.example.seh.entity.DayPracticeRecordMonth;
import com.example.seh.net.MsgDefine;
import com.example.seh.utils.SehHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DayPracticeFragment extends Fragment {
    /**
     * Polling delays in ms: the first check runs 100 ms after UpdateFragment, then checks follow
     * at 600, 1100, 2100 and 3100 ms, after which polling stops.
     */
    private int[] nGetDataTime = {100, 500, 500, 1000, 1000};
    private List<Map<String, Object>> data_list = null;
    private DayPracticeRecordMonth monthRecord = null;
    private CalendarAdapter calendarAdapter = null;
    private CalendarController controller = null;
    private String strYearMonth = null;
    private Calendar calendar = null;
    private int nGetDataCount = 0;
    /**
     * Used only when the no-argument constructor runs; then controller stays null and onCreateView
     * shows the error dialog instead of loading.
     */
    private int nYear = 2019;
    private int nMonth = 3;
    private int nBeginDay = 1;
    private int nEndDay = 31;
    private int nPosition = 0;
    private Handler mHandler = new SehHandler(){
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                case MsgDefine.MSG_Timer:
                    if( controller != null )
                    {
                        // Passes false here, while UpdateFragment passes true; a non-null record
                        // ends polling through the break below.
                        monthRecord = controller.GetData(strYearMonth, false);
                        if( monthRecord != null )
                        {
                            calendarAdapter.SetMonthRecord(monthRecord);
                            calendarAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                    // nGetDataCount is the index of the next delay; once it reaches the array
                    // length (5), no further message is queued.
                    if( nGetDataTime.length > nGetDataCount )
                    {
                        mHandler.sendEmptyMessageDelayed(MsgDefine.MSG_Timer, nGetDataTime[nGetDataCount]);
                        ++nGetDataCount;
                    }
                    break;
                default:
                    super.handleMessage(getActivity(), msg);
                    break;
            }
        }
    };

    public DayPracticeFragment()
    {

    }

    /**
     * Derives year and month the same way as the activity's onPageSelected, e.g. begin month 12
     * and position 1 give month 1 of the next year.
     */
    public DayPracticeFragment( CalendarController controller, int nPosition )
    {
        this.nPosition = nPosition;
        this.controller = controller;
        int nYearCount = (controller.nBeginMonth - 1 + nPosition)/12; //每年 12个月
        nYear = controller.nBeginYear + nYearCount;
        nMonth = (controller.nBeginMonth - 1 + nPosition)%12 + 1;
        // Only the first month is cut at the controller's begin day; every other month starts at
        // day 1.
        if( nYear == controller.nBeginYear && nMonth == controller.nBeginMonth )
        {
            nBeginDay = controller.nBeginDay;
        }
        // Only the last month is cut at the controller's end day; other months keep 31, which also
        // covers shorter months.
        if( nYear == controller.nEndYear && nMonth == controller.nEndMonth )
        {
            nEndDay = controller.nEndDay;
        }
    }

    public static final DayPracticeFragment newInstance( CalendarController controller, int nPosition )
    {
        return new DayPracticeFragment(controller, nPosition);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.page_daypractice, container, false);
        data_list = new ArrayList<Map<String, Object>>();
        // Only year and month are set, so the day comes from today's date; refreshCaledar then
        // moves a clone to day 1.
        calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, nYear);
        calendar.set(Calendar.MONTH, nMonth-1);
        refreshCaledar();
        GridView gridView = view.findViewById(R.id.calendar);
        calendarAdapter = new CalendarAdapter(getActivity(), data_list, R.layout.layout_daypractice_item2, new String[] { "day" }, new int[] { R.id.item_name }, nBeginDay, nEndDay);
        gridView.setAdapter(calendarAdapter);
        // A null controller means nothing can be loaded, so the page shows a dialog that ends the
        // activity instead of wiring clicks.
        if( null == controller )
        {
            HintAlertDialog.ShowHint(getActivity(), "错误", "加载数据失败, 请退出再试试。", getErrorHintCB(), "退出", null, true);
        }
        else
        {
            gridView.setOnItemClickListener(getListItemClick());
            // Same "%04d-%02d" key format the activity builds, e.g. "2019-03", used for every
            // controller lookup by this page.
            strYearMonth = String.format("%04d-%02d", nYear, nMonth);
            UpdateFragment();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // Polling starts again with the view in onCreateView.
        mHandler.removeMessages(MsgDefine.MSG_Timer);
        super.onDestroyView();
    }

    private HintAlertDialogCallback getErrorHintCB()
    {
        return new HintAlertDialogCallback() {
            @Override
            public void OnOkClick() {
                getActivity().finish();
            }

            @Override
            public void OnCancelClick() {
                getActivity().finish();
            }

            @Override
            public void OnDismissListener() {
                getActivity().finish();
            }

            @Override
            public boolean OnAddContentView(LinearLayout content) {
                return false;
            }
        };
    }

    public void UpdateFragment()
    {
        if( null == controller )
        {
            return;
        }
        // When the record is not ready yet, a poll is started rather than waiting here.
        monthRecord = controller.GetData(strYearMonth, true);
        if( null == monthRecord )
        {
            mHandler.sendEmptyMessageDelayed(MsgDefine.MSG_Timer, nGetDataTime[0]);
            // The first delay is already used, so the timer handler continues from index 1.
            nGetDataCount = 1;
        }
        else
        {
            calendarAdapter.SetMonthRecord(monthRecord);
            calendarAdapter.notifyDataSetChanged();
        }
    }

    private AdapterView.OnItemClickListener getListItemClick() {
        return new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String, Object>  item = data_list.get(position);
                // The map values are Objects, so they go through toString before parsing.
                int nDataMonth = Integer.parseInt(item.get("month").toString());
                int nDataDay = Integer.parseInt(item.get("day").toString());
                int nPreMonth = (nMonth==1)?12:(nMonth-1);
                int nNextMonth = (nMonth==12)?1:(nMonth+1);
                // Only the month number is compared, so a December cell seen on a January page
                // still counts as the previous month.
                if( nPreMonth == nDataMonth )
                {
                    controller.SendMsg(MsgDefine.MSG_Goto_MonthPre);
                }
                else if( nNextMonth == nDataMonth )
                {
                    controller.SendMsg(MsgDefine.MSG_Goto_MonthNext);
                }
                else
                {
                    // Days in range open the practice; days after the range and days before it get
                    // different toasts.
                    if( nDataDay >= nBeginDay && nDataDay <= nEndDay )
                    {
                        // Year goes in arg1, and the day in the low bits with the month shifted up
                        // 16 bits in arg2, which the activity unpacks.
                        controller.SendMsg(MsgDefine.MSG_Goto_DayPractice, nYear, nDataDay| (nMonth<<16), null);
                    }
                    else if(  nDataDay > nEndDay )
                    {
                        Toast.makeText(getActivity(), "亲，还没到练习日期哦~", Toast.LENGTH_SHORT).show();
                    }
                    else if(  nDataDay < nBeginDay )
                    {
                        Toast.makeText(getActivity(), "亲，当日没有练习题哦~", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
    }

    private void refreshCaledar() {
        // 清空之前数据
        if (data_list != null)
            data_list.clear();
        // The clone keeps the field calendar unchanged while this one walks forward cell by cell.
        Calendar calendar1 = (Calendar) calendar.clone();
        calendar1.set(Calendar.DAY_OF_MONTH, 1);// 这个月第一天
        // 得到第一天是星期几,作为偏差
        int nOffset = calendar1.get(Calendar.DAY_OF_WEEK) - 1;
        // A month that starts on Sunday would have no earlier days shown, so a whole earlier week
        // is added and the first row is always from the previous month.
        if (nOffset == 0) {
            calendar1.add(Calendar.DAY_OF_MONTH, -7);
        }
        // 往前推到之前一周 ---比如上个月的几号在这个月第一周
        calendar1.add(Calendar.DAY_OF_MONTH, -nOffset);// 向前推
        // 42 cells is six full weeks, always enough for any month plus its padding.
        while (data_list.size() < 42) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("yaer", calendar1.get(Calendar.YEAR));
            map.put("month", calendar1.get(Calendar.MONTH) + 1);
            map.put("day", calendar1.get(Calendar.DAY_OF_MONTH));
            data_list.add(map);
            calendar1.add(Calendar.DAY_OF_MONTH, 1);
        }
    }
}
