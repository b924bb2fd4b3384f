/*
 * Runs one timed exam, record review or practice session as a swipeable set of question pages,
 * with all question data held by the static TopicController that onCreate builds from intent
 * extras and any saved state. Once the controller reports loaded data through the TopicCallback,
 * one of four header layouts is wired according to examModel, and timed layouts start a one-second
 * Timer. Page jumps go through GotoTopicPage, which may re-request a page's data up to ten times
 * before posting MSG_GOTOTOPIC to mHandler, where the pager actually moves. Progress is written to
 * the SQLite helper's exam info on stop and on pause, read back by onCreate, and deleted by
 * Result. Submitting sends an XML mark record through TCPClient, and the reply comes back as a
 * message to mHandler.
 */
package com.example.seh;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.example.seh.common.CommonBase;
import com.example.seh.common.Share;
import com.example.seh.common.ShareCallback;
import com.example.seh.controller.TopicController;
import com.example.seh.dialog.AnswerSheetPopWnd;
import com.example.seh.dialog.ConfigDialog;
import com.example.seh.dialog.HintAlertDialog;
import com.example.seh.dialog.HintAlertDialogCallback;
import com.example.seh.entity.AppData;
import com.example.seh.entity.TopicAnalyseData;
import com.example.seh.entity.TopicOptData;
import com.example.seh.entity.TopicQuestionData;
import com.example.seh.net.MsgDefine;
import com.example.seh.net.TCPClient;
import com.example.seh.sqlite.SEHSQLiteOpenHelper;
import com.example.seh.utils.ConfigLocal;
import com.example.seh.utils.SehHandler;
import com.example.seh.utils.WaitHintSingleActivity;
import com.example.seh.widget.SEHViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TopicActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Request code sent with the storage permission request in getPermission.
	 */
	private static final int REQUEST_EXTERNAL_STORAGE = 1;
	/**
	 * Both read and write permissions are requested together, but getPermission only checks
	 * whether write is granted before asking.
	 */
	private static String[] PERMISSIONS_STORAGE = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

    /**
     * Bundle keys. KEY_POSITION through KEY_PAUSEEXAM hold the fields that onSaveInstanceState
     * writes and onCreate reads back when the activity is recreated.
     */
    public static final String KEY_EXAMINFO = "TopicActivity:EXAMINFO";
    private static final String KEY_USERANSWERINFO = "TopicActivity:USERANSWERINFO";
    public static final String KEY_POSITION = "TopicActivity:POSITION";
    private static final String KEY_TOPICTIME = "TopicActivity:TOPICTIME";
    private static final String KEY_USEDTIME = "TopicActivity:USEDTIME";
    private static final String KEY_SUBMITTEST = "TopicActivity:SUBMITTEST";
    private static final String KEY_TEXTENABLE = "TopicActivity:TEXTENABLE";
    public static final String KEY_PAUSEEXAM = "TopicActivity:PAUSEEXAM";
    public static final String KEY_PARAM1 = "TopicActivity:PARAM1";
    private static final String KEY_PARAMCONTINUE = "TopicActivity:PARAMCONTINUE";
    private static final String KEY_PARAMSEQUENCE = "TopicActivity:PARAMSEQUENCE";
    private static final String KEY_PARAMVERSION = "TopicActivity:PARAMVERSION";
    private static final String KEY_TOPICCONTROLLER = "TopicActivity:TOPICCONTROLLER";

    private HintAlertDialog backDialog = null;
    private HintAlertDialog submitDialog = null;
    private HintAlertDialog timeDialog = null;
    private boolean bShowBannerAd = false;
    private boolean bCreateBannerAd = false;
    /**
     * Zero-based page that a pending GotoTopicPage is waiting to show, or -1 when no jump is
     * pending. The MSG_GOTOTOPIC handler resets it.
     */
    private int nGotoTopicIndex = -1;
    private int nSubjectType = 0;
    /**
     * Retry budget for a pending jump. GotoTopicPage resets it to 10, and each re-request made in
     * GetTopicFinish uses one.
     */
    private int nLoopGetTopicOptMaxCount = 10;
    /**
     * Tells GetTopicFinish which request it is answering. onCreate sets FIRST, GotoTopicPage sets
     * GOTO, and every callback resets it to FINISH unless a retry sets GOTO again.
     */
    private int nGetTopicDataStatus;
    private static final int GETTOPICSTATUS_FINISH = 0;
    private static final int GETTOPICSTATUS_FIRST = 1;
    private static final int GETTOPICSTATUS_GOTO = 2;
    /**
     * Set before a jump so the MSG_GOTOTOPIC handler refreshes the controller's pages once and
     * reselects the target. The handler clears it after that one use.
     */
    private boolean bNotifyDataSetChanged = false;
    /**
     * Read only for examModel 6. It is passed to the controller and stored with the exam info.
     */
    private boolean bAutoClearErrorTopic = false;

    public static final String KEY_ATTRIBUTE = "TopicActivity:ATTRIBUTE";
    private ImageView titleCollectImage = null;
    private TextView titleCollectText = null;
    private ImageView titleShareImage = null;
    private TextView titleShareText = null;
	private ImageView titleSubmitImage = null;
	private TextView titleSubmitText = null;
	private TextView titleprogress = null;
	private TextView titletime = null;
	private TextView titleExplain = null;
	private TextView titleErrorDelete = null;
	private SEHViewPager topic_pager = null;
	private TopicActivity context = null;
	/**
	 * Bit 0 decides whether GetExamMark reports the controller's mark or 0.
	 */
	private int nAttribute = 0;
	/**
	 * Static so the static helpers at the end of the class can reach the current controller
	 * without an instance. Each onCreate that passes the subject-type check replaces it.
	 */
	public static TopicController tc = null;
	/**
	 * Zero-based index of the shown page. The progress label displays it plus one.
	 */
	public int nCurPosition = 0;
	/**
	 * Timer value in seconds. It counts down from topicMaxTime, or up from 0 when examModel is 11.
	 */
	private int topictime = 0;
	private int topicMaxTime = 0;
	/**
	 * Seconds spent on the exam. SubmitTest derives it from topictime and sends it with the mark.
	 */
	private int usedTime = 0;
	private int examModel = 0;
	/**
	 * Set by UpdateSubmitStatus and cleared by Resit. It chooses between the record and timed
	 * layouts, and it decides how ShowAnswerSheet opens.
	 */
	private boolean bSubmitTest = false;
	private Timer timer = null;
	/**
	 * Stops Share from starting a second capture until MSG_CAPTURESCREEN_FINISH clears the flag.
	 */
	private boolean bCaptureScreening = false;
	/**
	 * Becomes true after a successful mark submission. Result then returns 1 as the activity
	 * result code.
	 */
	private boolean bTextEnable = false;
	/**
	 * While true, timer ticks leave topictime unchanged. ShowTimeDialog sets it, and any close of
	 * that dialog clears it.
	 */
	private boolean bPauseExam = false;

    private boolean bLoadExamInfo = false;
    /**
     * What these two numbers mean depends on examModel. onCreate fills them from extras and passes
     * them to the controller, the stored exam info and the submitted mark.
     */
    private int nParam1 = -1;
    private int nParam2 = -1;
    private String strTopicFilter = null;

    private HintAlertDialog hintDialog = null;
    private View mTopicHeadView = null;
    private View mTopicHeadLineView = null;
    private ImageView mBackView = null;
	private ImageView mImageOmit = null;
    private PopupWindow mPopWindow = null;
    private ConfigDialog mConfigDlg = null;
    private AnswerSheetPopWnd mAnswerSheetPopWnd = null;

	/**
	 * Chooses the exam length in GetTopicMaxTime. Only models 0 and 1 read it from extras; every
	 * other model keeps the default of 1.
	 */
	private int nTopicType = 1;
	private boolean bParamPracticeInfo = false;
	/**
	 * The sequence, version and continue extras reach the controller through SetPracticeInfo only
	 * when bParamPracticeInfo is set.
	 */
	private int nParamSequence = -1;
	private int nParamVersion = -1;
	private boolean bParamContinue = true;

	private View viewSubmit = null;
	private View viewTime = null;
	private TextView viewModelChange = null;
	private EditText viewAppAbnormalInfo = null;

    /**
     * Request codes for startActivityForResult calls, sorted out again in onActivityResult.
     */
    private static final int ReqCodeAnswerSheet = 1;
    private static final int ReqCodeAnswerSheetSubmitTest = 2;
    private static final int ReqCodeOpenVIP = 3;
    public static final int ReqCodeAnalyseDetailed = 4;

    /**
     * Tags stored on the time button. onClick parses the tag to choose between pausing and
     * removing an error topic.
     */
    private static final int TITLETIME_OPT_TIME = 1;
    private static final int TITLETIME_OPT_DELETE = 2;

    /**
     * Tags stored on the submit button. The layout methods, UpdateSubmitStatus and Resit switch it
     * between submit, resit and explain.
     */
    private static final int TITLESUBMIT_OPT_SUBMIT = 1;
    private static final int TITLESUBMIT_OPT_RESIT = 2;
    private static final int TITLESUBMIT_OPT_EXPLAIN = 3;


    /**
     * Each handler shows a toast and returns true. Retry shares the same PNG path again through
     * the four-argument overload, which takes no callback, so a retry reports no further outcome.
     */
    private ShareCallback GetShareCallback() {
        return new ShareCallback() {
            @Override
            public boolean Complete(String strPlatform, String strArg1) {
                Toast.makeText(context, "分享成功！", Toast.LENGTH_SHORT).show();
                return true;
            }

            @Override
            public boolean Retry(String strPlatform, String strArg1) {
                // Must match the path CaptureScreen writes the screenshot to.
                String path = Environment.getExternalStorageDirectory().getPath() + File.separator
                        + getPackageName() + File.separator + "topicshare.png";
                Share.ShareImage(context, strPlatform, path, false);
                return true;
            }

            @Override
            public boolean Error(String strPlatform, String strError) {
                Toast.makeText(context, "分享失败："+strError, Toast.LENGTH_SHORT).show();
                return true;
            }

            @Override
            public boolean Cannel() {
                Toast.makeText(context, "取消分享！", Toast.LENGTH_SHORT).show();
                return true;
            }
        };
    }

    /**
     * Tags on the image and text views of the overflow menu entries. onClick parses them under its
     * R.id.text and R.id.image case.
     */
    private static final int POPMENU_OPT_CONFIG = 1;
    private static final int POPMENU_OPT_CORRECTION = 2;
    private static final int POPMENU_OPT_REDO = 3;
    private static final int POPMENU_OPT_MODELCHANGE = 4;

	/**
	 * Saves nothing when no controller exists. A bundle restored after that lacks these keys, so
	 * onCreate then reads 0 and false for them.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if(tc == null) return;
		
		outState.putInt(KEY_POSITION, nCurPosition);
		outState.putInt(KEY_TOPICTIME, topictime);
		outState.putInt(KEY_USEDTIME, usedTime);
		outState.putBoolean(KEY_SUBMITTEST, bSubmitTest);
		outState.putBoolean(KEY_TEXTENABLE, bTextEnable);
		outState.putBoolean(KEY_PAUSEEXAM, bPauseExam);
		
		// The controller adds its own state to the same bundle, and onCreate hands the bundle back
		// through tc.GetData.
		tc.SaveData(outState);
	}

	/**
	 * Returns the exam length in seconds. For example, topic type 4 gives 5400, type 5 gives 7200
	 * and any other type gives 9000.
	 */
	private int GetTopicMaxTime() {
		if(nTopicType==4) {
			return 90*60;
		} else if(nTopicType==5) {
			return 120*60;
		} else {
			return 150*60;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Keeps the display on for the whole session so the screen does not turn off while the
        // timer runs.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_topic_test);

		// Alias for the activity, used by the anonymous callbacks and handlers below.
		context = this;
		bSubmitTest = false;
        // Routes the first GetTopicFinish to the code that builds the layout.
        nGetTopicDataStatus = GETTOPICSTATUS_FIRST;
        nParam1 = nParam2 = -1;

		// Assumes the launching intent carries extras. Bundle.getInt returns 0 for a missing key,
		// so a missing "model" selects case 0.
		examModel = getIntent().getExtras().getInt("model");
		nAttribute = getIntent().getExtras().getInt("attribute");
        nSubjectType = getIntent().getExtras().getInt("subjecttype");
        // Falls back to the stored subject type when the extra is missing or not positive.
        if (nSubjectType <= 0) {
            nSubjectType = CommonBase.GetSubjectType(context);
        }
        strTopicFilter = null;
		// The extras read here depend on the model. For example, model 11 with recordID 7 sets
		// nParam1 to 0 and nParam2 to 7, and marks the test as submitted so it opens in the record
		// layout.
		switch (examModel) {
			case 0:
				nParam1 = getIntent().getExtras().getInt("id");
				nTopicType = getIntent().getExtras().getInt("topictype");
				break;
			case 1:
				nParam1 = getIntent().getExtras().getInt("id");
				nParam2 = getIntent().getExtras().getInt("examrecord_id");
				usedTime = getIntent().getExtras().getInt("usedtime");
				nTopicType = getIntent().getExtras().getInt("topictype");
				break;
			case 2:
        	case 3:
			case 7:
			case 12:
				nParam1 = getIntent().getExtras().getInt("topictype");
				bParamPracticeInfo = getIntent().getExtras().getBoolean("practiceinfo", false);
				nParamSequence = getIntent().getExtras().getInt("sequence", -1);
				nParamVersion = getIntent().getExtras().getInt("version", -1);
				bParamContinue = getIntent().getExtras().getBoolean("continue", true);
				break;
			case 4:
				nParam1 = getIntent().getExtras().getInt("id");
				nParam2 = getIntent().getExtras().getInt("topictype");
				bParamPracticeInfo = getIntent().getExtras().getBoolean("practiceinfo", false);
				nParamSequence = getIntent().getExtras().getInt("sequence", -1);
				nParamVersion = getIntent().getExtras().getInt("version", -1);
				bParamContinue = getIntent().getExtras().getBoolean("continue", true);
				break;
			// Case 6 reads its own flag and then falls through to case 5, so it also reads the id
			// and topictype extras.
			case 6:
				bAutoClearErrorTopic = getIntent().getExtras().getBoolean("autoclearerrortopic");
			case 5:
				nParam1 = getIntent().getExtras().getInt("id");
				nParam2 = getIntent().getExtras().getInt("topictype");
				break;
			case 8:
				nParam1 = getIntent().getExtras().getInt("id");
                strTopicFilter = getIntent().getExtras().getString("topickey");
				break;
			case 9:
			case 10:
				nParam1 = getIntent().getExtras().getInt("topictype");
				break;
			case 11:
				nParam1 = 0;
				nParam2 = getIntent().getExtras().getInt("recordID");
				usedTime = getIntent().getExtras().getInt("usedTime");
				strTopicFilter = getIntent().getExtras().getString("topicfilter");
				if(nParam2>0) bSubmitTest = true;
				break;
			// Models not listed keep both params at -1 and start with usedTime 0.
			default:
				usedTime = 0;
				break;
		}

		// Computed after the switch because the switch may change nTopicType.
		topicMaxTime = GetTopicMaxTime();

		// A restored bundle takes priority over the stored exam info.
		if (savedInstanceState != null) {
			nCurPosition = savedInstanceState.getInt(KEY_POSITION);
			topictime = savedInstanceState.getInt(KEY_TOPICTIME);
			bSubmitTest = savedInstanceState.getBoolean(KEY_SUBMITTEST);
			bTextEnable = savedInstanceState.getBoolean(KEY_TEXTENABLE);
			usedTime = savedInstanceState.getInt(KEY_USEDTIME);
			bPauseExam = savedInstanceState.getBoolean(KEY_PAUSEEXAM);
		} else {
			nCurPosition = 0;
			// Model 11 counts up from 0. Every other model counts down from the full length.
			topictime = examModel != 11 ? topicMaxTime : 0;
			// Stored exam info with a status other than 2 resumes its page, and status 1 reopens
			// the exam paused. Timer and submit state are restored only when the stored record's
			// own model is 0 or 11, whatever the current examModel is.
			if (SEHSQLiteOpenHelper.getInstance(this).LoadExamInfo()
					&& SEHSQLiteOpenHelper.getInstance(this).stExamInfo != null
					&& SEHSQLiteOpenHelper.getInstance(this).stExamInfo.nStatus != 2) {
				nCurPosition = SEHSQLiteOpenHelper.getInstance(this).stExamInfo.nCurPosition;
				bPauseExam = SEHSQLiteOpenHelper.getInstance(this).stExamInfo.nStatus == 1;

				if (SEHSQLiteOpenHelper.getInstance(this).stExamInfo.nModel == 0
						|| SEHSQLiteOpenHelper.getInstance(this).stExamInfo.nModel == 11) {
					topictime = SEHSQLiteOpenHelper.getInstance(this).stExamInfo.nTopicTime;
					bSubmitTest = SEHSQLiteOpenHelper.getInstance(this).stExamInfo.bSubmitTest;
					bTextEnable = SEHSQLiteOpenHelper.getInstance(this).stExamInfo.bTextEnable;
					usedTime = SEHSQLiteOpenHelper.getInstance(this).stExamInfo.nUsedTime;
				}
			} else {
                bPauseExam = false;
			}
		}

		// If the subject type is still not positive after the fallback, the details are sent to
		// the feedback screen as type 3 and the activity leaves. No controller is created and the
		// rest of onCreate is skipped.
		if(nSubjectType <= 0) {
            String strError = "nSubjectType: " + nSubjectType;
            strError += " examModel: " + examModel;
            strError += " nTopicType: " + nTopicType;
            strError += " nParam1: " + nParam1;
            strError += " nParam2: " + nParam2;
            strError += " from: " + getIntent().getExtras().getString("from");

            Intent intent = new Intent(mContext, FeedbackActivity.class);
            intent.putExtra("type", 3);
            intent.putExtra("abnormalInfo", strError);

            startActivity(intent);
            toBack(null);
            return;
        }

		// Loading starts in tc.GetData, and its result arrives in GetTopicFinish, which builds the
		// pager and header. Until then topic_pager and the title views stay null.
		tc = new TopicController(this, nSubjectType, examModel, nParam1, nParam2, bAutoClearErrorTopic, strTopicFilter, getTopicCallback());
		// Applied before GetData so the first load already uses the practice settings.
		if (bParamPracticeInfo) {
			tc.SetPracticeInfo(nParamSequence, nParamVersion, bParamContinue);
		}
		tc.GetData(savedInstanceState);

		// Wired here rather than in the layout methods, so the overflow button works before data
		// loads.
		mImageOmit = findViewById(R.id.btn_title_omit);
		mImageOmit.setOnClickListener(this);

		// Reopening a paused exam shows the pause dialog straight away. The dialog also sets
		// bPauseExam, so timer ticks do nothing until it closes.
		if (bPauseExam) {
			ShowTimeDialog();
		}
	}
    
    /**
     * Timer runs its task on its own thread, so each tick is posted to the UI thread before it
     * touches fields and views. For a countdown at 2, the next tick shows 1 and the one after
     * shows 0 and calls SubmitTest. Model 11 counts up from 0, so this check does not end it.
     */
    TimerTask getTimerTask() {
    	return new TimerTask() {
			@Override
			public void run() {
				TopicActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!bPauseExam) {
							topictime = (examModel == 11 ? topictime + 1
									: topictime - 1);
							titletime.setText(CommonBase.GetTimeToString(topictime));
							if (topictime <= 0) {
								SubmitTest();
							}
						}
					}
				});
			}
		};
    }

    private FragmentStatePagerAdapter getPagerAdapter() {
        // The adapter is created by the controller around this activity's fragment manager and
        // refreshed before the pager gets it.
        FragmentStatePagerAdapter adapter = tc.getPagerAdapter(getSupportFragmentManager());
        adapter.notifyDataSetChanged();
        return adapter;
    }

    private ViewPager.OnPageChangeListener getOnPageChangeListener() {
        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                tc.PageSelected(position);
                tc.SubmitPracticeUserAnswer(nCurPosition, position);
                nCurPosition = position;
                titleprogress.setText(String.valueOf(position + 1) + "/"
                        + String.valueOf(tc.getTopicCount()));
                UpdateCollectStatus();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
    }

    /**
     * OK and dismissal both leave through Result. Cancel does nothing.
     */
    private HintAlertDialogCallback getHintDialogCallback() {
        return new HintAlertDialogCallback() {
            @Override
            public void OnOkClick() { Result();}

            @Override
            public void OnCancelClick() {}

            @Override
            public void OnDismissListener() { Result();}

            @Override
            public boolean OnAddContentView(LinearLayout layout) { return false;}
        };
    }

	/**
	 * Reads the pending status into nStatus first and then resets it to FINISH. Only a retry in
	 * the GOTO branch re-arms it.
	 */
	private TopicCallback getTopicCallback() {
        return new TopicCallback() {
            @Override
            public void GetTopicFinish(int nError) {
                int nStatus = nGetTopicDataStatus;
                nGetTopicDataStatus = GETTOPICSTATUS_FINISH;
                if (nStatus == GETTOPICSTATUS_FIRST) {
                    // A first-load error for model 7 with code 13 shows a one-button dialog that
                    // exits when closed. If the activity is finishing, or for any other error,
                    // Result exits at once.
                    if (nError != 0) {
                        if (examModel == 7
                                && nError == 13
                                && !context.isFinishing()) {
                            hintDialog = new HintAlertDialog();
                            hintDialog.SetCallback(getHintDialogCallback());
                            hintDialog.Create(context, "恭喜", "您所有题目都已经练习完啦！");
                            hintDialog.HideCancelButton();
                            hintDialog.SetOkButtonText("退出");
                        } else {
                            Result();
                        }
                    } else {
                        // Model 1 gets the record layout. Models 0 and 11 get the record layout if
                        // already submitted, otherwise the timed layout. Model 6 gets the
                        // error-topic layout, and all other models get the practice layout.
                        switch (examModel) {
                            case 1:
                                LoadViewRecordModel();
                                break;
                            case 0:
                            case 11: {
                                if (bSubmitTest) {
                                    LoadViewRecordModel();
                                } else {
                                    LoadViewImitateModel();
                                }
                            }
                            break;
                            case 6:
                                LoadViewErrorTopicModel();
                                break;
                            default:
                                LoadViewPracticeModel();
                                break;
                        }

                        // Runs after the layout method because it colours the views that method
                        // looked up. LoadExamInfo then restores stored answers and jumps to the
                        // saved page.
                        LoadViewModel();
                        LoadExamInfo();
                    }
                } else if (nStatus == GETTOPICSTATUS_GOTO) {
                    // While the target page's data is not ready and budget remains, GOTO is
                    // re-armed and the data requested again. Once the budget reaches 0 the jump is
                    // posted anyway. For example, if data is ready on the third callback, the
                    // budget goes 10 to 9 to 8 and then the jump is posted.
                    if (nGotoTopicIndex >= 0) {
                        if ((nLoopGetTopicOptMaxCount > 0)
                                && !tc.CheckTopicOptData(nGotoTopicIndex)) {
                            nGetTopicDataStatus = GETTOPICSTATUS_GOTO;
                            --nLoopGetTopicOptMaxCount;
                            tc.getTopicOptData(nGotoTopicIndex);
                        } else {
                            SendGotoTopicMsg(nGotoTopicIndex);
                        }
                    }
                }
            }

            @Override
            public void GetExamAnswerSheetFinish(int result) {
                if (ConfigLocal.getInstance(context).bShowRecordAnswer) {
                    ShowAnswerSheet();
                } else if (result == 0) {
                    bNotifyDataSetChanged = true;
                    GotoTopicPage(nCurPosition + 1);
                }
            }

            @Override
            public boolean ShowAnalyseDetailed(int nPosition, int nTopicOptID, TopicAnalyseData data) {
                if(nPosition < 0 || data == null) return false;
                return true;
            }

            @Override
            public boolean ShowAnalyseDetailed(int nPosition, int nTopicOptID, int nAnalyseID) {
                if(nPosition < 0 || nAnalyseID <= 0) return false;
                Intent intent = new Intent(context, TopicAnalyseDetailed.class);
                intent.putExtra("position", nPosition);
                intent.putExtra("topicoptid", nTopicOptID);
                intent.putExtra("analyseid", nAnalyseID);
                context.startActivityForResult(intent, ReqCodeAnalyseDetailed);
                return true;
            }

            @Override
            public void NextPage(int index) {
                // Posts the jump to index + 1 directly, without checking whether that page's data
                // is loaded.
                SendGotoTopicMsg(index + 1);
            }

            @Override
            public void GetTopicing() { }

            @Override
            public void GotoPage(int index) {
                bNotifyDataSetChanged = true;
                GotoTopicPage(index);
            }

            @Override
            public void ShowBannerAdNotify() { }

            @Override
            public void OpenVIPNotify() {
                Message message = new Message();
                message.what = MsgDefine.MSG_OpenVIP;
                mHandler.sendMessage(message);
            }
        };
	}


    /**
     * Receives the asynchronous results this activity reacts to: jumps, screenshots, network
     * replies and config changes.
     */
    private Handler mHandler = new SehHandler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MsgDefine.MSG_OpenVIP: {
                    Intent intent = new Intent(context, AssociatorActivity.class);
                    context.startActivityForResult(intent, ReqCodeOpenVIP);
                }
                break;
                case MsgDefine.MSG_CAPTURESCREEN:
                    CaptureScreen();
                    break;
                case MsgDefine.MSG_GOTOTOPIC: {
                    // arg1 is the zero-based page. When a refresh is pending, the controller's
                    // data is refreshed and the page reselected so it redraws. The pending index
                    // is cleared in every case.
                    topic_pager.setCurrentItem(msg.arg1);
                    if (bNotifyDataSetChanged) {
                        bNotifyDataSetChanged = false;
                        tc.NotifyDataSetChanged();
                        tc.PageSelected(msg.arg1);
                    }
                    nGotoTopicIndex = -1;
                }
                break;
                case MsgDefine.MSG_Refurbish:
                    // Recolours the header for the current view model, then refreshes and
                    // reselects the current page.
                    LoadViewModel();
                    tc.NotifyDataSetChanged();
                    tc.PageSelected(nCurPosition);
                    break;
                case MsgDefine.MSG_CAPTURESCREEN_FINISH:
                    // arg1 is 1 only when CaptureScreen wrote the PNG. The guard is cleared either
                    // way, so Share can be tried again.
                    bCaptureScreening = false;
                    WaitHintSingleActivity.closeLoginingDlg();
                    if (msg.arg1 != 1) {
                        Toast.makeText(context, "截屏失败，无法完成共享", Toast.LENGTH_SHORT).show();
                    } else {
                        String ImagePath = Environment.getExternalStorageDirectory().getPath() + File.separator
                                + getPackageName() + File.separator + "topicshare.png";
                        Share.ShareImage(context, null, ImagePath, false, GetShareCallback());
                    }
                    break;
                case MsgDefine.MSG_Resp_SubmitMark:
                    // A positive arg1 offers a retry dialog, whose callback resubmits or shows the
                    // answer sheet. Otherwise the result code is enabled and the answer sheet
                    // opens.
                    WaitHintSingleActivity.closeLoginingDlg();
                    if (msg.arg1 > 0) {
                        submitDialog = new HintAlertDialog();
                        submitDialog.SetCallback(getSubmitFailCallback());
                        submitDialog.Create(context, "提示",
                                "交卷失败, 是否重新提交？");
                        submitDialog.SetOkButtonText("重新提交");
                        submitDialog.SetCancelButtonText("放弃提交");
                    } else {
                        bTextEnable = true;
                        ShowAnswerSheet();
                    }
                    break;
                case MsgDefine.MSG_Resp_SyncUserAnswerInfo:
                    // The local sync record is marked finished only when the reply is 0. The
                    // activity leaves in either case.
                    WaitHintSingleActivity.closeLoginingDlg();
                    if (msg.arg1 == 0) {
                        SEHSQLiteOpenHelper.getInstance(context).SyncPracticeInfoFinish();
                    }
                    Result();
                    break;

                default:
                    // Message codes not handled above go to SehHandler's own two-argument handler.
                    super.handleMessage(mContext, msg);
                    break;
            }
        }
    };

	/**
	 * View model 1 keeps the default colours and uses the title bitmap with the divider hidden.
	 * Model 2 uses the dark colours and icons, model 3 changes colours only, and any other value
	 * keeps the defaults. Each view is null-checked because it may not exist yet or may not be
	 * used by the current layout; for example, the practice layout never assigns titletime.
	 */
	private void LoadViewModel() {
		int nBackColor = getResources().getColor(R.color.color_viewmodel_sun_cut_off_rule);
		int nHeadColor = getResources().getColor(R.color.color_viewmodel_sun_background);
		int nTextColor = getResources().getColor(R.color.color_viewmodel_sun_text);
		int nImageOmitResId = R.mipmap.omit;
		int nBackResId = R.drawable.back_arrow;

		switch(ConfigLocal.getInstance(mContext).nViewModel) {
			case 1: {
				break;
			}
			case 2: {
				nHeadColor = getResources().getColor(R.color.color_viewmodel_moon_background);
				nBackColor = getResources().getColor(R.color.color_viewmodel_moon_cut_off_rule);
				nTextColor = getResources().getColor(R.color.color_viewmodel_moon_text);
				nImageOmitResId = R.mipmap.omit_night;
				nBackResId = R.drawable.back_arrow_moon;

				break;
			}
			case 3: {
				nHeadColor = getResources().getColor(R.color.color_viewmodel_eye_background);
				nBackColor = getResources().getColor(R.color.color_viewmodel_eye_cut_off_rule);
				nTextColor = getResources().getColor(R.color.color_viewmodel_eye_text);

				break;
			}
			default:
				break;
		}

		// Null until LoadViewCommon has run.
		if(mTopicHeadView != null) {
            if (ConfigLocal.getInstance(mContext).nViewModel == 1) {
                mTopicHeadView.setBackgroundResource(R.mipmap.bg_title);
                mTopicHeadLineView.setVisibility(View.GONE);
            } else {
                mTopicHeadView.setBackgroundColor(nHeadColor);
                mTopicHeadLineView.setBackgroundColor(nBackColor);
                mTopicHeadLineView.setVisibility(View.VISIBLE);
            }
        }
		if(topic_pager != null) {
			topic_pager.setBackgroundColor(nHeadColor);
		}
		if(mImageOmit != null) {
			mImageOmit.setImageResource(nImageOmitResId);
		}
		if(mBackView != null) {
			mBackView.setImageResource(nBackResId);
		}
		if(titleprogress != null) {
			titleprogress.setTextColor(nTextColor);
		}
		if(titletime != null) {
			titletime.setTextColor(nTextColor);
		}
		if(titleShareText != null) {
			titleShareText.setTextColor(nTextColor);
		}
		if(titleSubmitText != null) {
			titleSubmitText.setTextColor(nTextColor);
		}
        if(titleSubmitText != null) {
            titleSubmitText.setTextColor(nTextColor);
        }
		if(titleExplain != null) {
			titleExplain.setTextColor(nTextColor);
		}
        if(titleErrorDelete != null) {
            titleErrorDelete.setTextColor(nTextColor);
        }

        // Gives the collect label the theme's text colour.
        LoadViewModelCollect(false);
	}

	/**
	 * Stored answers are applied only when the stored record is not status 2 and belongs to model
	 * 0 or 11. The jump passes a one-based position; for example, a saved index of 4 becomes
	 * GotoTopicPage(5), which targets index 4.
	 */
	private void LoadExamInfo() {
		if (tc != null
				&& SEHSQLiteOpenHelper.getInstance(this).LoadExamInfo()
				&& SEHSQLiteOpenHelper.getInstance(this).stExamInfo != null
				&& SEHSQLiteOpenHelper.getInstance(this).stExamInfo.nStatus != 2
                                && (SEHSQLiteOpenHelper.getInstance(this).stExamInfo.nModel == 0
                                        || SEHSQLiteOpenHelper.getInstance(this).stExamInfo.nModel == 11)) {
                    tc.SetUserAnswerInfo(SEHSQLiteOpenHelper.getInstance(this).stExamInfo.strUserAnswerInfo);
                    tc.NotifyDataSetChanged();
		}

		if(nCurPosition > 0) {
			GotoTopicPage(nCurPosition+1);
		}
	}

	/**
	 * A collected page gets a fixed green label. Otherwise the label gets the text colour of the
	 * current view model, with the default colours used for unknown models.
	 */
	private void LoadViewModelCollect(boolean bCollect) {
        if (titleCollectText == null) {
            return;
        }

        if (bCollect) {
			titleCollectText.setTextColor(Color.rgb(88, 173, 82));
		} else {
			int nLastCollectColor = getResources().getColor(R.color.color_viewmodel_sun_text);
			switch(ConfigLocal.getInstance(mContext).nViewModel) {
				case 1: {
					nLastCollectColor = getResources().getColor(R.color.color_viewmodel_sun_text);
					break;
				}
				case 2: {
					nLastCollectColor = getResources().getColor(R.color.color_viewmodel_moon_text);
					break;
				}
				case 3: {
					nLastCollectColor = getResources().getColor(R.color.color_viewmodel_eye_text);
					break;
				}
				default:
					break;
			}

			titleCollectText.setTextColor(nLastCollectColor);
		}

	}

    /**
     * Needs the controller's data, because it builds the adapter and shows the topic count. It
     * wires the back, collect, progress and share buttons shared by every layout.
     */
    private void LoadViewCommon() {
        mTopicHeadView = findViewById(R.id.topic_head);
        mTopicHeadLineView = findViewById(R.id.topic_head_line);
        mBackView = mTopicHeadView.findViewById(R.id.btn_title_back);
        topic_pager = findViewById(R.id.topic_pager);

        topic_pager.setAdapter(getPagerAdapter());
        topic_pager.addOnPageChangeListener(getOnPageChangeListener());

        mBackView.setOnClickListener(this);
        View view = findViewById(R.id.btn_title_collect);
        view.setOnClickListener(this);
        titleCollectImage = view.findViewById(R.id.btn_ico_text_image);
        titleCollectImage.setBackgroundDrawable(getResources().getDrawable(R.mipmap.icon_examin_collect));
        titleCollectText = view.findViewById(R.id.btn_ico_text_image_text);
        titleCollectText.setText("收藏");

        view = findViewById(R.id.btn_title_progress);
        view.setOnClickListener(this);
        ((ImageView) view.findViewById(R.id.btn_ico_text_image))
                .setBackgroundDrawable(getResources().getDrawable(R.mipmap.icon_examin_progress));
        titleprogress = view.findViewById(R.id.btn_ico_text_image_text);
        titleprogress.setText(String.valueOf(nCurPosition + 1) + "/" + String.valueOf(tc.getTopicCount()));

        // widen the progress button for longer topic counts
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
        // For example, 1000 or more topics give the progress button weight 1.7, and 100 to 999
        // topics give 1.3.
        if (tc.getTopicCount() >= 1000) {
            lp.weight = 1.7f;
        } else if (tc.getTopicCount() >= 100) {
            lp.weight = 1.3f;
        } else {
            lp.weight = 1.2f;
        }
        view.setLayoutParams(lp);

        view = findViewById(R.id.btn_title_share);
        view.setOnClickListener(this);
        titleShareImage = view.findViewById(R.id.btn_ico_text_image);
        titleShareImage.setBackgroundDrawable(getResources().getDrawable(R.mipmap.ic_share));
        titleShareText = view.findViewById(R.id.btn_ico_text_image_text);
        titleShareText.setText("讨论");
        UpdateCollectStatus();
    }
    
    /**
     * Adds the timer button, tagged to pause, and the submit button, tagged to submit. It also
     * resets the progress weight to 1.0, replacing the value LoadViewCommon set.
     */
    private void LoadViewImitatCommon() {
        LoadViewCommon();

    	View view = viewTime = findViewById(R.id.btn_title_time);
    	viewTime.setTag(TITLETIME_OPT_TIME);
        viewTime.setOnClickListener(this);
        ((ImageView) view.findViewById(R.id.btn_ico_text_image))
                .setBackgroundDrawable(getResources().getDrawable(R.mipmap.icon_examin_time));
        titletime = view.findViewById(R.id.btn_ico_text_image_text);
        titletime.setText(CommonBase.GetTimeToString(this.topictime));

        view = findViewById(R.id.btn_title_progress);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
        // Creates fresh params when the view has none, so the weight can still be applied.
        if (lp == null) {
            lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        }
        lp.weight = 1.0f;
        view.setLayoutParams(lp);

        viewSubmit = view = findViewById(R.id.btn_title_submit);
        viewSubmit.setTag(TITLESUBMIT_OPT_SUBMIT);
        viewSubmit.setOnClickListener(this);
        titleSubmitImage = view.findViewById(R.id.btn_ico_text_image);
        titleSubmitImage.setBackgroundDrawable(getResources().getDrawable(R.mipmap.icon_examin_submit));
        titleSubmitText = view.findViewById(R.id.btn_ico_text_image_text);
        titleSubmitText.setText("交卷");
    }
    
    /**
     * The first tick fires one second after the layout is built, and then once a second.
     */
    private void LoadViewImitateModel() {
        LoadViewImitatCommon();

        this.timer = new Timer();
        this.timer.schedule(getTimerTask(), 1000, 1000);
    }
    
    /**
     * Uses the same header as the timed layout but starts no timer. UpdateSubmitStatus turns
     * submit into resit and shows the used time.
     */
    private void LoadViewRecordModel() {
        LoadViewImitatCommon();

        UpdateSubmitStatus();
    }
    
    /**
     * Hides the timer button and reuses the submit button as the explain button.
     */
    private void LoadViewPracticeModel() {
        LoadViewCommon();

        findViewById(R.id.btn_title_time).setVisibility(View.GONE);

        View view = viewSubmit = findViewById(R.id.btn_title_submit);
        viewSubmit.setTag(TITLESUBMIT_OPT_EXPLAIN);
        viewSubmit.setOnClickListener(this);
        ((ImageView) view.findViewById(R.id.btn_ico_text_image))
                .setBackgroundDrawable(getResources().getDrawable(R.mipmap.icon_examin_explain));
        titleExplain = view.findViewById(R.id.btn_ico_text_image_text);
        titleExplain.setText("解释");
    }
    
    /**
     * Reuses the timer button as the remove button for error topics, and the submit button as the
     * explain button.
     */
    private void LoadViewErrorTopicModel() {
        LoadViewCommon();

    	View view = findViewById(R.id.btn_title_time);
    	view.setTag(TITLETIME_OPT_DELETE);
        view.setOnClickListener(this);
        ((ImageView) view.findViewById(R.id.btn_ico_text_image))
                .setBackgroundDrawable(getResources().getDrawable(R.mipmap.icon_examin_delete));
        titleErrorDelete = view.findViewById(R.id.btn_ico_text_image_text);
        titleErrorDelete.setText("移除");

        viewSubmit = view = findViewById(R.id.btn_title_submit);
        viewSubmit.setTag(TITLESUBMIT_OPT_EXPLAIN);
        viewSubmit.setOnClickListener(this);
        ((ImageView) view.findViewById(R.id.btn_ico_text_image))
                .setBackgroundDrawable(getResources().getDrawable(R.mipmap.icon_examin_explain));
        titleExplain = view.findViewById(R.id.btn_ico_text_image_text);
        titleExplain.setText("解释");
    }
    
    /**
     * Posts the jump, so the pager moves once the caller returns to the main looper, even when the
     * caller is a controller callback.
     */
    private void SendGotoTopicMsg(int nIndex) {
        Message msg = new Message();
        msg.what = MsgDefine.MSG_GOTOTOPIC;
        msg.arg1 = nIndex;
        mHandler.sendMessage(msg);
    }

    private View.OnClickListener getProgressClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowAnswerSheet();
            }
        };
    }

    private View.OnClickListener getShareClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Share();
            }
        };
    }

    /**
     * On API 24 and above the window is placed at an explicit position under the anchor, and on 25
     * and above its height is cut to the space left below. For example, screen height 1920, anchor
     * top 100 and anchor height 150 give height 1670 at y 250. Older APIs use showAsDropDown.
     */
    void showAsDropDown(PopupWindow window, View v, int xoff, int yoff){
        if (Build.VERSION.SDK_INT >= 24) {
            int location[] = new int[2];
            v.getLocationOnScreen(location);
            if (Build.VERSION.SDK_INT >= 25) {
                WindowManager wm = (WindowManager) window.getContentView().getContext().getSystemService(Context.WINDOW_SERVICE);
            	window.setHeight(wm.getDefaultDisplay().getHeight() - location[1] - v.getHeight() - yoff);
            }
            window.showAtLocation(v, Gravity.NO_GRAVITY, xoff, location[1] + v.getHeight() + yoff);
        } else {
            window.showAsDropDown(v, xoff, yoff);
        }
    }

    private View.OnClickListener getOmitClick() {
        return new View.OnClickListener() { 
            @Override
            public void onClick(View v) {
                OmitMenu();
            }
        };
    }

    /**
     * The popup is built on the first call and reused afterwards; a call while it is showing
     * returns early. Each entry wires its container by id and its image and text by tag, and both
     * routes go through onClick.
     */
    private void OmitMenu() {
        View view;
        TextView tempTextView = null;
        ImageView tempImageView = null;

        if (mPopWindow == null) {
            View contentView = LayoutInflater.from(context).inflate(R.layout.
                    layout_topic_popupmenu, null);
            mPopWindow = new PopupWindow(contentView);

            mPopWindow.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
            mPopWindow.setHeight(LinearLayout.LayoutParams.MATCH_PARENT);

            // A tap on the popup's background, outside any entry, closes the menu.
            contentView.setOnClickListener(GetPopupMenuClick());

            view = contentView.findViewById(R.id.config);
            view.setOnClickListener(this);
            tempImageView = view.findViewById(R.id.image);
            tempImageView.setImageResource(R.mipmap.icon_examin_setup);
            tempImageView.setTag(POPMENU_OPT_CONFIG);
            tempImageView.setOnClickListener(this);
            tempTextView = view.findViewById(R.id.text);
            tempTextView.setTag(POPMENU_OPT_CONFIG);
            tempTextView.setOnClickListener(this);
            tempTextView.setText("设置");

            view = contentView.findViewById(R.id.correction);
            view.setOnClickListener(this);
            tempImageView = view.findViewById(R.id.image);
            tempImageView.setImageResource(R.mipmap.topic_correction);
            tempImageView.setTag(POPMENU_OPT_CORRECTION);
            tempImageView.setOnClickListener(this);
            tempTextView = view.findViewById(R.id.text);
            tempTextView.setTag(POPMENU_OPT_CORRECTION);
            tempTextView.setOnClickListener(this);
            tempTextView.setText("纠错");

            // the redo entry is enabled only when the explanation is shown
            view = contentView.findViewById(R.id.redo);
            view.setOnClickListener(this);
            tempImageView = view.findViewById(R.id.image);
            tempImageView.setImageResource(R.mipmap.topic_redo);
            tempImageView.setTag(POPMENU_OPT_REDO);
            tempImageView.setOnClickListener(this);
            tempTextView = view.findViewById(R.id.text);
            tempTextView.setTag(POPMENU_OPT_REDO);
            tempTextView.setOnClickListener(this);
            tempTextView.setText("重做");

            view = contentView.findViewById(R.id.model_change);
            // The mode-switch entry appears only in practice model. Otherwise it is removed from
            // the menu layout and viewModelChange stays null.
            if(tc.IsPracticeModel()) {
                view.setOnClickListener(this);
                ImageView modelChangeImage = view.findViewById(R.id.image);
                modelChangeImage.setImageResource(R.mipmap.model_change);
                modelChangeImage.setTag(POPMENU_OPT_MODELCHANGE);
                modelChangeImage.setOnClickListener(this);
                viewModelChange = view.findViewById(R.id.text);
                viewModelChange.setTag(POPMENU_OPT_MODELCHANGE);
                viewModelChange.setOnClickListener(this);
                viewModelChange.setText("背题模式");
            } else {
                viewModelChange = null;
                LinearLayout linearLayout = contentView.findViewById(R.id.topic_popupmenu);
                linearLayout.removeView(view);
            }
        } else {
            if (mPopWindow.isShowing()) {
                return;
            }
        }

        // At this point these variables hold the redo entry's views, assigned last in the build
        // branch. When the popup is reused they remain null.
        if (tempImageView != null) {
            tempImageView.setEnabled(tc.isShowExplain(nCurPosition));
        }
        if (tempTextView != null) {
            tempTextView.setEnabled(tc.isShowExplain(nCurPosition));
        }
        if (viewModelChange != null) {
            // Shows the label for the other mode, chosen by IsPracticeTopicModelBack.
            viewModelChange.setText(tc.IsPracticeTopicModelBack() ? "答题模式" : "背题模式");
        }

        // The popup fills the screen below the overflow button.
        showAsDropDown(mPopWindow, mImageOmit, 0, 0);
    }
    
    private void PopWindowDismiss(PopupWindow window) {
        if(window != null && window.isShowing()) {
            window.dismiss();
        }
    }

    private View.OnClickListener GetPopupMenuCorrectionClick() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Correction();
                PopWindowDismiss(mPopWindow);
            }
        };
    }

    /**
     * Opens the feedback screen as type 1, passing the topic id of the current page.
     */
    private void Correction() {
        Intent intent = new Intent(mContext, FeedbackActivity.class);
        intent.putExtra("type", 1);
        intent.putExtra("topicoptid", tc.GetTopicOptID(nCurPosition));
        startActivity(intent);
    }

    private View.OnClickListener GetPopupMenuRedoClick() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tc.TopicRedo(nCurPosition);
                PopWindowDismiss(mPopWindow);
            }
        };
    }

    private View.OnClickListener GetPopupMenuConfigClick() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Config();
                PopWindowDismiss(mPopWindow);
            }
        };
    }

    /**
     * The dialog object is reused across calls and is not shown while the activity is finishing.
     * It receives mHandler for its messages.
     */
    private void Config() {
        if (mConfigDlg == null) {
            mConfigDlg = new ConfigDialog();
        }
        if (context.isFinishing()) {
            return;
        }
        mConfigDlg.bShowViewModelConfig = true;
        mConfigDlg.Show(context, mHandler);
    }

    private View.OnClickListener GetPopupMenuClick () {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PopWindowDismiss(mPopWindow);
            }
        };
    }

    /**
     * Asks for storage permissions only when write access is not already granted.
     */
    public static void getPermission(Activity activity) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }
    }

    /**
     * Runs on the calling thread. It writes the current page's bitmap as a PNG at quality 100,
     * then posts MSG_CAPTURESCREEN_FINISH with arg1 set to 1 on success, or 0 when there is no
     * bitmap or the write throws.
     */
    private void CaptureScreen() {
        TopicActivity.getPermission(this);

        String ImagePath = Environment.getExternalStorageDirectory().getPath() + File.separator 
                + getPackageName();
        // Creates the package folder under external storage before the file is opened.
        CommonBase.CreateDir(ImagePath);
        ImagePath += File.separator + "topicshare.png";

        Bitmap bitmap = tc.GetCaptureScreen(nCurPosition);

        Message msg = new Message();
        msg.arg1 = 0;
        if(bitmap != null) {
            System.out.println("bitmap got!");
            try
            {
                FileOutputStream fout = new FileOutputStream(ImagePath);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
                fout.close();
                System.out.println("file"+ ImagePath +"output done.");
                msg.arg1 = 1;
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        } else {
            System.out.println("bitmap is NULL!");
        }

        msg.what = MsgDefine.MSG_CAPTURESCREEN_FINISH;
        mHandler.sendMessage(msg);
    }

    /**
     * Reads the collected state of the current page and sets the label, icon and label colour to
     * match.
     */
    private void UpdateCollectStatus() {
        boolean bCollect = tc.isCollect(nCurPosition);
        if (bCollect) {
            titleCollectText.setText("已收藏");
            titleCollectImage.setImageResource(R.mipmap.icon_examin_collect2);

        } else {
            titleCollectText.setText("收藏");
            titleCollectImage.setImageResource(R.mipmap.icon_examin_collect);

        }

        LoadViewModelCollect(bCollect);
    }

    private View.OnClickListener getCollectClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Collect();
            }
        };
    }

    /**
     * A submitted test, or any model other than 0 and 11, saves its answer or progress and then
     * syncs pending practice info before leaving. An unsubmitted timed exam asks for confirmation
     * first.
     */
    private void back() {
        if (bSubmitTest || (examModel != 0 && examModel != 11)) {
            // Progress is saved only when SubmitPracticeUserAnswer returns false.
            if (!tc.SubmitPracticeUserAnswer(nCurPosition, nCurPosition)) {
                tc.SubmitPracticeProgress(nCurPosition);
            }
            String Info = SEHSQLiteOpenHelper.getInstance(context).GetSyncPracticeInfo();
            // Pending info is gzip-compressed and sent, and the reply,
            // MSG_Resp_SyncUserAnswerInfo, closes the wait dialog and leaves. With nothing pending
            // the activity leaves at once.
            if (Info != null && !Info.isEmpty()) {
                WaitHintSingleActivity.initLoginingDlg(context, context.getString(R.string.syncing));
                WaitHintSingleActivity.showLoginingDlg();

                TCPClient.getInstance().addMsgToSendList(
                        MsgDefine.MSG_Req_SyncUserAnswerInfo,
                        CommonBase.compressForGzip(Info), mHandler);
            } else {
                Result();
            }
        }
        else {
            ShowBackDlg();
        }
    }

    private View.OnClickListener getBackClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        };
    }

    /**
     * OK leaves through Result. Cancel and dismissal keep the exam open.
     */
    private void ShowBackDlg() {
        backDialog = new HintAlertDialog();
        backDialog.SetCallback(getBackCallback());
        backDialog.Create(this.context, "提示", "确定要退出考试吗？");
    }

    private HintAlertDialogCallback getBackCallback() {
        return new HintAlertDialogCallback() {
            @Override
            public void OnOkClick() { Result(); }

            @Override
            public void OnCancelClick() { }

            @Override
            public void OnDismissListener() { }

            @Override
            public boolean OnAddContentView(LinearLayout layout) { return false;}
        };
    }

    /**
     * Setting bPauseExam stops the timer ticks from changing the time. Closing the dialog in any
     * way resumes the exam.
     */
    private void ShowTimeDialog() {
        timeDialog = new HintAlertDialog();
        timeDialog.SetCallback(getTimeCallback());
        timeDialog.Create(context, "提示", "暂停考试，停止计时。");
        timeDialog.HideCancelButton();
        timeDialog.SetOkButtonText("继续考试");
        bPauseExam = true;
    }

    private View.OnClickListener getTimeClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Pause();
            }
        };
    }
    
    private HintAlertDialogCallback getTimeCallback() {
        return new HintAlertDialogCallback() {
        	private void ContinueExam() {
                bPauseExam = false;
                // Removes the stored exam record, including the paused record that
                // SavePauseExamInfo wrote.
                SEHSQLiteOpenHelper.getInstance(context).DeleteExamInfo();
        	}

            @Override
            public void OnOkClick() {
            	ContinueExam();
            }

            @Override
            public void OnCancelClick() {
            	ContinueExam();
            }

            @Override
            public void OnDismissListener() {
            	ContinueExam();
            }

            @Override
            public boolean OnAddContentView(LinearLayout layout) { return false;}
        };
    }

    private View.OnClickListener getSubmitClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Submit();
            }
        };
    }

    /**
     * When questions are unanswered, a dialog showing their count asks for confirmation. Otherwise
     * the test is submitted straight away.
     */
    private void Submit() {
        int nNotAnswerTopicCount = tc.getNotAnswerTopicCount();
        if (nNotAnswerTopicCount > 0) {
        	submitDialog = new HintAlertDialog();
            submitDialog.SetCallback(getSubmitCallback());
            submitDialog.Create(this.context, "提示", "还有"
                            + String.valueOf(nNotAnswerTopicCount)
                            + "道题没有, 确认要交卷？");
        } else {
            SubmitTest();
        }
    }

    private HintAlertDialogCallback getSubmitCallback() {
        return new HintAlertDialogCallback() {
            @Override
            public void OnOkClick() {
            	SubmitTest();
            }

            @Override
            public void OnCancelClick() {	}

            @Override
            public void OnDismissListener() {	}

            @Override
            public boolean OnAddContentView(LinearLayout layout) { return false;}
        };
    }

    /**
     * OK resubmits. Cancel or dismissal gives up and shows the answer sheet.
     */
    private HintAlertDialogCallback getSubmitFailCallback() {
        return new HintAlertDialogCallback() {
            @Override
            public void OnOkClick() {
                SubmitTest();
            }

            @Override
            public void OnCancelClick() {	ShowAnswerSheet(); }

            @Override
            public void OnDismissListener() {	ShowAnswerSheet(); }

            @Override
            public boolean OnAddContentView(LinearLayout layout) { return false;}
        };
    }

    private View.OnClickListener getExplainClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Explain();
            }
        };
    }

    /**
     * The page is refreshed only when the controller accepts the request to show the explanation.
     */
    private void Explain() {
        boolean bRet;
        bRet = tc.SetShowExplainEnable(nCurPosition, true);
        if (!bRet) {
            return;
        }
        RefurbishTopic();
    }

    /**
     * Posts a jump to the current page with the refresh flag set, so the handler redraws it
     * through the controller.
     */
    private void RefurbishTopic() {
        bNotifyDataSetChanged = true;
        SendGotoTopicMsg(nCurPosition);
    }

    private View.OnClickListener getErrorDeleteClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ErrorDelete();
            }
        };
    }

    /**
     * Removes the current topic and recomputes the one-based position for the label. An empty list
     * leaves the activity. For example, at index 4 of 5, removal leaves 4 topics; position 5 is
     * greater than 4, so nCurPosition becomes 3 and the label shows "4/4".
     */
    private void ErrorDelete() {
        tc.ClearErrorTopic(nCurPosition);
        int nPosition = nCurPosition + 1;
        int nTopicCount = tc.getTopicCount();
        if (nTopicCount <= 0) {
            toBack(null);
            return;
        } else if (nPosition > nTopicCount) {
            nCurPosition = nTopicCount - 1;
            nPosition = nTopicCount;
        }

        titleprogress.setText(String.valueOf(nPosition) + "/" + String.valueOf(nTopicCount));
        RefurbishTopic();
    }

	/**
	 * For example, attribute 3 has bit 0 set and reports the controller's mark, while attribute 2
	 * reports 0.
	 */
	private int GetExamMark() {
		if((nAttribute & 1) == 1){

            return tc.getExamMark();
        }
		else{
            return 0;
        }
	}

	/**
	 * Other models show answer errors when IsAnalyseModel is false, while models 0 and 11 show
	 * them after submission. Model 11 uses a full mark of 10 with a pass mark of 6, and the other
	 * models use 75 and 45. A second tap while the popup is showing closes it.
	 */
	private void ShowAnswerSheet() {
        boolean bAnalyseMode = false;
        if (examModel != 0
        		&& examModel != 11) {
            bAnalyseMode = !tc.IsAnalyseModel();
        } else {
            bAnalyseMode = bSubmitTest;
        }

        int nMaxCount, nPassCount;
        if (this.examModel == 11) {
            nMaxCount = 10;
            nPassCount = 6;
        } else {
            nMaxCount = 75;
            nPassCount = 45;
        }

        if (mAnswerSheetPopWnd == null) {
            mAnswerSheetPopWnd = new AnswerSheetPopWnd();
        }
        if (mAnswerSheetPopWnd.isShowing()) {
            mAnswerSheetPopWnd.PopWindowDismiss();
            return;
        }

        if (context.isFinishing()) {
            return;
        }

        // A submitted exam or a record opens the sheet screen; closing it leaves the exam (see
        // onActivityResult, ReqCodeAnswerSheetSubmitTest).
        if (bSubmitTest) {
            Intent intent = new Intent(context, AnswerSheetActivity.class);
            intent.putExtra("TopicCount", tc.getTopicCount());
            intent.putExtra("ShowAnswerWrong", bAnalyseMode);
            intent.putExtra("TopicOpt", tc.listTopicOpt);
            intent.putExtra("TopicPosition", nCurPosition);
            intent.putExtra("SubmitTest", bSubmitTest);
            intent.putExtra("fullmark", nMaxCount);
            intent.putExtra("usedtime", usedTime);
            intent.putExtra("passmark", nPassCount);
            intent.putExtra("mark", GetExamMark());
            intent.putExtra("attribute", nAttribute);
            startActivityForResult(intent, ReqCodeAnswerSheetSubmitTest);
            return;
        }

		// The popup gets the progress label and handler, which it can use to update the label and
		// post messages.
		mAnswerSheetPopWnd.Show(context, tc, nCurPosition, bSubmitTest, bAnalyseMode,
                nMaxCount, usedTime, nPassCount, GetExamMark(), nAttribute,
                titleprogress, mHandler);
	}

	/**
	 * Model 11 adds a date attribute from strTopicFilter, and a recordid when nParam2 is positive.
	 * Other models add examoverid from nParam1. For example, mark 80, 600 seconds, model 0 and id
	 * 12 give mark="80" usedtime="600" model="0" examoverid="12", followed by examtime, with the
	 * controller's record as the body.
	 */
	private void SubmitTestMark() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date(System.currentTimeMillis());
		String strXML = "<SubmitMark mark=\"";
		strXML += String.valueOf(GetExamMark());
		strXML += "\" usedtime=\"";
		strXML += String.valueOf(usedTime);
        strXML += "\" model=\"";
        strXML += String.valueOf(examModel);

        if (examModel == 11) {
            strXML += "\" date=\"";
            strXML += strTopicFilter;
            if(nParam2 > 0) {
                strXML += "\" recordid=\"";
                strXML += String.valueOf(nParam2);
            }
        } else {
            strXML += "\" examoverid=\"";
            strXML += String.valueOf(nParam1);
        }
		strXML += "\" examtime=\"";
		strXML += sdf.format(date);
		strXML += "\">";
		strXML += tc.getExamRecord();
		strXML += "</SubmitMark>";

		// The reply arrives as MSG_Resp_SubmitMark in mHandler.
		TCPClient.getInstance().addXMLMsgToSendList(MsgDefine.MSG_Req_SubmitMark, strXML, mHandler);
	}

    /**
     * Needs the timed or record layout, because it uses titleSubmitImage, titleSubmitText and
     * titletime without null checks. The submit button turns into resit, and the time label shows
     * usedTime.
     */
    private void UpdateSubmitStatus() {
        bSubmitTest = true;

        if(viewSubmit != null) {
            viewSubmit.setTag(TITLESUBMIT_OPT_RESIT);
        }

        titleSubmitImage.setBackgroundDrawable(getResources().getDrawable(R.mipmap.icon_examin_resit));
        titleSubmitText.setText("重考");

        titletime.setText(CommonBase.GetTimeToString(this.usedTime));
    }
	/**
	 * The timer is cancelled first, so a later tick cannot submit again. The wait dialog stays
	 * until the submit reply closes it. usedTime is computed before UpdateSubmitStatus shows it
	 * and SubmitTestMark sends it; for example, 5400 seconds total minus 1800 left gives 3600.
	 */
	private void SubmitTest() {
		if(timer != null) {
			timer.cancel();
			timer = null;
		}

        WaitHintSingleActivity.initLoginingDlg(context, "正在交卷……");
        WaitHintSingleActivity.showLoginingDlg();

        bNotifyDataSetChanged = true;
        if (examModel == 11) {
            usedTime = topictime;
        } else {
            usedTime = topicMaxTime-topictime;
        }

        UpdateSubmitStatus();

		SubmitTestMark();

        tc.SubmitTest();
	}

    private View.OnClickListener getResitClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Resit();
            }
        };
    }

	/**
	 * Clears the answers and restarts at page 0 with a new timer. Every model except 11 becomes
	 * model 0, so resitting a record from model 1 becomes a timed exam that counts down from the
	 * full length.
	 */
	private void Resit() {
        tc.resetUserOpt();

		bSubmitTest = false;
		topicMaxTime = GetTopicMaxTime();

        if(viewSubmit != null) {
            viewSubmit.setTag(TITLESUBMIT_OPT_SUBMIT);
        }
        titleSubmitImage.setBackgroundDrawable(getResources().getDrawable(R.mipmap.icon_examin_submit));
        titleSubmitText.setText("交卷");
		nCurPosition = 0;
        UpdateCollectStatus();
        if (this.examModel != 11) {
            examModel = 0;
            topictime = topicMaxTime;
        } else {
            topictime = 0;
        }

        // The controller is told the model, which may have just changed to 0.
        tc.ResitTest(examModel);

        this.timer = new Timer();
        this.timer.schedule(getTimerTask(), 1000, 1000);

        bNotifyDataSetChanged = true;
        SendGotoTopicMsg(0);
	}

	/**
	 * Results are handled by request code. VIP result 1 unlocks topics and refreshes the current
	 * page. Analysis detail result 1 reloads the analysis, and any other result updates its
	 * version. Answer-sheet-submit result 0 leaves unless the model is 1. Any other request
	 * proceeds only with result 1 and jumps to the one-based "id" extra.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)  
	{  
        if (requestCode == ReqCodeOpenVIP) {
            if (resultCode == 1) {
                tc.unLockTopic();
                ((AppData) getApplication()).g_bUpdateUserInfo = true;
                bNotifyDataSetChanged = true;
                GotoTopicPage(nCurPosition + 1);
            }

            return;
        }

        if (requestCode == ReqCodeAnalyseDetailed) {
            if (data == null) {
                return;
            }

            int nPosition = data.getExtras().getInt("position");
            int nAnalyseID = data.getExtras().getInt("AnalyseID");
            if(resultCode == 1) {
                tc.ReloadTopicAnalyseInfo(nPosition, nAnalyseID);
            } else {
                tc.UpdateTopicAnalyseVersion(nPosition, nAnalyseID);
            }
            return;
        }

        if ((requestCode == ReqCodeAnswerSheetSubmitTest)
                    && (resultCode == 0)) {
            if(examModel != 1) {
                Result();
            }
            return;
        }

        if (resultCode != 1) {
            return;
        }

        GotoTopicPage(data.getExtras().getInt("id"));
    }

    /**
     * Takes a one-based position; for example, 1 targets index 0. The pager moves only after
     * GetTopicFinish confirms the data or uses up the retry budget.
     */
    protected void GotoTopicPage(int position) {
        nLoopGetTopicOptMaxCount = 10;
        nGetTopicDataStatus = GETTOPICSTATUS_GOTO;
        nGotoTopicIndex = position - 1;
        tc.getTopicOptData(nGotoTopicIndex);
    }

	/**
	 * Does nothing unless paused. Otherwise the record is stored with status 1, which onCreate
	 * reads back as a paused exam.
	 */
	protected void SavePauseExamInfo() {
		if (!bPauseExam) {
            return;
		}

		SEHSQLiteOpenHelper.getInstance(context).InsertExamInfo(examModel,nAttribute,nParam1,nParam2,usedTime,bAutoClearErrorTopic,nCurPosition,topictime,bSubmitTest,bTextEnable,tc.GetUserAnswerInfo(),1, nSubjectType);
	}
	
    /**
     * Returns true when a running process named after this package has foreground importance.
     */
    public boolean isAppOnForeground() {  
          ActivityManager activityManager = (ActivityManager) getApplicationContext() .getSystemService(Context.ACTIVITY_SERVICE);  
          String packageName = getApplicationContext().getPackageName();  
          List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();  
          if (appProcesses == null) return false;  
          for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {  
              if (appProcess.processName.equals(packageName) && appProcess.importance== ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {  
                  return true;  
              }  
           }  
        return false;  
      }
    
	/**
	 * Returns true when the top activity of the most recent task belongs to this package.
	 */
	private boolean isAppOnForeground(Context mContext) {
	    ActivityManager activityManager =
	            (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
	    if (runningTaskInfos != null && !runningTaskInfos.isEmpty()) {
	        if (mContext.getPackageName().equalsIgnoreCase(
	                runningTaskInfos.get(0).topActivity.getPackageName())) {
	            return true;
	        }
	    }

	    return false;
	}

    @Override
    protected void onStart() {
        super.onStart();
    }

	/**
	 * Models 6 to 10, a normal back through the inherited bNormalBack, or a missing controller
	 * skip saving. Otherwise the answer or progress is submitted, and the exam is stored with
	 * status 1 if paused or 0 if not, for onCreate to resume.
	 */
	@Override
	protected void onStop() {
        if(examModel == 6
                || examModel == 7
                || examModel == 8
                || examModel == 9
                || examModel == 10
                || bNormalBack || tc == null) {
            super.onStop();
            return;
        }

        if (!tc.SubmitPracticeUserAnswer(nCurPosition, nCurPosition)) {
            tc.SubmitPracticeProgress(nCurPosition);
        }

        int nStatus = 0;
        if(bPauseExam) {
            nStatus = 1;
        }
		SEHSQLiteOpenHelper.getInstance(context).InsertExamInfo(examModel,nAttribute,nParam1,nParam2,usedTime,bAutoClearErrorTopic,nCurPosition,topictime,bSubmitTest,bTextEnable,tc.GetUserAnswerInfo(),nStatus, nSubjectType);

        super.onStop();
	}

	@Override
	protected void onDestroy() {
        bNotifyDataSetChanged = false;
        // Closes the wait dialog and cancels the timer so no tick runs after the activity is gone.
        WaitHintSingleActivity.closeLoginingDlg();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                back();
                return true;
            default:
                break;
		}
		return false;
	}

    /**
     * Sends the user to the home screen, started as a new task.
     */
    public static void makeAppBackToHome(Context context){
        Intent myIntent = new Intent(Intent.ACTION_MAIN);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myIntent.addCategory(Intent.CATEGORY_HOME);
        context.startActivity(myIntent);
    }

	/**
	 * Every exit path that goes through here deletes the stored exam record. The result code is 1
	 * only after a successful mark submission.
	 */
	private void Result() {
        SEHSQLiteOpenHelper.getInstance(context).DeleteExamInfo();
		WaitHintSingleActivity.closeLoginingDlg();
		setResult(bTextEnable ? 1 : 0, null);
        super.toBack(null);
	}

    @Override
    public void onClick(View v) {
        // Any open popup is closed before the click is handled, so a menu action never runs with
        // its menu still showing.
        PopWindowDismiss(mPopWindow);
        if(mAnswerSheetPopWnd != null) {
            mAnswerSheetPopWnd.PopWindowDismiss();
        }

        switch (v.getId()) {
		case R.id.btn_title_share:
			Share();
			break;
		case R.id.btn_title_back:
			back();
			break;
		case R.id.btn_title_collect:
			Collect();
			break;
        case R.id.btn_title_progress:
            ShowAnswerSheet();
            break;
		case R.id.btn_title_omit:
			OmitMenu();
			break;
        // Every menu entry uses the same image and text ids, so the integer tag tells the entries
        // apart.
        case R.id.text:
        case R.id.image: {
            int nTag = Integer.parseInt(v.getTag().toString());
            switch (nTag) {
                case POPMENU_OPT_CONFIG:
                    Config();
                    break;
                case POPMENU_OPT_CORRECTION:
                    Correction();
                    break;
                case POPMENU_OPT_REDO:
                    tc.TopicRedo(nCurPosition);
                    break;
                case POPMENU_OPT_MODELCHANGE: {
                    tc.SetPracticeTopicModel(tc.IsPracticeTopicModelBack() ? 1 : 2);
                    RefurbishTopic();
                }
                break;
            }
        }
        break;
        case R.id.btn_title_time: {
            int nTag = Integer.parseInt(v.getTag().toString());
            switch (nTag) {
                case TITLETIME_OPT_TIME:
                    Pause();
                    break;
                case TITLETIME_OPT_DELETE:
                    ErrorDelete();
                    break;
            }
        }
        break;
        case R.id.btn_title_submit: {
            int nTag = Integer.parseInt(v.getTag().toString());
            switch (nTag) {
                case TITLESUBMIT_OPT_SUBMIT:
                    Submit();
                    break;
                case TITLESUBMIT_OPT_RESIT:
                    Resit();
                    break;
                case TITLESUBMIT_OPT_EXPLAIN:
                    Explain();
                    break;
            }
        }
        break;
        case R.id.config:
            Config();
            break;
        case R.id.correction:
            Correction();
            break;
        case R.id.redo:
            tc.TopicRedo(nCurPosition);
            break;
        default:
            break;
        }
	}
	
	/**
	 * Flips the collected state of the current page and refreshes the label.
	 */
	private void Collect() {
		if (tc.isCollect(nCurPosition)) {
			tc.setCollect(nCurPosition, false);
		} else {
			tc.setCollect(nCurPosition, true);
		}
		UpdateCollectStatus();
	}
	
	/**
	 * The guard stays set until MSG_CAPTURESCREEN_FINISH clears it.
	 */
	private void Share() {
        if(bCaptureScreening) return;
        bCaptureScreening = true;

        CaptureScreen();
	}

	/**
	 * Only an unsubmitted model 0 or 11 exam can pause. ShowTimeDialog must run first, because
	 * SavePauseExamInfo writes only when bPauseExam is already true.
	 */
	private void Pause() {
        if ((examModel == 0 || examModel == 11) && !bSubmitTest) {
            ShowTimeDialog();
            this.SavePauseExamInfo();
        }
	}

    /**
     * Each static helper returns null or false, or does nothing, when no controller exists;
     * otherwise it passes the call to tc. The id-taking helpers also reject negative ids.
     */
    public static TopicOptData GetTopicOptData(int nInnerID) {
        if (nInnerID < 0 || tc == null) {
            return null;
        } else {
            return tc.GetTopicOptData(nInnerID);
        }
    }

    public static TopicQuestionData GetTopicQuestionData(int nInnerID) {
        if (nInnerID < 0 || tc == null) {
            return null;
        } else {
            return tc.GetTopicQuestionData(nInnerID);
        }
    }

    public static void RefurbishNotify(int nInnerID) {
        if (nInnerID < 0 || tc == null) {
            return;
        }

        tc.RefurbishNotify(nInnerID);
    }

    public static void OpenVIPNotify() {
        if (tc == null) {
            return;
        }

        tc.OpenVIPNotify();
    }

    public static boolean IsAnalyseModel() {
        if (tc == null) {
            return false;
        } else {
            return tc.IsAnalyseModel();
        }
    }

    public static boolean IsAnswerEnable() {
        if (tc == null) {
            return false;
        } else {
            return tc.bAnswerEnable;
        }
    }

    public static boolean IsExamImitate() {
        if (tc == null) {
            return false;
        } else {
            return tc.IsExamImitate();
        }
    }

    public static boolean IsShowExplain() {
        if (tc == null) {
            return false;
        } else {
            return tc.isShowExplain();
        }
    }

    public static void onTopicUserOpt(int nInnerID) {
        if (tc == null) {
            return;
        }

        tc.onTopicUserOpt(nInnerID);
    }

    public static void ShowAnalyseDetailed(int nPosition, int nTopicOptID, int nAnalyseID) {
        if (tc == null) {
            return;
        }

        tc.ShowAnalyseDetailed(nPosition, nTopicOptID, nAnalyseID);
    }

    /**
     * Returns the context held by the controller, or null when no controller exists.
     */
    public static Activity GetActivity() {
        if (tc == null) {
            return null;
        } else {
            return tc.getContext();
        }
    }

    private void showShare(Context context, String platform, String imagePath, boolean silent) {}

}
