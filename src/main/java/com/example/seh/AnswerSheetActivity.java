/*
 * Shows an answer sheet: a grid of numbered buttons, one per topic, coloured by whether each topic
 * was answered and, when enabled, whether the answer is wrong. Rows are built lazily inside a
 * RelativeLayout held by a BorderScrollView. onCreate loads rows starting two rows above the
 * current topic. Border callbacks then post MSG_Refurbish to mHandler, which grows the loaded row
 * range down or up through ShowAnswerSheet. Rows are chained with BELOW rules, tracked by
 * nAnswerDownID at the bottom and mAnswerUPLayout at the top. Tapping a button finishes with that
 * topic's number as the result.
 */
package com.example.seh;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.seh.common.CommonBase;
import com.example.seh.entity.TopicOptData;
import com.example.seh.net.MsgDefine;
import com.example.seh.utils.ConfigLocal;
import com.example.seh.utils.SehHandler;
import com.example.seh.widget.BorderScrollView;

public class AnswerSheetActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Entries are cast to TopicOptData and indexed by topic number minus one; only the first
     * nTopicCount entries are read.
     */
    public Parcelable [] listTopicOpt = null; // 试题列表
    private int nTopicCount; // 试题数量
    private boolean bShowAnswerWrong; // 是否显示答案正确性（橙色或绿色）

    private AnswerSheetActivity context;
    private RelativeLayout layoutParent;
    /**
     * Buttons per row, picked from the display width in onCreate.
     */
    private int nAnswerCountX;
    private int nAnswerMargin;
    private int nAnswerHeight;

    /**
     * Rows from nCurTopicCountUPY up to, but not including, nCurTopicCountDownY are on screen;
     * both start equal, so nothing is loaded until the first ShowAnswerSheet call.
     */
    private int nCurTopicCountUPY; // 上方已加载的起始行
    private int nCurTopicCountDownY; // 下方已加载的结束行
    private int nMaxTopicCountY; // 试题行数
    /**
     * Makes ShowAnswerSheet ignore a call made while another load is running.
     */
    private boolean bAddViewing = false; // 加载中
    /**
     * Rows built per load; ShowAnswerSheet keeps it between 13 and 50 based on how long the last
     * load took.
     */
    private int nLoadRow = 13;

    /**
     * View id of the lowest loaded row; downward rows and the bottom refresh text are placed BELOW
     * it, and 0 means no row exists yet.
     */
    private int nAnswerDownID = 0;
    private TextView textRefurbishDown = null;
    private TextView textRefurbishUP = null;
    /**
     * Topmost loaded row; each row added upward is placed above it and takes its place.
     */
    private LinearLayout mAnswerUPLayout = null;
    /**
     * Row that the MSG_SmoothScrollTo handling scrolls to.
     */
    private LinearLayout mAnswerScrollLayout = null;

    private BorderScrollView scrollView;
    /**
     * Number of times the delayed scroll message has been re-posted; capped at 20.
     */
    private int nSendSmoothScrollToMsgCount = 0;
    private int nDisplayWidth;
    private int nDisplayHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_answer_sheet);

        // 边界监测
        scrollView = findViewById(R.id.answer_sheet);
        scrollView.setOnBorderListener(getBorderListener());

        layoutParent = new RelativeLayout(this);
        // -1, -1 are MATCH_PARENT for width and height.
        scrollView.addView(layoutParent, -1, -1);

        Point outSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(outSize);
        nDisplayWidth = outSize.x;
        nDisplayHeight = outSize.y;

        context = this;

        // Reads extras directly, so starting this activity without extras throws here.
        Bundle bundle = getIntent().getExtras();
        nTopicCount = bundle.getInt("TopicCount");
        bShowAnswerWrong = bundle.getBoolean("ShowAnswerWrong");

        listTopicOpt = getIntent().getParcelableArrayExtra("TopicOpt");
        int nTopicPosition = bundle.getInt("TopicPosition");
        boolean bAnswerTest = bundle.getBoolean("SubmitTest");

        ImageView imageView = findViewById(R.id.btn_title_back);
        imageView.setOnClickListener(getBackClick());

        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setTextSize(20 + ConfigLocal.getInstance(this).nFontSizeIncrement);
        tv_title.setText("答题卡");

        // 响应显示
        if (nDisplayWidth >= 1800) {
            nAnswerMargin = 16;
            nAnswerHeight = 120;
            nAnswerCountX = 8;
        }
        else if (nDisplayWidth >= 1400) {
            nAnswerMargin = 16;
            nAnswerHeight = 120;
            nAnswerCountX = 7;
        }
        else if (nDisplayWidth >= 1080) {
            nAnswerMargin = 16;
            nAnswerHeight = 120;
            nAnswerCountX = 6;
        }
        else if (nDisplayWidth >= 720) {
            nAnswerMargin = 8;
            nAnswerHeight = 100;
            nAnswerCountX = 6;
        }
        else {
            nAnswerMargin = 8;
            nAnswerHeight = 60;
            nAnswerCountX = 5;
        }
        // Ceiling division: 100 topics in 6 columns gives (100 + 5) / 6 = 17 rows.
        nMaxTopicCountY = (nTopicCount + nAnswerCountX - 1) / nAnswerCountX;

        // Example: position 40 with 6 columns is row 6, so loading starts at row 4; position 5 is
        // row 0, and max keeps the start at 0.
        int nTopicRowY = nTopicPosition / nAnswerCountX; // 当前试题位置（行）
        nCurTopicCountUPY = nCurTopicCountDownY = Math.max(0, nTopicRowY - 2); // 从当前试题的前两行开始加载

        // The cast assumes the scroll view's parent is a LinearLayout.
        LinearLayout.LayoutParams pl = (LinearLayout.LayoutParams)scrollView.getLayoutParams();
        pl.leftMargin = nAnswerMargin;
        pl.topMargin = nAnswerMargin;
        pl.bottomMargin = nAnswerMargin;
        scrollView.setLayoutParams(pl);

        // 试卷信息
        if (bAnswerTest) ShowMark();
        else if (bShowAnswerWrong) ShowPracticeInfo();

        // 答题卡试题列表
        ShowAnswerSheet(true, true);

    }

    // 边界监测
    private BorderScrollView.OnBorderListener getBorderListener(){
        return new BorderScrollView.OnBorderListener() {
            @Override
            public void onTopUP() {
                // Does nothing until the top refresh text exists, which ShowAnswerSheet creates
                // only while rows remain above, and does nothing once row 0 is loaded.
                if (textRefurbishUP == null) return ;
                if (nCurTopicCountUPY <= 0) return ;

                // 显示上方试题列表（增加）
                Message msg = new Message();
                msg.what = MsgDefine.MSG_Refurbish;
                // arg1 0 means load upward; the load runs when the handler processes the queued
                // message, not inside this callback.
                msg.arg1 =  0;

                mHandler.sendMessage(msg);
                textRefurbishUP.setText("正在加载……");
            }
            @Override
            public void onTop() {

            }

            @Override
            public void onBottomUP() {
                // Stops once the last row is loaded; arg1 1 means load downward.
                if (textRefurbishDown == null) return ;
                if (nCurTopicCountDownY >= nMaxTopicCountY) return ;

                // 显示下方试题列表（刷新）
                Message msg = new Message();
                msg.what = MsgDefine.MSG_Refurbish;
                msg.arg1 =  1;

                mHandler.sendMessage(msg);
                textRefurbishDown.setText("正在加载……");
            }
            @Override
            public void onBottom() {}
        };
    }

    // 做题练习
    private void ShowPracticeInfo() {
        // Counts answered and wrong topics and shows them in the practice header.
        if (listTopicOpt == null || nTopicCount <= 0) return ;

        // 根据布局文件xml获得加载后的页面布局
        LinearLayout answersheet_info = findViewById(R.id.answer_sheet_info);
        answersheet_info.setVisibility(View.VISIBLE);

        View viewUP = LayoutInflater.from(context).inflate(R.layout.layout_answersheet_practice, null);
        answersheet_info.addView(viewUP);

        TextView textView;
        // 试题总数
        textView = viewUP.findViewById(R.id.parent_1);
        textView.setTextSize(16 + ConfigLocal.getInstance(context).nFontSizeIncrement);
        TextView parent_total = viewUP.findViewById(R.id.parent_total);
        parent_total.setTextSize(16 + ConfigLocal.getInstance(context).nFontSizeIncrement);
        textView = viewUP.findViewById(R.id.parent_2);
        textView.setTextSize(16 + ConfigLocal.getInstance(context).nFontSizeIncrement);
        // 做题个数
        TextView parent_answer = viewUP.findViewById(R.id.parent_answer);
        parent_answer.setTextSize(16 + ConfigLocal.getInstance(context).nFontSizeIncrement);
        textView = viewUP.findViewById(R.id.parent_3);
        textView.setTextSize(16 + ConfigLocal.getInstance(context).nFontSizeIncrement);
        // 做错个数
        TextView parent_wrong = viewUP.findViewById(R.id.parent_wrong);
        parent_wrong.setTextSize(16 + ConfigLocal.getInstance(context).nFontSizeIncrement);
        textView = viewUP.findViewById(R.id.parent_4);
        textView.setTextSize(16 + ConfigLocal.getInstance(context).nFontSizeIncrement);

        int nAnswerCount = 0;
        int nWrongCount = 0;

        for (int i = 0; i < nTopicCount; i++) {
            TopicOptData optData = (TopicOptData) listTopicOpt[i];
            // Topics with no answer object, or a null or empty answer, are not counted; a wrong
            // answer counts both as answered and as wrong.
            if (optData == null || optData.strUserAnswer == null || optData.strUserAnswer.isEmpty()) continue;

            if (optData.CheckUserAnswer() == TopicOptData.USERANSWER_WRONG) {
                nWrongCount++;
            }
            nAnswerCount++;
        }

        parent_total.setText(String.valueOf(nTopicCount));
        parent_answer.setText(String.valueOf(nAnswerCount));
        parent_wrong.setText(String.valueOf(nWrongCount));
    }

    // 测试
    private void ShowMark() {
        // Returns before inflating when the full mark is 0 or missing, so the header stays hidden.
        Bundle bundle = getIntent().getExtras();
        int nFullMark = bundle.getInt("fullmark");
        // 考试用时
        int nExamTime = bundle.getInt("usedtime");
        int nPassMark = bundle.getInt("passmark");
        int nMark = bundle.getInt("mark");
        int nExamAttr = bundle.getInt("attribute");

        if (nFullMark <= 0) return ;

        // 根据布局文件xml获得加载后的页面布局
        LinearLayout answersheet_info = findViewById(R.id.answer_sheet_info);
        answersheet_info.setVisibility(View.VISIBLE);

        View viewUP = LayoutInflater.from(context).inflate(R.layout.layout_answersheet_exam, null);
        answersheet_info.addView(viewUP);

        TextView textView;
        textView = viewUP.findViewById(R.id.mark_hint);
        textView.setTextSize(16 + ConfigLocal.getInstance(context).nFontSizeIncrement);
        TextView tvMark = viewUP.findViewById(R.id.mark);
        tvMark.setTextSize(16 + ConfigLocal.getInstance(context).nFontSizeIncrement);
        TextView tvExamInfo = viewUP.findViewById(R.id.examinfo);
        tvExamInfo.setTextSize(16 + ConfigLocal.getInstance(context).nFontSizeIncrement);

        String str = "满分为" + String.valueOf(nFullMark) + "分, 及格分为" + String.valueOf(nPassMark) + "分, 用时为";
        str += CommonBase.GetTimeToString(nExamTime);
        tvExamInfo.setText(str);
        // Bit 0 of the attribute decides whether the score is shown or the text saying it cannot
        // be graded automatically.
        if ((nExamAttr & 0x1) == 1) {
            tvMark.setText("" + "\t\t" + String.valueOf(nMark) + "分");
        }
        else {
            tvMark.setText("" + "\t\t 不能自动阅卷");
        }
    }

    // 答题卡
    private void ShowAnswerSheet(boolean bDown) {

        // Used by the handler for MSG_Refurbish; only the first load from onCreate passes bFlag
        // true.
        ShowAnswerSheet(bDown, false);
    }

    // 加载试题列表
    private void ShowAnswerSheet(boolean bDown, boolean bFlag) {
        // A repeated call returns without loading; the flag is cleared once this load has
        // finished.
        if (bAddViewing) return ;
        bAddViewing = true;

        long lTimeNow = System.currentTimeMillis();
        boolean bLineList = false;
        // An upward load with rows still above triggers a scroll afterwards, so the view keeps its
        // place.
        if (!bDown && nCurTopicCountUPY > 0) {
            bLineList = true;
        }

        // By default the scroll target is the row that was topmost before this load.
        mAnswerScrollLayout = mAnswerUPLayout;

        if (bDown) {
            ShowAnswerSheetDown(bLineList, bFlag);
        }
        else {
            ShowAnswerSheetUP();
        }
        bAddViewing = false;

        // 性能优化
        long lTimeUsed = System.currentTimeMillis() - lTimeNow;
        // Adaptive batch size: under 100 ms adds 20 rows, capped at 50; otherwise drops 10, with a
        // floor of 13. Example: 13 becomes 33, then 50.
        if (lTimeUsed < 100) {
            nLoadRow = Math.min(50, nLoadRow + 20);
        }
        else {
            nLoadRow = Math.max(13, nLoadRow - 10);
        }

        // Skipped when all rows below are loaded, or on an upward load once the bottom text
        // exists. Otherwise the text was detached by ShowAnswerSheetDown or was just created, so
        // addView gets a view with no parent.
        if (!bDown && textRefurbishDown != null || nCurTopicCountDownY >= nMaxTopicCountY) {

        }
        else {
            // 添加刷新按钮（到底后刷新才会添加刷新按钮）
            RelativeLayout.LayoutParams pl= new RelativeLayout.LayoutParams(-1, -2);
            // Keeps the text under the lowest row; with no row yet it sits at the top.
            if (nAnswerDownID > 0) pl.addRule(RelativeLayout.BELOW, nAnswerDownID);

            if (textRefurbishDown == null) {
                textRefurbishDown = new TextView(this);
                textRefurbishDown.setText("下拉加载更多数据");
                textRefurbishDown.setTextSize(20);
                textRefurbishDown.setGravity(Gravity.CENTER);
                textRefurbishDown.setPadding(10, 30, 10, 30);
            }

            textRefurbishDown.setLayoutParams(pl);
            textRefurbishDown.setText("下拉加载更多数据");
            textRefurbishDown.setVisibility(View.VISIBLE);
            layoutParent.addView(textRefurbishDown);
        }
        // Skipped when row 0 is loaded, or on a downward load once the top text exists. Otherwise
        // ShowAnswerSheetUP has detached it or it is new.
        if (bDown && textRefurbishUP != null || nCurTopicCountUPY <= 0) {

        }
        else {
            if (textRefurbishUP == null) {
                textRefurbishUP = new TextView(this);
                textRefurbishUP.setText("上拉加载更多数据");
                textRefurbishUP.setTextSize(20);
                textRefurbishUP.setGravity(Gravity.CENTER);
                textRefurbishUP.setPadding(10, 30, 10, 30);
                // Fixed id that lets the topmost row be ruled BELOW this text.
                textRefurbishUP.setId(0x00100000);
            }

            textRefurbishUP.setText("上拉加载更多数据");
            textRefurbishUP.setVisibility(View.VISIBLE);
            layoutParent.addView(textRefurbishUP, -1, -1);

            // 答题卡列表AnswerUPLayout顶部添加刷新按钮（到顶后刷新才有刷新按钮）
            RelativeLayout.LayoutParams pl= (RelativeLayout.LayoutParams)mAnswerUPLayout.getLayoutParams();
            pl.addRule(RelativeLayout.BELOW, 0x00100000);
            mAnswerUPLayout.setLayoutParams(pl);

            // Adding the top text pushes the rows down, so a scroll is needed to keep the same
            // rows in view.
            bLineList = true;
        }

        if (mAnswerScrollLayout == null) mAnswerScrollLayout = mAnswerUPLayout;
        if (bLineList) {
            nSendSmoothScrollToMsgCount = 0;
            // Delayed so the new rows have been laid out before their top is read.
            mHandler.sendEmptyMessageDelayed(MsgDefine.MSG_SmoothScrollTo, 10);
        }

    }

    // 向下加载试题行
    private void ShowAnswerSheetDown(boolean bDown) {
        ShowAnswerSheetDown(bDown, false);
    }
    private void ShowAnswerSheetDown(boolean bDown, boolean bFlag) {
        if (textRefurbishDown != null) {
            layoutParent.removeView(textRefurbishDown);
        }

        // Rows still below, capped at one batch.
        int nLoad = Math.min(nMaxTopicCountY - nCurTopicCountDownY, nLoadRow);
        int nStartNum = 0;
        int nEndNum = 0;
        boolean bScrollTo = false;
        // On the first load, near the end, the start moves back so a full batch ending at the last
        // row is shown. The top marker moves with it. Example: 17 rows, start 15 and batch 13 give
        // rows 4 to 16.
        if (bFlag && nLoad < nLoadRow) {
            nStartNum = nMaxTopicCountY - nLoadRow;
            nCurTopicCountUPY = nStartNum;
            nLoad = nLoadRow;
            bScrollTo = true; // 滚动到当前试题位置
        }
        else {
            nStartNum = nCurTopicCountDownY;
        }
        // With fewer rows than a batch the start goes negative and is clamped. The min below then
        // stops at the last row; for example 5 rows give rows 0 to 4.
        if (nStartNum < 0) nStartNum = 0;
        nEndNum = nStartNum + Math.min(nMaxTopicCountY, nLoad);

        for (int i = nStartNum; i < nEndNum; i++) {
            LinearLayout AnswerDownLayout = CreateAnswerSheetRow(i, true);
            if (AnswerDownLayout == null || !bScrollTo) continue;
            // Only on that moved-back first load is the scroll target the row where loading was
            // meant to start, which is near the current topic.
            if (i == nCurTopicCountDownY) {
                mAnswerScrollLayout = AnswerDownLayout;
            }
        }

        nCurTopicCountDownY = nEndNum;
    }

    // 向上加载试题行
    private void ShowAnswerSheetUP() {
        if (textRefurbishUP != null) {
            layoutParent.removeView(textRefurbishUP);
        }

        // Builds up to one batch of rows above, from nearest to farthest, so each new row becomes
        // the top. Example: top row 20 and batch 13 build rows 19 down to 7.
        int nLoad = Math.min(nCurTopicCountUPY, nLoadRow);
        int nEndNum = nCurTopicCountUPY - nLoad;
        for (int i = nCurTopicCountUPY - 1; i >= nEndNum; i--) {
            CreateAnswerSheetRow(i, false);

            // Leaves the scroll target on the row four above the old top, or on the last built row
            // if fewer were built. Example: old top 20 gives target row 16, so the reading
            // position stays about the same.
            if (i > nCurTopicCountUPY - 5) {
                mAnswerScrollLayout = mAnswerUPLayout;
            }
        }
        nCurTopicCountUPY = nEndNum;
    }

    // 答题卡
    private LinearLayout CreateAnswerSheetRow(int nRowID, boolean bDown) {
        // Negative rows are not built.
        if (nRowID < 0) return null;

        LinearLayout AnswerUPLayout = new LinearLayout(this);
        // Row ids are offset by 1, so row 0 gets a nonzero id and 0 can mean no row in
        // nAnswerDownID.
        int nViewRowID = 0x00009000 + nRowID + 1;
        AnswerUPLayout.setId(nViewRowID);

        RelativeLayout.LayoutParams pl= new RelativeLayout.LayoutParams(-1, -2);
        // A downward row goes below the previous bottom row and becomes the new bottom; an upward
        // row only sets it when no row existed before.
        if (bDown && nAnswerDownID > 0) pl.addRule(RelativeLayout.BELOW, nAnswerDownID);
        if (bDown) nAnswerDownID = nViewRowID;
        if (nAnswerDownID == 0) nAnswerDownID = nViewRowID;

        AnswerUPLayout.setLayoutParams(pl);
        layoutParent.addView(AnswerUPLayout);

        // The old top row is ruled BELOW the new one, and the new row becomes the top.
        if (!bDown && mAnswerUPLayout != null) {
            RelativeLayout.LayoutParams plAnswerUPLayout = (RelativeLayout.LayoutParams)mAnswerUPLayout.getLayoutParams();
            plAnswerUPLayout.addRule(RelativeLayout.BELOW, nViewRowID);
            mAnswerUPLayout.setLayoutParams(plAnswerUPLayout);
            mAnswerUPLayout = AnswerUPLayout;
        }

        if (mAnswerUPLayout == null) {
            mAnswerUPLayout = AnswerUPLayout;
        }

        // 每行试题按钮布局
        LinearLayout.LayoutParams plButton = new LinearLayout.LayoutParams(0, nAnswerHeight);
        plButton.rightMargin = nAnswerMargin;
        plButton.bottomMargin = nAnswerMargin;
        plButton.weight = 1;

        for (int i = 0; i < nAnswerCountX; i++) {
            // 1-based topic number; for example row 2 with 6 columns starts at 13.
            int nNum = i + 1 + nRowID * nAnswerCountX;
            Button answerButton = new Button(this);
            answerButton.setLayoutParams(plButton);
            answerButton.setTextSize(14 + ConfigLocal.getInstance(context).nFontSizeIncrement);
            answerButton.setText(String.valueOf(nNum));
            // This offset is subtracted again in onClick to get the topic number.
            answerButton.setId(nNum + 0x00040000);
            answerButton.setOnClickListener(this);
            AnswerUPLayout.addView(answerButton);

            // Cells past the last topic are made invisible, not gone, so they still hold their
            // column width. Example: 100 topics in 6 columns leave 101 and 102 hidden.
            if (nNum > nTopicCount) {
                answerButton.setVisibility(View.INVISIBLE);
            }
            else {
                TopicOptData optData = (TopicOptData) listTopicOpt[nNum-1];
                // Grey means not answered. Orange means wrong, and is used only when
                // bShowAnswerWrong is set; every other answered topic is green.
                if (optData == null || optData.strUserAnswer == null || optData.strUserAnswer.isEmpty()) {
                    answerButton.setBackgroundResource(R.drawable.shape_answersheet_grey);
                }
                else {
                    if (bShowAnswerWrong && optData.CheckUserAnswer() == TopicOptData.USERANSWER_WRONG) {
                        answerButton.setBackgroundResource(R.drawable.shape_answersheet_orange);
                    }
                    else {
                        answerButton.setBackgroundResource(R.drawable.shape_answersheet_green);
                    }
                }
            }

        }
        return AnswerUPLayout;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        // Result code 1 with the 1-based topic number in the "id" extra.
        int nNum = v.getId() - 0x00040000;
        intent.putExtra("id", nNum);
        setResult(1, intent);
        finish();
    }

    private Handler mHandler = new SehHandler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MsgDefine.MSG_Refurbish: {
                    ShowAnswerSheet(msg.arg1 == 1);
                }
                break;
                case MsgDefine.MSG_SmoothScrollTo: {
                    // While the target row's top is still at most 0 and rows remain above, this
                    // re-posts every 10 ms, up to 20 times. It scrolls to the current top each
                    // time.
                    if (mAnswerScrollLayout == null) return ;

                    if (nSendSmoothScrollToMsgCount < 20) {
                        if (mAnswerScrollLayout.getTop() <= 0 && nCurTopicCountUPY > 0) {
                            mHandler.sendEmptyMessageDelayed(MsgDefine.MSG_SmoothScrollTo, 10);
                            nSendSmoothScrollToMsgCount++;
                        }
                    }

                    scrollView.smoothScrollTo(0, mAnswerScrollLayout.getTop());
                }
                break;
                default:
                    // Other messages go to SehHandler with the activity as context.
                    super.handleMessage(mContext, msg);
            }
        }
    };

    public View.OnClickListener getBackClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result code 0 with no data.
                setResult(0, null);
                finish();
            }
        };
    }

}
