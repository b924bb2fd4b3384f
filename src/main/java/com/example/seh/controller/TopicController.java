/*
 * Loads a set of exam or practice questions from a server, keeps them in memory, and serves them
 * to a pager adapter and its fragments. GetData first uploads any locally stored answers that have
 * not been synced. It then calls LoadData, which either requests the topic list directly or first
 * asks the server for saved practice progress and lets the user choose between continuing and
 * restarting. Every server reply arrives in mHandler, which parses the XML into listTopicOpt, one
 * slot per position, and into mapTopicQuestion, the shared question stems keyed by question id.
 * After the first list, answer sheets come from the server or from SQLite. Unloaded positions are
 * fetched lazily whenever GetTopicOptData is called.
 */
package com.example.seh.controller;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Xml;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.example.seh.BaseActivity;
import com.example.seh.R;
import com.example.seh.TopicCallback;
import com.example.seh.TopicFragment;
import com.example.seh.adapter.TopicPagerAdapter;
import com.example.seh.common.CommonBase;
import com.example.seh.dialog.HintAlertDialog;
import com.example.seh.dialog.HintAlertDialogCallback;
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

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One instance serves one question session. The model value and the two generic parameters decide
 * what GetModelInfo appends to each request, and every request names mHandler as the target for
 * its reply.
 */
public class TopicController
{
	/**
	 * Calls the callback's GetTopicing right away, because nothing is loaded yet. GetData must be
	 * called afterwards to start the requests.
	 */
	public TopicController(BaseActivity context,int nSubjectType,int model,int nParam1,int nParam2,boolean bAutoClearErrorTopic,String strTopicFilter,TopicCallback callback)
	{
		this.context = context;
		topicCB = callback;
		this.model = model;
		this.nParam1 = nParam1;
		this.nParam2 = nParam2;
		this.nSubjectType = nSubjectType;
		this.strTopicFilter = strTopicFilter;
		this.bAutoClearErrorTopic = bAutoClearErrorTopic;
		callback.GetTopicing();
		// Blocks lazy page requests from GetTopicOptData until the first topic list reply arrives.
		// The handler sets this flag back to true when that reply comes in.
		bGetNextPageTopic = false;
	}
	/**
	 * Supplies a sequence and version from the caller. When this has been called before GetData,
	 * LoadData uses these values and skips the GetPracticeProgress round trip to the server.
	 */
	public void SetPracticeInfo(int nSequence,int nVersion,boolean isContinue)
	{
		bParamPracticeInfo = true;
		nParamSequence = nSequence;
		nParamVersion = nVersion;
		bParamContinue = isContinue;
	}
	/**
	 * Saves only the rank, the total count and the explain flag. The question array and map are
	 * rebuilt from a fresh server load in GetData.
	 */
	public void SaveData(Bundle savedInstanceState)
	{
		if(savedInstanceState == null)
			return;
		savedInstanceState.putInt("TopicController:userrank", nUserRank);
		savedInstanceState.putInt("TopicController:TopicTotalCount", topicTotalCount);
		savedInstanceState.putBoolean("TopicController:ShowExplain", bShowExplain);
		
	}
	/**
	 * Sets listTopicOpt to null so that ParseTopicList allocates a new array from the next
	 * totalcount. The map must exist before any parse, because ParseTopicList writes into it
	 * without a null check.
	 */
	public void GetData(Bundle savedInstanceState)
	{
		if(savedInstanceState != null)
		{
			nUserRank = savedInstanceState.getInt("TopicController:userrank");
			bShowExplain = savedInstanceState.getBoolean("TopicController:ShowExplain");
			topicTotalCount = savedInstanceState.getInt("TopicController:TopicTotalCount");
		}
		listTopicOpt = null;
		mapTopicQuestion = new HashMap<Integer, TopicQuestionData>();
		// When a sync upload has been queued, LoadData is deferred to the
		// MSG_Resp_SyncUserAnswerInfo branch of mHandler.
		if(!SyncUserAnswerInfo())
			LoadData();
	}
	
	/**
	 * Returns true only when pending local answers exist and have been queued, gzip-compressed.
	 * The caller must then wait for the reply instead of loading.
	 */
	public boolean SyncUserAnswerInfo()
	{
		String strSyncInfo = SEHSQLiteOpenHelper.getInstance(context).GetSyncPracticeInfo();
		if(strSyncInfo != null && !strSyncInfo.isEmpty())
		{
			WaitHintSingleActivity.initLoginingDlg(context, context.getString(R.string.syncing));
			WaitHintSingleActivity.showLoginingDlg();
			TCPClient.getInstance().addMsgToSendList(MsgDefine.MSG_Req_SyncUserAnswerInfo, CommonBase.compressForGzip(strSyncInfo), mHandler);
			return true;
		}
		return false;
	}
	
	/**
	 * Takes one of three paths. Non-practice models request the list directly. A practice model
	 * with a local exam whose nStatus is 0 requests the list with continue set. Any other practice
	 * model uses the caller's practice info or asks the server for its progress.
	 */
	private void LoadData()
	{
		//0:模拟考试 1：考试记录 2：顺序练习 3：随机练习 4：按章练习 5:题目收藏 6:错题打印 7：未答试题 8：搜索试题
		if(!IsPracticeModel())
		{
			WaitHintSingleActivity.initLoginingDlg(context,context.getString(R.string.loading));
			WaitHintSingleActivity.showLoginingDlg();
			// The continue flag is set only for the not-answered model, and only when
			// SetPracticeInfo was called.
			GetTopicList(((bParamPracticeInfo && model == MODEL_EXAM_NOTANSWERED)?bParamContinue:false));
			return;
		}
		// Called before the SQLite checks because GetModelInfo also sets nTopicType and nChapter,
		// which the progress lookups below pass as keys.
		String strModel = GetModelInfo();
		if(SEHSQLiteOpenHelper.getInstance(context).LoadExamInfo() 
				&& SEHSQLiteOpenHelper.getInstance(context).stExamInfo != null 
				&& SEHSQLiteOpenHelper.getInstance(context).stExamInfo.nStatus == 0)
		{
			WaitHintSingleActivity.initLoginingDlg(context,context.getString(R.string.loading));
			WaitHintSingleActivity.showLoginingDlg();
			GetTopicList(true);
			return;
		}
		
		WaitHintSingleActivity.initLoginingDlg(context,context.getString(R.string.loading));
		WaitHintSingleActivity.showLoginingDlg();
		if(bParamPracticeInfo)
		{
			nPracticeVersionServer = nParamVersion;
			// Jumps to the caller's sequence only when continuing. -1 means no jump after loading.
			nGotoTopicOptPage = (bParamContinue?nParamSequence:-1);
			// Stored progress is discarded when its version differs from the given one or when the
			// user restarts. Otherwise ParseTopicList would later load those stale local answers.
			if(SEHSQLiteOpenHelper.getInstance(context).GetPracticeProgresVersion(nSubjectType,model,nTopicType,nChapter) != nPracticeVersionServer || !bParamContinue)
				SEHSQLiteOpenHelper.getInstance(context).DeletePracticeInfo(nSubjectType,model,nTopicType,nChapter);
			// A target of 0 or less means there is nothing to resume. For example, a sequence of 0
			// with continue set still requests the list from the start.
			if(nGotoTopicOptPage <= 0)
				GetTopicList(false);
			else
				GetTopicList(bParamContinue);
				
			return;
		}
		// The reply is handled in the MSG_Resp_GetPracticeProgress branch, which may show the
		// continue-or-restart dialog.
		String strXML = "<GetPracticeProgress model=\""+String.valueOf(model)+"\" ";
		strXML += strModel+"/>";
		TCPClient.getInstance().addXMLMsgToSendList(MsgDefine.MSG_Req_GetPracticeProgress, strXML,mHandler);
	}
	
