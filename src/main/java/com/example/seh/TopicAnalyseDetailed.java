/*
 * Shows one topic analysis with its replies, and lets the user laud entries and publish replies.
 * onCreate fills the header from intent data. LoadTopicAnalyseReplyList then chooses between the
 * local SQLite cache and the server by comparing versions. Server requests go through TCPClient
 * and come back to mHandler, whose parse methods cache the results and then call
 * LoadTopicAnalyseReplyContent and ShowAnalyse. Replies are paged ten at a time;
 * nLoadAnalyseIndex, shared by the loading, display and scroll code, marks the first reply not yet
 * shown. A single hint view at the bottom reports progress and errors and takes retry taps, and
 * back() tells the caller whether the laud flag or reply count changed.
 */
package com.example.seh;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.seh.common.CommonBase;
import com.example.seh.dialog.TopicAnalysePublishCallback;
import com.example.seh.dialog.TopicAnalysePublishDialog;
import com.example.seh.entity.TopicAnalyseData;
import com.example.seh.net.MsgDefine;
import com.example.seh.net.TCPClient;
import com.example.seh.sqlite.SEHSQLiteOpenHelper;
import com.example.seh.utils.ConfigLocal;
import com.example.seh.utils.ErrorCode;
import com.example.seh.utils.SehHandler;
import com.example.seh.utils.WaitHintSingleActivity;
import com.example.seh.widget.BorderScrollView;
import com.example.seh.widget.PersonalPortraitView;

