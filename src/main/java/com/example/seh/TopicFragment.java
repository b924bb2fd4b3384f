/*
 * Builds one question page, chosen by position: the question items, the options as a radio group
 * or an answer box, and, once the explanation is shown, the reference answer, the explanation and
 * a paged list of user analyses with likes and replies. Data comes from TopicActivity by position
 * into topicOptData and topicQuestionData. Their nExplainStatus and nAnalyseStatus codes work as
 * state machines that both the build methods and mHandler read and advance. Requests go out
 * through TCPClient with mHandler passed along, and mHandler handles the replies by their
 * MsgDefine codes. ResetLoad appends the question, then the options, then the explanation to
 * topicLayout, and the explanation appends the analysis section; images are read from the cache
 * directory and retried on a timer until they appear.
 */
package com.example.seh;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.UnderlineSpan;
import android.util.Xml;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.example.seh.common.CaptureScreen;
import com.example.seh.common.CommonBase;
import com.example.seh.dialog.TopicAnalysePublishCallback;
import com.example.seh.dialog.TopicAnalysePublishDialog;
import com.example.seh.entity.TopicAnalyseData;
import com.example.seh.entity.TopicItem;
import com.example.seh.entity.TopicOptData;
import com.example.seh.entity.TopicQuestionData;
import com.example.seh.net.MsgDefine;
import com.example.seh.net.TCPClient;
import com.example.seh.sqlite.SEHSQLiteOpenHelper;
import com.example.seh.utils.ConfigLocal;
import com.example.seh.utils.ErrorCode;
import com.example.seh.utils.SehHandler;
import com.example.seh.utils.WaitHintSingleActivity;
import com.example.seh.widget.BorderScrollView;
import com.example.seh.widget.ImageRadioButton;
import com.example.seh.widget.PersonalPortraitView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TopicFragment extends Fragment implements View.OnTouchListener, TopicAnalysePublishCallback {
    /**
     * ARG_PARAM_POSITION carries the position set by newInstance; the KEY_ constants name the
     * values kept across recreation by onSaveInstanceState and read back in onCreate.
     */
    private static final String ARG_PARAM_POSITION = "TopicFragment:param_position";
    private static final String KEY_POSITION = "TopicFragment:POSITION";
    private static final String KEY_SHOWEXPLAIN = "TopicFragment:SHOWEXPLAIN";
    private static final String KEY_LOADANALYSEINDEX = "TopicFragment:LOADANALYSEINDEX";
    /**
     * Point of the last ACTION_UP seen by onTouch, relative to the view that got it. These fields
     * are static, so every instance shares them. The radio click handler reads fActionUPX, which
     * is current because a click is delivered after its ACTION_UP.
     */
    private static float fActionUPX = 0f;
    private static float fActionUPY = 0f;
    /**
     * Screen size captured in onCreateView. These fields are static, so the last fragment to
     * create its view sets them for all; LoadImage sizes images from the width and
     * GetCaptureScreen uses the height.
     */
    private static int nScreenWidth = 0;
    private static int nScreenHeight = 0;
    /**
     * Scroll offset from the previous MSG_UpDownSlide check; the handler compares it with the
     * current offset to decide whether scrolling has stopped.
     */
    private int nOldScrollY = 0;
    private RadioGroup rg_topic;
    /**
     * The button currently marked as chosen. It is null until a choice is made or restored at
     * build time, and the radio click handler treats null as the first choice.
     */
    private RadioButton select_radio_button = null;

    private TopicOptData topicOptData;
    private TopicQuestionData topicQuestionData;

    /**
     * One image whose file is not in the cache yet. LoadImage() retries path into view on each
     * MSG_Timer and drops the entry once it loads. imageHeight is passed as the keep-height flag,
     * so false lets LoadImage resize the view; showimagewait is cleared after the placeholder has
     * been set once.
     */
    private class TopicImageInfo {
        public String path = null;
        public ImageView view = null;
        public boolean imageHeight = false;
        public boolean showimagewait = true;

        TopicImageInfo() {

        }
    }

    /**
     * Pending images for LoadImage(); entries are removed through the iterator while the list is
     * walked.
     */
    private List<TopicImageInfo> listImageInfo = null;

    /**
     * mPosition stays -1 until it is set from the arguments or the saved state; onCreateView shows
     * the parameter-error hint while it is negative. bFlushExplain tells MSG_Timer to poll
     * FlushExplain while an explanation request is pending.
     */
    private int mPosition = -1;
    private boolean bShowExplain = false;
    private boolean bFlushExplain = false;
    /**
     * Status line under the reference answer. It shows the loading or retry text, is the tap
     * target for a retry, and is hidden once the explanation is shown.
     */
    private TextView textExplainLoading = null;

    /**
     * Paths of every image view built so far, in build order. Each image view's id carries its
     * index here, so the click handler can open the right path; nArrayImageListIndex equals the
     * list size and is the next index.
     */
    private ArrayList<String> arrayImageList = null;
    private int nArrayImageListIndex = 0;

    /**
     * topicLayout is the vertical container that every loader appends to. topicAnalyseLayout is
     * the analysis list inside it and stays null until LoadTopicAnalyseLayout builds it. The hint
     * view is the status row at the end of that list, removed and re-added around each page; its
     * text view is set to null once no more pages can load, which stops the bottom-scroll paging.
     */
    private View topicView = null;
    private LinearLayout topicLayout = null;
    private LinearLayout topicAnalyseLayout = null;
    private View topicAnalyseHintView = null;
    private TextView topicAnalyseHintTextView = null;

    /**
     * editText exists only for fill-in options. bEditFocus mirrors its focus, and the text watcher
     * stores typed text only while it is focused, so text put in by code is not taken as an
     * answer.
     */
    private EditText editText = null;
    private boolean bEditFocus = false;

    /**
     * addAnalyseHintView is the floating entry for writing a new analysis, shown only while the
     * analysis section is off screen. nLoadAnalyseIndex is the index in listAnalyse of the first
     * item not yet shown; each ShowAnalyse advances it by one page of nOneShowAnalyseItemCount
     * (10).
     */
    private TextView addAnalyseHintView = null;
    private int nLoadAnalyseIndex = 0;
    private int nOneShowAnalyseItemCount = 10;

    /**
     * Set while an analysis list or content request is pending, so MSG_Timer keeps calling
     * LoadTopicAnalyse; ShowAnalyse clears it.
     */
    private boolean bFlushAnalyse = false;

    /**
     * Reply-count label of the analysis whose reply button was tapped; AddTopicAnalyseReply
     * updates it once and then clears it.
     */
    private TextView mPublistAnalyseReplyTextView = null;

    /**
     * Placeholder for image views whose file is not cached yet; it is decoded once, on first need,
     * while attached.
     */
    private Bitmap bmImageWait = null;

    private BorderScrollView scrollView = null;

    /**
     * Option icons indexed by option 0 to 3. LoadTopicOptSelect skips options past the fourth, so
     * these arrays bound how many choices are drawn.
     */
    public static final int[] radiobutton_unselect = {R.mipmap.ic_a_unselect,
            R.mipmap.ic_b_unselect,
            R.mipmap.ic_c_unselect,
            R.mipmap.ic_d_unselect};

    public static final int[] radiobutton_select = {R.mipmap.ic_a_select,
            R.mipmap.ic_b_select,
            R.mipmap.ic_c_select,
            R.mipmap.ic_d_select};

    /**
     * Created on first use in AddAnalyse with this fragment as callback; cancelled after a
     * successful publish reply.
     */
    private TopicAnalysePublishDialog mPublishDlg = null;

    /**
     * Receives the replies to requests sent with this handler, plus the fragment's own delayed
     * messages. For replies, arg1 is a result code: 0 is success, 14 is handled as an empty result
     * (no explanation, no analyses), and other values as failure. The payload string sits under
     * the key xml even when it is JSON.
     */
    private Handler mHandler = new SehHandler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MsgDefine.MSG_Resp_TopicExplain: //试题解析返回
                    // Success: the explanation is parsed into listExplain, and it is cached to a
                    // file with its version only if parsing succeeded. The status still moves to 3
                    // and the explanation is shown either way.
                    if (msg.arg1 == 0) {
                        String strXML = msg.getData().getString("xml");
                        if (parseExplain(strXML))
                            SaveTopicExplain(strXML);
                    } else if (msg.arg1 == 14) {
                        // Code 14 records the current version with attribute 0, which ShowExplain
                        // later reads back as bNotExplainDB. LoadTopicExplain then adds a single
                        // no-explanation item instead of reading a file. The last argument is true
                        // when a stored version had been read before (nExplainVersionDB >= 0).
                        SEHSQLiteOpenHelper.getInstance(GetActivity()).InsertExplainVersion(topicOptData.nID,
                                topicOptData.nExplainVersion, 0, topicOptData.nExplainVersionDB >= 0);
                        topicOptData.nExplainVersionDB = topicOptData.nExplainVersion;
                        topicOptData.bNotExplainDB = true;
                        LoadTopicExplain();
                    } else {
                        // Any other code falls back to a cached file. If none can be read, the
                        // status becomes 4 and the loading line asks the user to tap to retry, and
                        // nothing is shown.
                        topicOptData.bNotExplainDB = false;
                        if (!LoadTopicExplain()) {
                            if (textExplainLoading != null) {
                                topicOptData.nExplainStatus = 4;
                                textExplainLoading.setText("获取解析失败，请点击重新获取");
                            }
                            break;
                        }
                    }
                    topicOptData.nExplainStatus = 3;
                    ShowExplain();
                    break;
                case MsgDefine.MSG_Resp_TopicAnalyseList: //分析列表返回
                    // Success moves the status to 6, so the shared LoadTopicAnalyse call after the
                    // branches goes on to fetch the first page of content. A reply that fails to
                    // parse becomes 3.
                    if (msg.arg1 == 0) {
                        // A reply that cannot be parsed counts as a failed list.
                        topicOptData.nAnalyseStatus = parseAnalyseList(msg.getData().getString("xml")) ? 6 : 3;
                    } else if (msg.arg1 == 14) {
                        // Code 14 means there are no analyses: status 5 shows the be-the-first
                        // hint, and version 0 is stored. The break skips the shared
                        // LoadTopicAnalyse call, which has already run here.
                        topicOptData.nAnalyseStatus = 5;
                        LoadTopicAnalyse();
                        SEHSQLiteOpenHelper.getInstance(GetActivity()).InsertTopicAnalyseVersion(topicOptData.nID, 0);
                        break;
                    } else {
                        //网络获取失败,使用本地数据
                        if (!SEHSQLiteOpenHelper.getInstance(GetActivity()).LoadTopicAnalyseList(topicOptData)
                                && SEHSQLiteOpenHelper.getInstance(GetActivity()).GetAnalyseVersion(topicOptData.nID) == -1)
                            topicOptData.nAnalyseStatus = 3;
                        else if (topicOptData.listAnalyse.isEmpty())
                            topicOptData.nAnalyseStatus = 5;
                        else
                            topicOptData.nAnalyseStatus = 6;
                    }
                    LoadTopicAnalyse();
                    break;
                case MsgDefine.MSG_Resp_PublistTopicAnalyse: //发表分析返回
                    // The wait dialog opened by OnPublistTopicAnalyse closes on any result. On
                    // failure a toast shows the error text and the publish dialog stays open.
                    WaitHintSingleActivity.closeLoginingDlg();
                    if (msg.arg1 != 0) {
                        CommonBase.MakeText(GetActivity(),
                                "发表试题分析失败(" + ErrorCode.GetErrorCodeStr(msg.arg1) + ")");
                        break;
                    }
                    if (mPublishDlg != null)
                        mPublishDlg.Cancel();
                    ParsePublistTopicAnalyse(msg.getData().getString("xml"));
                    break;
                case MsgDefine.MSG_Resp_TopicAnalyseContent: //分析内容返回
                    if (msg.arg1 != 0) {
                        // A failed content request sets 8, which shows the tap-to-retry hint;
                        // tapping the hint moves 8 back to 6.
                        topicOptData.nAnalyseStatus = 8;
                        LoadTopicAnalyse();
                        break;
                    }
                    // Content that cannot be parsed counts as a failed load.
                    topicOptData.nAnalyseStatus = parseAnalyseContent(msg.getData().getString("xml")) ? 9 : 8;
                    LoadTopicAnalyse();
                    break;
                case MsgDefine.MSG_Resp_TopicAnalyse_UserLaud: //点赞返回
                    // The like was already toggled and counted on screen when tapped. This reply
                    // only stores it, and a failure only shows a toast.
                    if (msg.arg1 != 0) {
                        CommonBase.MakeText(GetActivity(),
                                "为试题分析点赞失败(" + ErrorCode.GetErrorCodeStr(msg.arg1) + ")");
                        break;
                    }
                    ParseTopicAnalyseUserLaud(msg.getData().getString("xml"));
                    break;
                case MsgDefine.MSG_Timer: //定时刷新解析、分析和图片
                    // While FlushExplain returns false, the rest of this tick is skipped. In state
                    // 2 it has already queued the next tick at 100 ms. LoadImage() re-queues its
                    // own 1 s tick while images remain.
                    if (bFlushExplain && !FlushExplain())
                        break;
                    if (bFlushAnalyse)
                        LoadTopicAnalyse();
                    LoadImage();
                    break;
                case MsgDefine.MSG_Refurbish:
                    AddAnalyseHintViewShow();
                    break;
                case MsgDefine.MSG_UpDownSlide: //等待滚动停止
                    // Checks again every 50 ms until two readings of the scroll offset match,
                    // meaning scrolling has settled, then updates the floating add-analysis
                    // button.
                    int nScrollY = scrollView.getScrollY();
                    if (nScrollY != nOldScrollY) {
                        nOldScrollY = nScrollY;
                        mHandler.sendEmptyMessageDelayed(MsgDefine.MSG_UpDownSlide, 50);
                        break;
                    }
                    AddAnalyseHintViewShow();
                    break;
                case MsgDefine.MSG_ResetLoad: //重新加载题目
                    // Rebuild after mixed text-image pictures were missing. The old views go first
                    // because ResetLoad only appends to topicLayout.
                    topicLayout.removeAllViews();
                    ResetLoad();
                    break;
                default:
                    super.handleMessage(GetActivity(), msg);
                    break;
            }
        }
    };

    /**
     * Returns the attached activity. When the fragment is detached it returns the one from
     * TopicActivity.GetActivity(), so late callbacks can still reach a Context. The result can
     * still be null, which several callers check.
     */
    private Activity GetActivity() {
        Activity activity = this.getActivity();
        if (activity != null && isAdded())
            return activity;
        return TopicActivity.GetActivity();
    }

    /**
     * True only while the fragment is attached. The build methods check it and do nothing
     * otherwise, unlike GetActivity, which has a fallback.
     */
    private boolean IsActivity() {
        return isAdded() && this.getActivity() != null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                fActionUPX = event.getX();
                fActionUPY = event.getY();
                if (topicAnalyseLayout != null && scrollView != null) {
                    nOldScrollY = scrollView.getScrollY();
                    mHandler.sendEmptyMessageDelayed(MsgDefine.MSG_UpDownSlide, 200);
                }
            }
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public void OnPublistTopicAnalyse(int nTopicOptID, int nAnalyseID, String strNickNameReply, String strContent) {
        Activity activity = GetActivity();
        if (activity == null)
            return;
        WaitHintSingleActivity.initLoginingDlg(activity, "正在发表……");
        WaitHintSingleActivity.showLoginingDlg();
        String strXML = "<PublistTopicAnalyse topicoptid=\"" + nTopicOptID + "\" " +
                "analyseid=\"" + nAnalyseID + "\" " +
                "content=\"";
        strXML += CommonBase.XMLTransferredMeaning(strContent);
        strXML += "\" />";
        TCPClient.getInstance().addXMLMsgToSendList(
                MsgDefine.MSG_Req_PublistTopicAnalyse,
                strXML, mHandler);
    }

    /**
     * Hides the floating add-analysis button while CommonBase.isViewVisible reports the analysis
     * section as visible, and shows it otherwise. It does nothing before that section exists.
     */
    private void AddAnalyseHintViewShow() {
        if (topicLayout == null || topicAnalyseLayout == null || addAnalyseHintView == null)
            return;

        if (CommonBase.isViewVisible(topicAnalyseLayout))
            addAnalyseHintView.setVisibility(View.GONE);
        else
            addAnalyseHintView.setVisibility(View.VISIBLE);
    }

    /**
     * Polled from MSG_Timer while bFlushExplain is set. Status 2 (request pending) re-queues the
     * timer at 100 ms and returns false. Status 3 shows the explanation, stops polling and returns
     * true. Status 4 shows the retry text and stops polling. Only a return of true lets the same
     * tick go on to the analysis and image checks.
     */
    private boolean FlushExplain() {
        if (topicOptData.nExplainStatus == 2) { //正在获取,继续等待
            mHandler.sendEmptyMessageDelayed(MsgDefine.MSG_Timer, 100);
            return false;
        }
        if (topicOptData.nExplainStatus == 3) {
            ShowExplain();
            bFlushExplain = false;
            return true;
        }
        if (topicOptData.nExplainStatus == 4) {
            if (textExplainLoading != null)
                textExplainLoading.setText("获取解析失败，请点击重新获取");
            bFlushExplain = false;
        }
        return false;
    }

    /**
     * Fragment factory whose only argument is the position; onCreateView uses it to fetch this
     * question's data from TopicActivity.
     */
    public static TopicFragment newInstance(int nPosition) {
        TopicFragment fragment = new TopicFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM_POSITION, nPosition);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called when this page becomes current. After 500 ms, MSG_Refurbish re-evaluates the floating
     * add-analysis button; the method returns true in every case.
     */
    public boolean PageSelected() {
        mHandler.sendEmptyMessageDelayed(MsgDefine.MSG_Refurbish, 500);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (listImageInfo == null)
            listImageInfo = new LinkedList<TopicImageInfo>();

        if (getArguments() != null) {
            mPosition = getArguments().getInt(ARG_PARAM_POSITION);
        }

        if (savedInstanceState == null)
            return;

        // On recreation, the saved values override the argument position and restore the
        // explanation flag and the analysis paging index.
        mPosition = savedInstanceState.getInt(KEY_POSITION);
        bShowExplain = savedInstanceState.getBoolean(KEY_SHOWEXPLAIN);
        nLoadAnalyseIndex = savedInstanceState.getInt(KEY_LOADANALYSEINDEX);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_POSITION, mPosition);
        outState.putBoolean(KEY_SHOWEXPLAIN, bShowExplain);
        outState.putInt(KEY_LOADANALYSEINDEX, nLoadAnalyseIndex);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Activity activity = GetActivity();
        if (activity == null || mPosition < 0)
            return ShowFailHint(inflater, container, "APP参数异常", "点击空白区域刷新", getRefurbishClick());

        // Screen size is read each time a page view is created; LoadImage scales images from the
        // width.
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        nScreenWidth = point.x;
        nScreenHeight = point.y;

        topicOptData = TopicActivity.GetTopicOptData(mPosition);
        topicQuestionData = TopicActivity.GetTopicQuestionData(mPosition);
        if (topicOptData == null || topicQuestionData == null)
            return ShowFailHint(inflater, container);
        if (topicQuestionData.bLock) {
            return ShowVIPLockHint(inflater, container);
        }

        topicView = inflater.inflate(R.layout.layout_topic_info, container, false);
        scrollView = topicView.findViewById(R.id.topic_scroll);
        scrollView.setOnBorderListener(getBorderListener());
        topicLayout = topicView.findViewById(R.id.topic_linear);
        addAnalyseHintView = topicView.findViewById(R.id.add_analyse_hint);
        addAnalyseHintView.setOnClickListener(GetAddAnalyseHintClick());
        addAnalyseHintView.setTextColor(ConfigLocal.getInstance(activity).GetViewModelFontColor(activity));
        addAnalyseHintView.setBackgroundResource(ConfigLocal.getInstance(activity).GetViewModelAddAnalyseHintStyle());
        addAnalyseHintView.setVisibility(View.GONE);
        // The fragment's own onTouch watches finger-up on the scroll view to detect when scrolling
        // ends.
        scrollView.setOnTouchListener(this);

        // ResetLoad runs only after topicLayout has been found, because every loader appends to
        // it.
        ResetLoad();

        return topicView;
    }

    /**
     * nResetLoadCount counts delayed rebuilds and only ever grows, so one fragment instance
     * rebuilds at most three times. ShowTopicSubItem sets bResetLoad when a mixed text-image
     * picture is not cached yet.
     */
    private int nResetLoadCount = 0;
    private boolean bResetLoad = false;

    /**
     * Builds the question, the options and, when shown, the explanation into topicLayout, and
     * returns false if the question or options could not be built. If a mixed-layout picture was
     * missing, it schedules a full rebuild. Otherwise, if any stand-alone images are pending, it
     * starts the 1 s image timer.
     */
    private boolean ResetLoad() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.bottomMargin = 8;
        layoutParams.topMargin = 8;
        layoutParams.rightMargin = 8;
        layoutParams.leftMargin = 8;

        bResetLoad = false;
        // topicLayout starts empty here, so any analysis section is built into it anew.
        topicAnalyseLayout = null;

        if (!LoadTopicQuestion(layoutParams, topicLayout))
            return false;
        if (!LoadTopicOpt(layoutParams, topicLayout))
            return false;
        ShowExplain(layoutParams, topicLayout);

        if (bResetLoad && nResetLoadCount < 3) { //图文混排图片未就绪,延时重新加载
            // Delay by retry count: 0 waits 200 ms, 1 waits 500 ms, 2 waits 1000 ms. After the
            // third retry the count is 3 and the page stays as built.
            int nTimeSec = 200;
            if (nResetLoadCount == 1) nTimeSec = 500;
            else if (nResetLoadCount == 2) nTimeSec = 1000;
            mHandler.sendEmptyMessageDelayed(MsgDefine.MSG_ResetLoad, nTimeSec);
            nResetLoadCount++;
            return true;
        }

        if (listImageInfo.size() > 0)
            mHandler.sendEmptyMessageDelayed(MsgDefine.MSG_Timer, 1000);

        return true;
    }

    /**
     * Download-failed hint with no second line of text.
     */
    private View ShowFailHint(LayoutInflater inflater, ViewGroup container) {
        return ShowFailHint(inflater, container, "下载题目失败", null, getRefurbishClick());
    }

    /**
     * Inflates the refresh hint. If inflation yields null, an empty vertical layout is returned
     * instead and kept as topicLayout.
     */
    private View ShowFailHint(LayoutInflater inflater, ViewGroup container,
                              String strError, String strBlank, View.OnClickListener onClickListener) {
        View v = inflater.inflate(R.layout.layout_refurbish, container, false);
        if (v == null) {
            topicLayout = new LinearLayout(GetActivity());
            topicLayout.setOrientation(LinearLayout.VERTICAL);
            return topicLayout;
        }
        TextView textError = v.findViewById(R.id.exam_hint_error);
        textError.setText(strError);
        textError.setTextSize(24);
        if (strBlank != null) {
            TextView textBlank = v.findViewById(R.id.exam_hint_blank);
            textBlank.setText(strBlank);
        }

        v.setOnClickListener(onClickListener);
        return v;
    }

    private View.OnClickListener getRefurbishClick() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TopicActivity.RefurbishNotify(mPosition);
            }
        };
    }

    /**
     * Lock hint for VIP-only questions. The whole view, its image and its text each open the VIP
     * flow through TopicActivity.OpenVIPNotify.
     */
    private View ShowVIPLockHint(LayoutInflater inflater, ViewGroup container) {
        View v = inflater.inflate(R.layout.layout_viplockhint, container, false);
        if (v == null) {
            topicLayout = new LinearLayout(GetActivity());
            topicLayout.setOrientation(LinearLayout.VERTICAL);
            return topicLayout;
        }

        v.setOnClickListener(getOpenVIPClick());

        ImageView imageView = v.findViewById(R.id.vip_lock_image);
        if (imageView != null)
            imageView.setOnClickListener(getOpenVIPClick());
        TextView textView = v.findViewById(R.id.vip_lock_text);
        if (textView != null)
            textView.setOnClickListener(getOpenVIPClick());
        return v;
    }

    private View.OnClickListener getOpenVIPClick() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TopicActivity.OpenVIPNotify();
            }
        };
    }

    /**
     * Walks the pending images. Loaded ones are invalidated and removed; the rest get the
     * placeholder bitmap once, provided the fragment is attached. Returns true when nothing is
     * pending; otherwise it queues the next check in 1 s and returns false.
     */
    private boolean LoadImage() {
        Iterator<TopicImageInfo> iterator = listImageInfo.iterator();
        while (iterator.hasNext()) {
            TopicImageInfo topicImageInfo = iterator.next();
            if (LoadImage(topicImageInfo.path, topicImageInfo.imageHeight, topicImageInfo.view)) {
                topicImageInfo.view.postInvalidate();
                iterator.remove();
            } else {
                if (topicImageInfo.showimagewait) {
                    if (bmImageWait == null && isAdded())
                        bmImageWait = BitmapFactory.decodeResource(getResources(), R.mipmap.img_load);
                    if (bmImageWait != null) {
                        topicImageInfo.view.setImageBitmap(bmImageWait);
                        topicImageInfo.showimagewait = false;
                    }
                }
            }
        }

        if (listImageInfo.size() <= 0)
            return true;

        mHandler.sendEmptyMessageDelayed(MsgDefine.MSG_Timer, 1000);
        return false;
    }

    /**
     * Loads cacheDir/strPath into imageView; false means the file is not there yet and the caller
     * keeps retrying. A file that exists but does not decode is deleted and replaced by the
     * failure image, which counts as loaded. Unless bKeepImageHeight is set, the view becomes
     * screen width minus 32 px, with the height set by the aspect ratio. The cap uses integer
     * division: at 1080 px, 1048 / 200 = 5 > 4 caps a 200 px image to 800 px, while 1048 / 250 = 4
     * leaves a 250 px image at 1048 px.
     */
    private boolean LoadImage(String strPath, boolean bKeepImageHeight, ImageView imageView) {
        if (strPath == null || imageView == null)
            return false;
        Activity activity = GetActivity();
        if (activity == null)
            return false;

        String strImagePath = activity.getCacheDir() + "/" + strPath;
        if (!CommonBase.fileIsExists(strImagePath))
            return false;

        Bitmap bitmap = BitmapFactory.decodeFile(strImagePath, null);
        if (bitmap == null) {
            CommonBase.deleteFile(strImagePath);
            bitmap = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.img_fail);
            if (bitmap == null)
                return false;
        }
        imageView.setImageBitmap(bitmap);
        if (bKeepImageHeight)
            return true;
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.width = nScreenWidth - 32;
        if ((layoutParams.width / bitmap.getWidth()) > 4) //最大放大4倍
            layoutParams.width = bitmap.getWidth() * 4;
        layoutParams.height = layoutParams.width * bitmap.getHeight() / bitmap.getWidth();
        imageView.setLayoutParams(layoutParams);
        return true;
    }

    /**
     * Appends a path and keeps nArrayImageListIndex equal to the list size, the value that the
     * next image id encodes.
     */
    private boolean AddImageList(String strImagePath) {
        if (arrayImageList == null)
            arrayImageList = new ArrayList<String>();
        arrayImageList.add(strImagePath);
        nArrayImageListIndex += 1;
        return true;
    }

    /**
     * Adds one view per item. Items with sub items become a single mixed text-image line; type 1
     * is plain text, type 3 is text with $span markup, and type 2 is a cached image. Other types
     * add nothing. The exam name is appended in brackets only to the first plain or formatted text
     * item, because bExamName is cleared after it.
     */
    private boolean ShowTopicItem(LinearLayout.LayoutParams layoutParams,
                                  LinearLayout linearLayout,
                                  List<TopicItem> listItem,
                                  boolean bExamName) {
        if (listItem == null)
            return false;

        for (TopicItem item : listItem) {
            if (item.listSubItem != null && !item.listSubItem.isEmpty()) { //子列代表图文混排
                ShowTopicSubItem(layoutParams, linearLayout, item);
            } else if (item.nType == 1
                    || item.nType == 3) {
                TextView textView = new TextView(GetActivity());

                textView.setTextIsSelectable(true);
                // Bit 0 of nFontAttribute selects bold.
                if ((item.nFontAttribute & 1) == 1) {
                    textView.getPaint().setFakeBoldText(true);
                }

                if (item.nType == 3)
                    textView.setText(GetTextFormat("\t\t" + item.strData + (bExamName ? "\t\t(" + topicQuestionData.strExamName + ")" : "")));
                else
                    textView.setText("\t\t" + item.strData + (bExamName ? "\t\t(" + topicQuestionData.strExamName + ")" : ""));

                bExamName = false;

                // The user's font-size increment from ConfigLocal is added to the item's own size.
                textView.setTextSize(item.nFontSize + ConfigLocal.getInstance(GetActivity()).nFontSizeIncrement);
                textView.setOnTouchListener(getViewTouchListener());
                textView.setTextColor(ConfigLocal.getInstance(GetActivity()).GetViewModelFontColor(GetActivity()));
                textView.setOnClickListener(getTextViewClickListener());
                linearLayout.addView(textView, layoutParams);
            } else if (item.nType == 2) {
                // Java uses only the low five bits of an int shift count, so << 255 shifts by 31
                // and keeps just the lowest bit of mPosition + 1, in the sign bit. The low byte
                // holds nArrayImageListIndex + 100, which the image click handler turns back into
                // an index with & 0xff and - 100. For example, the third image gets low byte 102
                // and opens arrayImageList.get(2). AddImageList must come after setId, because the
                // index is read before it grows.
                int nImageInfoID = mPosition + 1;
                nImageInfoID = nImageInfoID << 255;//最高位

                ImageView imageView = new ImageView(GetActivity());
                imageView.setId(nImageInfoID | (nArrayImageListIndex + 100));//0xff位必须>=100
                AddImageList(item.strData);

                imageView.setOnTouchListener(getViewTouchListener());
                imageView.setOnClickListener(getImageViewClickListener());
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                params.bottomMargin = 16;
                params.rightMargin = 16;
                params.leftMargin = 16;
                params.gravity = Gravity.CENTER;

                linearLayout.addView(imageView, params);
                // Images not yet in the cache are queued, and ResetLoad starts the timer when the
                // queue is non-empty after building.
                if (!LoadImage(item.strData, false, imageView)) {
                    TopicImageInfo info = new TopicImageInfo();
                    info.path = item.strData;
                    info.view = imageView;
                    listImageInfo.add(info);
                }
            }
        }

        return true;
    }

    /**
     * Wraps the builder form below for callers that need fresh styled text.
     */
    private SpannableStringBuilder GetTextFormat(String strText) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        GetTextFormat(builder, strText);
        return builder;
    }

    /**
     * Turns inline markup into spans. A marked piece is $span#tag#text; where tag sup gives
     * superscript, sub gives subscript, uline gives underline, and opt plus the question index
     * gives orange text; other tags leave the text unstyled. Example: a$span#sup#2;b appends a,
     * then 2 as superscript, then b. Text outside markers is copied as is. When a closing # or ;
     * is missing, the rest from the marker on is copied raw. Returns false only for null input.
     */
    private boolean GetTextFormat(SpannableStringBuilder builder, String strText) {
        if (strText == null || builder == null)
            return false;
        int nLength = strText.length();
        int nStart = 0;
        int nEnd = 0;
        String strOPT = "opt" + topicOptData.nQuestionIndex;
        String strFlag = "$span";

        while (true) {
            nEnd = strText.indexOf(strFlag, nStart);
            if (nEnd == -1) {
                nEnd = strText.length();
                break;
            }

            // A flag not followed by '#' leaves the rest of the text, from nStart on, as plain
            // text.
            if (nEnd + strFlag.length() >= nLength || strText.charAt(nEnd + strFlag.length()) != '#') {
                nEnd = nLength;
                break;
            }

            // Text before the marker; nPreStart then skips $span and the # after it.
            builder.append(strText.substring(nStart, nEnd));
            int nPreStart = nEnd + strFlag.length() + 1;

            int nPreEnd = strText.indexOf('#', nPreStart);
            if (nPreEnd == -1) {
                nStart = nEnd;
                nEnd = strText.length();
                break;
            }

            CharacterStyle span = null;
            String strPre = strText.substring(nPreStart, nPreEnd);
            // nPreEnd now points just past the second #, where the styled text starts. That text
            // ends at the next ;, which is dropped.
            nPreEnd += 1;

            int nPos = strText.indexOf(";", nPreEnd);
            if (nPos == -1) {
                nStart = nEnd;
                nEnd = strText.length();
                break;
            }
            //SuperscriptSpan,上标
            //SubscriptSpan,下标
            //UnderlineSpan,下划线
            //用颜色代替标签
            if (strPre.equals("sup")) {
                span = new SuperscriptSpan();
            } else if (strPre.equals("sub")) {
                span = new SubscriptSpan();
            } else if (strPre.equals("uline")) {
                span = new UnderlineSpan();
            } else if (strPre.equals(strOPT)) {
                span = new ForegroundColorSpan(Color.rgb(0xff, 0x80, 0x00));
            }
            SpannableString spannableString = new SpannableString(strText.subSequence(nPreEnd, nPos));
            if (span != null)
                spannableString.setSpan(span, 0, nPos - nPreEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(spannableString);

            nStart = nPos + 1;
        }

        if (nEnd > nStart)
            builder.append(strText.substring(nStart, nEnd));

        return true;
    }

    /**
     * Builds one TextView from a parent item and its sub items as a single styled line with inline
     * images. The text size in pixels, read after setTextSize, is passed as the size base for
     * those images.
     */
    private boolean ShowTopicSubItem(LinearLayout.LayoutParams layoutParams,
                                     LinearLayout linearLayout,
                                     TopicItem topicItem) {
        TextView textView = new TextView(GetActivity());
        textView.setTextSize(topicItem.nFontSize);
        textView.setTextColor(ConfigLocal.getInstance(GetActivity()).GetViewModelFontColor(GetActivity()));
        SpannableStringBuilder builder = new SpannableStringBuilder();
        ShowTopicSubItem(topicItem, builder, (int) textView.getTextSize());
        for (TopicItem item : topicItem.listSubItem) {
            ShowTopicSubItem(item, builder, (int) textView.getTextSize());
        }
        textView.setText(builder);
        textView.setOnTouchListener(getViewTouchListener());
        linearLayout.addView(textView, layoutParams);
        return true;
    }

    /**
     * Appends one piece: type 1 as plain text, type 3 as formatted text, type 2 as an inline
     * image. An image missing from the cache sets bResetLoad and returns false, so ResetLoad
     * rebuilds the whole page later. Image height is 1.5 times the text size, and width follows
     * the aspect ratio, widened by half the height when the image is not wider than tall. Example:
     * text 40 px gives height 60, and a 100 x 200 image gives width 30, then 30 + 30 = 60.
     */
    private boolean ShowTopicSubItem(TopicItem topicItem, SpannableStringBuilder builder, int nWidth) {
        if (topicItem.nType == 1)
            builder.append(topicItem.strData);
        else if (topicItem.nType == 3) {
            GetTextFormat(builder, topicItem.strData);
        }

        if (topicItem.nType == 2) {

            Bitmap bm = BitmapFactory.decodeFile(GetActivity().getCacheDir() + "/" + topicItem.strData, null);
            if (bm == null) {//图片未就绪,标记重新加载
                bResetLoad = true;
                return false;
            }

            int nImageInfoHeight = nWidth + nWidth / 2;
            // Two spaces with the image on the second, so a space comes before each picture.
            SpannableString spannableString = new SpannableString("  ");
            Drawable drawable = new BitmapDrawable(bm);

            //保持图片等高
            int nImageInfoWidth = nImageInfoHeight * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
            if (nImageInfoWidth <= nImageInfoHeight)
                nImageInfoWidth += nImageInfoHeight / 2;

            drawable.setBounds(0, 0, nImageInfoWidth, nImageInfoHeight);
            ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
            spannableString.setSpan(span, 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(spannableString);
        }

        return true;
    }

    private boolean LoadTopicQuestion(LinearLayout.LayoutParams layoutParams,
                                      LinearLayout linearLayout) {
        if (topicQuestionData == null || !IsActivity())
            return false;

        // The exam name is passed only when one is set and not empty.
        return ShowTopicItem(layoutParams, linearLayout, topicQuestionData.listItem,
                (topicQuestionData.strExamName != null && !topicQuestionData.strExamName.isEmpty()));
    }

    private boolean LoadTopicOpt(LinearLayout.LayoutParams layoutParams,
                                 LinearLayout linearLayout) {
        if (topicOptData == null || !IsActivity())
            return false;

        // Option type 1 or 3 builds choice buttons and type 2 a fill-in box. Any other type
        // returns false, and ResetLoad then stops before the explanation.
        if (topicOptData.nType == 1
                || topicOptData.nType == 3) {
            return LoadTopicOptSelect(layoutParams, linearLayout);
        } else if (topicOptData.nType == 2) {
            return LoadTopicOptEdit(layoutParams, linearLayout);
        }

        return false;
    }

    /**
     * Marks the button for option letter strOpt as right or wrong. The id is rebuilt the same way
     * LoadTopicOptSelect assigned it: option index in the low bits, mPosition + 1 shifted left by
     * 15. Unknown letters and missing buttons are ignored.
     */
    private void SetTopicOptItemStatusOpt(String strOpt, boolean bCurrect) {
        int nPosition = topicOptData.GetTopicOptIndex(strOpt);
        if (nPosition < 0)
            return;
        RadioButton radioButton = rg_topic.findViewById(nPosition |
                ((mPosition + 1) << 15));
        if (radioButton == null)
            return;
        if (bCurrect)
            SetTopicOptItemStatusCurrect(radioButton);
        else
            SetTopicOptItemStatusWrong(radioButton);
    }

    private void SetTopicOptItemStatusCurrect(RadioButton radioButton) {
        radioButton.setButtonDrawable(R.mipmap.ic_answer_currect);
    }

    private void SetTopicOptItemStatusWrong(RadioButton radioButton) {
        radioButton.setButtonDrawable(R.mipmap.ic_answer_wrong);
    }

    /**
     * The select and unselect setters index the icon arrays by option index 0 to 3.
     */
    private void SetTopicOptItemStatusSelect(RadioButton radioButton, int nPosition) {
        radioButton.setButtonDrawable(radiobutton_select[nPosition]);
    }

    private void SetTopicOptItemStatusUnSelect(RadioButton radioButton, int nPosition) {
        select_radio_button.setButtonDrawable(radiobutton_unselect[nPosition]);
    }

    /**
     * Builds a RadioGroup with a small spacer above it, a divider before each option and a final
     * divider. Each button's id is nIndex | (mPosition + 1) << 15; for example, option C on page 0
     * is 2 | 32768 = 32770, and the click handler recovers 2 with & 0xf. Answers already given are
     * drawn at build time.
     */
    private boolean LoadTopicOptSelect(LinearLayout.LayoutParams layoutParams,
                                       LinearLayout linearLayout) {
        if (topicOptData == null)
            return false;

        TextView textView = new TextView(GetActivity());
        textView.setTextSize(4);
        textView.setText("\r\n");
        linearLayout.addView(textView, layoutParams);

        rg_topic = new RadioGroup(GetActivity());
        select_radio_button = null;

        RadioGroup.LayoutParams radioParams = new RadioGroup.LayoutParams(
                RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
        radioParams.leftMargin = 36;
        radioParams.rightMargin = 8;
        int nIndex = 0;
        for (TopicItem item : topicOptData.listItem) {
            // Options past the fourth have no icon and are skipped.
            if (nIndex >= radiobutton_unselect.length)
                continue;

            View view = new View(GetActivity());
            view.setBackgroundColor(ConfigLocal.getInstance(GetActivity()).GetViewModelCutOffRuleColor(GetActivity()));
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.MATCH_PARENT, 2);
            view.setLayoutParams(params);
            rg_topic.addView(view);

            RadioButton radio = null;

            if (item.nType == 1) {
                radio = new RadioButton(GetActivity());

                radio.setText("\n" + item.strData + "\n");
            } else if (item.nType == 3) {
                radio = new RadioButton(GetActivity());

                radio.setText(GetTextFormat("\n" + item.strData + "\n"));
            } else if (item.nType == 2) {
                // Image options draw the cached picture through ImageRadioButton, using the item's
                // scale factors.
                radio = new ImageRadioButton(GetActivity(),
                        GetActivity().getCacheDir() + "/" + item.strData,
                        item.fImageScaleX,
                        item.fImageScaleY);
                radio.setText("\n         \n");
            }
            // An option of unknown type ends the list, and later options are not added.
            if (radio == null)
                break;
            radio.setButtonDrawable(radiobutton_unselect[nIndex]);
            if (item.nType == 2)
                radio.setBackgroundColor(getResources().getColor(R.color.color_viewmodel_sun_background));
            radio.setTextColor(ConfigLocal.getInstance(GetActivity()).GetViewModelFontColor(GetActivity()));
            radio.setId(nIndex | ((mPosition + 1) << 15));

            radio.setTextSize(item.nFontSize + ConfigLocal.getInstance(GetActivity()).nFontSizeIncrement);
            if (Build.VERSION.SDK_INT <= 16)
                radio.setPadding(70, 0, 0, 0);
            else
                radio.setPadding(30, 0, 0, 0);
            radio.setOnClickListener(getRadioButtonClick());
            // The fragment's onTouch records the finger-up point that the click handler's 140 px
            // check reads.
            radio.setOnTouchListener(this);

            rg_topic.addView(radio, radioParams);

            String strUserAnswer;
            // In analysis mode the correct answer is drawn as if it were the user's answer.
            if (TopicActivity.IsAnalyseModel())
                strUserAnswer = topicOptData.strResult;
            else
                strUserAnswer = topicOptData.strUserAnswer;
            if (strUserAnswer != null) {
                // The chosen option gets the plain selected icon while the explanation is hidden
                // and the answer is not locked, and a right or wrong mark otherwise. With the
                // explanation shown, the correct option also gets the right mark. Nothing is
                // marked when there is no answer.
                if (strUserAnswer.equals(TopicOptData.optStr[nIndex])) { //用户选择
                    if (!isShowExplain() && !topicOptData.bHaveUserAnswer)
                        SetTopicOptItemStatusSelect(radio, nIndex);
                    else if (strUserAnswer.equals(topicOptData.strResult))
                        SetTopicOptItemStatusCurrect(radio);
                    else
                        SetTopicOptItemStatusWrong(radio);
                    select_radio_button = radio;
                } else if (isShowExplain() && topicOptData.strResult.equals(TopicOptData.optStr[nIndex])) {
                    SetTopicOptItemStatusCurrect(radio);
                }
            }

            nIndex += 1;
        }

        View view = new View(GetActivity());
        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                RadioGroup.LayoutParams.MATCH_PARENT, 2);
        params.bottomMargin = 16;
        params.topMargin = 8;
        params.rightMargin = 8;
        params.leftMargin = 8;
        view.setLayoutParams(params);
        view.setBackgroundColor(ConfigLocal.getInstance(GetActivity()).GetViewModelCutOffRuleColor(GetActivity()));
        rg_topic.addView(view);

        linearLayout.addView(rg_topic);

        return true;
    }

    private boolean LoadTopicOptEdit(LinearLayout.LayoutParams layoutParams,
                                     LinearLayout linearLayout) {
        if (topicOptData == null)
            return false;

        ShowTopicItem(layoutParams, linearLayout, topicOptData.listItem, false);

        editText = new EditText(GetActivity());
        linearLayout.addView(editText, layoutParams);


        editText.setHint("请在此输入答案");

        editText.setHintTextColor(ConfigLocal.getInstance(GetActivity()).GetViewModelFontColor(GetActivity()));
        editText.setTextColor(ConfigLocal.getInstance(GetActivity()).GetViewModelFontColor(GetActivity()));
        editText.setOnTouchListener(getEditTouchListener());
        editText.setOnFocusChangeListener(getEditFocuesChangeListener());
        editText.addTextChangedListener(getAnswerWatcher());
        if (topicOptData.strUserAnswer != null)
            editText.setText(topicOptData.strUserAnswer);

        editText.setEnabled(!isShowExplain());

        return true;
    }

    /**
     * Stops parents such as the scroll view from taking the gesture, so the box can be scrolled
     * and its text selected inside the page.
     */
    View.OnTouchListener getEditTouchListener() {
        return new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //禁止父控件拦截触摸事件
                try {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                } catch (IllegalArgumentException e) {

                }
                return false;
            }
        };
    }

    /**
     * On losing focus, the typed text is saved as the answer and the soft keyboard is hidden.
     */
    View.OnFocusChangeListener getEditFocuesChangeListener() {
        return new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                bEditFocus = hasFocus;
                if (hasFocus) return;
                topicOptData.strUserAnswer = editText.getText().toString();
                InputMethodManager imm = (InputMethodManager) GetActivity().getSystemService(GetActivity().INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        };
    }

    /**
     * Saves the text on an editor action and returns false, so the default action still runs.
     */
    TextView.OnEditorActionListener getEditorActionListener() {
        return new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                topicOptData.strUserAnswer = editText.getText().toString();
                return false;
            }
        };
    }

    /**
     * Keeps strUserAnswer in step with typing; only afterTextChanged does any work.
     */
    TextWatcher getAnswerWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!bEditFocus) return;//没焦点，表示程序填的
                topicOptData.strUserAnswer = s.toString();
            }
        };
    }

    /**
     * Dropping focus fires the focus listener, which saves the answer and hides the keyboard; this
     * is called when the user touches other content.
     */
    void SetEditClearFocus() {
        if (bEditFocus && editText != null)
            editText.clearFocus();
    }

    /**
     * ACTION_CANCEL arrives when a parent takes over the gesture, for example when the page
     * scrolls, and the answer box then loses focus. Returning false leaves normal handling in
     * place.
     */
    View.OnTouchListener getViewTouchListener() {
        return new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                try {
                    if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        SetEditClearFocus();
                    }
                    return false;
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                }
                return false;
            }
        };
    }


    View.OnClickListener getTextViewClickListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SetEditClearFocus();
            }
        };
    }

    /**
     * Opens ImageActivity with the path that this image view's id points to, using the id layout
     * set where image views are built.
     */
    View.OnClickListener getImageViewClickListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SetEditClearFocus();
                if (arrayImageList == null)
                    return;
                int nImageID = v.getId() & 0xff;
                nImageID -= 100;
                Intent intent = new Intent(GetActivity(), ImageActivity.class);
                intent.putExtra("path", arrayImageList.get(nImageID));
                startActivity(intent);
            }
        };
    }

    private boolean ShowExplain(LinearLayout.LayoutParams layoutParams,
                                LinearLayout linearLayout) {
        if (!isShowExplain())
            return false;

        if (!IsActivity())
            return false;

        TextView textView = new TextView(GetActivity());
        textView.setTextColor(ConfigLocal.getInstance(GetActivity()).GetViewModelFontColor(GetActivity()));
        textView.setTextSize(24 + ConfigLocal.getInstance(GetActivity()).nFontSizeIncrement);
        textView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.addView(textView);

        int nBackgroundColor;
        int nForegroundColor;
        if (ConfigLocal.getInstance(GetActivity()).nViewModel == 2) {
            nBackgroundColor = Color.rgb(0x39, 0x42, 0x50);
            nForegroundColor = Color.rgb(0x39, 0x5c, 0x86);
        } else {
            nBackgroundColor = Color.rgb(0x2e, 0x8b, 0x57);
            nForegroundColor = Color.rgb(0xff, 0xff, 0xff);
        }

        if (topicOptData.bResultImage) {
            textView.setBackgroundColor(nBackgroundColor);
            textView.setTextColor(nForegroundColor);
            textView.setText(" 参考答案 ");
            int nImageInfoID = mPosition + 1;
            nImageInfoID = nImageInfoID << 255;//最高位
            ImageView imageView = new ImageView(GetActivity());
            imageView.setId(nImageInfoID | (nArrayImageListIndex + 100));//0xff位必须>=100
            AddImageList(topicOptData.strResult);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setOnTouchListener(getViewTouchListener());
            imageView.setOnClickListener(getImageViewClickListener());

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.rightMargin = 16;
            params.leftMargin = 16;
            params.bottomMargin = 8;
            params.topMargin = 8;
            linearLayout.addView(imageView, params);

            if (!LoadImage(topicOptData.strResult, false, imageView)) {
                TopicImageInfo info = new TopicImageInfo();
                info.path = topicOptData.strResult;
                info.view = imageView;
                info.imageHeight = false;
                listImageInfo.add(info);
                mHandler.sendEmptyMessageDelayed(MsgDefine.MSG_Timer, 1000);
            }
        } else {
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            SpannableString spannableString = new SpannableString(" 参考答案 ");
            spannableString.setSpan(new BackgroundColorSpan(nBackgroundColor), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(nForegroundColor), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.append(spannableString);
            spannableStringBuilder.append("\t\t" + topicOptData.strResult);
            textView.setText(spannableStringBuilder);
        }

        // -2 marks that the stored version has not been read yet. It is read once per
        // TopicOptData, together with whether the stored entry has attribute 0 (no explanation).
        if (topicOptData.nExplainVersionDB == -2) {
            topicOptData.nExplainVersionDB = SEHSQLiteOpenHelper.getInstance(GetActivity()).GetExplainVersion(topicOptData.nID);
            topicOptData.bNotExplainDB = (SEHSQLiteOpenHelper.getInstance(GetActivity()).GetExplainAttribute(topicOptData.nID) == 0);
        }

        if (topicOptData.nExplainVersion == topicOptData.nExplainVersionDB && LoadTopicExplain()) {
            topicOptData.nExplainStatus = 3;
            ShowExplain();
            return true;
        }

        if (topicOptData.nExplainStatus == 1
                || topicOptData.nExplainStatus == 2
                || topicOptData.nExplainStatus == 4) {
            textExplainLoading = new TextView(GetActivity());
            textExplainLoading.setTextSize(18 + ConfigLocal.getInstance(GetActivity()).nFontSizeIncrement);
            textExplainLoading.setTextColor(ConfigLocal.getInstance(GetActivity()).GetViewModelFontColor(GetActivity()));
            textExplainLoading.setLayoutParams(layoutParams);
            textExplainLoading.setOnClickListener(getExplainLoadingClick());
            linearLayout.addView(textExplainLoading);
            if (topicOptData.nExplainStatus == 2) {
                bFlushExplain = true;
                textExplainLoading.setText("正在加载……");
                mHandler.sendEmptyMessageDelayed(MsgDefine.MSG_Timer, 100);
            } else {
                GetTopicExplain();
            }
        } else if (topicOptData.nExplainStatus == 3) {
            ShowExplain();
        }
        return true;
    }

    /**
     * Caches the explanation as cacheDir/TopicExplain/<option id>.xml. Its version is recorded
     * with attribute 1 only after the write succeeds, so a failed write leaves the stored version
     * unchanged.
     */
    private boolean SaveTopicExplain(String strExplain) {
        boolean bRet = true;
        String strFilePath = GetActivity().getCacheDir() + File.separator + "TopicExplain";
        CommonBase.CreateDir(strFilePath);

        strFilePath += File.separator + topicOptData.nID + ".xml";
        try {
            FileOutputStream fOut = new FileOutputStream(strFilePath);
            fOut.write(strExplain.getBytes());
            fOut.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            bRet = false;
        } catch (IOException e) {
            e.printStackTrace();
            bRet = false;
        }

        if (!bRet)
            return bRet;

        SEHSQLiteOpenHelper.getInstance(GetActivity()).InsertExplainVersion(topicOptData.nID, topicOptData.nExplainVersion, 1, topicOptData.nExplainVersionDB >= 0);
        topicOptData.nExplainVersionDB = topicOptData.nExplainVersion;
        topicOptData.bNotExplainDB = false;
        return true;
    }

    /**
     * Fills listExplain from local data. It returns true at once when the explanation is already
     * loaded (status 3); with bNotExplainDB it adds a single no-explanation item; otherwise it
     * reads the cached file whole and parses it. False means there is no cached file or it could
     * not be read or parsed.
     */
    private boolean LoadTopicExplain() {
        boolean bRet = false;
        if (topicOptData.nExplainStatus == 3)
            return true;

        if (topicOptData.bNotExplainDB) {//没有解析
            TopicItem item = new TopicItem();
            item.nType = 1;
            item.nFontSize = 18 + ConfigLocal.getInstance(GetActivity()).nFontSizeIncrement;
            item.strData = "暂无解析";
            topicOptData.listExplain.add(item);
            return true;
        }

        String strFilePath = GetActivity().getCacheDir() + "/TopicExplain/" + topicOptData.nID + ".xml";
        if (!CommonBase.fileIsExists(strFilePath))
            return false;

        try {
            FileInputStream fIn = new FileInputStream(strFilePath);
            // available() serves as the file size for a single read of the whole file.
            byte[] buffer = new byte[fIn.available()];
            fIn.read(buffer);
            fIn.close();

            bRet = parseExplain(new String(buffer, "UTF-8"));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bRet;
    }

    /**
     * Needs textExplainLoading to exist. It marks the explanation as pending (2) before sending,
     * so a rebuild in the meantime polls instead of sending again.
     */
    private void GetTopicExplain() {
        textExplainLoading.setText("正在加载……");
        topicOptData.nExplainStatus = 2;
        String strXML = "<TopicExplain "
                + "topicoptid=\"" + topicOptData.nID + "\" "
                + "topicid=\"" + topicQuestionData.nID + "\" />";
        TCPClient.getInstance().addXMLMsgToSendList(
                MsgDefine.MSG_Req_TopicExplain,
                strXML,
                mHandler);
    }

    /**
     * Marks the list as pending (2) and asks for all analyses of this option; the reply arrives as
     * MSG_Resp_TopicAnalyseList.
     */
    private void GetTopicAnalyseList() {
        if (topicAnalyseHintTextView != null)
            topicAnalyseHintTextView.setText("正在加载分析列表……");
        topicOptData.nAnalyseStatus = 2;
        String strXML = "<TopicAnalyseList "
                + "topicoptid=\"" + topicOptData.nID + "\" />";
        TCPClient.getInstance().addXMLMsgToSendList(
                MsgDefine.MSG_Req_TopicAnalyseList,
                strXML,
                mHandler);
    }

    /**
     * Requests the contents of the given id ranges. It acts only from status 6, which it moves to
     * 7 until the reply arrives.
     */
    private void GetTopicAnalyseContent(String strXMLRanges) {
        if (strXMLRanges == null || strXMLRanges.isEmpty())
            return;
        if (topicOptData.nAnalyseStatus != 6)
            return;
        if (topicAnalyseHintTextView != null)
            topicAnalyseHintTextView.setText("正在加载分析内容……");
        String strXML = "<TopicAnalyseContent "
                + "type=\"" + 0 + "\" "
                + "id=\"" + topicOptData.nID + "\" >";
        strXML += strXMLRanges;
        strXML += "</TopicAnalyseContent>";
        topicOptData.nAnalyseStatus = 7;
        TCPClient.getInstance().addXMLMsgToSendList(
                MsgDefine.MSG_Req_TopicAnalyseContent,
                strXML,
                mHandler);
    }

    /**
     * Retries only from the failed state 4; taps while loading or after success do nothing.
     */
    View.OnClickListener getExplainLoadingClick() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (topicOptData.nExplainStatus != 4)
                    return;//status failed
                GetTopicExplain();
            }
        };
    }

    /**
     * Handles a choice. With bAnswerICO set, only a finger-up within 140 px of the button's left
     * edge counts. Answers are locked once given, or when TopicActivity disables answering.
     * Outside exam imitation the answer is checked at once: marks are drawn, the answer locks, and
     * the explanation appears when the answer is wrong or auto-next is off.
     * TopicActivity.onTopicUserOpt runs only for a first choice that is right, or for any first
     * choice in exam imitation.
     */
    View.OnClickListener getRadioButtonClick() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (ConfigLocal.getInstance(GetActivity()).bAnswerICO) {
                    if (fActionUPX > 140) {
                        return;
                    }
                }

                if (topicOptData.bHaveUserAnswer || !TopicActivity.IsAnswerEnable())//已做过,锁定题目
                    return;
                boolean bFlushTopicOptCollect = false;
                if (select_radio_button != null) {
                    // The previous choice goes back to its unselected icon; its option index is
                    // the low four bits of its id.
                    SetTopicOptItemStatusUnSelect(select_radio_button, (select_radio_button.getId() & 0xf));
                    bFlushTopicOptCollect = false;
                } else {
                    bFlushTopicOptCollect = true;
                }

                select_radio_button = (RadioButton) v;
                int nPosition = (select_radio_button.getId() & 0xf);
                SetTopicOptItemStatusSelect(select_radio_button, nPosition);

                // optStr maps the index to an option letter, and the answer is compared with
                // strResult as letters.
                topicOptData.strUserAnswer = TopicOptData.optStr[nPosition];
                if (!TopicActivity.IsExamImitate()) {
                    boolean bRemoveCollection = !topicOptData.strUserAnswer.equals(topicOptData.strResult);
                    if (bRemoveCollection) {
                        SetTopicOptItemStatusOpt(topicOptData.strUserAnswer, false);
                        SetTopicOptItemStatusOpt(topicOptData.strResult, true);
                        topicOptData.bHaveUserAnswer = true;
                        bFlushTopicOptCollect = false;
                    } else {
                        topicOptData.bHaveUserAnswer = true;
                        SetTopicOptItemStatusOpt(topicOptData.strResult, true);
                    }

                    if (!isShowExplain() &&//底部未显示解析
                            (bRemoveCollection || !ConfigLocal.getInstance(GetActivity()).bAutoNextTopic)) {//做错或未启用自动下一题则显示解析
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.bottomMargin = 8;
                        layoutParams.topMargin = 8;
                        layoutParams.rightMargin = 8;
                        layoutParams.leftMargin = 8;

                        // bShowExplain must be set first, because ShowExplain returns at once
                        // unless isShowExplain is true.
                        topicOptData.bShowExplain = true;
                        ShowExplain(layoutParams, topicLayout);
                    }
                }

                if (bFlushTopicOptCollect)
                    TopicActivity.onTopicUserOpt(mPosition);
            }
        };
    }

    /**
     * True when TopicActivity shows explanations for every question, or when
     * topicOptData.bShowExplain is set, as the radio click handler does.
     */
    private boolean isShowExplain() {
        return TopicActivity.IsShowExplain() || topicOptData.bShowExplain;
    }

    /**
     * Adds the explanation items using the same item types as the question and hides the loading
     * line. It starts the image timer for pictures not yet cached, then builds the analysis
     * section if it is not there yet.
     */
    private boolean ShowExplain() {
        if (!IsActivity())
            return false;

        if (textExplainLoading != null)
            textExplainLoading.setVisibility(View.GONE);

        for (TopicItem item : topicOptData.listExplain) {
            if (item.listSubItem != null && !item.listSubItem.isEmpty()) { //子列代表图文混排
                ShowExplainSubItem(item);
            } else if (item.nType == 1
                    || item.nType == 3) {
                TextView textView = new TextView(GetActivity());
                textView.setTextIsSelectable(true);
                textView.setTextSize(item.nFontSize + ConfigLocal.getInstance(GetActivity()).nFontSizeIncrement);
                textView.setTextColor(ConfigLocal.getInstance(GetActivity()).GetViewModelFontColor(GetActivity()));
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.bottomMargin = 16;
                layoutParams.rightMargin = 16;
                layoutParams.topMargin = 16;
                layoutParams.leftMargin = 16;
                topicLayout.addView(textView, layoutParams);
                if (item.nType == 1)
                    textView.setText(item.strData);
                else if (item.nType == 3)
                    textView.setText(GetTextFormat(item.strData));
            } else if (item.nType == 2) {
                // Same id layout as the question images, so the shared click handler can open it.
                int nImageInfoID = mPosition + 1;
                nImageInfoID = nImageInfoID << 255;//最高位
                ImageView imageView = new ImageView(GetActivity());
                imageView.setId(nImageInfoID | (nArrayImageListIndex + 100));//0xff位必须>=100
                AddImageList(item.strData);
                imageView.setOnTouchListener(getViewTouchListener());
                imageView.setOnClickListener(getImageViewClickListener());
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                params.bottomMargin = 16;
                params.rightMargin = 16;
                params.topMargin = 16;
                params.leftMargin = 16;
                topicLayout.addView(imageView, params);
                if (!LoadImage(item.strData, false, imageView)) {
                    TopicImageInfo info = new TopicImageInfo();
                    info.path = item.strData;
                    info.view = imageView;
                    info.imageHeight = false;
                    listImageInfo.add(info);
                }
            }
        }

        if (listImageInfo.size() > 0)
            mHandler.sendEmptyMessageDelayed(MsgDefine.MSG_Timer, 1000);

        LoadTopicAnalyseLayout();
        return true;
    }

    /**
     * The analysis section is built only once per build of the topic. Building it resets paging
     * and starts loading.
     */
    private void LoadTopicAnalyseLayout() {
        if (topicAnalyseLayout == null && IsActivity()) {
            LayoutInflater inflater = LayoutInflater.from(GetActivity());
            LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.layout_topic_analyse, null);
            topicLayout.addView(linearLayout);
            TextView tipTextView = linearLayout.findViewById(R.id.thirdparty_hint);
            tipTextView.setTextColor(ConfigLocal.getInstance(GetActivity()).GetViewModelFontColor(GetActivity()));
            tipTextView.setTextSize(18 + ConfigLocal.getInstance(GetActivity()).nFontSizeIncrement);
            linearLayout.findViewById(R.id.cut_off_rule_1).
                    setBackgroundColor(ConfigLocal.getInstance(GetActivity()).GetViewModelCutOffRuleColor(GetActivity()));
            linearLayout.findViewById(R.id.cut_off_rule_2).
                    setBackgroundColor(ConfigLocal.getInstance(GetActivity()).GetViewModelCutOffRuleColor(GetActivity()));
            topicAnalyseLayout = linearLayout.findViewById(R.id.topic_analyse);
            topicAnalyseHintView = inflater.inflate(R.layout.layout_topic_analyse_hint, null);
            topicAnalyseHintTextView = topicAnalyseHintView.findViewById(R.id.hintinfo);
            topicAnalyseHintTextView.setTextColor(ConfigLocal.getInstance(GetActivity()).GetViewModelFontColor(GetActivity()));
            topicAnalyseHintTextView.setTextSize(16 + ConfigLocal.getInstance(GetActivity()).nFontSizeIncrement);
            topicAnalyseHintTextView.setOnClickListener(GetTopicAnalyseHintClick());
            topicAnalyseLayout.addView(topicAnalyseHintView);
            // Paging restarts at 0. LoadTopicAnalyse continues from the status stored in
            // topicOptData, so after a rebuild, data already fetched is drawn again without a
            // request when the status is 9 or 10.
            nLoadAnalyseIndex = 0;
            LoadTopicAnalyse();
        }
    }

    /**
     * Uses the locally stored list when its version equals topicOptData.nAnalyseVersion, setting 5
     * or 6 depending on whether it is empty; otherwise it asks the server.
     */
    private void LoadTopicAnalyseList() {
        if (SEHSQLiteOpenHelper.getInstance(GetActivity()).GetAnalyseVersion(topicOptData.nID) != topicOptData.nAnalyseVersion) {
            //版本不对,获取列表
            GetTopicAnalyseList();
            return;
        }
        SEHSQLiteOpenHelper.getInstance(GetActivity()).LoadTopicAnalyseList(topicOptData);
        if (topicOptData.listAnalyse.isEmpty())
            topicOptData.nAnalyseStatus = 5;
        else
            topicOptData.nAnalyseStatus = 6;
        LoadTopicAnalyse();
    }

    /**
     * Collects one page of analyses, from nLoadAnalyseIndex up to 10 items on, that have no
     * content yet. Walking the page from its end, an item found in the local database closes the
     * current gap; other items widen the gap to their lowest and highest ids. Each gap becomes a
     * beginid/endid range for the server. Example: ids 41 and 42 missing, 43 stored and 44 missing
     * give the ranges 41-42 and 44-44. If every item is already available, the page is shown at
     * once with status 9.
     */
    private void LoadTopicAnalyseContent() {
        // nLast is inclusive: starting at index 0, 25 analyses give 9 and 4 analyses give 3.
        int nLast = Math.min(nLoadAnalyseIndex + nOneShowAnalyseItemCount, topicOptData.listAnalyse.size()) - 1;
        String strXMLRanges = "";
        int nBeginID = 0;
        int nEndID = 0;
        int nFirst = nLoadAnalyseIndex;
        for (int nIndex = nLast; nIndex >= nFirst; nIndex--) {
            TopicAnalyseData data = topicOptData.listAnalyse.get(nIndex);
            if (data.strContent != null) {
                continue;
            }
            if (SEHSQLiteOpenHelper.getInstance(GetActivity()).LoadTopicAnalyseContent(data.nID, data)) {
                if (nBeginID > 0 && nEndID > 0) {
                    strXMLRanges += "<item "
                            + "beginid=\"" + nBeginID + "\" "
                            + "endid=\"" + nEndID + "\" />";
                }
                nBeginID = 0;
                nEndID = 0;
            } else {
                if (nBeginID == 0) {
                    nBeginID = data.nID;
                    nEndID = data.nID;
                } else if (nBeginID > data.nID) {
                    nBeginID = data.nID;
                } else if (nEndID < data.nID) {
                    nEndID = data.nID;
                }
            }
        }

        if (nBeginID > 0 && nEndID > 0) {
            strXMLRanges += "<item "
                    + "beginid=\"" + nBeginID + "\" "
                    + "endid=\"" + nEndID + "\" />";
        }

        if (strXMLRanges.isEmpty()) {
            topicOptData.nAnalyseStatus = 9;
            ShowAnalyse();
            return;
        }

        GetTopicAnalyseContent(strXMLRanges);
    }

    /**
     * Same as ShowTopicSubItem, but for explanation items: pictures are exactly text-size high,
     * and a missing picture is skipped without a rebuild.
     */
    private boolean ShowExplainSubItem(TopicItem topicItem) {
        TextView textView = new TextView(GetActivity());
        textView.setTextSize(topicItem.nFontSize);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        ShowExplainSubItem(topicItem, builder, (int) textView.getTextSize());
        for (TopicItem item : topicItem.listSubItem) {
            ShowExplainSubItem(item, builder, (int) textView.getTextSize());
        }
        textView.setText(builder);
        textView.setOnTouchListener(getViewTouchListener());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.bottomMargin = 16;
        layoutParams.rightMargin = 16;
        layoutParams.topMargin = 16;
        layoutParams.leftMargin = 16;
        topicLayout.addView(textView, layoutParams);
        return true;
    }

    private boolean ShowExplainSubItem(TopicItem topicItem, SpannableStringBuilder builder, int nWidth) {
        if (topicItem.nType == 1)
            builder.append(topicItem.strData);
        else if (topicItem.nType == 3) {
            GetTextFormat(builder, topicItem.strData);
        } else if (topicItem.nType == 2) {
            Bitmap bm = BitmapFactory.decodeFile(GetActivity().getCacheDir() + "/" + topicItem.strData, null);
            if (bm == null)
                return false;
            SpannableString spannableString = new SpannableString(" ");
            Drawable drawable = new BitmapDrawable(bm);
            //保持图片等高
            int nImageInfoWidth = nWidth * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
            drawable.setBounds(0, 0, nImageInfoWidth, nWidth);
            ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
            spannableString.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(spannableString);
        }

        return true;
    }

    /**
     * Parses explanation XML into listExplain, appending each item tag as a TopicItem built by
     * CommonBase.getTopicItem, which also receives the previous item and mHandler. A compress tag
     * holds gzip data under the name data. It is decoded and parsed recursively, and this parse
     * then ends with true whatever the inner result. Returns false on I/O or XML errors, keeping
     * the items read so far.
     */
    private boolean parseExplain(String strXML) {
        InputStream xml;

        try {
            xml = new ByteArrayInputStream(strXML.getBytes("UTF-8"));
            // 创建xml解析器
            XmlPullParser parser = Xml.newPullParser();
            // 指定解析xml文件
            parser.setInput(xml, "UTF-8");
            // 获取解析的事件类型
            int eventType = parser.getEventType();
            TopicItem topicItem = null;
            // 对标签进行判断
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("item")) {
                            TopicItem item = CommonBase.getTopicItem(parser, topicItem,
                                    20,
                                    GetActivity(), mHandler);
                            if (item != null) {
                                topicOptData.listExplain.add(item);
                                topicItem = item;
                            }
                        } else if (parser.getName().equals("compress")) {
                            String strData = CommonBase.getXMLValue(parser, "data", "");
                            strData = CommonBase.decompressForGzip(strData);
                            parseExplain(strData);
                            return true;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    default:
                        break;
                }
                // 调用next方法时会将当前解析的节点移向下一个节点，同时返回下一个节点的eventType(类型)值
                eventType = parser.next();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Reads JSON of the form {version, list: [{id, reply_count, laud_count, version, laud}]}. Ids
     * already in topicOptData are skipped; new ones are added and stored with -1 as the last
     * value. The list version is stored only after every entry has parsed. A JSON error returns
     * false, which the caller turns into status 3, and entries added before it remain.
     */
    public boolean parseAnalyseList(String strJSON) {
        try {
            JSONObject jsonObject = new JSONObject(strJSON);
            int nVersion = jsonObject.getInt("version");
            JSONArray jsonArray = jsonObject.getJSONArray("list");
            for (int nIndex = 0; nIndex < jsonArray.length(); nIndex++) {
                jsonObject = jsonArray.getJSONObject(nIndex);
                if (topicOptData.GetTopicAnalyseData(jsonObject.getInt("id")) != null)
                    continue;
                TopicAnalyseData data = new TopicAnalyseData();
                data.nID = jsonObject.getInt("id");
                data.nReplyCount = jsonObject.getInt("reply_count");
                data.nLaudCount = jsonObject.getInt("laud_count");
                data.nVersion = jsonObject.getInt("version");
                data.bLaud = jsonObject.getBoolean("laud");
                topicOptData.PutTopicAnalyseData(data);
                SEHSQLiteOpenHelper.getInstance(GetActivity()).InsertTopicAnalyse(data.nID,
                        topicOptData.nID,
                        data.bLaud,
                        data.nLaudCount,
                        data.nReplyCount,
                        -1);
            }
            SEHSQLiteOpenHelper.getInstance(GetActivity()).InsertTopicAnalyseVersion(topicOptData.nID, nVersion);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Fills in nickname, portrait and content for the listed ids and stores them; ids that are not
     * in the list are ignored. Any exception, including one from a null string, returns false,
     * which becomes status 8.
     */
    public boolean parseAnalyseContent(String strXML) {
        InputStream xml;
        try {
            xml = new ByteArrayInputStream(strXML.getBytes("UTF-8"));
            // 创建xml解析器
            XmlPullParser parser = Xml.newPullParser();
            // 指定解析xml文件
            parser.setInput(xml, "UTF-8");
            // 获取解析的事件类型
            int eventType = parser.getEventType();
            int nID = 0;
            TopicAnalyseData data;
            // 对标签进行判断
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("item")) {
                            nID = CommonBase.getXMLValue(parser, "id", 0);
                            data = topicOptData.GetTopicAnalyseData(nID);
                            if (data == null)
                                break;
                            data.strContent = CommonBase.getXMLValue(parser, "content", "");
                            data.strNickName = CommonBase.getXMLValue(parser, "nickname", "");
                            data.strPortrait = CommonBase.getXMLValue(parser, "portrait", "");
                            SEHSQLiteOpenHelper.getInstance(GetActivity()).UpdateTopicAnalyse(nID,
                                    data.strNickName,
                                    data.strPortrait,
                                    data.strContent);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    default:
                        break;
                }
                // 调用next方法时会将当前解析的节点移向下一个节点，同时返回下一个节点的eventType(类型)值
                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Handles the publish reply JSON. A reply for another option id is ignored. analyseid > 0
     * means a reply to that analysis; otherwise it is a new analysis with the given id. An entry
     * already present, for example from a repeated reply, returns true without being added again.
     */
    private boolean ParsePublistTopicAnalyse(String strJSON) {
        try {
            JSONObject jsonObject = new JSONObject(strJSON);
            int nTopicOptId = jsonObject.getInt("topicoptid");
            if (nTopicOptId != topicOptData.nID)
                return false;
            int nID = jsonObject.getInt("id"); //analyse id
            int nAnalyseID = jsonObject.getInt("analyseid");
            TopicAnalyseData dataPublish = null;
            if (nAnalyseID > 0) {
                dataPublish = topicOptData.GetTopicAnalyseData(nAnalyseID);
                if (dataPublish == null)
                    return false;
                if (dataPublish.GetTopicAnalyseData(nID) != null) //已添加
                    return true;
            } else {
                dataPublish = topicOptData.GetTopicAnalyseData(nID);
                if (dataPublish != null) //已添加
                    return true;
            }
            TopicAnalyseData data = new TopicAnalyseData();
            data.nID = nID;
            data.nReplyCount = 0;
            data.nLaudCount = 0;
            data.bLaud = false;
            data.strNickNameReply = "";
            data.strNickName = jsonObject.getString("nickname");
            data.strPortrait = jsonObject.getString("portrait");
            data.strContent = jsonObject.getString("content");

            if (nAnalyseID <= 0) { //新发表分析
                AddTopicAnalyse(data);
            } else {//发表回复
                AddTopicAnalyseReply(dataPublish, data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Adds a just-published analysis at position 0 of the list, stores it in the database and
     * shows it as the first row. If it is the only analysis, the no-analyses hint is removed and
     * the status becomes 10, which ends paging. nLoadAnalyseIndex grows by one, so after the shift
     * it still points at the same next unshown item.
     */
    private boolean AddTopicAnalyse(TopicAnalyseData data) {
        if (data == null)
            return false;
        topicOptData.PutTopicAnalyseData(data, 0);
        SEHSQLiteOpenHelper.getInstance(GetActivity()).InsertTopicAnalyse(data.nID,
                topicOptData.nID,
                data.bLaud,
                data.nLaudCount,
                data.nReplyCount,
                data.strNickName,
                data.strPortrait,
                data.strContent,
                0);
        if (topicOptData.listAnalyse.size() == 1) {//新增加第一条了
            if (topicAnalyseHintView != null) {
                topicAnalyseLayout.removeView(topicAnalyseHintView);
            }
            topicAnalyseHintTextView = null;
            topicOptData.nAnalyseStatus = 10;
        }
        nLoadAnalyseIndex += 1;
        AddTopicAnalyseItem(null, data, 0);
        SEHSQLiteOpenHelper.getInstance(GetActivity()).AddTopicAnalyseVersion(topicOptData.nID);
        return true;
    }

    /**
     * Adds a reply under its parent and stores it, then raises the parent's reply count and
     * version in memory and in the database. The label remembered from the reply click shows the
     * new count.
     */
    private boolean AddTopicAnalyseReply(TopicAnalyseData dataParent, TopicAnalyseData dataChild) {
        if (dataParent == null || dataChild == null)
            return false;
        dataParent.PutTopicAnalyseData(dataChild, 0);
        SEHSQLiteOpenHelper.getInstance(GetActivity()).InsertTopicAnalyseReply(dataChild.nID,
                dataParent.nID,
                dataChild.bLaud,
                dataChild.nLaudCount,
                dataChild.strNickName,
                dataChild.strPortrait,
                dataChild.strNickNameReply,
                dataChild.strContent);

        dataParent.nReplyCount += 1;
        dataParent.nVersion += 1;
        if (mPublistAnalyseReplyTextView != null) {
            mPublistAnalyseReplyTextView.setText("查看全部" + dataParent.nReplyCount + "条回复 >");
            mPublistAnalyseReplyTextView = null;
        }
        SEHSQLiteOpenHelper.getInstance(GetActivity()).UpdateTopicAnalyse(dataParent.nID,
                dataParent.nReplyCount,
                dataParent.nVersion);
        SEHSQLiteOpenHelper.getInstance(GetActivity()).AddTopicAnalyseVersion(topicOptData.nID);
        return true;
    }

    /**
     * Stores the like state from the reply, together with the count that was already changed on
     * tap, and raises nAnalyseVersion by one along with the stored version.
     */
    private boolean ParseTopicAnalyseUserLaud(String strJSON) {
        try {
            JSONObject jsonObject = new JSONObject(strJSON);
            int nID = jsonObject.getInt("id"); //analyse id
            boolean bLaud = jsonObject.getBoolean("laud");
            TopicAnalyseData dataPublish = topicOptData.GetTopicAnalyseData(nID);
            if (dataPublish == null)
                return false;

            SEHSQLiteOpenHelper.getInstance(GetActivity()).UpdateTopicAnalyseLaud(nID,
                    bLaud,
                    dataPublish.nLaudCount);
            topicOptData.nAnalyseVersion++;
            SEHSQLiteOpenHelper.getInstance(GetActivity()).AddTopicAnalyseVersion(topicOptData.nID);

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Bitmap of the scroll content, or null before the page view exists.
     */
    public Bitmap GetCaptureScreen() {
        if (scrollView == null)
            return null;
        return CaptureScreen.getScrollViewBitmap(scrollView, nScreenHeight);
    }

    /**
     * Opens the publish dialog for a new analysis (id 0) or for a reply to analysis
     * nTopicAanlyseID; the dialog calls OnPublistTopicAnalyse back on this fragment. Nothing opens
     * while the activity is finishing.
     */
    private boolean AddAnalyse(int nTopicAanlyseID) {
        if (mPublishDlg == null) {
            mPublishDlg = new TopicAnalysePublishDialog(this);
        }
        if (GetActivity().isFinishing())
            return false;

        mPublishDlg.Show(GetActivity(), mHandler, topicOptData.nID, nTopicAanlyseID);

        return true;
    }

    private View.OnClickListener GetAddAnalyseHintClick() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AddAnalyse(0);
            }
        };
    }

    /**
     * Draws the next page of up to 10 items from nLoadAnalyseIndex, after removing the hint row.
     * When the list is used up, the status becomes 10 and topicAnalyseHintTextView becomes null,
     * which makes the border callbacks and status texts skip. Otherwise the hint row goes back at
     * the end, invisible with the loading-more text, until the scroll view reaches the bottom.
     */
    private boolean ShowAnalyse() {
        if (topicAnalyseLayout == null)
            return false;

        if (topicAnalyseHintView != null) {
            topicAnalyseLayout.removeView(topicAnalyseHintView);
        }

        LayoutInflater inflater = LayoutInflater.from(GetActivity());
        int nFirst = nLoadAnalyseIndex;
        int nLast = Math.min(nLoadAnalyseIndex + nOneShowAnalyseItemCount, topicOptData.listAnalyse.size());
        for (int nIndex = nFirst; nIndex < nLast; nIndex++) {
            AddTopicAnalyseItem(inflater, topicOptData.listAnalyse.get(nIndex), -1);
        }
        bFlushAnalyse = false;
        nLoadAnalyseIndex = nLast;
        if (nLoadAnalyseIndex >= topicOptData.listAnalyse.size()) {
            topicAnalyseHintTextView = null;
            topicOptData.nAnalyseStatus = 10;
            return true;
        }


        if (topicAnalyseHintTextView != null) {
            topicAnalyseHintTextView.setText("正在加载更多……");
            topicAnalyseHintTextView.setVisibility(View.INVISIBLE);
            topicAnalyseLayout.addView(topicAnalyseHintView);
        }
        return true;
    }

    /**
     * Inflates one analysis row and inserts it at nIndex, where -1 means the end. The row's tag is
     * the analysis id used by the detail click. The like icon and the reply button carry the id
     * and the text view to update under tag_laud_id and tag_laud_text. The reply-count text is
     * filled in only when there are replies.
     */
    private boolean AddTopicAnalyseItem(LayoutInflater inflater, TopicAnalyseData dataParent, int nIndex) {
        if (dataParent == null)
            return false;

        if (inflater == null)
            inflater = LayoutInflater.from(GetActivity());
        View view = inflater.inflate(R.layout.layout_topic_analyse_item, null);
        view.setTag(dataParent.nID);
        view.setOnClickListener(GetAnalyseDetailedClick());

        TextView textView = view.findViewById(R.id.nickname);
        textView.setTextColor(ConfigLocal.getInstance(GetActivity()).GetViewModelFontColor(GetActivity()));
        textView.setTextSize(16 + ConfigLocal.getInstance(GetActivity()).nFontSizeIncrement);
        textView.setText(dataParent.strNickName);

        TextView textViewLaud = view.findViewById(R.id.laud_count);
        textViewLaud.setTextColor(ConfigLocal.getInstance(GetActivity()).GetViewModelFontColor(GetActivity()));
        textViewLaud.setTextSize(16 + ConfigLocal.getInstance(GetActivity()).nFontSizeIncrement);
        textViewLaud.setText(String.valueOf(dataParent.nLaudCount));


        ImageView imageView = view.findViewById(R.id.laud_ico);
        imageView.setTag(R.id.tag_laud_id, dataParent.nID);
        imageView.setTag(R.id.tag_laud_text, textViewLaud);
        imageView.setOnClickListener(getLaudClick());
        if (dataParent.bLaud)
            imageView.setImageResource(R.mipmap.dianzan_press);

        textView = view.findViewById(R.id.content);
        textView.setTextColor(ConfigLocal.getInstance(GetActivity()).GetViewModelFontColor(GetActivity()));
        textView.setTextSize(16 + ConfigLocal.getInstance(GetActivity()).nFontSizeIncrement);
        textView.setText(dataParent.strContent);
        textView.setTextIsSelectable(true);

        PersonalPortraitView portraitView = view.findViewById(R.id.personal_portrait);

        portraitView.setBorderColor(ConfigLocal.getInstance(GetActivity()).GetViewModelCutOffRuleColor(GetActivity()));
        if (dataParent.strPortrait != null && !dataParent.strPortrait.isEmpty()) {
            portraitView.LoadPersonalPortrait(dataParent.strPortrait);
        }

        TextView textViewReplyCount = view.findViewById(R.id.look_over_reply);
        if (dataParent.nReplyCount > 0) {
            textViewReplyCount.setTextColor(ConfigLocal.getInstance(GetActivity()).GetViewModelFontColor(GetActivity()));
            textViewReplyCount.setTextSize(16 + ConfigLocal.getInstance(GetActivity()).nFontSizeIncrement);
            textViewReplyCount.setText("查看全部" + dataParent.nReplyCount + "条回复 >");
        }

        textView = view.findViewById(R.id.reply);
        textView.setTextColor(ConfigLocal.getInstance(GetActivity()).GetViewModelFontColor(GetActivity()));
        textView.setTextSize(16 + ConfigLocal.getInstance(GetActivity()).nFontSizeIncrement);
        textView.setTag(R.id.tag_laud_id, dataParent.nID);
        textView.setTag(R.id.tag_laud_text, textViewReplyCount);
        textView.setOnClickListener(getReplyClick());
        View line_between = view.findViewById(R.id.line_between);
        line_between.setBackgroundColor(ConfigLocal.getInstance(GetActivity()).GetViewModelCutOffRuleColor(GetActivity()));
        topicAnalyseLayout.addView(view, nIndex);
        return true;
    }

    /**
     * Paging at the bottom of the scroll: reaching the bottom reveals the loading-more row, and
     * lifting the finger there sets status 6 to load the next page. Both do nothing once the hint
     * row's text view is gone, or when the status is 3, 5, 8 or 10.
     */
    private BorderScrollView.OnBorderListener getBorderListener() {
        return new BorderScrollView.OnBorderListener() {
            @Override
            public void onTop() {
            }

            @Override
            public void onBottom() {
                if (topicAnalyseHintTextView == null)
                    return;
                if (topicOptData.nAnalyseStatus == 5
                        || topicOptData.nAnalyseStatus == 10
                        || topicOptData.nAnalyseStatus == 3
                        || topicOptData.nAnalyseStatus == 8)
                    return;
                topicAnalyseHintTextView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTopUP() {
            }

            @Override
            public void onBottomUP() {
                if (topicAnalyseHintTextView == null)
                    return;
                if (topicOptData.nAnalyseStatus == 5
                        || topicOptData.nAnalyseStatus == 10
                        || topicOptData.nAnalyseStatus == 3
                        || topicOptData.nAnalyseStatus == 8)
                    return;
                topicOptData.nAnalyseStatus = 6;
                LoadTopicAnalyse();
            }
        };
    }

    /**
     * Advances the analysis state machine by topicOptData.nAnalyseStatus: 1 not started, 2 list
     * requested, 3 list failed, 5 no analyses, 6 list known and a page of content due, 7 content
     * requested, 8 content failed, 9 page ready, 10 all shown. Pending states poll through
     * MSG_Timer every 100 ms with bFlushAnalyse set. Failure and empty states only change the hint
     * text; 4 and any other value do nothing.
     */
    private void LoadTopicAnalyse() {
        if (!IsActivity())
            return;
        switch (topicOptData.nAnalyseStatus) {
            case 1://没开始获取
                LoadTopicAnalyseList();
                break;
            case 2://正在获取列表
            case 7://正在获取内容
                bFlushAnalyse = true;
                mHandler.sendEmptyMessageDelayed(MsgDefine.MSG_Timer, 100);
                break;
            case 3://获取列表失败
                if (topicAnalyseHintTextView == null)
                    break;
                topicAnalyseHintTextView.setText("获取试题分析列表失败，请点击重新获取!");
                topicAnalyseHintTextView.setVisibility(View.VISIBLE);
                break;
            case 5://没有分析
                if (topicAnalyseHintTextView == null)
                    break;
                topicAnalyseHintTextView.setText("还没人分析此题, 快发表你的高见吧!");
                topicAnalyseHintTextView.setVisibility(View.VISIBLE);
                break;
            case 6:
                LoadTopicAnalyseContent();
                break;
            case 8://获取内容失败
                if (topicAnalyseHintTextView == null)
                    break;
                topicAnalyseHintTextView.setText("获取试题分析内容失败，请点击重新获取!");
                topicAnalyseHintTextView.setVisibility(View.VISIBLE);
                break;
            case 9:
            case 10:
                ShowAnalyse();
                break;
            default:
                break;
        }
    }

    /**
     * Toggles the like at once, on screen and in memory, adding one to the count or taking one
     * away, then sends the new state; the reply only stores it.
     */
    private View.OnClickListener getLaudClick() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int nTopicAnalyseDataID = Integer.parseInt(v.getTag(R.id.tag_laud_id).toString());
                TopicAnalyseData dataPublist = topicOptData.GetTopicAnalyseData(nTopicAnalyseDataID);
                if (dataPublist == null)
                    return;
                dataPublist.bLaud = !dataPublist.bLaud;
                ImageView imageView = (ImageView) v;
                if (dataPublist.bLaud) {
                    imageView.setImageResource(R.mipmap.dianzan_press);
                    dataPublist.nLaudCount += 1;
                } else {
                    imageView.setImageResource(R.mipmap.dianzan_normal);
                    dataPublist.nLaudCount -= 1;
                }

                ((TextView) v.getTag(R.id.tag_laud_text)).setText(String.valueOf(dataPublist.nLaudCount));
                String strXML = "<Laud "
                        + "type=\"" + 0 + "\" "
                        + "id=\"" + nTopicAnalyseDataID + "\" "
                        + "laud=\"" + (dataPublist.bLaud ? "1" : "0") + "\" />";

                TCPClient.getInstance().addXMLMsgToSendList(
                        MsgDefine.MSG_Req_TopicAnalyse_UserLaud,
                        strXML,
                        mHandler);
            }
        };
    }

    /**
     * Remembers the row's reply-count label for AddTopicAnalyseReply and opens the dialog for
     * replying to this analysis.
     */
    private View.OnClickListener getReplyClick() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mPublistAnalyseReplyTextView = (TextView) v.getTag(R.id.tag_laud_text);
                int nTopicAanlyseID = Integer.parseInt(v.getTag(R.id.tag_laud_id).toString());
                AddAnalyse(nTopicAanlyseID);
            }
        };
    }

    /**
     * Opens the detail page for the row's analysis through TopicActivity, but only if that
     * analysis is still in the list.
     */
    private View.OnClickListener GetAnalyseDetailedClick() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int nID = Integer.parseInt(v.getTag().toString());
                TopicAnalyseData data = topicOptData.GetTopicAnalyseData(nID);
                if (data == null)
                    return;
                TopicActivity.ShowAnalyseDetailed(mPosition, topicOptData.nID, nID);
            }
        };
    }

    /**
     * Retry from the hint row: a failed list (3) restarts from 1, and failed content (8) goes back
     * to 6 to request the same page. Other states ignore the tap.
     */
    private View.OnClickListener GetTopicAnalyseHintClick() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (topicOptData == null)
                    return;
                if (topicOptData.nAnalyseStatus == 3) {
                    topicOptData.nAnalyseStatus = 1;
                } else if (topicOptData.nAnalyseStatus == 8) {
                    topicOptData.nAnalyseStatus = 6;
                } else {
                    return;
                }
                LoadTopicAnalyse();
            }
        };
    }
}