	/**
	 * Builds a self-closing request. For example, model 2 with topic type 5, continuing, gives
	 * <GetTopicList model="2" continue="1" topictype="5"/>.
	 */
	private void GetTopicList(boolean isContinue)
	{
		String strXML = "<GetTopicList model=\""+String.valueOf(model)+"\" ";
		strXML += "continue=\""+(isContinue?"1":"0")+"\" ";
		strXML += GetModelInfo()+"/>";
		TCPClient.getInstance().addXMLMsgToSendList(MsgDefine.MSG_Req_GetTopicList, strXML,mHandler);
	}
	
	/**
	 * Question stems keyed by question id. Several positions in listTopicOpt can point to one stem
	 * through nQuestionID, so a stem's items are parsed only once.
	 */
	private Map<Integer,TopicQuestionData> mapTopicQuestion ;
	
	/**
	 * Cleared by GetModelInfo for the record, analysis and reviewed day-practice models, and by
	 * SubmitTest. ResitTest sets it back to true.
	 */
	public boolean bAnswerEnable = true;
	/**
	 * Sized from the totalcount of the first topiclist element. Slots stay null until parsing
	 * fills them, and bLoadTopic marks slots whose content has arrived.
	 */
	public TopicOptData[] listTopicOpt = null;
	private BaseActivity context= null;
	private TopicPagerAdapter pagerAdapter;
	private int nTopicType = 0;
	private int nChapter = 0;
	private int nSubjectType = 0;
	private int nUserRank = 0;
	private int nExamRecordID = -1;
	private int topicTotalCount = 0;
	private int nPracticeTopicModel = 1;
	/**
	 * True when no topic list or page request is outstanding. GetNextPageTopicOptData clears it
	 * and the list or page reply sets it again, so at most one page request is in flight.
	 */
	private boolean bGetNextPageTopic = true;
	private int model;
	private int nParam1;
	private int nParam2;
	private TopicCallback topicCB = null;
	private boolean bShowExplain = false;
	private boolean bAutoClearErrorTopic = false;
	
	/**
	 * Position to jump to once answers are loaded. -1 or any value of 0 or less means no jump.
	 */
	private int nGotoTopicOptPage = -1;
	private int nPracticeVersionServer = -1;
	/**
	 * Ensures the answer-sheet follow-up in ParseTopicList runs only for the first list, not for
	 * each later next-page reply.
	 */
	private boolean bFirstGetTopicOpt = true;
	private String strTopicFilter = null;
	
	private boolean bParamPracticeInfo = false;
	
	private int nParamSequence = -1;
	private int nParamVersion = -1;
	private boolean bParamContinue = true;
	
	public static final int MODEL_EXAM_IMITATE				= 0;					//模拟考试
	public static final int MODEL_EXAM_RECORD				= 1;					//考试记录
	public static final int MODEL_EXAM_SEQUENCE		 		= 2;					//顺序练习
	public static final int MODEL_EXAM_RANDOM		 		= 3;					//随机练习
	public static final int MODEL_EXAM_CHAPTER				= 4;					//按章练习
	public static final int MODEL_EXAM_COLLECT_TOPIC		= 5;					//题目收藏
	public static final int MODEL_EXAM_ERROR_TOPIC			= 6;					//错题打印
	public static final int MODEL_EXAM_NOTANSWERED			= 7;					//未答试题
	public static final int MODEL_EXAM_SEARCH_TOPIC			= 8;					//查找试题
	public static final int MODEL_EXAM_MYNOTE				= 9;					//反问笔记
	public static final int MODEL_EXAM_ANALYSE				= 10;					//智能分析
	public static final int MODEL_EXAM_DAYPRACTICE			= 11;					//每日一练
	public static final int MODEL_EXAM_REVERSEORDER 		= 12;		//倒序练习
	
    public static final int PRACTICETOPICMODEL_ANSWER            = 1;
    public static final int PRACTICETOPICMODEL_BACK              = 2;
    
    public static final int TYPE_CHOICE	= 1;	//选择题
    public static final int TYPE_RW		= 2;	//读写题
    
    public boolean IsExamImitate()
    {
    	return (model == MODEL_EXAM_IMITATE || model == MODEL_EXAM_DAYPRACTICE);
    }
    
    /**
     * These four models keep their progress in SQLite and offer the continue-or-restart choice.
     */
    public boolean IsPracticeModel()
    {
    	return (model == MODEL_EXAM_SEQUENCE || model == MODEL_EXAM_REVERSEORDER || model == MODEL_EXAM_RANDOM || model == MODEL_EXAM_CHAPTER);
    }
    
    public boolean IsAnalyseModel()
    {
    	return (model == MODEL_EXAM_MYNOTE || model == MODEL_EXAM_ANALYSE);
    }
    
