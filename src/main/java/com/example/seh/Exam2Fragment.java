/*
 * Shows the exam countdown and a grid of practice entries; each tap either opens another activity
 * directly or sends a practice-info request over TCPClient for the chosen mode. The reply comes
 * back through mHandler, is parsed into listPractice and is drawn by LoadPracticeData as up to
 * three progress rows in a dialog. Tapping a row continues that topic type, while its restart
 * button first asks for confirmation. Both paths end in GotoTopicActivity, which builds the
 * TopicActivity intent. nModel is set before each request and read again when the intent is built.
 * viewPracticea and nPracticeaIndex carry the tapped row across the confirmation dialog, and
 * onResume uploads locally stored answer records.
 */
package com.example.seh;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.example.seh.Progress.CircleProgress;
import com.example.seh.common.CommonBase;
import com.example.seh.dialog.HintAlertDialog;
import com.example.seh.dialog.HintAlertDialogCallback;
import com.example.seh.entity.AppData;
import com.example.seh.net.MsgDefine;
import com.example.seh.net.TCPClient;
import com.example.seh.sqlite.SEHSQLiteOpenHelper;
import com.example.seh.utils.ErrorCode;
import com.example.seh.utils.SehHandler;
import com.example.seh.utils.WaitHintSingleActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Exam2Fragment extends Fragment implements View.OnClickListener{
    private static final int TAG_TOPICTYPE_ID = 10000;
    private static final int TAG_SEQUENCE_ID = 10001;
    private static final int TAG_VERSION_ID = 10002;

    /**
     * Grid rows built in onCreateView, each holding an "ico" drawable id and a "name" label for
     * the SimpleAdapter.
     */
    private List<Map<String, Object>> data_list = null;
    /**
     * One map per PracticeInfo entry of the latest reply, in reply order; the fixed dialog rows
     * and the index overload of GotoTopicActivity both read it by position.
     */
    private List<Map<String, Object>> listPractice = null;
    /**
     * TopicActivity(int) only proceeds while this is non-null and sets it back to null after
     * cancelling, so one dialog launches at most one activity.
     */
    private AlertDialog examTypeDialog = null;
    // 考试进度对话框
    private AlertDialog practiceInfoDialog = null;
    /**
     * Row container inside practiceInfoDialog, kept so LoadPracticeData can reuse rows from an
     * earlier call while the dialog object still exists.
     */
    private LinearLayout viewPracticeContent = null;
    private HintAlertDialog hintDialog = null;
    /**
     * Row view whose restart control was tapped in the tag-based layouts; the confirmation
     * callbacks check it before nPracticeaIndex, and it is cleared once navigation succeeds.
     */
    private View viewPracticea = null;
    /**
     * Position in listPractice of the row chosen through onClick; -1 means no row is selected.
     */
    private int nPracticeaIndex = -1;
    private Activity activity = null;
    // 2-顺序练习, 3-随机练习, 7-未做题, 9-我的笔记, 10-分析试题, 12-倒序练习
    private int nModel = -1;

    /**
     * Grid order; onItemClick switches on the drawable id at the tapped position, not on the
     * position, so reordering this array moves entries without touching the switch.
     */
    private int[] icon = { R.mipmap.btn_lianxi_sx2, R.mipmap.btn_lianxi_sx3,
            R.mipmap.btn_lianxi_sj, R.mipmap.btn_lianxi_zj, R.mipmap.btn_moni2, R.mipmap.btn_lianxi_notanswered,
            R.mipmap.btn_lianxi_day_practice, R.mipmap.btn_lianxi_note, R.mipmap.btn_lianxi_analyse,
            R.mipmap.btn_lianxi_search, R.mipmap.ico_fav3,R.mipmap.ico_error3,
            R.mipmap.btn_lianxi_book, R.mipmap.ico_record3};

    /**
     * Labels are paired with icon by index in onCreateView, and only the first icon.length of them
     * are used.
     */
    private String[] iconName = { "顺序练习", "倒序练习", "随机练习",
            "章节练习", "模拟考试", "未做题", "每日一练", "我的笔记",
            "分析试题", "搜索试题", "我的收藏", "我的错题",
            "软考资料", "考试记录", "统计分析", "软考资讯"
    };

    /**
     * Leaves activity null, so GetActivity falls back to the attached host.
     */
    public Exam2Fragment() {
        activity = null;
    }

    /**
     * Stores the host up front so GetActivity can return it even before the fragment is attached.
     */
    public Exam2Fragment(Activity activity) {
        this.activity = activity;
    }

    /**
     * Caches the first non-null host; it returns null while nothing was passed in and the fragment
     * is detached.
     */
    private Activity GetActivity() {
        if(activity != null)
            return activity;
        activity = this.getActivity();
        return activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if(activity == null)
            activity = getActivity();

        View view = inflater.inflate(R.layout.page_main_exam2, container, false);

        // AppData is cast from the Application object; g_strExamInationTime is the exam date text
        // that is shown and also parsed below.
        AppData appData = ((AppData) activity.getApplication());
        // 考试剩余时间
        TextView textView = view.findViewById(R.id.exam_time);
        textView.setText("考试啦 剩余\n" + appData.g_strExamInationTime);

        // 统计剩余天数
        textView = view.findViewById(R.id.overplus_days);
        // Appending the end of the day makes the date parseable with the full pattern and counts
        // the exam day itself; a negative result (exam already past) is shown as 0.
        int nDays = CommonBase.CalcDays(appData.g_strExamInationTime + " 23:59:59",
                "yyyy年MM月dd日 HH:mm:ss");
        if(nDays < 0)
            nDays = 0;
        textView.setText(nDays + "");

        GridView gridview = view.findViewById(R.id.exam_grid);

        data_list = new ArrayList<Map<String, Object>>();
        listPractice = new ArrayList<Map<String, Object>>();

        // One map per icon; with the adapter below, "name" binds to item_name and "ico" to
        // item_ico.
        for(int i = 0; i < icon.length; i++){
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("ico", icon[i]);
            map.put("name", iconName[i]);
            data_list.add(map);
        }
        SimpleAdapter sim_adapter = new SimpleAdapter(activity, data_list,
                R.layout.layout_main_exam_grid_item,
                new String[]{"name", "ico"},
                new int[]{R.id.item_name, R.id.item_ico});
        //配置适配器
        gridview.setAdapter(sim_adapter);
        // The listener resolves the tapped entry through icon[position], so the grid and the
        // switch stay in step as long as the adapter list is built from icon.
        gridview.setOnItemClickListener(getListItemClick());

        return view;
    }

    // 同步用户做题记录
    private void SyncUserAnswerInfo()
    {
        // With no pending local records, no dialog is shown and nothing is sent.
        String strSyncInfo = SEHSQLiteOpenHelper.getInstance(GetActivity()).GetSyncPracticeInfo();
        if(strSyncInfo == null || strSyncInfo.isEmpty())
            return;
        WaitHintSingleActivity.initLoginingDlg(GetActivity(), GetActivity().getString(R.string.syncing));
        WaitHintSingleActivity.showLoginingDlg();
        // The payload is gzip-compressed; the reply arrives in mHandler as
        // MSG_Resp_SyncUserAnswerInfo, which closes the wait dialog opened just above.
        TCPClient.getInstance().addMsgToSendList(MsgDefine.MSG_Req_SyncUserAnswerInfo,
                CommonBase.compressForGzip(strSyncInfo), mHandler);
    }

    private AdapterView.OnItemClickListener getListItemClick() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores out-of-range positions and a missing host, since every branch needs a
                // Context for its Intent.
                if(position < 0 || position >= icon.length || GetActivity() == null)
                    return;
                switch (icon[position]) {
                    // 模拟考试
                    case R.mipmap.btn_moni2:
                        Intent intent = new Intent(GetActivity(), ExamImitateExActivity.class);
                        startActivity(intent);
                        break;
                    // 分析试题
                    case R.mipmap.btn_lianxi_analyse:
                        // nModel must be set before the request, because the reply handler and the
                        // later intent both read it; here, modes 9 and 10 hide restart buttons and
                        // change the hint shown for rows with no answers.
                        nModel = 10;
                        GetPracticeInfo(nModel);
                        break;
                    // 本章练习(顺序练习)
                    case R.mipmap.btn_lianxi_sx2:
                        nModel = 2;
                        GetPracticeInfo(nModel);
                        break;
                    // 本章练习(倒序练习)
                    case R.mipmap.btn_lianxi_sx3:
                        nModel = 12;
                        GetPracticeInfo(nModel);
                        break;
                    // 本章练习(随机练习)
                    case R.mipmap.btn_lianxi_sj:
                        nModel = 3;
                        GetPracticeInfo(nModel);
                        break;
                    // 搜索试题
                    case R.mipmap.btn_lianxi_search:
                        Intent intentSearch = new Intent(GetActivity(), SearchTopicActivity.class);
                        startActivity(intentSearch);
                        break;
                    // 未做题
                    case R.mipmap.btn_lianxi_notanswered:
                        nModel = 7;
                        GetPracticeInfo(nModel);
                        break;
                    // 章节练习
                    case R.mipmap.btn_lianxi_zj:
                        Intent intentChapter = new Intent(GetActivity(), ChapterActivity.class);
                        // ChapterActivity receives model 0 here, 1 for favourites and 2 for wrong
                        // answers below.
                        intentChapter.putExtra("model", 0);
                        startActivity(intentChapter);
                        break;
                    // 软考资讯
                    case R.mipmap.btn_lianxi_information:
                        Intent intentInformation = new Intent(GetActivity(), WebActivity.class);
                        intentInformation.putExtra("title", "软考资讯");
                        intentInformation.putExtra("WebViewClient", false);
                        intentInformation.putExtra("url", "http://www.softexam.example:1430/information/index.html");
                        startActivity(intentInformation);
                        break;
                    // 我的笔记
                    case R.mipmap.btn_lianxi_note:
                    {
                        nModel = 9;
                        GetPracticeInfo(nModel);
                    }
                    break;
                    // 我的收藏
                    case R.mipmap.ico_fav3:
                        Intent intentCollect = new Intent(GetActivity(), ChapterActivity.class);
                        intentCollect.putExtra("model", 1);
                        startActivity(intentCollect);
                        break;
                    // 我的错题
                    case R.mipmap.ico_error3:
                        Intent intentErrorTopic = new Intent(GetActivity(), ChapterActivity.class);
                        intentErrorTopic.putExtra("model", 2);
                        startActivity(intentErrorTopic);
                        break;
                    // 考试记录
                    case R.mipmap.ico_record3:
                        Intent intentExamRecord = new Intent(GetActivity(), ExamRecordActivity.class);
                        startActivity(intentExamRecord);
                        break;
                    // 软考资料
                    case R.mipmap.btn_lianxi_book:
                        Intent intentBook = new Intent(GetActivity(), BookListActivity.class);
                        startActivity(intentBook);
                        break;
                    case R.mipmap.btn_lianxi_day_practice:
                        Intent intentDayPractice = new Intent(GetActivity(), DayPracticeActivity.class);
                        startActivity(intentDayPractice);
                    default:break;
                }
            }
        };
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the return from TopicActivity, so records written there
        // are uploaded without waiting for a restart.
        SyncUserAnswerInfo();
    }

    // 获取练习信息(model 对应页面的model id)
    private void GetPracticeInfo(int model)
    {
        // This wait dialog is closed by the MSG_Resp_GetPracticeInfo branch of mHandler, whether
        // the request succeeded or failed.
        WaitHintSingleActivity.initLoginingDlg(GetActivity(), "正在获取练习信息……");
        WaitHintSingleActivity.showLoginingDlg();
        // For example, model 2 gives <GetPracticeInfo model="2" chapter="0" />; chapter 0 is sent
        // for every grid entry.
        String strContent = "<GetPracticeInfo model=\"" + model + "\" chapter=\"0\" />";
        TCPClient.getInstance().addXMLMsgToSendList(MsgDefine.MSG_Req_GetPracticeInfo, strContent, mHandler);

    }

    /**
     * Builds a new dialog with the activity_exam_progress layout and adds one tagged row per JSON
     * entry through ShowPracticeViewInfo; a parse error is only printed, leaving the dialog open
     * with the rows added so far.
     */
    private void ShowPracticeInfo(String strPracticeInfo)
    {
        if(strPracticeInfo == null || strPracticeInfo.isEmpty())
            return;

        practiceInfoDialog = new AlertDialog.Builder(GetActivity()).create();
        practiceInfoDialog.show();
        // 窗口内容在show之后设置
        Window window = practiceInfoDialog.getWindow();
        window.setContentView(R.layout.activity_exam_progress);
        LinearLayout linearLayout = window.findViewById(R.id.tv_dialog_content);
        LayoutInflater inflater = LayoutInflater.from(GetActivity());
        try {
            JSONObject jsonObject = new JSONObject(strPracticeInfo);
            JSONArray jsonArray = jsonObject.getJSONArray("PracticeInfo");
            ShowPracticeViewInfo(jsonArray, linearLayout, inflater);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the reply string into listPractice and then draws it; the string is parsed as JSON
     * with a PracticeInfo array.
     */
    private void ShowPracticeInfo2(String strPracticeInfo)
    {
        if(strPracticeInfo == null || strPracticeInfo.isEmpty())
            return;

        try {

            JSONObject jsonObject = new JSONObject(strPracticeInfo);
            JSONArray jsonArray = jsonObject.getJSONArray("PracticeInfo");

            // Clearing first makes each reply replace the previous list instead of adding to it.
            listPractice.clear();
            for(int i = 0; i < jsonArray.length(); i++) {
                JSONObject info = jsonArray.getJSONObject(i);
                Map<String, Object> map = new HashMap<>();
                map.put("AnswerCorrectCount", info.getInt("AnswerCorrectCount"));
                map.put("TopicTypeName", info.getString("TopicTypeName"));
                map.put("AnswerCount", info.getInt("AnswerCount"));
                map.put("TotalCount", info.getInt("TotalCount"));
                map.put("TopicType", info.getInt("TopicType"));
                map.put("Sequence", info.getInt("Sequence"));
                // Every entry must carry all seven fields; a missing one throws JSONException,
                // ends the loop and keeps only the entries before it, and LoadPracticeData still
                // runs afterwards.
                map.put("Version", info.getInt("Version"));
                listPractice.add(map);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        LoadPracticeData();
    }

    /**
     * Fills three fixed row slots identified by exam2_Practice_item1..3. It reuses rows left from
     * an earlier call, inflates the missing ones and removes the extra ones. For example, a first
     * reply with three entries creates three rows; a later reply with two entries keeps rows 1 and
     * 2 and removes row 3.
     */
    private void LoadPracticeData()
    {
        final int[] practicea_item = {R.id.exam2_Practice_item1, R.id.exam2_Practice_item2, R.id.exam2_Practice_item3};

        LayoutInflater inflater = LayoutInflater.from(GetActivity());

        // The first call creates the dialog and caches the container; later calls just show the
        // existing dialog and its rows.
        if(practiceInfoDialog == null) {
            practiceInfoDialog = new AlertDialog.Builder(GetActivity()).create();
            practiceInfoDialog.show();
            // 窗口内容在show之后设置
            Window window = practiceInfoDialog.getWindow();
            window.setContentView(R.layout.activity_exam_progress2);
            viewPracticeContent = window.findViewById(R.id.tv_dialog_content);
        }
        else
            practiceInfoDialog.show();

        ConstraintLayout constraintLayout = null;
        View viewLast = null;
        for(int i = 0; i < 3; i++) {
            ConstraintLayout constraintLayoutTemp =
                    viewPracticeContent.findViewById(practicea_item[i]);
            // Slots past the data are removed; the row drawn just before becomes the last one, so
            // its bottom line is remembered for hiding after the loop.
            if(i >= listPractice.size()) {
                if(constraintLayoutTemp != null) {
                    if(constraintLayout != null) {
                        viewLast = constraintLayout.findViewById(R.id.bottom_line);
                        constraintLayout = null;
                    }
                    viewPracticeContent.removeView(constraintLayoutTemp);
                }
                continue;
            }

            // A new row is appended, so the previous row is no longer last and its bottom line is
            // made visible.
            if(constraintLayoutTemp == null) {
                if(constraintLayout != null) {
                    viewLast = constraintLayout.findViewById(R.id.bottom_line);
                    viewLast.setVisibility(View.VISIBLE);
                }
                constraintLayout = (ConstraintLayout) inflater.inflate(R.layout.layout_exam_progress_item2, null);
                // The slot id lets later calls find this row with findViewById and lets onClick
                // route by id; the tag i is the row's position in listPractice.
                constraintLayout.setId(practicea_item[i]);
                viewPracticeContent.addView(constraintLayout);
                constraintLayout.setTag(i);
                constraintLayout.setOnClickListener(this);
                TextView textView = constraintLayout.findViewById(R.id.practice_afresh);
                textView.setTag(i);
                textView.setOnClickListener(this);
                viewLast = constraintLayout.findViewById(R.id.bottom_line);
            }
            else
                constraintLayout = constraintLayoutTemp;

            // Counts are stored as Integer objects in the maps and read back through toString.
            int nPracticeCount = Integer.parseInt(listPractice.get(i).get("AnswerCount").toString());
            int nTotalCount = Integer.parseInt(listPractice.get(i).get("TotalCount").toString());
            int nCorrectCount = Integer.parseInt(listPractice.get(i).get("AnswerCorrectCount").toString());

            // 获取正确率
            float fAccuracy;

            // The restart button and its separator appear only outside modes 9 and 10 and only
            // after at least one answer, so an untouched topic type offers just "start".
            if(nModel != 9 && nModel != 10
                    && nPracticeCount > 0) {

                TextView textView = constraintLayout.findViewById(R.id.practice_afresh);
                textView.setVisibility(View.VISIBLE);
                constraintLayout.findViewById(R.id.practice_line).setVisibility(View.VISIBLE);
            }
            else {
                TextView textView = constraintLayout.findViewById(R.id.practice_afresh);
                textView.setVisibility(View.GONE);
                constraintLayout.findViewById(R.id.practice_line).setVisibility(View.GONE);
            }

            // Answered share in percent; for example, 3 of 400 gives 0.75 and precision 1, while
            // 50 of 400 gives 12.5 and precision 0.
            float fProgress = (float)(nPracticeCount * 100.0 / nTotalCount);
            CircleProgress circleProgress = constraintLayout.findViewById(R.id.circle_progress);
            circleProgress.setPrecision(fProgress < 1.0 ? 1 : 0);
            circleProgress.setValue(fProgress);

            TextView textView = constraintLayout.findViewById(R.id.practiceinfo_topic_type);
            textView.setText(listPractice.get(i).get("TopicTypeName").toString());

            textView = constraintLayout.findViewById(R.id.topic_total_count);
            textView.setText(String.valueOf(nTotalCount));
            textView = constraintLayout.findViewById(R.id.topic_answer_correct);
            textView.setText(String.valueOf(nCorrectCount));
            textView = constraintLayout.findViewById(R.id.topic_answer_wrong);
            // Wrong answers are derived as answered minus correct; for example, 60 answered and 45
            // correct shows 15.
            textView.setText(String.valueOf(nPracticeCount - nCorrectCount));

            // With no answers the accuracy is fixed at 0.00% and the button reads "开始练习";
            // otherwise it reads "继续练习".
            if(nPracticeCount <= 0) {
                textView = constraintLayout.findViewById(R.id.topic_accuracy);
                textView.setText("0.00%");
                textView = constraintLayout.findViewById(R.id.practice_continue);
                textView.setText("开始练习");
            }
            else {
                if(nPracticeCount > 0)
                    fAccuracy = (float)(nCorrectCount * 100.0) / nPracticeCount;
                else
                    fAccuracy = 0;
                textView = constraintLayout.findViewById(R.id.topic_accuracy);
                // For example, 45 correct of 60 answered gives 75.0, shown as "75.00%".
                textView.setText(String.format("%.2f%%", fAccuracy));
                textView = constraintLayout.findViewById(R.id.practice_continue);
                textView.setText("继续练习");
            }
        }
        // Hides the divider under whichever row ended up last, whether that row was kept, newly
        // inflated or followed by a removed slot.
        if(viewLast != null)
            viewLast.setVisibility(View.GONE);
    }

    /**
     * Each row carries the topic type, sequence, version and answer count as keyed tags, which
     * GotoTopicActivity(View, boolean) reads back when the row is clicked. A row click continues
     * at once, and the restart control opens a confirmation.
     */
    private void ShowPracticeViewInfo(JSONArray jsonArray, LinearLayout linearLayout, LayoutInflater inflater)
            throws JSONException
    {
        for(int i = 0; i < jsonArray.length(); i++) {
            JSONObject info = jsonArray.getJSONObject(i);
            int nPracticeCount = info.getInt("AnswerCount");
            int nTotalCount = info.getInt("TotalCount");

            LinearLayout linearLayoutLayer = (LinearLayout)inflater.inflate(R.layout.layout_exam_progress_item, null);

            View view = linearLayoutLayer.findViewById(R.id.practicea_parent);
            view.setTag(R.id.exam2_topictype_id, info.getInt("TopicType"));
            view.setTag(R.id.exam2_sequence_id, info.getInt("Sequence"));
            view.setTag(R.id.exam2_version_id, info.getInt("Version"));
            view.setTag(R.id.exam2_answercount_id, nPracticeCount);

            view.setOnClickListener(getPracticeaContinue());

            CircleProgress circleProgress = linearLayoutLayer.findViewById(R.id.circle_progress);

            float fProgress = (float)(nPracticeCount * 100.0 / nTotalCount);
            // Precision is only changed for values under 1; otherwise CircleProgress keeps
            // whatever precision it already has.
            if(fProgress < 1.0)
                circleProgress.setPrecision(1);
            circleProgress.setValue(fProgress);
            TextView textView = linearLayoutLayer.findViewById(R.id.practiceinfo_topic_type);
            textView.setText(info.getString("TopicTypeName"));

            textView = linearLayoutLayer.findViewById(R.id.practiceinfo_detailed);
            // For example, "共400题 | 已练习3题"; in modes 9 and 10 the text says "已分析" instead and the
            // restart control is hidden.
            String sDetail = "共" + nTotalCount + "题 | ";
            View viewFresh = linearLayoutLayer.findViewById(R.id.practiceafresh);
            if(nModel == 9 || nModel == 10) {
                sDetail += "已分析" + nPracticeCount + "题";
                viewFresh.setVisibility(View.GONE);
            }
            else {
                sDetail += "已练习" + nPracticeCount + "题";
                viewFresh.setOnClickListener(getPracticeaFresh());
            }

            textView.setText(sDetail);
            linearLayout.addView(linearLayoutLayer);
        }
    }

    /**
     * Same tagging and listeners as ShowPracticeViewInfo, but with the ConstraintLayout row
     * layout; the last row's bottom line is hidden after the loop.
     */
    private void ShowPracticeViewInfo2(JSONArray jsonArray, LinearLayout linearLayout, LayoutInflater inflater)
            throws JSONException
    {
        View viewLine = null;
        for(int i = 0; i < jsonArray.length(); i++) {
            JSONObject info = jsonArray.getJSONObject(i);
            int nPracticeCount = info.getInt("AnswerCount");
            int nTotalCount = info.getInt("TotalCount");

            ConstraintLayout constraintLayout = (ConstraintLayout)inflater.inflate(R.layout.layout_exam_progress_item2, null);

            constraintLayout.setTag(R.id.exam2_topictype_id, info.getInt("TopicType"));
            constraintLayout.setTag(R.id.exam2_sequence_id, info.getInt("Sequence"));
            constraintLayout.setTag(R.id.exam2_version_id, info.getInt("Version"));
            constraintLayout.setTag(R.id.exam2_answercount_id, nPracticeCount);

            constraintLayout.setOnClickListener(getPracticeaContinue());

            // Overwritten on each pass, so after the loop it holds only the last row's line.
            viewLine = constraintLayout.findViewById(R.id.bottom_line);

            CircleProgress circleProgress = constraintLayout.findViewById(R.id.circle_progress);

            float fProgress = (float)(nPracticeCount * 100.0 / nTotalCount);
            if(fProgress < 1.0)
                circleProgress.setPrecision(1);
            circleProgress.setValue(fProgress);
            TextView textView = constraintLayout.findViewById(R.id.practiceinfo_topic_type);
            textView.setText(info.getString("TopicTypeName"));

            textView = constraintLayout.findViewById(R.id.topic_total_count);
            textView.setText(String.valueOf(nTotalCount));

            if(nModel == 9 || nModel == 10) {
                constraintLayout.findViewById(R.id.practice_line).setVisibility(View.GONE);
                ((TextView) constraintLayout.findViewById(R.id.practiceafresh)).setVisibility(View.GONE);
            }
            else {
                textView = constraintLayout.findViewById(R.id.practiceafresh);
                textView.setOnClickListener(getPracticeaFresh());
            }

            linearLayout.addView(constraintLayout);
        }
        if(viewLine != null)
            viewLine.setVisibility(View.GONE);
    }

    /**
     * The click target itself must carry the four tags, since it is passed directly to
     * GotoTopicActivity.
     */
    private View.OnClickListener getPracticeaContinue() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GotoTopicActivity(view, true);
            }
        };
    }

    private View.OnClickListener getPracticeaFresh() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tags sit on the row, so the restart control's parent is stored for the
                // confirmation callbacks; a missing parent or a finishing host aborts.
                View viewParent = (View)view.getParent();
                if(viewParent == null || GetActivity().isFinishing())
                    return;

                viewPracticea = viewParent;

                hintDialog = new HintAlertDialog();
                hintDialog.SetCallback(getHintCallback());
                // The OK button is labelled "继续练习" and the cancel button "重新练习"; getHintCallback
                // maps OK to bContinue true and cancel to false.
                hintDialog.Create(GetActivity(), "确认",
                        "        重新练习会清除相关记录且不可恢复, 您确定重新练习吗？");
                hintDialog.SetOkButtonText("继续练习");
                hintDialog.SetCancelButtonText("重新练习");
            }
        };
    }

    /**
     * Both buttons use the same selection order: the tagged row view first, then the listPractice
     * index, and nothing happens if neither is set.
     */
    private HintAlertDialogCallback getHintCallback() {
        return new HintAlertDialogCallback() {   // 重写OnOkClick 方法
            @Override
            public void OnOkClick() {
                if(viewPracticea != null) {
                    GotoTopicActivity(viewPracticea, true);
                }
                else if(nPracticeaIndex >= 0) {
                    GotoTopicActivity(nPracticeaIndex, true);
                }
            }

            @Override
            public boolean OnAddContentView(LinearLayout llMain) {
                return false;
            }

            @Override
            public void OnDismissListener() {
            }

            @Override
            public void OnCancelClick() {
                if(viewPracticea != null) {
                    GotoTopicActivity(viewPracticea, false);
                }
                else if(nPracticeaIndex >= 0) {
                    GotoTopicActivity(nPracticeaIndex, false);
                }
            }
        };
    }

    /**
     * Reads back the four tags set by the row builders, so the view must be one of those tagged
     * rows.
     */
    private boolean GotoTopicActivity(View view, boolean bContinue) {
        if(view == null)
            return false;

        return GotoTopicActivity(
                Integer.parseInt(view.getTag(R.id.exam2_topictype_id).toString()),
                Integer.parseInt(view.getTag(R.id.exam2_sequence_id).toString()),
                Integer.parseInt(view.getTag(R.id.exam2_version_id).toString()),
                Integer.parseInt(view.getTag(R.id.exam2_answercount_id).toString()),
                bContinue
        );
    }

    /**
     * Returns false for an index outside listPractice, including -1 when nothing is selected.
     */
    private boolean GotoTopicActivity(int index, boolean bContinue) {
        if(index < 0 || index >= listPractice.size())
            return false;

        return GotoTopicActivity(
                Integer.parseInt(listPractice.get(index).get("TopicType").toString()),
                Integer.parseInt(listPractice.get(index).get("Sequence").toString()),
                Integer.parseInt(listPractice.get(index).get("Version").toString()),
                Integer.parseInt(listPractice.get(index).get("AnswerCount").toString()),
                bContinue
        );
    }

    /**
     * Ends every navigation attempt: it closes the progress dialog and builds the TopicActivity
     * intent from the chosen row's values.
     */
    private boolean GotoTopicActivity(int topicType, int sequence, int version, int nAnswerCount, boolean bContinue) {
        // The dialog is dropped before any check, so the next reply builds a fresh one through
        // LoadPracticeData.
        if(practiceInfoDialog != null) {
            practiceInfoDialog.cancel();
            practiceInfoDialog = null;
        }

        if(getActivity() == null)
            return false;

        // In notes and analysis modes a row with no answers does not navigate; the user is offered
        // sequential practice instead through getAnalyseDialogCB.
        if((nModel == 9 || nModel == 10)
                        && nAnswerCount <= 0) {
            HintAlertDialog.ShowHint(GetActivity(),
                    "提示", "还没有发表过分析, 快去练习中发表你的高见吧!",
                    getAnalyseDialogCB(), "顺序练习", "退出", false);
            return false;
        }

        // The selection is cleared only on a successful launch, so the analysis prompt above can
        // still reuse it.
        viewPracticea = null;
        nPracticeaIndex = -1;
        Intent intent = new Intent(GetActivity(), TopicActivity.class);
        intent.putExtra("model", nModel);
        intent.putExtra("topictype", topicType);
        intent.putExtra("practiceinfo", true);
        intent.putExtra("sequence", sequence);
        intent.putExtra("version", version);
        // true resumes the existing progress, false is the restart choice from the confirmation
        // dialog.
        intent.putExtra("continue", bContinue);    // 是否继续练习
        intent.putExtra("from", "GoToTopic");
        startActivity(intent);
        return true;
    }

    /**
     * OK switches nModel to 2 (sequential practice) and retries the same row; the answer-count
     * check only applies to modes 9 and 10, so that retry can proceed. Dismissing the dialog
     * clears the selection.
     */
    private HintAlertDialogCallback getAnalyseDialogCB() {
        return new HintAlertDialogCallback() {   // 重写OnOkClick 方法
            @Override
            public void OnOkClick() {
                nModel = 2;
                if(viewPracticea != null) {
                    GotoTopicActivity(viewPracticea, true);
                }
                else {
                    GotoTopicActivity(nPracticeaIndex, true);
                }
            }

            @Override
            public boolean OnAddContentView(LinearLayout llMain) {
                return false;
            }

            @Override
            public void OnDismissListener() {
                viewPracticea = null;
                nPracticeaIndex = -1;
            }

            @Override
            public void OnCancelClick() {
            }
        };
    }


    /**
     * The window content is set only after show(); a subject name containing "高级" gets three exam
     * types (3, 4, 5), and any other subject gets two (1 and 2). Each type is wired to its own
     * click handler.
     */
    private void SubjectTypeDialog(){
        examTypeDialog = new AlertDialog.Builder(GetActivity()).create();
        examTypeDialog.show();
        // 窗口内容在show之后设置
        Window window = examTypeDialog.getWindow();
        window.setContentView(R.layout.activity_exam_type);

        // 如果是高级考试
        AppData appData = ((AppData)GetActivity().getApplication());
        if(appData.g_strSubjectName != null && appData.g_strSubjectName.contains("高级")) {
            View v = window.findViewById(R.id.exam_type_1);
            TextView textView = v.findViewById(R.id.item_1);
            textView.setText("综合知识(上午)");
            textView.setOnClickListener(getSynthesisLoreClick());

            v = window.findViewById(R.id.exam_type_2);
            textView = v.findViewById(R.id.item_1);
            textView.setText("案例(下午)");
            textView.setOnClickListener(getExampleClick());

            v = window.findViewById(R.id.exam_type_3);
            // The third slot is made visible only on this branch.
            v.setVisibility(View.VISIBLE);
            textView = v.findViewById(R.id.item_1);
            textView.setText("论文(下午)");
            textView.setOnClickListener(getTreatiseClick());
        }
        else {
            View v = window.findViewById(R.id.exam_type_1);
            TextView textView = v.findViewById(R.id.item_1);
            textView.setText("基础知识(上午)");
            textView.setOnClickListener(getBasicLoreItemClick());

            v = window.findViewById(R.id.exam_type_2);
            textView = v.findViewById(R.id.item_1);
            textView.setText("应用技术(下午)");
            textView.setOnClickListener(getApplySkillItemClick());
        }
    }

    private View.OnClickListener getBasicLoreItemClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TopicActivity(1);
            }
        };
    }

    private View.OnClickListener getApplySkillItemClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TopicActivity(2);
            }
        };
    }

    private View.OnClickListener getSynthesisLoreClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TopicActivity(3);
            }
        };
    }

    private View.OnClickListener getExampleClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TopicActivity(4);
            }
        };
    }

    private View.OnClickListener getTreatiseClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TopicActivity(5);
            }
        };
    }

    /**
     * Runs only while examTypeDialog is still open, and cancels it before starting TopicActivity
     * with the current nModel, the chosen topic type and "from" set to "topic".
     */
    private void TopicActivity(int topictype)
    {
        if(examTypeDialog == null)
            return;
        examTypeDialog.cancel();
        examTypeDialog = null;

        if(GetActivity() == null)
            return;
        Intent intent = new Intent(GetActivity(), TopicActivity.class);
        intent.putExtra("model", nModel);
        intent.putExtra("topictype", topictype);
        intent.putExtra("from", "topic");
        startActivity(intent);
    }

    /**
     * Opens WebActivity with the same title, WebViewClient flag and address as the grid's
     * information entry.
     */
    private void ShowInformation(){
        Intent intent = new Intent(GetActivity(), WebActivity.class);
        intent.putExtra("title", "软考资讯");
        intent.putExtra("WebViewClient", false);
        intent.putExtra("url", "http://www.softexam.example:1430/information/index.html");
        startActivity(intent);
    }


    /**
     * Sends a generic VIEW intent for the parsed address; startActivity throws
     * ActivityNotFoundException when no installed app handles it.
     */
    protected void LoadWeb(String mUrl){
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(mUrl);
        intent.setData(content_url);
        startActivity(intent);
    }

    // 响应从TCP收到的消息
    private Handler mHandler = new SehHandler(){
        @Override
        public void handleMessage(Message msg)
        {
            // Both reply branches close the shared wait dialog first; a non-zero arg1 is the error
            // code, which ErrorCode turns into text.
            switch(msg.what) {

                // 练习信息应答
                case MsgDefine.MSG_Resp_GetPracticeInfo: {
                    WaitHintSingleActivity.closeLoginingDlg();
                    if (msg.arg1 != 0) {
                        Toast.makeText(GetActivity(), "获取练习信息失败(" + ErrorCode.GetErrorCodeStr(msg.arg1) + ")", Toast.LENGTH_SHORT).show();
                    } else {
                        Bundle bundle = msg.getData();
                        String xml = bundle.getString("xml");
                        // The reply text is stored in the Bundle under the key "xml" and is handed
                        // to the JSON parser.
                        ShowPracticeInfo2(xml); // 显示练习内容
                    }
                }
                break;

                // 同步做题记录应答
                case MsgDefine.MSG_Resp_SyncUserAnswerInfo: {
                    WaitHintSingleActivity.closeLoginingDlg();
                    if (msg.arg1 == 0) {
                        // SyncPracticeInfoFinish is called only on a zero arg1; on failure no
                        // local record is changed.
                        SEHSQLiteOpenHelper.getInstance(Exam2Fragment.this.getActivity()).SyncPracticeInfoFinish();
                    }
                }
                break;
                default:
                    // Any other message goes to SehHandler's shared handling with the current host
                    // as context.
                    super.handleMessage(GetActivity(), msg);
                    break;
            }
        }
    };

    /**
     * Handles clicks from the fixed-slot rows built by LoadPracticeData, where the plain tag holds
     * the row's listPractice position.
     */
    @Override
    public void onClick(View view) {
        switch(view.getId()) {

            case R.id.exam2_Practice_item1:
            case R.id.exam2_Practice_item2:
            case R.id.exam2_Practice_item3: {
                nPracticeaIndex = Integer.parseInt(view.getTag().toString());
                // A row click continues immediately, with no confirmation.
                GotoTopicActivity(nPracticeaIndex, true);
            }
            break;

            case R.id.practice_afresh: {
                // The position is stored first so the confirmation callbacks can fall back to it
                // through the index overload.
                nPracticeaIndex = Integer.parseInt(view.getTag().toString());

                hintDialog = new HintAlertDialog();
                hintDialog.SetCallback(getHintCallback());
                hintDialog.Create(GetActivity(), "确认",
                        "        重新练习会清除相关记录且不可恢复, 您确定重新练习吗？");
                hintDialog.SetOkButtonText("继续练习");
                hintDialog.SetCancelButtonText("重新练习");
            }
            break;
        }
    }
}