import java.io.ByteArrayInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class TopicAnalyseDetailed extends BaseActivity implements TopicAnalysePublishCallback {
	/**
	 * Used by both LoadTopicAnalyseReplyContent and ShowAnalyse, so the content fetched and the
	 * views built cover the same slice of listReply.
	 */
	private final int nOneShowAnalyseItemCount = 10;		// 每页显示的分析个数

	/**
	 * Set by mHandler when a request fails and cleared by the hint's click listener just before it
	 * retries; the list flag is checked before the content flag.
	 */
	private boolean bReloadTopicAnalyseReplyList = false;	// 是否有分析列表重新加载(之前获取数据失败)
	private boolean bReloadTopicAnalyseReplyContent = false;// 是否有分析内容重新加载(之前获取数据失败)
	
	private BorderScrollView mBorderScrollView = null;
	private TopicAnalyseData mTopicAnalyseData = null;
	private LinearLayout mTopicAnalyseLayout   = null;
	private Activity mActivity = null;
	/**
	 * Reset to 0 by LoadTopicAnalyseReplyList and moved forward only by ShowAnalyse and
	 * ParsePublistTopicAnalyse. While it is below listReply.size(), more pages remain, and the
	 * scroll listener uses that test.
	 */
	private int nLoadAnalyseIndex = 0;		// 加载评论的起始下标
	/**
	 * Snapshots taken in onCreate before any loading; back() compares them with the current laud
	 * flag and reply list size to decide the result code.
	 */
	private boolean bFloorHostLaud = false; // 楼主的点赞
	private int nReplyCount = 0;			// 发表前分析数据
	/**
	 * Read from the intent and handed back unchanged in the result, next to the analysis id.
	 */
	private int nPosition = 0;				// 选项在话题列表的下标位置
	
	private int nTopicOptID = 0;
	/**
	 * A value above zero means the analysis is looked up through TopicActivity.tc instead of being
	 * read from the intent's parcelable extra.
	 */
	private int nAnalyseID  = 0;			// 评论ID
	/**
	 * One hint view reused for loading, empty, error and loading-more messages. ShowAnalyse
	 * detaches it and re-appends it below the last reply when more replies remain.
	 */
	private View topicAnalyseHintView = null;
	private TextView topicAnalyseHintTextView = null;
	/**
	 * Created on first use in AddAnalyse and reused for later replies; mHandler cancels it only
	 * after a successful publish.
	 */
	private TopicAnalysePublishDialog mPublishDlg = null; // 发表评论对话框
	/**
	 * Recolours the title bar, divider and reply hint for view models 2 and 3. Any other value
	 * keeps the layout's own colours, and only model 2 also swaps the back arrow image.
	 */
	private void LoadViewModel(){
		ConfigLocal config = ConfigLocal.getInstance(mActivity);
		
		if(config.nViewModel == 2){
			// 标题的背景颜色
			findViewById(R.id.title_head).setBackgroundColor(getResources().getColor(R.color.color_viewmodel_moon_background));
			View cutoffRuleView = findViewById(R.id.title_head_line);
			cutoffRuleView.setBackgroundColor(getResources().getColor(R.color.color_viewmodel_moon_cut_off_rule));
			cutoffRuleView.setVisibility(View.VISIBLE);
			
			// 标题的返回箭头
			ImageView imageView = findViewById(R.id.btn_title_back);
			imageView.setImageResource(R.drawable.back_arrow_moon);
			TextView replyHintTextView = findViewById(R.id.reply_hint);
			replyHintTextView.setTextColor(getResources().getColor(R.color.color_viewmodel_moon_text));
			replyHintTextView.setBackgroundColor(Color.rgb(45, 52, 66));
		}
		else if(config.nViewModel == 3){
			// 标题的背景颜色
			findViewById(R.id.title_head).setBackgroundColor(getResources().getColor(R.color.color_viewmodel_eye_background));
			View cutoffRuleView = findViewById(R.id.title_head_line);
			cutoffRuleView.setBackgroundColor(getResources().getColor(R.color.color_viewmodel_eye_cut_off_rule));
			cutoffRuleView.setVisibility(View.VISIBLE);
			
			TextView replyHintTextView = findViewById(R.id.reply_hint);
			replyHintTextView.setTextColor(getResources().getColor(R.color.color_viewmodel_eye_text));
			replyHintTextView.setBackgroundColor(Color.rgb(200, 214, 219));
		}
	}
	/**
	 * The topic option id and position always come from the extras. The analysis comes from
	 * TopicActivity.tc when analyseid is above zero, otherwise from the parcelable extra. Its laud
	 * flag and reply count are recorded before the views are filled.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topic_analyse_detailed);
		mActivity = this;
		
		nPosition = this.getIntent().getExtras().getInt("position");
		nTopicOptID = this.getIntent().getExtras().getInt("topicoptid");
		nAnalyseID = this.getIntent().getExtras().getInt("analyseid", 0);
		if(nAnalyseID > 0){
			TopicAnalyseData tad = null;
			if(TopicActivity.tc != null){
				tad = TopicActivity.tc.GetTopicAnalyseData(nPosition, nAnalyseID);
			}
			mTopicAnalyseData = tad;
		}
		else{
			mTopicAnalyseData = this.getIntent().getExtras().getParcelable("TopicAnalyseData");
		}
		bFloorHostLaud = mTopicAnalyseData.bLaud;
		nReplyCount = mTopicAnalyseData.listReply.size();
		
		TextView title = findViewById(R.id.tv_title);
		title.setTextColor(ConfigLocal.getInstance(mActivity).GetViewModelFontColor(mActivity));
		// The title uses 18 plus the user's font increment, two points above the 16 used for body
		// text; an increment of 2 gives 20 for the title and 18 for text.
		title.setTextSize(ConfigLocal.getInstance(mActivity).nFontSizeIncrement + 18);
		title.setText("评论详情");
		
		LoadViewModel();
		
		TextView addAnalyseHint = findViewById(R.id.add_analyse_hint);
		addAnalyseHint.setTextColor(ConfigLocal.getInstance(mActivity).GetViewModelFontColor(mActivity));
		addAnalyseHint.setBackgroundResource(ConfigLocal.getInstance(mActivity).GetViewModelAddAnalyseHintStyle());
		// Tapping this hint opens the publish dialog with no reply nickname, so the new reply
		// answers the analysis itself.
		addAnalyseHint.setOnClickListener(getFloorHostReplyClick());

		mBorderScrollView = findViewById(R.id.topic_scroll);
		// Bottom-edge events drive paging of the reply list; see getBorderListener.
		mBorderScrollView.setOnBorderListener(getBorderListener());
		mBorderScrollView.setBackgroundColor(ConfigLocal.getInstance(mActivity).GetViewModelBackgroundColor(mActivity));
		
		// 楼主分析
		View floorHostLayout = findViewById(R.id.floor_host);
		floorHostLayout.findViewById(R.id.reply_info).setVisibility(View.GONE);			// 楼主分析时不需要该控件
		floorHostLayout.findViewById(R.id.line_between).setVisibility(View.GONE);		// 楼主分析时不需要该控件
		
		// 昵称
		TextView nickName  = floorHostLayout.findViewById(R.id.nickname);
		nickName.setTextColor(ConfigLocal.getInstance(mActivity).GetViewModelFontColor(mActivity));
		nickName.setTextSize(16 + ConfigLocal.getInstance(mActivity).nFontSizeIncrement);
		nickName.setText(mTopicAnalyseData.strNickName);
		
		TextView laudCount  = floorHostLayout.findViewById(R.id.laud_count);
		laudCount.setTextColor(ConfigLocal.getInstance(mActivity).GetViewModelFontColor(mActivity));
		laudCount.setTextSize(16 + ConfigLocal.getInstance(mActivity).nFontSizeIncrement);
		laudCount.setText(String.valueOf(mTopicAnalyseData.nLaudCount));
		
		ImageView laudIco  = floorHostLayout.findViewById(R.id.laud_ico);
		// UserLaud later reads the count TextView from the tag_laud_text tag to refresh the number
		// after a tap.
		laudIco.setTag(R.id.tag_laud_id, mTopicAnalyseData.nID);  //评论ID
		laudIco.setTag(R.id.tag_laud_text, laudCount);
		laudIco.setOnClickListener(getFloorHostLaudClick());
		
		// Only the pressed image is set here; the layout's default image stands for the not-lauded
		// state.
		if(mTopicAnalyseData.bLaud){
			laudIco.setImageResource(R.mipmap.dianzan_press);
		}
		
		// 内容
		TextView content  = floorHostLayout.findViewById(R.id.content);
		content.setTextColor(ConfigLocal.getInstance(mActivity).GetViewModelFontColor(mActivity));
		content.setTextSize(16 + ConfigLocal.getInstance(mActivity).nFontSizeIncrement);
		content.setText(mTopicAnalyseData.strContent);
		
		// 支持文字复制
		content.setTextIsSelectable(true);
		
		PersonalPortraitView personalPortrait  = floorHostLayout.findViewById(R.id.personal_portrait);
		personalPortrait.setBorderColor(ConfigLocal.getInstance(mActivity).GetViewModelCutOffRuleColor(mActivity));
		// The portrait is loaded only for a non-empty path; otherwise the view keeps its default.
		if(mTopicAnalyseData.strPortrait != null && !mTopicAnalyseData.strPortrait.isEmpty()){
			personalPortrait.LoadPersonalPortrait(mTopicAnalyseData.strPortrait);
		}
		
		// 解析
		mTopicAnalyseLayout = findViewById(R.id.topic_analyse);
		LayoutInflater inflater = LayoutInflater.from(mActivity);
		// Inflated without a parent so it can be added, removed and re-added to
		// mTopicAnalyseLayout; at this point it is the layout's only child.
		topicAnalyseHintView = inflater.inflate(R.layout.layout_topic_analyse_hint, null);
		topicAnalyseHintTextView = topicAnalyseHintView.findViewById(R.id.hintinfo);
		topicAnalyseHintTextView.setTextColor(ConfigLocal.getInstance(mActivity).GetViewModelFontColor(mActivity));
		topicAnalyseHintTextView.setTextSize(16 + ConfigLocal.getInstance(mActivity).nFontSizeIncrement);
		topicAnalyseHintTextView.setOnClickListener(GetTopicAnalyseHint());
		mTopicAnalyseLayout.addView(topicAnalyseHintView);
		
		LoadTopicAnalyseReplyList();
	}
	
	/*********************************************************************************************
	 *         加载分析回复列表(本地版本一致时从数据库读取，否则从服务器获取)
	 *********************************************************************************************/
	private void LoadTopicAnalyseReplyList(){
		// Paging restarts at the first reply on every full reload, including a retry from the
		// hint.
		nLoadAnalyseIndex = 0;
		int version = SEHSQLiteOpenHelper.getInstance(mActivity).GetAnalyseReplyVersion(mTopicAnalyseData.nID);
		// -1 means no cached version. Any mismatch with the analysis's own version also sends the
		// request for the whole list to the server.
		if(version == -1 || version != mTopicAnalyseData.nVersion){
			GetTopicAnalyseReplyList();
		}
		// 从本地数据库获取
		else{
			// Fills listReply from the database. An empty list goes straight to the no-replies
			// hint; otherwise the current page's contents are checked first.
			SEHSQLiteOpenHelper.getInstance(mActivity).LoadTopicAnalyseReplyList(mTopicAnalyseData);
			
			if(mTopicAnalyseData.listReply.isEmpty()){
				ShowAnalyse();
			}
			else{
				LoadTopicAnalyseReplyContent();
			}
		}
	}
	
	/*********************************************************************************************
	 *         分析列表中没分析内容的项获取解析内容
	 *********************************************************************************************/
	private void LoadTopicAnalyseReplyContent(){
		// Looks at the next page of replies, up to ten from nLoadAnalyseIndex. For each entry
		// whose content is still null it first tries the database, and the ids not found there are
		// gathered into ranges for a single server request.
		int nAnalyseIndex = nLoadAnalyseIndex;
		// Example: 23 replies and index 20 give nCount = min(30, 23) = 23, so only three entries
		// are examined.
		int nCount = Math.min(nAnalyseIndex + nOneShowAnalyseItemCount, mTopicAnalyseData.listReply.size());

		String strItem = "";
        int beginid = 0, endid = 0;
		for(int i = nAnalyseIndex; i < nCount; ++i){
			TopicAnalyseData td = mTopicAnalyseData.listReply.get(i);
			if(td.strContent == null){
				if(SEHSQLiteOpenHelper.getInstance(mActivity).LoadTopicAnalyseReplyContent(td.nID, td)){
					// An entry found locally ends the current run of missing ids, so any pending
					// range is written out and the range is reset.
					if(beginid > 0 && endid > 0){
						strItem += "<item beginid=\"" + beginid + "\" endid=\"" + td.nID + "\" />";
					}
					beginid = 0; endid = 0;
				}
				else if(beginid == 0){
					beginid = td.nID;
					endid   = td.nID;
				}
				else if(beginid > td.nID){
					beginid = td.nID;
				}
				else if(endid < td.nID){
					endid = td.nID;
				}
			}
		}
		if(beginid > 0 && endid > 0){
			strItem += "<item beginid=\"" + beginid + "\" endid=\"" + endid + "\" />";
		}
		
		// 都已获取过了，直接显示
		if(strItem.isEmpty()){
			ShowAnalyse();
		}
		else{
			GetTopicAnalyseReplyContent(strItem);
		}
	}
	
	/*********************************************************************************************
	 *         服务器获取解析列表
	 *********************************************************************************************/
	private void  GetTopicAnalyseReplyList(){
		// The progress text stays until mHandler receives MSG_Resp_TopicAnalyseReplyList, which
		// either parses the list or turns the hint into a retry prompt.
		if(topicAnalyseHintTextView != null){
			topicAnalyseHintTextView.setText("正在加载分析列表……");
		}
		// Example: for analysis 42 this sends <TopicAnalyseReplyList analyseid="42" />.
		String strXmlSend = "<TopicAnalyseReplyList analyseid=\"" + mTopicAnalyseData.nID + "\" />";
		TCPClient.getInstance().addXMLMsgToSendList(MsgDefine.MSG_Req_TopicAnalyseReplyList, strXmlSend, mHandler);
	}
	
	/*********************************************************************************************
	 *         服务器获取解析内容
	 *********************************************************************************************/
	private void GetTopicAnalyseReplyContent(String strItemList){
		// Does nothing for a null or empty range list. Example: <item beginid="5" endid="7" /> for
		// analysis 42 is wrapped as <TopicAnalyseContent type="1" id="42" >, then the item, then
		// the closing tag.
		if(strItemList != null && !strItemList.isEmpty()){
			if(topicAnalyseHintTextView != null){
				topicAnalyseHintTextView.setText("正在加载分析内容……");
			}
			String strXmlSend = "<TopicAnalyseContent";
			strXmlSend += " type=\"1\"";
			strXmlSend += " id=\"" + mTopicAnalyseData.nID + "\" >";
			strXmlSend += strItemList;
			strXmlSend += "</TopicAnalyseContent>";
			TCPClient.getInstance().addXMLMsgToSendList(MsgDefine.MSG_Req_TopicAnalyseContent, strXmlSend, mHandler);
		}
	}
	
	/*********************************************************************************************
	 *         解析服务器获取解析列表
	 *********************************************************************************************/
	private boolean ParseTopicAnalyseReplyList(String strXmlRecv){
		// The response is parsed as JSON: a version number and a list of entries holding id,
		// laud_count and laud. Entries get no text here. Their content stays null, so
		// LoadTopicAnalyseReplyContent, called at the end, fetches it.
		try {
			JSONObject jsonObject = new JSONObject(strXmlRecv);
			int nVersion = jsonObject.getInt("version");
			JSONArray jsonArray = jsonObject.getJSONArray("list");
			for(int i = 0; i < jsonArray.length(); ++i){
				JSONObject itemObject = jsonArray.getJSONObject(i);
				
				// 判断已存在在列表中则不处理
				if(mTopicAnalyseData.IsAnalyseIDExist(itemObject.getInt("id"))){
					continue;
				}
				
				TopicAnalyseData td = new TopicAnalyseData();
				td.nID        = itemObject.getInt("id");
				td.nLaudCount = itemObject.getInt("laud_count");
				td.bLaud      = itemObject.getBoolean("laud");
				
				
				mTopicAnalyseData.PutTopicAnalyseData(td);
				// The database row starts with empty text fields. UpdateTopicAnalyseReply fills
				// them when the content response arrives.
				SEHSQLiteOpenHelper.getInstance(mActivity).InsertTopicAnalyseReply(td.nID,
						                                                           mTopicAnalyseData.nID,
						                                                           td.bLaud,
						                                                           td.nLaudCount,
						                                                           null,
						                                                           null, null, null);
			}
			
			// 更新版本
			SEHSQLiteOpenHelper.getInstance(mActivity).SetTableValueInt("TopicAnalyse",
					                                                    "_id",
					                                                    mTopicAnalyseData.nID,
					                                                    "version",
					                                                    nVersion);
			
		} catch (JSONException e) {
			// On a JSON error the method returns before storing the new version or loading
			// content, so the hint keeps its loading text.
			e.printStackTrace();
			return false;
		}
		LoadTopicAnalyseReplyContent();
		return true;
	}
	
	/*********************************************************************************************
	 *         解析服务器获取回复内容
	 *********************************************************************************************/
	private boolean ParseAnalyseReplyContent(String strXmlRecv){
		// Reads the XML response with the pull parser. Each item element carries id, content,
		// nickname, portrait and nicknamereply attributes, and items whose id is not in listReply
		// are ignored. Any parse or encoding error returns false without redrawing.
		try {
			ByteArrayInputStream xmlInput = new ByteArrayInputStream(strXmlRecv.getBytes("UTF-8"));
            XmlPullParser xmlParser = Xml.newPullParser();
            xmlParser.setInput(xmlInput, "UTF-8");
            int event = xmlParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                	if (xmlParser.getName().equals("item")) {
                		int analyseID = CommonBase.getXMLValue(xmlParser, "id", 0);
                		
                		TopicAnalyseData td = mTopicAnalyseData.GetTopicAnalyseData(analyseID);
                		if(td != null){
                			// Missing attributes become empty strings rather than null, so these
                			// entries are not requested again by LoadTopicAnalyseReplyContent.
                			td.strContent       = CommonBase.getXMLValue(xmlParser, "content", "");
                			td.strNickName      = CommonBase.getXMLValue(xmlParser, "nickname", "");
                			td.strPortrait      = CommonBase.getXMLValue(xmlParser, "portrait", "");
                			td.strNickNameReply = CommonBase.getXMLValue(xmlParser, "nicknamereply", "");

                			SEHSQLiteOpenHelper.getInstance(mActivity).UpdateTopicAnalyseReply(analyseID,
                					                                                           td.strNickName,
                					                                                           td.strNickNameReply,
                					                                                           td.strPortrait,
                					                                                           td.strContent);
                		}
                	}
                }
                // next() is followed by getEventType() so the loop tests the event it has just
                // moved to.
                xmlParser.next();
                event = xmlParser.getEventType();
            }
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		// The page is drawn only after the whole response has been applied to the entries and the
		// database.
		ShowAnalyse();
		return true;
	}
	
	/*********************************************************************************************
	 *         解析服务器解析回复
	 *********************************************************************************************/
	private boolean ParsePublistTopicAnalyse(String strXmlRecv){
		// Handles the server's confirmation of a published reply, parsed as JSON. A response for
		// another analysis returns false and a reply id already known returns true; neither
		// changes anything.
		try {
			JSONObject jsonObject = new JSONObject(strXmlRecv);
			int nAnalyseID = jsonObject.getInt("analyseid");
			// 不是当前回复
			if(nAnalyseID != mTopicAnalyseData.nID){
				return false;
			}
			
			int nID        = jsonObject.getInt("id");
			
			// 判断已存在在列表中则不处理
			if(mTopicAnalyseData.GetTopicAnalyseData(nID) != null){
				return true;
			}
			
			TopicAnalyseData td = new TopicAnalyseData();
			td.nID        = nID;
			td.nReplyCount = 0; 		// 子项没有回复
			td.nLaudCount  = 0;			// 自己发表的不存在点赞一说
			td.bLaud      = false;      // 自己发表的不存在点赞一说
			td.strNickNameReply = jsonObject.getString("nicknamereply");
			td.strNickName = jsonObject.getString("nickname");
			td.strPortrait = jsonObject.getString("portrait");
			td.strContent  = jsonObject.getString("content");
			
			// For the first reply, the no-replies hint is hidden before the new item appears.
			if(mTopicAnalyseData.listReply.size() == 0){
				if(topicAnalyseHintTextView != null){
					topicAnalyseHintTextView.setVisibility(View.GONE);
				}
			}
			
			// 当前未显示的解析项没有加载时优先显示当前
			if(nLoadAnalyseIndex >= mTopicAnalyseData.listReply.size()){
				++nLoadAnalyseIndex;
				AddTopicAnalyseItem(null, td, -1);
			}
			// Stored in listReply and in the database with its full text, so it never needs a
			// content request.
			mTopicAnalyseData.PutTopicAnalyseData(td);
			SEHSQLiteOpenHelper.getInstance(mActivity).InsertTopicAnalyseReply(td.nID,
                                                                               nAnalyseID,
                                                                               td.bLaud,
                                                                               td.nLaudCount,
                                                                               td.strNickName,
                                                                               td.strPortrait, 
                                                                               td.strNickNameReply,
                                                                               td.strContent);
			
			// 刷新父项的评论数
			++mTopicAnalyseData.nReplyCount;
			// The raised reply count and version are written to the analysis row, and the topic
			// option's version is raised as well.
			++mTopicAnalyseData.nVersion;
			SEHSQLiteOpenHelper.getInstance(mActivity).UpdateTopicAnalyse(mTopicAnalyseData.nID,
					                                                      mTopicAnalyseData.nReplyCount,
					                                                      mTopicAnalyseData.nVersion);
			SEHSQLiteOpenHelper.getInstance(mActivity).AddTopicAnalyseVersion(nTopicOptID);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	/*********************************************************************************************
	 *         显示评论（一次显示nOneShowAnalyseItemCount个）
	 *********************************************************************************************/
	private boolean ShowAnalyse(){
		// Draws the next page of up to ten replies from nLoadAnalyseIndex. With no replies at all
		// it only shows the no-replies hint and leaves the index unchanged.
		if(mTopicAnalyseData == null){
			return false;
		}
		
		if(mTopicAnalyseData.listReply.isEmpty()){
			topicAnalyseHintTextView.setText("还没人回复, 快发表你的高见吧!");
			topicAnalyseHintTextView.setVisibility(View.VISIBLE);
			return true;
		}
		
		// The hint is detached first so new items land above it; it is re-added at the bottom only
		// while replies remain.
		if(topicAnalyseHintView != null){
			mTopicAnalyseLayout.removeView(topicAnalyseHintView);
		}
		
		LayoutInflater inflater = LayoutInflater.from(mActivity);
		int nAnalyseIndex = nLoadAnalyseIndex;
		int nCount = Math.min(nAnalyseIndex + nOneShowAnalyseItemCount, mTopicAnalyseData.listReply.size());
		for(int i = nAnalyseIndex; i < nCount; ++i){
			TopicAnalyseData td = mTopicAnalyseData.listReply.get(i);
			AddTopicAnalyseItem(inflater, td, -1);
		}
		// Example: 23 replies from index 0 draw items 0 to 9 and set the index to 10. The third
		// call draws items 20 to 22, reaches 23 and leaves the hint off the layout.
		nLoadAnalyseIndex = nCount;
		if(nCount >= mTopicAnalyseData.listReply.size()){
			topicAnalyseHintTextView.setVisibility(View.GONE);
		}
		else{
			topicAnalyseHintTextView.setText("正在加载更多……");
			// INVISIBLE keeps the hint's space below the list; the bottom-scroll listener makes it
			// visible when the user reaches the end.
			topicAnalyseHintTextView.setVisibility(View.INVISIBLE);
			mTopicAnalyseLayout.addView(topicAnalyseHintView);
		}
		
		return true;
	}
	
	/**
	 * Builds one reply view and inserts it at nIndex, where -1 appends it at the end; a null
	 * inflater is replaced by one from the activity. The laud icon and the reply text carry the
	 * reply id in tag_laud_id, so their listeners can look the reply up in listReply.
	 */
	private boolean AddTopicAnalyseItem(LayoutInflater inflater, TopicAnalyseData td, int nIndex){
		if(td == null){
			return false;
		}
		
		LayoutInflater lif = inflater;
		if(lif == null){
			lif = LayoutInflater.from(mActivity);
		}
		View analyseItem = lif.inflate(R.layout.layout_topic_analyse_item, null);
		analyseItem.setTag(td.nID);
		
		// 昵称
		TextView nickName  = analyseItem.findViewById(R.id.nickname);
		nickName.setTextColor(ConfigLocal.getInstance(mActivity).GetViewModelFontColor(mActivity));
		nickName.setTextSize(16 + ConfigLocal.getInstance(mActivity).nFontSizeIncrement);
		nickName.setText(td.strNickName);
		
		TextView laudCount  = analyseItem.findViewById(R.id.laud_count);
		laudCount.setTextColor(ConfigLocal.getInstance(mActivity).GetViewModelFontColor(mActivity));
		laudCount.setTextSize(16 + ConfigLocal.getInstance(mActivity).nFontSizeIncrement);
		laudCount.setText(String.valueOf(td.nLaudCount));
		
		ImageView laudIco  = analyseItem.findViewById(R.id.laud_ico);
		laudIco.setTag(R.id.tag_laud_id, td.nID);  //评论ID
		laudIco.setTag(R.id.tag_laud_text, laudCount);
		laudIco.setOnClickListener(getLaudClick());
		
		if(td.bLaud){
			laudIco.setImageResource(R.mipmap.dianzan_press);
		}
		
		// 内容
		TextView content  = analyseItem.findViewById(R.id.content);
		content.setTextColor(ConfigLocal.getInstance(mActivity).GetViewModelFontColor(mActivity));
		content.setTextSize(16 + ConfigLocal.getInstance(mActivity).nFontSizeIncrement);
		// 支持文字复制
		content.setTextIsSelectable(true);
		// A reply addressed to someone is shown as 回复 name: content; a null or empty reply
		// nickname shows the content alone.
		if(td.strNickNameReply != null && !td.strNickNameReply.isEmpty()){
			content.setText("回复 " + td.strNickNameReply + ": " + td.strContent);
		}
		else{
			content.setText(td.strContent);
		}
		
		PersonalPortraitView personalPortrait  = analyseItem.findViewById(R.id.personal_portrait);
		personalPortrait.setBorderColor(ConfigLocal.getInstance(mActivity).GetViewModelCutOffRuleColor(mActivity));
		if(td.strPortrait != null && !td.strPortrait.isEmpty()){
			personalPortrait.LoadPersonalPortrait(td.strPortrait);
		}
		
		// 回复
		TextView reply  = analyseItem.findViewById(R.id.reply);
		reply.setTextColor(ConfigLocal.getInstance(mActivity).GetViewModelFontColor(mActivity));
		reply.setTextSize(16 + ConfigLocal.getInstance(mActivity).nFontSizeIncrement);
		reply.setTag(R.id.tag_laud_id, td.nID);
		reply.setOnClickListener(getReplyClick());
		
		// 分隔线
		View lineView = analyseItem.findViewById(R.id.line_between);
		lineView.setBackgroundColor(ConfigLocal.getInstance(mActivity).GetViewModelCutOffRuleColor(mActivity));
		
		mTopicAnalyseLayout.addView(analyseItem, nIndex);
		
		return true;
	}
	
	/*******************************************************************************************************/
	/***************           滑动到底部时的事件监听对象                         ********************************/
	/*******************************************************************************************************/
	private BorderScrollView.OnBorderListener getBorderListener(){
		BorderScrollView.OnBorderListener onBorderListenter = new BorderScrollView.OnBorderListener(){

			@Override
			public void onBottom() {
				if(nLoadAnalyseIndex >= mTopicAnalyseData.listReply.size()){
					return;
				}
				topicAnalyseHintTextView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onTop() {
				
			}

			@Override
			public void onBottomUP() {
				if(nLoadAnalyseIndex >= mTopicAnalyseData.listReply.size()){
					return;
				}
				LoadTopicAnalyseReplyContent();
			}

			@Override
			public void onTopUP() {
				
			}
			
		};
		return onBorderListenter;
	}
	
	/*******************************************************************************************************/
	/***************           楼主点赞事件监听                                  ********************************/
	/*******************************************************************************************************/
	private View.OnClickListener getFloorHostLaudClick(){
		View.OnClickListener onClick = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				UserLaud(0, mTopicAnalyseData, (ImageView)v);
			}
			
		};
		return onClick;
	}
	
	/*******************************************************************************************************/
	/***************           评论点赞事件监听                                  ********************************/
	/*******************************************************************************************************/
	private View.OnClickListener getLaudClick(){
		View.OnClickListener onClick = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				int nAnalyseID  = Integer.parseInt(v.getTag(R.id.tag_laud_id).toString());
				TopicAnalyseData td = mTopicAnalyseData.GetTopicAnalyseData(nAnalyseID);
				if(td == null){
					return;
				}
				UserLaud(1, td, (ImageView)v);
			}
			
		};
		return onClick;
	}
	
	/*******************************************************************************************************/
	/***************           楼主回复评论                                     ********************************/
	/*******************************************************************************************************/
	private View.OnClickListener getFloorHostReplyClick(){
		View.OnClickListener onClick = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				AddAnalyse(null);
			}
			
		};
		return onClick;
	}
	/*******************************************************************************************************/
	/***************           评论回复事件监听                                  ********************************/
	/*******************************************************************************************************/
	private View.OnClickListener getReplyClick(){
		View.OnClickListener onClick = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				int nAnalyseID  = Integer.parseInt(v.getTag(R.id.tag_laud_id).toString());
				TopicAnalyseData td = mTopicAnalyseData.GetTopicAnalyseData(nAnalyseID);
				if(td == null){
					return;
				}
				
				AddAnalyse(td.strNickName);
			}
			
		};
		return onClick;
	}
	
	/*******************************************************************************************************/
	/***************                   点赞                             ***********************************/
	/*******************************************************************************************************/
	// 0  楼主点赞
	// 1  评论点赞
	private boolean UserLaud(int nType, TopicAnalyseData td, ImageView imageView){
		if(td == null || imageView == null){
			return false;
		}
		
		td.bLaud = !td.bLaud;
		if(td.bLaud){
			imageView.setImageResource(R.mipmap.dianzan_press);
			td.nLaudCount++;
		}
		else{
			imageView.setImageResource(R.mipmap.dianzan_normal);
			td.nLaudCount--;
		}
		
		// 点赞计数
		TextView laudCount = (TextView)imageView.getTag(R.id.tag_laud_text);
		laudCount.setText(String.valueOf(td.nLaudCount));
		
		String strXmlSend = "<Laud type=\"" + nType + "\" id=\"" + td.nID + "\" laud=\"" + (td.bLaud ? "1":"0") + "\" />";
		TCPClient.getInstance().addXMLMsgToSendList(MsgDefine.MSG_Req_TopicAnalyse_UserLaud, strXmlSend, mHandler);
		return true;
	}
	
	/*********************************************************************************************
	 *         解析服务器回复
	 *********************************************************************************************/
	private boolean ParseTopicAnalyseUserLaud(String strXmlRecv){
		// Stores the server-confirmed laud in the database, using the count UserLaud already
		// changed. Type 1 updates the reply row and returns false when the reply is not in
		// listReply; any other type updates the analysis row. Every successful path raises the
		// topic option's version.
		try {
			JSONObject jsonObject = new JSONObject(strXmlRecv);
			int nType = jsonObject.getInt("type");
			int nID   = jsonObject.getInt("id");
			boolean bLaud = jsonObject.getBoolean("laud");
			// For a reply laud, the parent analysis's stored version is read and written back
			// plus one.
			if(nType == 1){
				TopicAnalyseData td = mTopicAnalyseData.GetTopicAnalyseData(nID);
				if(td == null){
					return false;
				}
				SEHSQLiteOpenHelper.getInstance(mActivity).UpdateTopicAnalyseReplyLaud(nID,
						                                                               bLaud,
						                                                               td.nLaudCount);
				int nVersion = SEHSQLiteOpenHelper.getInstance(mActivity).GetTableValueInt("TopicAnalyse", "version", "_id", mTopicAnalyseData.nID);
				                                                                                
				// 更新版本
				SEHSQLiteOpenHelper.getInstance(mActivity).SetTableValueInt("TopicAnalyse",
						                                                    "_id",
						                                                    mTopicAnalyseData.nID,
						                                                    "version",
						                                                    ++nVersion);
			}
			else{
				// 楼主点赞
				SEHSQLiteOpenHelper.getInstance(mActivity).UpdateTopicAnalyseLaud(nID,
						                                                          bLaud,
						                                                          mTopicAnalyseData.nLaudCount);
			}
			
            // 刷新版本
			SEHSQLiteOpenHelper.getInstance(mActivity).AddTopicAnalyseVersion(nTopicOptID);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/*******************************************************************************************************/
	/***************           返回按键                                         ********************************/
	/*******************************************************************************************************/
	@Override
	public void toBack(View view){
		// The title's back button and the hardware Back key both go through back(), so the result
		// is set before finishing.
		back();
	}
	    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Other keys are reported as not handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		} else {
			return false;
		}
	}
	    
    private void back(){
    	// Result 1 means the analysis's laud flag or reply count differs from the onCreate
    	// snapshot; otherwise 0. The position and analysis id let the caller find the entry.
    	int nRet = 0;
    	if(mTopicAnalyseData.bLaud != bFloorHostLaud || nReplyCount != mTopicAnalyseData.listReply.size()){
    		nRet = 1;
    	}
    	
    	Intent intent = new Intent();
		intent.putExtra("position", nPosition);
		intent.putExtra("AnalyseID", mTopicAnalyseData.nID);
		
		setResult(nRet, intent);
		finish();
    }
    
   
	/*******************************************************************************************************/
	/***************           分析发表弹出对话框                               ********************************/
	/*******************************************************************************************************/
	// 打开分析弹出对话框时执行
	private boolean AddAnalyse(String strReplyNickName) {
		// The dialog is created once and reused; nothing is shown, and false is returned, once the
		// activity is finishing.
		if(mPublishDlg == null){
			mPublishDlg = new TopicAnalysePublishDialog(this);
		}
		
		if(mActivity.isFinishing()){
			return false;
		}
		// The dialog receives mHandler, the topic option id, this analysis's id and the nickname
		// being replied to, which is null for a reply to the analysis.
		mPublishDlg.Show(mActivity, mHandler, nTopicOptID, mTopicAnalyseData.nID, strReplyNickName);

		return true;
	}
	
	/**
	 * Shows a wait hint and sends the publish request; mHandler closes the hint when the response
	 * arrives. The reply nickname and content pass through XMLTransferredMeaning before going into
	 * attribute values, and nicknamereply is left out when there is no nickname.
	 */
	@Override
	public void OnPublistTopicAnalyse(int nTopicOptionID, int nAnalyseID, String strReplyNickName,
			String strContent) {
		WaitHintSingleActivity.initLoginingDlg(mActivity, "正在发表……");
		WaitHintSingleActivity.showLoginingDlg();
		String strXmlSend = "<PublistTopicAnalyse topicoptid=\"" + nTopicOptionID + "\" analyseid=\"" + nAnalyseID + "\" ";
		if(strReplyNickName != null && !strReplyNickName.isEmpty()){
			strXmlSend += "nicknamereply=\"" + CommonBase.XMLTransferredMeaning(strReplyNickName) + "\" ";
		}
		strXmlSend += "content=\"" + CommonBase.XMLTransferredMeaning(strContent) + "\" />";
		TCPClient.getInstance().addXMLMsgToSendList(MsgDefine.MSG_Req_PublistTopicAnalyse, strXmlSend, mHandler);
	}
	
	/*******************************************************************************************************/
	/***************           文本的消息提示监听                                ********************************/
	/*******************************************************************************************************/
	private View.OnClickListener GetTopicAnalyseHint(){
		// A tap retries only after a failure. The list reload takes priority over the content
		// reload, and each flag is cleared before retrying so a new failure sets it again; taps at
		// other times do nothing.
		View.OnClickListener onClick = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(bReloadTopicAnalyseReplyList){
					bReloadTopicAnalyseReplyList = false;
					LoadTopicAnalyseReplyList();
				}
				else if(bReloadTopicAnalyseReplyContent){
					bReloadTopicAnalyseReplyContent = false;
					LoadTopicAnalyseReplyContent();
				}
			}
		};
		return onClick;
	}

    /*********************************************************************
	 *         服务器消息处理
	 *********************************************************************/
    private Handler mHandler = new SehHandler() {
    	@Override
        public void handleMessage(Message msg) {
    		switch(msg.what){
			    case MsgDefine.MSG_Resp_PublistTopicAnalyse:	// 发表分析结果
			    	WaitHintSingleActivity.closeLoginingDlg();
			    	// On failure only a toast with the error text is shown, and the publish dialog
			    	// stays open.
			    	if(msg.arg1 != 0){
			    		Toast.makeText(mActivity, "发表试题分析失败(" + ErrorCode.GetErrorCodeStr(msg.arg1) + ")", Toast.LENGTH_SHORT).show();
			    		return;
			    	}
			    	if(mPublishDlg != null){
			    		mPublishDlg.Cancel();
			    	}
			    	ParsePublistTopicAnalyse(msg.getData().getString("xml"));
					break;
			    case MsgDefine.MSG_Resp_TopicAnalyseContent:	// 分析内容结果
			    	// A content failure turns the hint into a retry prompt and sets the flag that
			    	// the hint's click listener checks.
			    	if(msg.arg1 != 0){
			    		topicAnalyseHintTextView.setText("获取试题分析内容失败，请点击重新获取!");
			    		bReloadTopicAnalyseReplyContent = true;
			    		return;
			    	}
			    	ParseAnalyseReplyContent(msg.getData().getString("xml"));
					break;
			    case MsgDefine.MSG_Resp_TopicAnalyseReplyList:	// 分析列表结果
				    if(msg.arg1 != 0){
				    	// 如果数据库没数据, 并且服务器说没有评论则不用再获取
				    	if(msg.arg1 == 14){
				    		int nVersion = SEHSQLiteOpenHelper.getInstance(mActivity).GetAnalyseReplyVersion(mTopicAnalyseData.nID);
				    		if(nVersion == -1){
				    			mTopicAnalyseData.nVersion = 0;
				    			topicAnalyseHintTextView.setText("还没人回复, 快发表你的高见吧!");
				    			
				    			SEHSQLiteOpenHelper.getInstance(mActivity).SetTableValueInt("TopicAnalyse",
						                                                                    "_id",
						                                                                    mTopicAnalyseData.nID,
						                                                                    "version",
						                                                                    0);
				    		}
							break;
				    	}
				    	topicAnalyseHintTextView.setText("获取试题分析列表失败，请点击重新获取!");
				    	bReloadTopicAnalyseReplyList = true;
                        break;
				    }
				    ParseTopicAnalyseReplyList(msg.getData().getString("xml"));
					break;
			    case MsgDefine.MSG_Resp_TopicAnalyse_UserLaud:	// 点赞结果
			    	// 点赞失败
			    	if(msg.arg1 != 0){
			    		Toast.makeText(mActivity, "为试题分析点赞失败(" + ErrorCode.GetErrorCodeStr(msg.arg1) + ")", Toast.LENGTH_SHORT).show();
			    		return;
			    	}
			    	// A successful laud response is written to the database; a failed one only
			    	// shows a toast.
			    	ParseTopicAnalyseUserLaud(msg.getData().getString("xml"));
			    	break;
				default:
					super.handleMessage(mActivity, msg);
					break;
    		}
        }
    };


}