    /**
     * Returns the attribute text appended to every request. As side effects it sets nTopicType,
     * nChapter and nExamRecordID, and for the record, analysis and reviewed day-practice models it
     * turns explanations on and answering off. These assignments run again on every request that
     * calls it.
     */
    private String GetModelInfo()
    {
    	String strModel = "";
    	switch(model)
    	{
    	case MODEL_EXAM_IMITATE:
    		strModel = "topicid=\""+nParam1+"\"";
    		break;
    	case MODEL_EXAM_RECORD:
    		bShowExplain = true;
    		bAnswerEnable = false;
    		nExamRecordID = nParam2;
    		strModel = "topicid=\""+nParam1+"\"";
        	strModel += " examrecordid=\""+nExamRecordID+"\"";
    		break;
    	case MODEL_EXAM_NOTANSWERED:
    	case MODEL_EXAM_SEQUENCE:
    	case MODEL_EXAM_REVERSEORDER:
    	case MODEL_EXAM_RANDOM:
    		nTopicType = nParam1;
    		strModel = "topictype=\""+nParam1+"\"";
    		break;
    	case MODEL_EXAM_ANALYSE:
    	case MODEL_EXAM_MYNOTE:
    		bShowExplain = true;
    		bAnswerEnable = false;
    		nTopicType = nParam1;
    		strModel = "topictype=\""+nParam1+"\"";
    		break;
    	case MODEL_EXAM_CHAPTER:
    	case MODEL_EXAM_COLLECT_TOPIC:
    	case MODEL_EXAM_ERROR_TOPIC:
    		nChapter = nParam1;
    		nTopicType = nParam2;
    		strModel = "chapter=\""+nParam1+"\" topictype=\""+nParam2+"\"";
    		break;
    	case MODEL_EXAM_SEARCH_TOPIC:
    		strModel = "examoverid=\""+nParam1+"\"";
    		// Escapes the five XML special characters so the search text stays inside the quoted
    		// attribute. For example, a<b is sent as a&lt;b.
    		strModel += " topickey=\""+(strTopicFilter == null?null:strTopicFilter.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#x27;"))+"\"";
    		break;
    	case MODEL_EXAM_DAYPRACTICE:
    		// A positive record id means a finished day being reviewed: explanations are shown and
    		// answering is off. With nParam2 at 0 the result is just the date attribute, with a
    		// leading space.
    		if(nParam2 > 0)
    		{
    			nExamRecordID = nParam2;
    			strModel = "examrecordid=\""+nExamRecordID+"\"";
    			bShowExplain = true;
        		bAnswerEnable = false;
    		}
    		strModel += " date=\""+strTopicFilter+"\"";
    		break;
    	}
    	
    	return strModel;
    }
    
    public int getTopicCount()
    {
    	return topicTotalCount;
    }
    
    /**
     * All server replies land here. msg.arg1 holds the result code, where 0 is success, and text
     * payloads are read from the "xml" key of the data bundle.
     */
    private Handler mHandler = new SehHandler()
    {
    	@Override  
        public void handleMessage(Message msg)  
    	{ 
    		switch(msg.what)
    		{
    		case MsgDefine.MSG_Resp_GetTopicList:
    		case MsgDefine.MSG_Resp_GetNextPageTopics:
    			// Set on failure too, so a later GetTopicOptData call can retry the page.
    			bGetNextPageTopic = true; 
    			WaitHintSingleActivity.closeLoginingDlg();
    			if(msg.arg1 == 0)
    			{
    				Bundle bundle = msg.getData();
		            String strData = bundle.getString("xml");
    				ParseTopicList(strData);
    				topicCB.GetTopicFinish(0);
    			}
    			else
    			{
    				// For the not-answered model, result 13 reaches the callback without a toast.
    				// Every other failure is toasted and then reported.
    				if(model != MODEL_EXAM_NOTANSWERED || msg.arg1 != 13)
    				{
	    		        String strErrorMsg = "向服务器获取历年真题失败("+ErrorCode.GetErrorCodeStr(msg.arg1)+")";
	            		Toast.makeText(context, strErrorMsg, Toast.LENGTH_SHORT).show();
    				}
            		topicCB.GetTopicFinish(msg.arg1);
    			}
    			break;
    		case MsgDefine.MSG_Resp_GetPracticeProgress:
    			WaitHintSingleActivity.closeLoginingDlg();
    			if(msg.arg1 != 0)
    			{
    				String strErrorMsg = "向服务器获取练习进度失败("+ErrorCode.GetErrorCodeStr(msg.arg1)+")";
            		Toast.makeText(context, strErrorMsg, Toast.LENGTH_SHORT).show();
    				topicCB.GetTopicFinish(msg.arg1);
    			}
    			else
    			{
    				Bundle bundle = msg.getData();
		            String strData = bundle.getString("xml");
		            try
		            {
		            	// The progress reply is JSON carried under the "xml" key. On a
		            	// JSONException the two fields keep their previous values, which start at
		            	// -1, and that leads to the fresh list request below.
		            	JSONObject jsonSubObj = new JSONObject(strData);
		            	nGotoTopicOptPage = jsonSubObj.getInt("progress");
		            	nPracticeVersionServer = jsonSubObj.getInt("version");
		            }
		            catch (JSONException e)
		            {
		                e.printStackTrace();
		            }
    				// Drops local progress saved under a different version before the user is
    				// asked whether to continue.
    				if(SEHSQLiteOpenHelper.getInstance(context).GetPracticeProgresVersion(nSubjectType,model,nTopicType,nChapter) != nPracticeVersionServer)
    					SEHSQLiteOpenHelper.getInstance(context).DeletePracticeInfo(nSubjectType,model,nTopicType,nChapter);
    				// With no saved position, loading starts from the beginning. Otherwise the
    				// dialog's buttons issue the list request.
    				if(nGotoTopicOptPage <= 0)
    				{
    					WaitHintSingleActivity.initLoginingDlg(context,context.getString(R.string.loading));
    					WaitHintSingleActivity.showLoginingDlg();
    					GetTopicList(false);
    				}
    				else
    				{
    					showPracticeProgressHint();
    				}
    			}
    			break;
    		case MsgDefine.MSG_Resp_DownloadImage:
    			break;
    		// On success, the local pending-sync state is closed. On failure, loading still
    		// continues, except for the not-answered model, which reports the error and stops.
    		case MsgDefine.MSG_Resp_SyncUserAnswerInfo:
    			WaitHintSingleActivity.closeLoginingDlg();
    			if(msg.arg1 == 0)
    			{
    				SEHSQLiteOpenHelper.getInstance(context).SyncPracticeInfoFinish();
    			}
    			else
    			{
    	            String strErrorMsg = "与服务器同步用户答题信息失败("+ErrorCode.GetErrorCodeStr(msg.arg1)+")";
            		Toast.makeText(context, strErrorMsg, Toast.LENGTH_SHORT).show();
            		if(model == MODEL_EXAM_NOTANSWERED )
            		{
            			topicCB.GetTopicFinish(msg.arg1);
            			return;
            		}
    			}
    			LoadData();
    			break;
    		// Posted by ParseTopicList after local answers are loaded, so the jump runs after the
    		// current message finishes. The target is reset to -1 so the jump happens only once.
    		case MsgDefine.MSG_GOTOTOPIC:
    			if(nGotoTopicOptPage > 0)
	    		{
	    			topicCB.GotoPage(nGotoTopicOptPage);
	    			nGotoTopicOptPage = -1;
	    		}
    			break;
    		// Requested only for the exam-record model. On failure both callbacks receive the
    		// error code, so the loading state and the answer-sheet state are both ended.
    		case MsgDefine.MSG_Resp_ExamAnswerSheet:
    			switch(msg.arg1)
    			{
    			case 0:
    				Bundle bundle = msg.getData();
		            String strData = bundle.getString("xml");
    				ParseAnswerSheet(strData);
    				topicCB.GetExamAnswerSheetFinish(msg.arg1);
    				break;
    			default:
		            String strErrorMsg = "向服务器获取答题卡失败("+ErrorCode.GetErrorCodeStr(msg.arg1)+")";
            		Toast.makeText(context, strErrorMsg, Toast.LENGTH_SHORT).show();
            		topicCB.GetTopicFinish(msg.arg1);
            		topicCB.GetExamAnswerSheetFinish(msg.arg1);
    				break;
    			}
    			break;
    		// The jump to the saved position happens even when the server answer sheet could not
    		// be fetched.
    		case MsgDefine.MSG_Resp_PracticeAnswerSheet:
    			{
    				if(msg.arg1 == 0)
        			{
        				Bundle bundle = msg.getData();
    		            String strData = bundle.getString("xml");
        	            ParseAnswerSheet(strData);
        			}
        	        if(nGotoTopicOptPage > 0)
		    		{
		    			topicCB.GotoPage(nGotoTopicOptPage);
		    			nGotoTopicOptPage = -1;
		    		}
    			}
    			break;
    		default:
    			super.handleMessage(context,msg);
    			break;
    		}
        }
    };
    
    /**
     * Skipped while the activity is finishing so no dialog is created for a closing window. It
     * cannot be cancelled, so the user must choose one of the two buttons, and each of them issues
     * the list request.
     */
    private void showPracticeProgressHint()
    {
    	if(context.isFinishing())
    		return;
    	HintAlertDialog hintDlg = new HintAlertDialog();
    	hintDlg.SetCallback(getPracticeProgressCallback());
    	hintDlg.Create(context, "提示", "上次做到第"+String.valueOf(nGotoTopicOptPage)+"题，是否继续？");
    	hintDlg.setCanceleable(false);
    	hintDlg.SetOkButtonText("继续练习");
    	hintDlg.SetCancelButtonText("重新练习");
    }
    
    private HintAlertDialogCallback getPracticeProgressCallback()
    {
    	return new HintAlertDialogCallback()
    			{
					@Override
					public boolean OnAddContentView(LinearLayout contentLayout)
					{
						return false;
					}
					@Override
					public void OnOkClick()
					{
						WaitHintSingleActivity.initLoginingDlg(context,context.getString(R.string.loading));
						WaitHintSingleActivity.showLoginingDlg();
						// Keeps nGotoTopicOptPage, which is used once the answer sheet has been
						// loaded.
						GetTopicList(true);
					}
					@Override
					public void OnCancelClick()
					{
						// Removes local progress and clears the jump target so the restart begins
						// at the first position.
						SEHSQLiteOpenHelper.getInstance(context).DeletePracticeInfo(nSubjectType,model,nTopicType,nChapter);
						nGotoTopicOptPage = -1;
						WaitHintSingleActivity.initLoginingDlg(context,context.getString(R.string.loading));
						WaitHintSingleActivity.showLoginingDlg();
    					GetTopicList(false);
					}
					@Override
					public void OnDismissListener()
					{
					}
				};
    }
    
    /**
     * Creates a new adapter on each call and keeps the last one for NotifyDataSetChanged,
     * PageSelected and GetCaptureScreen.
     */
    public FragmentStatePagerAdapter getPagerAdapter(FragmentManager fm)
    {
    	pagerAdapter = new TopicPagerAdapter(fm,this);
    	return pagerAdapter;
    }

    public void NotifyDataSetChanged()
    {
    	if(pagerAdapter != null && !context.isFinishing())
    		pagerAdapter.notifyDataSetChanged();
    }
    
    /**
     * Handles both the first list and next-page replies. A topic element sets the current question
     * id and its starting position. A question element creates the stem once per id. Each opt
     * element fills the slot at the running position and then advances it. Item elements attach to
     * the stem or to the last opt, depending on nItemParent.
     */
    public boolean ParseTopicList(String strXML)
    {
    	int nQuestionID = 0;
    	TopicQuestionData data = null;
    	int i = 0,opt = 0;
    	//-1: item tags are ignored, 0: items belong to the question, 1: items belong to the last opt
    	int nItemParent = -1;
    	boolean bCollect = false, bLock = false;
    	String strExamName = null;
    	TopicItem item = null, tmpItem = null;
    	// Reset first, so a reply without userrank counts as rank 0 and triggers the banner notice
    	// below.
    	nUserRank = 0;
    	try
    	{
    		ByteArrayInputStream is = new ByteArrayInputStream(strXML.getBytes("UTF-8"));
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is,"UTF-8");
			
			String tag;
			while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
				   switch(parser.getEventType())
				   {
				   case XmlPullParser.START_TAG:
					   tag = parser.getName();
					   if(tag.equals("topics"))
					   {
						   // The topics wrapper carries a gzip-compressed document. The recursive
						   // call parses that document against the same fields, and its result
						   // ends this call.
						   strXML = CommonBase.getXMLValue(parser, "data", "");
						   strXML = CommonBase.decompressForGzip(strXML);
						   return ParseTopicList(strXML);
					   }
					   if(tag.equals("topiclist"))
					   {
						   nUserRank = CommonBase.getXMLValue(parser, "userrank", 0);
						   // The array is allocated only once. Later page replies write into the
						   // existing array, so slots loaded earlier are kept.
						   if(listTopicOpt == null)
							{
								// Defaults to 75 when the attribute is missing. A negative count
								// is clamped to 0, which gives an empty array.
								topicTotalCount = CommonBase.getXMLValue(parser, "totalcount", 75);
								if(topicTotalCount < 0)
									topicTotalCount = 0;
								listTopicOpt = new TopicOptData[topicTotalCount];
							}
					   }
					   else if(tag.equals("topic"))
					   {
						   nQuestionID = CommonBase.getXMLValue(parser, "id", 0);
						   bCollect = (CommonBase.getXMLValue(parser, "collect", 0)==1?true:false);
						   // Position of this topic's first opt. For example, index 10 followed by
						   // three opt elements fills slots 10, 11 and 12.
						   opt = CommonBase.getXMLValue(parser, "index", 0);
						   bLock = CommonBase.getXMLValue(parser, "lock", false);
						   strExamName = CommonBase.getXMLValue(parser, "examname", null);
					   }
					   else if(tag.equals("question"))
					   {
						   data = mapTopicQuestion.get(nQuestionID);
						   // A stem that already has items is not parsed again, and its item
						   // elements are ignored. This parser.next() replaces the one at the end
						   // of the loop, which continue skips.
						   if(data != null && !data.listItem.isEmpty())
						   {
							   parser.next();
							   nItemParent = -1;
							   continue;
						   }
						   if(data == null)
						   {
							   data = new TopicQuestionData();
							   mapTopicQuestion.put(nQuestionID, data);
						   }
						   // Counts this stem's opts so they can be numbered when topic_index is
						   // missing.
						   data.nTopicCount = 0;
						   data.nID = nQuestionID;
						   data.bCollect = bCollect;
						   data.strExamName = strExamName;
						   data.bLock = bLock;
						   nItemParent = 0;
					   }
					   else if(tag.equals("opt"))
					   {
						   // Positions outside the array are skipped, and the item elements that
						   // follow are ignored.
						   if(listTopicOpt == null || opt < 0 || opt >= listTopicOpt.length)
						   {
							   parser.next();
							   nItemParent = -1;
							   continue;
						   }
						   if(listTopicOpt[opt] == null)
							   listTopicOpt[opt] = new TopicOptData();
						   data = mapTopicQuestion.get(nQuestionID);
						   if(data == null )
						   {
							   parser.next();
							   continue;
						   }
						   data.nTopicCount ++;
						   listTopicOpt[opt].nQuestionIndex = CommonBase.getXMLValue(parser, "topic_index", 0);
						   // A missing or non-positive topic_index falls back to the order within
						   // the stem. For example, the stem's second opt gets 2.
						   if(listTopicOpt[opt].nQuestionIndex <= 0)
							   listTopicOpt[opt].nQuestionIndex = data.nTopicCount;
						   listTopicOpt[opt].nQuestionID = nQuestionID;
						   listTopicOpt[opt].nID = CommonBase.getXMLValue(parser, "id", 0);
						   listTopicOpt[opt].bResultImage = false;
						   String src = parser.getAttributeValue(null, "result");
						   // A result ending in .png or .jpg with at least one character before
						   // the extension counts as an image. For example, "a.png" has length 5
						   // and lastIndexOf(".png") is 1, which equals 5 - 4, so a download is
						   // queued.
						   if(src.length() - 4 > 0 && (src.lastIndexOf(".png") == (src.length()-4)
								   || src.lastIndexOf(".jpg") == (src.length()-4)))
						   {
							   listTopicOpt[opt].bResultImage = true;
							   TCPClient.getInstance().addMsgToSendList(MsgDefine.MSG_Req_DownloadImage, -1, src, context,mHandler);
						   }
						   // When a finished day is being reviewed, the opt carries the user's own
						   // answer. It is marked as answered and explained, with nothing left to
						   // submit.
						   if(model == MODEL_EXAM_DAYPRACTICE && nExamRecordID > 0)
						   {
							   listTopicOpt[opt].strUserAnswer = CommonBase.getXMLValue(parser, "useranswer", null);
							   listTopicOpt[opt].bSubmitPracticeUserAnswer = false;
							   listTopicOpt[opt].bHaveUserAnswer = true;
							   listTopicOpt[opt].bShowExplain = true;
						   }
						   listTopicOpt[opt].strResult = src;
						   listTopicOpt[opt].nType = CommonBase.getXMLValue(parser, "type", 0);
						   listTopicOpt[opt].bLoadTopic = true;
						   //topic version.
						   listTopicOpt[opt].nExplainVersion = CommonBase.getXMLValue(parser, "eversion", 0);
						   listTopicOpt[opt].nAnalyseVersion = CommonBase.getXMLValue(parser, "aversion", 0);
						   listTopicOpt[opt].nExplainVersionDB = -2;
						   // Advances the position so the next opt fills the next slot, while the
						   // item elements that follow target opt - 1.
						   opt += 1;
						   nItemParent = 1;
					   }
					   else if(nItemParent == 0 && tag.equals("item"))
					   {
						   data = mapTopicQuestion.get(nQuestionID);
						   if(data == null)
						   {
							   parser.next();
							   continue;
						   }
						   tmpItem = CommonBase.getTopicItem(parser,item,20,context,mHandler);
						   if(tmpItem != null)
						   {
							   data.listItem.add(tmpItem);
							   item = tmpItem;
						   }
					   }
					   else if(nItemParent == 1 && tag.equals("item"))
					   {
						   // Items after an opt belong to slot opt - 1, the opt most recently
						   // filled.
						   if(listTopicOpt == null || opt < 1 || opt > listTopicOpt.length || listTopicOpt[opt-1] == null)
						   {
							   parser.next();
							   continue;
						   }
						   // For opt type 1, one item element carries up to four choice attributes
						   // named by TopicOptData.optStr. Each attribute that is present becomes
						   // its own item, and an item of type 2 also queues an image download for
						   // its data.
						   if(listTopicOpt[opt-1].nType == 1)
						   {
							   int type = CommonBase.getXMLValue(parser, "type", 1);
							   for(i=0; i<4; i++)
							   {
								   TopicItem newItem = new TopicItem();
								   newItem.nType = type;
								   newItem.fImageScaleX = CommonBase.getXMLValue(parser, "scalex", 0.0f);
									newItem.fImageScaleY = CommonBase.getXMLValue(parser, "scaley", 0.0f);
		                           newItem.strData = parser.getAttributeValue(null,TopicOptData.optStr[i]);
		                           if(newItem.strData != null)
		                           {
		                        	   if(newItem.nType == 2)
		                        		   TCPClient.getInstance().addMsgToSendList(MsgDefine.MSG_Req_DownloadImage, -1, newItem.strData, context,mHandler);
		                        	   listTopicOpt[opt-1].listItem.add(newItem);
		                           }
							   }
						   }
						   else if(listTopicOpt[opt-1].nType == 2 
								   || listTopicOpt[opt-1].nType == 3)
						   {
							   tmpItem = CommonBase.getTopicItem(parser,item,20,context,mHandler);
							   if(tmpItem != null)
							   {
								   listTopicOpt[opt-1].listItem.add(tmpItem);
								   item = tmpItem;
							   }
						   }
					   }
    	               break;
    	           default:
    	               break;
    		   	   }
				  parser.next();
    		}
    	}
    	catch (Exception e)
		{
			e.printStackTrace();
		}
    	
    	// Runs after every parse, including next-page replies.
    	if(nUserRank == 0 && topicCB != null)
    		topicCB.ShowBannerAdNotify();
    	
    	// The answer-sheet follow-up below runs only once. Page replies after the first list
    	// return here.
    	if(!bFirstGetTopicOpt)
    		return true;
    	bFirstGetTopicOpt = false;
    	
    	// The exam-record model fetches its answer sheet from the server. Other non-practice
    	// models need nothing more.
    	if(model == MODEL_EXAM_RECORD)
    		TCPClient.getInstance().addMsgToSendList(MsgDefine.MSG_Req_ExamAnswerSheet, String.valueOf(nExamRecordID).getBytes(), mHandler);
    	else if(!IsPracticeModel())
    		return true;
    	else
    	{
    		int nPracticeVersion = SEHSQLiteOpenHelper.getInstance(context).GetPracticeProgresVersion(nSubjectType,model,nTopicType,nChapter);
    		int nPracticeID = SEHSQLiteOpenHelper.getInstance(context).GetPracticeProgresID(nSubjectType,model,nTopicType,nChapter);
    		// The server answer sheet is used when there is no local progress row or when the
    		// stored version is older than the caller's. For example, stored version 3 with
    		// nParamVersion 4 requests the server. Otherwise the local sheet is loaded and any
    		// jump is posted.
    		if(nPracticeID <= 0 || nPracticeVersion < nParamVersion)
    		{
    			strXML = "<PracticeAnswerSheet model=\""+String.valueOf(model)+"\" ";
    			strXML += GetModelInfo()+"/>";
    			TCPClient.getInstance().addXMLMsgToSendList(MsgDefine.MSG_Req_PracticeAnswerSheet, strXML,mHandler);
    		}
    		else
    		{
    			SEHSQLiteOpenHelper.getInstance(context).LoadAnswerSheet(nPracticeID,listTopicOpt,topicTotalCount);
    			
    			if(nGotoTopicOptPage > 0)
	    			mHandler.sendEmptyMessage(MsgDefine.MSG_GOTOTOPIC);
    		}
    	}
    	return true;
    }
    
    /**
     * For practice models, replaces the local progress row with a new one holding the jump target
     * and the server version. Each answered item is then written into both the array and the
     * database inside one transaction. A compress element's gzip payload is parsed by a nested
     * call, which repeats the row replacement and writes under its own new id.
     */
    private boolean ParseAnswerSheet(String strXML)
    {
    	if(listTopicOpt == null)
    		return false;
    	SEHSQLiteOpenHelper db = SEHSQLiteOpenHelper.getInstance(context);
    	int nProgressID = 0;
    	if(IsPracticeModel())
    	{
    		db.DeletePracticeInfo(nSubjectType,model,nTopicType,nChapter);
    		nProgressID = db.InsertPracticeProgress(nSubjectType, model, nTopicType, nChapter,nGotoTopicOptPage,nPracticeVersionServer,0);
    	}
		boolean bRet = false;
    	db.beginTransaction();
    	try
		{
			ByteArrayInputStream is = new ByteArrayInputStream(strXML.getBytes("UTF-8"));
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is,"UTF-8");
			
			int sequence = 0;
			String tag;
			parse:
			while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
				   switch(parser.getEventType())
				   {
				   case XmlPullParser.START_TAG:
					   tag = parser.getName();
					   if(tag.equals("item"))
					   {
						   sequence = CommonBase.getXMLValue(parser, "index", -1);
						   // The index defaults to -1. Positions outside 0 to topicTotalCount - 1
						   // are skipped.
						   if(sequence < 0 || sequence >= topicTotalCount)
						   {
							   parser.next();
							   continue;
						   }
						   if(listTopicOpt[sequence] == null)
							   listTopicOpt[sequence] = new TopicOptData();
						   listTopicOpt[sequence].strUserAnswer = CommonBase.getXMLValue(parser,"useranswer", null);
						   listTopicOpt[sequence].strResult = CommonBase.getXMLValue(parser,"result", null);
						   listTopicOpt[sequence].nID = CommonBase.getXMLValue(parser,"topicoptid", 0);
						   listTopicOpt[sequence].nType = CommonBase.getXMLValue(parser,"topicopttype", 0);
						   // Answers from a sheet count as already submitted and show their
						   // explanation right away.
						   listTopicOpt[sequence].bSubmitPracticeUserAnswer = false;
						   listTopicOpt[sequence].bHaveUserAnswer = true;
						   listTopicOpt[sequence].bShowExplain = true;
						   db.InsertPracticeDetailed(nProgressID,listTopicOpt[sequence].nType,listTopicOpt[sequence].nID,sequence,listTopicOpt[sequence].CheckUserAnswer(),listTopicOpt[sequence].strUserAnswer,listTopicOpt[sequence].strResult,0);
    	           }
				   else if(tag.equals("compress"))
				   {
					   strXML = CommonBase.getXMLValue(parser, "data", "");
					   ParseAnswerSheet(CommonBase.decompressForGzip(strXML));
					   break parse;
				   }
    	           break;
    	           default:
    	               break;
    		   	   }
				  parser.next();
    		}
			bRet = true;
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		} catch (XmlPullParserException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
    	// When parsing fails, the progress row just inserted is removed. nProgressID is 0 for
    	// non-practice models.
    	if(!bRet)
    		db.DeletePracticeInfo(nProgressID);
    	db.setTransactionSuccessful();
    	db.endTransaction();
    	return bRet;
    }
    
    /**
     * Returns a JSON array of answered topics for imitate and day-practice exams only, null when
     * none are answered. Double quotes in answers are written as &quot;, not escaped for JSON.
     */
    public String GetUserAnswerInfo()
    {
    	if(listTopicOpt == null || topicTotalCount <= 0)
    		return null;
    	String str = null;
    	if(model != MODEL_EXAM_IMITATE && model != MODEL_EXAM_DAYPRACTICE)
    		return str;
    	for(int i=0; i<topicTotalCount; i++)
    	{
    		if(listTopicOpt[i] == null || listTopicOpt[i].strUserAnswer == null || listTopicOpt[i].strUserAnswer.isEmpty())
    			continue;
    		// For example, answers at positions 0 and 3 give [{"index":0,...},{"index":3,...}],
    		// and unanswered positions are left out.
    		if(str == null)
    			str = "[{";
    		else
    			str += ",{";
    		str += "\"index\":"+i; 
    		str += ",\"id\":"+listTopicOpt[i].nID;
    		str += ",\"result\":\""+listTopicOpt[i].strResult+"\"";
    		str += ",\"useranswer\":\""+listTopicOpt[i].strUserAnswer.replace("\"", "&quot;")+"\"}";
    	}
    	if(str != null)
    		str += "]";
    	return str;
    }
    
    /**
     * Restores id, result and answer by index from JSON shaped like GetUserAnswerInfo's output.
     * Non-object or out-of-range entries are skipped. A JSONException stops the loop but keeps the
     * entries already applied and still returns true.
     */
    public boolean SetUserAnswerInfo(String strInfo)
    {
    	if(strInfo == null || strInfo.isEmpty() || listTopicOpt == null)
    		return false;
    	try
		{
			JSONArray jsonArray = new JSONArray(strInfo);
			int opt = 0;
			for(int i=0; i<jsonArray.length(); i++)
			{
				JSONObject jsonSubObj = (JSONObject) jsonArray.opt(i);
				if(jsonSubObj == null)
					continue;
				opt = jsonSubObj.getInt("index");
				if(opt < 0 || opt >= topicTotalCount)
					continue;
				
				if(listTopicOpt[opt] == null)
					listTopicOpt[opt] = new TopicOptData();
				listTopicOpt[opt].nID = jsonSubObj.getInt("id");
				listTopicOpt[opt].strResult = jsonSubObj.getString("result");
				listTopicOpt[opt].strUserAnswer = jsonSubObj.getString("useranswer");
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}       
    	return true;
    }
    
    public Activity getContext()
    {
    	return context;
    }
    
    public int getMode()
    {
    	return model;
    }
    
    /**
     * Maps a position to its shared stem through the slot's nQuestionID.
     */
    public TopicQuestionData GetTopicQuestionData(int nOpt)
    {
    	if(listTopicOpt == null || nOpt >= listTopicOpt.length || listTopicOpt[nOpt] == null || listTopicOpt[nOpt].nQuestionID < 0)
    		return null;
    	return mapTopicQuestion.get(listTopicOpt[nOpt].nQuestionID);
    }
    
    /**
     * Before returning, starts a lazy load of nearby unloaded slots, so the returned slot may
     * still be null or unloaded. Completion is reported through the callback's GetTopicFinish.
     */
    public TopicOptData GetTopicOptData(int nOpt)
    {
    	if(listTopicOpt == null || nOpt >= listTopicOpt.length)
    		return null;
    	GetNextPageTopicOptData(nOpt);
    	return listTopicOpt[nOpt];
    }
    
    public boolean CheckTopicOptData(int nOpt)
    {
    	return (listTopicOpt != null && nOpt >= 0 && nOpt < topicTotalCount && listTopicOpt[nOpt] != null && listTopicOpt[nOpt].bLoadTopic);
    }
    
    public int GetTopicOptID(int nOpt)
    {
    	if(listTopicOpt == null || nOpt < 0 || nOpt >= topicTotalCount || listTopicOpt[nOpt] == null )
    		return 0;
    	return listTopicOpt[nOpt].nID;
    }
    
    public boolean isCollect(int nOpt)
    {
    	TopicQuestionData data = GetTopicQuestionData(nOpt);
    	return (data == null?false:data.bCollect);
    }
    
    /**
     * Changes the shared stem, so every position of the same question shows the new state. The
     * collect request is sent to the server either way.
     */
    public void setCollect(int nOpt,boolean bCollect)
    {
    	TopicQuestionData data = GetTopicQuestionData(nOpt);
    	if(data == null)
    		return;
    	data.bCollect = bCollect;
    	String strXML = "<Collect id=\""+data.nID+"\" collect=\""+(bCollect?"1":"0")+"\" />";
    	TCPClient.getInstance().addXMLMsgToSendList(MsgDefine.MSG_Req_TopicCollect, strXML,mHandler);
    }
    
    /**
     * Clears the answer and marks it to be submitted again, then asks the callback to show page
     * nOpt + 1, as RefurbishNotify also does.
     */
    public void TopicRedo(int nOpt)
    {
    	TopicOptData data = GetTopicOptData(nOpt);
    	if(data == null)
    		return;
		data.strUserAnswer = null;
		data.bShowExplain = false;
		data.bHaveUserAnswer = false;
		data.bSubmitPracticeUserAnswer = true;
		topicCB.GotoPage(nOpt+1);
    }
    
    /**
     * Scans down from nOpt with i and up with j for at most 15 steps, stopping once 10 unloaded
     * slots have been counted. nTop1 is the first unloaded slot found going down and nUnder1 the
     * first going up. The runs extend to top and under, and a loaded slot ends each run. If
     * nothing unloaded is found within 5 steps in a direction, that direction stops.
     */
    private boolean GetNextPageTopicOptData(int nOpt)
    {
    	if(!bGetNextPageTopic || nOpt >= topicTotalCount)
    		return false;
    	int top = -1, under = -1;
    	int nTop1 = -1,nUnder1 = -1;
    	int nAddCount = 0,i = nOpt,j = nOpt;
    	for(int k=0; k<15 && nAddCount < 10; k++)
    	{
    		// No unloaded slot was found in the first five downward steps, so the downward search
    		// is parked at 0 and adds nothing more.
    		if(k >= 5 && nTop1 == -1)
    		{
    			i = 0;
    		}
    		else if(i >= 0)
    		{
	    		if(listTopicOpt[i] != null&& listTopicOpt[i].bLoadTopic)
	    		{
	    			if(listTopicOpt[i] != null&& listTopicOpt[i].bLoadTopic
	    					&& nTop1 != -1)
	    			{
	    				// A loaded slot below a run ends that run. top steps back to the last
	    				// unloaded slot, and i then drops below 0.
	    				top = i+1;
	    				i = 0;
	    			}
	    			else
	    				top = i;
	    		}
	    		else
	    		{
	    			nAddCount ++;
	    			if(nTop1 ==-1)
	    			{
	    				nTop1 = i;
	    				top = nTop1;
	    			}
	    			else
	    				top = i;
	    		}
	    		i--;
    		}
    		if(j < topicTotalCount)
    		{
    			if(k >= 5 && nUnder1 == -1)
    			{
    				under = j;
    				j = topicTotalCount;
    			}
    			else
    			{
	    			if((listTopicOpt[j] != null&& listTopicOpt[j].bLoadTopic))
	    			{
	    				if(listTopicOpt[j] != null&& listTopicOpt[j].bLoadTopic
	    						&& nUnder1 != -1)
	    				{
	    					// A loaded slot above a run ends it at the previous slot, and j jumps
	    					// past the end.
	    					under = j-1;
	    					j = topicTotalCount;
	    				}
	    				else
	    					under = j;
	    			}
	    			else
	    			{
	    				nAddCount ++;
	    				if(nUnder1 == -1)
	    				{
	    					nUnder1 = j;
	    					under = nUnder1;
	    				}
	    				else
	    					under = j;
	    			}
    			}
    			j++;
    		}
    		else if(i < 0)
    			break;
    	}
    	if(nTop1 != -1 || nUnder1 != -1)
    	{
	    	String strXML = "<GetNextPage model=\""+String.valueOf(model)+"\" ";
	    	strXML += GetModelInfo()+">";
	    	// Both equal nOpt only when nOpt itself is unloaded, so both runs form one range. For
	    	// example, with 0 to 39 loaded and 40 onwards unloaded, nOpt 40 gives <item begin="40"
	    	// end="48"/>, because the slot at 40 is counted twice toward the limit of 10.
	    	if(nTop1 == nUnder1)
	    		strXML += "<item begin=\""+top+"\" end=\""+under+"\"/>";
	    	else
	    	{
	    		if(nTop1 != -1)
	    			strXML += "<item begin=\""+top+"\" end=\""+nTop1+"\"/>";
	    		if(nUnder1 != -1)
	    			strXML += "<item begin=\""+nUnder1+"\" end=\""+under+"\"/>";
	    	}
	    	topicCB.GetTopicing();
	    	bGetNextPageTopic = false;
	    	strXML += "</GetNextPage>";
	    	TCPClient.getInstance().addXMLMsgToSendList(MsgDefine.MSG_Req_GetNextPageTopics, strXML, mHandler);
	    	return true;
    	}
    	return false;
    }
    
    /**
     * Shows the loading dialog. When no request is needed, it closes the dialog and reports
     * GetTopicFinish(0) at once, so callers get the same callback either way.
     */
    public boolean getTopicOptData(int nOpt)
    {
    	WaitHintSingleActivity.initLoginingDlg(context,context.getString(R.string.loading));
		WaitHintSingleActivity.showLoginingDlg();

    	if(!GetNextPageTopicOptData(nOpt))
    	{
    		WaitHintSingleActivity.closeLoginingDlg();
    		topicCB.GetTopicFinish(0);
    	}
    	return true;
    }
    
    /**
     * Goes through GetTopicOptData, so it can also trigger a page load.
     */
    public TopicAnalyseData GetTopicAnalyseData(int nOpt,int nAnalyseID)
    {
    	TopicOptData data = GetTopicOptData(nOpt);
    	if(data == null)
    		return null;
    	return data.GetTopicAnalyseData(nAnalyseID);
    }
    
    /**
     * Counts unloaded slots as not answered, as well as empty answers.
     */
    public int getNotAnswerTopicCount()
    {
    	if(listTopicOpt == null)
    		return 0;
    	int count = 0;
    	for(int i=0; i<topicTotalCount; i++)
    	{
    		if(listTopicOpt[i] == null || listTopicOpt[i].strUserAnswer == null || listTopicOpt[i].strUserAnswer.isEmpty())
    			count ++;
    	}
    	return count;
    }
    
    /**
     * Counts positions whose CheckUserAnswer result is 2. That is the same result onTopicUserOpt
     * uses to clear error topics and getExamRecord writes without the answer text.
     */
    public int getExamMark()
    {
    	if(listTopicOpt == null)
    		return 0;
    	int count = 0;
    	for(int i=0; i<topicTotalCount; i++)
    	{
    		if(listTopicOpt[i] != null && listTopicOpt[i].CheckUserAnswer() == 2)
    			count ++;
    	}
    	return count;
    }
    
    /**
     * Clears answers only. Explanation and answered flags are left as they are.
     */
    public boolean resetUserOpt()
    {
    	if(listTopicOpt == null)
    		return false;
    	for(int i=0; i<topicTotalCount; i++)
    	{
    		if(listTopicOpt[i] == null || listTopicOpt[i].strUserAnswer == null)
    			continue;
    		listTopicOpt[i].strUserAnswer = null;
    	}
    	return true;
    }
    
    /**
     * Records the id as cleared, then shifts later slots down by one and shrinks the count. For
     * example, with a total of 5, clearing 1 moves slots 2 to 4 into 1 to 3 and leaves a count of
     * 4.
     */
    public void ClearErrorTopic(int nOpt)
    {
    	SEHSQLiteOpenHelper.getInstance(context).InsertClearErrorTopic(listTopicOpt[nOpt].nID);
    	topicTotalCount --;
    	for(int i=nOpt; i<topicTotalCount; i++)
    		listTopicOpt[i] = listTopicOpt[i+1];
    }
    
    /**
     * Called after the user answers. Automatic advance needs the setting to be on, a next slot
     * that is loaded, and a next slot that has no answer yet. The check nOpt < topicTotalCount - 1
     * keeps nOpt + 1 in range.
     */
    public void onTopicUserOpt(int nOpt)
    {
    	if(listTopicOpt == null || listTopicOpt[nOpt] == null)
    		return;
    	if(model == MODEL_EXAM_ERROR_TOPIC && bAutoClearErrorTopic && listTopicOpt[nOpt].CheckUserAnswer() == 2)
    		SEHSQLiteOpenHelper.getInstance(context).InsertClearErrorTopic(listTopicOpt[nOpt].nID);
    	if(!ConfigLocal.getInstance(context).bAutoNextTopic)
    		return;
    	
    	if(nOpt < topicTotalCount-1
    			&& listTopicOpt[nOpt+1] != null
    			&& (listTopicOpt[nOpt+1].strUserAnswer == null || listTopicOpt[nOpt+1].strUserAnswer.isEmpty()))
    		topicCB.NextPage(nOpt);
    }
    
    /**
     * Builds item elements from answered positions. A run of consecutive result-2 positions shares
     * one element with comma-joined ids and no answer text. Results 1 and 4 get one element each
     * that includes the escaped answer. Unanswered positions end a run, and other results are left
     * out.
     */
    public String getExamRecord()
    {
    	if(listTopicOpt == null)
    		return "";
    	
    	int i,result,lastResult;
    	boolean bChanged = false;
    	String strExamRecord = "";
    	String strXML = "";
    	lastResult = 0;
    	for(i=0; i < topicTotalCount; i++)
       	{
       		if(listTopicOpt[i] == null || listTopicOpt[i].strUserAnswer == null || listTopicOpt[i].strUserAnswer.isEmpty())
       		{
       			if(bChanged)
       			{
       				strExamRecord += "\"/>";
       				strXML += strExamRecord;
       				bChanged = false;
       			}
       			continue;
       		}
       		result = listTopicOpt[i].CheckUserAnswer();
       		// lastResult is 2 only inside a result-2 run, so any other result ends the element.
       		// For example, results 2, 2, 1 for ids 7, 8, 9 give <item result="2" id="7,8"/><item
       		// result="1" useranswer="…" id="9"/>.
       		if(bChanged && lastResult != result)
       		{
       			strExamRecord += "\"/>";
       			strXML += strExamRecord;
       			bChanged = false;
       		}
       		if(result == 1 || result == 2 || result == 4)
       		{
       			if(bChanged)
       			{
       				strExamRecord += ","+String.valueOf(listTopicOpt[i].nID);
       			}
       			else
       			{
       				strExamRecord = "<item result=\""+String.valueOf(result)+"\"";
       				if(result != 2)
       					strExamRecord += " useranswer=\""+listTopicOpt[i].strUserAnswer.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#x27;")+"\"";
       				strExamRecord += " id=\""+String.valueOf(listTopicOpt[i].nID);
       				bChanged = true;
       				lastResult = (result == 2?result:0);
       			}
       		}
       	}
       	if(bChanged)
       	{
       		strExamRecord += "\"/>";
       		strXML += strExamRecord;
       		bChanged = false;
       	}
    	return strXML;
    }
    
    /**
     * Locks the whole session after submission: explanations are shown and answering is off.
     */
    public void SubmitTest()
    {
    	bShowExplain = true;
    	bAnswerEnable = false;
    }
    
    /**
     * Switches the model and reopens answering. Per-slot explanation and answered flags are
     * cleared, but the answers themselves stay; resetUserOpt clears those.
     */
    public void ResitTest(int model)
    {
    	this.model = model;
    	bShowExplain = false;
    	bAnswerEnable = true;
    	if(listTopicOpt == null)
    		return;
    	for(int i=0; i<topicTotalCount; i++)
    	{
    		if(listTopicOpt[i] != null)
    		{
    			listTopicOpt[i].bShowExplain = false;
    			listTopicOpt[i].bHaveUserAnswer = false;
    		}
    	}
    }
    
    public boolean isShowExplain()
    {
    	// The back practice mode, set through SetPracticeTopicModel, also counts as showing
    	// explanations.
    	return (bShowExplain || IsPracticeTopicModelBack());
    }
    
    public boolean isShowExplain(int nOpt)
    {
    	if(bShowExplain)
    		return true;
    	if(listTopicOpt == null || listTopicOpt[nOpt] == null)
    		return false;
    	return listTopicOpt[nOpt].bShowExplain;
    }
    
    /**
     * Changes only positions that are not already showing an explanation. Once on, an explanation
     * cannot be turned off here, and the method returns false.
     */
    public boolean SetShowExplainEnable(int nOpt,boolean bEnable)
    {
    	if(listTopicOpt == null || listTopicOpt[nOpt] == null || listTopicOpt[nOpt].bShowExplain)
    		return false;
    	listTopicOpt[nOpt].bShowExplain = bEnable;
    	return true;
    }
    
    public boolean PageSelected(int nPage)
    {
    	if(pagerAdapter == null)
    		return false; 
		TopicFragment fragment = pagerAdapter.getFragment(nPage);
		if(fragment == null)
			return false;
		return fragment.PageSelected();
    }
    
    /**
     * For practice models, a call with nothing to submit still stores the sequence as local
     * progress. Each answer is submitted once until TopicRedo marks it again. If
     * InsertPracticeInfo returns true, nothing is sent to the server.
     */
    public boolean SubmitPracticeUserAnswer(int nOpt,int nSequence)
    {
    	if(nOpt < 0 || nOpt >= topicTotalCount || listTopicOpt == null || listTopicOpt[nOpt] == null  || listTopicOpt[nOpt].strUserAnswer == null || listTopicOpt[nOpt].strUserAnswer.isEmpty() 
    			|| !(IsPracticeModel() || model == MODEL_EXAM_NOTANSWERED || model == MODEL_EXAM_COLLECT_TOPIC))
    	{
    		if(IsPracticeModel())
    			SEHSQLiteOpenHelper.getInstance(context).InsertPracticeProgress(nSubjectType, model, nTopicType, nChapter,nSequence,-1);
    		return false;
    	}
    	if(!listTopicOpt[nOpt].bSubmitPracticeUserAnswer )
    	{
    		SEHSQLiteOpenHelper.getInstance(context).InsertPracticeProgress(nSubjectType, model, nTopicType, nChapter,nSequence,-1);
    		return false;
    	}
    	listTopicOpt[nOpt].bSubmitPracticeUserAnswer = false;
    	
    	if(SEHSQLiteOpenHelper.getInstance(context).
    		InsertPracticeInfo(nSubjectType,model,listTopicOpt[nOpt].nType,listTopicOpt[nOpt].nID,nTopicType,nChapter,nSequence,nOpt,listTopicOpt[nOpt].CheckUserAnswer()
    		,listTopicOpt[nOpt].strUserAnswer,listTopicOpt[nOpt].strResult))
    		return true;
    	// Formats the current time as year-month-day hour:minute:second in the device's default
    	// time zone.
    	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");       
    	Date curDate = new Date(System.currentTimeMillis());//获取当前时间       
    	String str = formatter.format(curDate);
    	String strXML = "<SubmitPracticeUserAnswer id=\""+listTopicOpt[nOpt].nID+"\" model=\""+String.valueOf(model)+"\" ";
    	strXML += GetModelInfo();
    	// The sequence attribute carries the position nOpt. nSequence is passed only to the local
    	// store above.
    	strXML += " sequence=\""+String.valueOf(nOpt);
    	strXML += "\" useranswer=\""+listTopicOpt[nOpt].strUserAnswer.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#x27;");
    	strXML += "\" result=\""+String.valueOf(listTopicOpt[nOpt].CheckUserAnswer());
    	strXML += "\" examtime=\""+str+"\"/>";
    	TCPClient.getInstance().addXMLMsgToSendList(MsgDefine.MSG_Req_SubmitPracticeUserAnswer, strXML,mHandler);
    	return true;
    }

    public boolean SubmitPracticeProgress(int nSequence)
    {
    	// Sends the position and opt id to the server, for practice models only.
    	if(listTopicOpt == null || nSequence >= listTopicOpt.length || listTopicOpt[nSequence] == null || !IsPracticeModel())
    		return false;
    	
    	if(!IsPracticeModel())
    		return true;
    	
    	String strXML = "<SubmitAnswerWrong id=\""+listTopicOpt[nSequence].nID+"\" model=\""+String.valueOf(model)+"\" ";
    	strXML += "sequence=\""+String.valueOf(nSequence)+"\" ";
    	strXML += GetModelInfo()+"/>";
    	TCPClient.getInstance().addXMLMsgToSendList(MsgDefine.MSG_Req_SubmitPracticeProgress, strXML, mHandler);
    	return true;
    }
    
    public void RefurbishNotify(int nOpt)
    {
    	topicCB.GotoPage(nOpt+1);
    }
    
    public void OpenVIPNotify()
    {
    	topicCB.OpenVIPNotify();
    }
    
    /**
     * For each position with a locked stem, drops the slot and empties the stem's items. The next
     * GetTopicOptData then treats the position as unloaded, and ParseTopicList fills the emptied
     * stem again.
     */
    public boolean unLockTopic()
    {
    	if(listTopicOpt == null)
    		return false;
    	
    	for(int i=0; i<topicTotalCount; i++)
    	{
    		TopicQuestionData data = GetTopicQuestionData(i);
    		if(data == null || !data.bLock)
    			continue;
    		listTopicOpt[i] = null;
    		data.listItem.clear();
    	}
    	return true;
    }
    
    public Bitmap GetCaptureScreen(int nPage)
    {
    	if(pagerAdapter == null)
    		return null; 
		TopicFragment fragment = pagerAdapter.getFragment(nPage);
		if(fragment == null)
			return null;
		return fragment.GetCaptureScreen();
    }
    
    public boolean ShowAnalyseDetailed(int nPosition,int nTopicOptID,TopicAnalyseData data)
    {
    	return topicCB.ShowAnalyseDetailed(nPosition, nTopicOptID, data);
    }
    
    public boolean ShowAnalyseDetailed(int nPosition,int nTopicOptID,int nAnalyseID)
    {
    	return topicCB.ShowAnalyseDetailed(nPosition, nTopicOptID, nAnalyseID);
    }
    
    /**
     * Refreshes the analysis version from the database, reloads the reply's base info into the
     * existing analysis entry, and asks the callback to show page nOpt + 1.
     */
    public boolean ReloadTopicAnalyseInfo(int nOpt,int replyID)
    {
    	if(listTopicOpt == null || nOpt < 0 || nOpt >= listTopicOpt.length || replyID <= 0)
    		return false;
    	listTopicOpt[nOpt].nAnalyseVersion = SEHSQLiteOpenHelper.getInstance(context).GetAnalyseVersion(listTopicOpt[nOpt].nID);
		TopicAnalyseData data = listTopicOpt[nOpt].GetTopicAnalyseData(replyID);
		if(data == null)
			return false;
		SEHSQLiteOpenHelper.getInstance(context).LoadTopicAnalyseBaseInfo(replyID,data);
		topicCB.GotoPage(nOpt+1);
    	return true;
    }
    
    public boolean UpdateTopicAnalyseVersion(int nOpt,int replyID)
    {
    	if(listTopicOpt == null || nOpt < 0 || nOpt >= listTopicOpt.length || replyID <= 0)
    		return false;
    	TopicAnalyseData data = listTopicOpt[nOpt].GetTopicAnalyseData(replyID);
		if(data == null)
			return false;
		// The reply version is read from the database only while nVersion is -1. Any other value
		// is left unchanged and the method returns true.
		if(data.nVersion != -1)
			return true;
		data.nVersion = SEHSQLiteOpenHelper.getInstance(context).GetAnalyseReplyVersion(replyID);
    	return true;
    }
    
    /**
     * PRACTICETOPICMODEL_BACK makes isShowExplain() return true for every position.
     */
    public boolean SetPracticeTopicModel(int type)
    {
    	nPracticeTopicModel = type;
    	return true;
    }
    
    public boolean IsPracticeTopicModelBack()
    {
    	return nPracticeTopicModel == PRACTICETOPICMODEL_BACK;
    }
}
