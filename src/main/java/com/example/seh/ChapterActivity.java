/*
 * Lists the chapters of the current subject in one of three modes taken from the "model" extra.
 * Opening a chapter starts TopicActivity with model nModel + 4. GetChapterList sends request 25,
 * and CreateList rebuilds the rows from the JSON in response 26. Every later change ends by
 * requesting the list again: returning from TopicActivity, clearing one chapter's wrong answers,
 * or clearing everything. The last opened chapter and topic type are saved in ConfigLocal, keyed
 * by subject and mode, and reselected after each load. listems is the adapter's data and is shared
 * by all click handlers, which index it by row position.
 */
package com.example.seh;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.seh.adapter.SimpleChapterAdapter;
import com.example.seh.common.CommonBase;
import com.example.seh.dialog.HintAlertDialog;
import com.example.seh.dialog.HintAlertDialogCallback;
import com.example.seh.net.MsgDefine;
import com.example.seh.net.TCPClient;
import com.example.seh.utils.ConfigLocal;
import com.example.seh.utils.ErrorCode;
import com.example.seh.utils.SehHandler;
import com.example.seh.utils.WaitHintSingleActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 章节列表：extra "model" 0 章节练习 / 1 我的收藏 / 2 我的错题，点击章节以 TopicActivity 的
 * model 4 / 5 / 6 打开该章节的题目。
 *
 * 请求 25 (GetChapterList)，XML：<GetChapterList model="4|5|6" />
 *     model 为 TopicActivity 的模式：4 全部章节，5 有收藏题的章节，6 有错题(未清除)的章节；当前科目。
 * 回应 26：错误码0时正文为JSON
 *     {"ChapterList":[{"TopicType":T,"TopicTypeName":str,"Chapter":C,"ChapterName":str,"TotalCount":n,
 *                      "AnswerCount":n,"AnswerCorrectCount":n,"Sequence":s,"Version":v},…]}
 *     TopicType/Chapter/ChapterName/TotalCount 必须有；TotalCount 为该章节(模式5/6为收藏/错题)的题数。
 *     同一章节可有多个试题类型，各占一行，TopicTypeName(可省略)显示在章节名后以便区分。
 *     AnswerCount/AnswerCorrectCount/Sequence/Version 只用于模式4(同 114 的含义：已练习数、答对数、
 *     上次做到第几题(从1起)、练习版本)，可省略，省略按0。
 *     错误码16(没有章节列表)或空列表表示没有数据。
 * 请求 27 (ClearErrorTopic，模式6长按章节)，XML：<ClearErrorTopic chapter="C" topictype="T" />，回应 28 只看错误码。
 * 请求 29 (ClearErrorTopicAll，清空错题) 与 65 (ClearCollectTopicAll，清空收藏)：无正文，回应 30 / 66 只看错误码。
 */
public class ChapterActivity extends ExamListActivity {
	/**
	 * Holds one map per chapter and topic type. The same keys feed the adapter columns and the
	 * click handlers, which read Chapter, TopicType, Sequence and Version.
	 */
	private List<Map<String, Object>> listems = null;
	private SimpleChapterAdapter adapter = null;
	private int nModel = 0;			// 0 章节练习 1 我的收藏 2 我的错题
	/**
	 * Read once in onCreate. It keys the saved selection in ConfigLocal and is passed to
	 * TopicActivity.
	 */
	private int nSubjectType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listems = new ArrayList<Map<String, Object>>();
		nModel = getIntent().getIntExtra("model", 0);
		nSubjectType = CommonBase.GetSubjectType(this);

		TextView title = findViewById(R.id.tv_title);
		if (nModel == 1) {
			title.setText("我的收藏");
		} else if (nModel == 2) {
			title.setText("我的错题");
		} else {
			title.setText("章节练习");
		}

		// 收藏、错题可以全部清空
		if (nModel == 1 || nModel == 2) {
			LinearLayout linearOpt = findViewById(R.id.exam_opt);
			linearOpt.setVisibility(View.VISIBLE);
			// The option text is created only in modes 1 and 2, so practice mode has no clear-all
			// button.
			View viewOpt = LayoutInflater.from(context).inflate(R.layout.layout_examlist_opt_text, null);
			TextView text = viewOpt.findViewById(R.id.exam_record_text);
			text.setText(nModel == 1 ? "清空收藏" : "清空错题");
			text.setOnClickListener(GetClearAllClick());
			linearOpt.addView(viewOpt);
		}

		listView.setOnItemClickListener(getListItemClick());
		// The long-press listener exists only in mode 2, where it clears one chapter's wrong
		// answers.
		if (nModel == 2) {
			listView.setOnItemLongClickListener(getListItemLongClick());
		}

		GetChapterList();
	}

	@Override
	boolean RefurbishData() {
		GetChapterList();
		return true;
	}

	// TopicActivity 的模式
	private int GetTopicModel() {
		// Example: mode 2 (wrong answers) gives 6. That value is both the model attribute of
		// request 25 and the TopicActivity model.
		return nModel + 4;
	}

	private void GetChapterList() {
		WaitHintSingleActivity.initLoginingDlg(this, getString(R.string.loading));
		WaitHintSingleActivity.showLoginingDlg();
		// Hides the hint layout while loading. The handler or ShowNoData makes it visible again on
		// failure or when there are no rows.
		layoutView.setVisibility(View.INVISIBLE);
		String strXML = "<GetChapterList model=\"" + GetTopicModel() + "\" />";
		TCPClient.getInstance().addXMLMsgToSendList(MsgDefine.MSG_Req_GetChapterList, strXML, mHandler);
	}

	private void CreateList(String strJSON) {
		// Old rows are dropped first, so a reply that fails to parse leaves the list empty and
		// ends in ShowNoData.
		listems.clear();
		try {
			// A null body becomes an empty string. The JSONObject constructor then throws, and the
			// result is handled like an empty list.
			JSONObject jsonObject = new JSONObject(strJSON == null ? "" : strJSON);
			JSONArray jsonArray = jsonObject.getJSONArray("ChapterList");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject info = jsonArray.getJSONObject(i);
				// TotalCount, TopicType, Chapter and ChapterName are read with get*, so a row
				// missing any of them throws and stops the loop. Rows added before that point are
				// kept and still shown.
				int nTotalCount = info.getInt("TotalCount");
				int nAnswerCount = info.optInt("AnswerCount", 0);
				int nCorrectCount = info.optInt("AnswerCorrectCount", 0);
				Map<String, Object> listem = new HashMap<String, Object>();
				listem.put("TopicType", info.getInt("TopicType"));
				listem.put("Chapter", info.getInt("Chapter"));
				listem.put("Sequence", info.optInt("Sequence", 0));
				listem.put("Version", info.optInt("Version", 0));
				String strTypeName = info.optString("TopicTypeName", "");
				// Example: ChapterName "第1章" with TopicTypeName "上午题" shows as "第1章（上午题）". Without
				// a type name, only the chapter name is shown.
				listem.put("name", info.getString("ChapterName") + (strTypeName.isEmpty() ? "" : "（" + strTypeName + "）"));
				listem.put("total_count", nTotalCount);
				listem.put("answer_count", nAnswerCount);
				listem.put("correct_count", nCorrectCount);
				// Wrong answers are derived rather than sent: 20 answered with 15 correct gives 5.
				listem.put("wrong_count", nAnswerCount - nCorrectCount);
				// Accuracy is based on answered topics, not the total. For example, 15 of 20 gives
				// "75.00%". With nothing answered, "0.00%" is used instead of dividing by zero.
				listem.put("accuracy", nAnswerCount > 0
						? String.format("%.2f%%", nCorrectCount * 100.0f / nAnswerCount) : "0.00%");
				listems.add(listem);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (listems.isEmpty()) {
			ShowNoData();
			return;
		}

		// Five keys map to the item's text views, and the continue and restart buttons get the two
		// listeners below. Those listeners cast v.getTag() to Integer as the row position, so
		// those buttons need the row position as their tag.
		adapter = new SimpleChapterAdapter(this, listems, R.layout.layout_exam_progress_item2,
				new String[]{"name", "total_count", "correct_count", "wrong_count", "accuracy"},
				new int[]{R.id.practiceinfo_topic_type, R.id.topic_total_count, R.id.topic_answer_correct,
						R.id.topic_answer_wrong, R.id.topic_accuracy},
				new int[]{R.id.practice_continue, R.id.practice_afresh},
				new View.OnClickListener[]{GetContinueClick(), GetAfreshClick()});
		listView.setAdapter(adapter);
		listView.setVisibility(View.VISIBLE);

		// 选中上次练习的章节
		int nChapterID = ConfigLocal.getInstance(this).GetChapterSelectChapterID(nSubjectType, nModel);
		int nTopicType = ConfigLocal.getInstance(this).GetChapterSelectTopicType(nSubjectType, nModel);
		// Both Chapter and TopicType must match, because one chapter can occupy several rows, one
		// per topic type. If nothing matches, no row is selected.
		for (int i = 0; i < listems.size(); i++) {
			if ((int) listems.get(i).get("Chapter") == nChapterID
					&& (int) listems.get(i).get("TopicType") == nTopicType) {
				adapter.setSelectItem(i);
				listView.setSelection(i);
				break;
			}
		}
	}

	private void ShowNoData() {
		listView.setVisibility(View.GONE);
		if (nModel == 1) {
			hintErrorView.setText("还没有收藏的题目");
		} else if (nModel == 2) {
			hintErrorView.setText("还没有错题");
		} else {
			hintErrorView.setText("还没有章节");
		}
		// hintBlankView is hidden for an empty list but shown for a load failure in mHandler.
		hintBlankView.setVisibility(View.GONE);
		layoutView.setVisibility(View.VISIBLE);
	}

	/**
	 * 打开章节的题目；bContinue 只用于章节练习(false 为重新练习)，bAutoClearErrorTopic 只用于错题。
	 */
	private void GotoTopicActivity(int position, boolean bContinue, boolean bAutoClearErrorTopic) {
		// Positions outside listems are ignored.
		if (position < 0 || position >= listems.size()) return;
		Map<String, Object> listem = listems.get(position);
		int nChapterID = (int) listem.get("Chapter");
		int nTopicType = (int) listem.get("TopicType");

		// The choice is saved before TopicActivity starts, so CreateList can reselect it after the
		// reload triggered in onActivityResult.
		ConfigLocal.getInstance(this).SetChapterSelectChapterID(nSubjectType, nModel, nChapterID);
		ConfigLocal.getInstance(this).SetChapterSelectTopicType(nSubjectType, nModel, nTopicType);
		if (adapter != null) {
			adapter.setSelectItem(position);
			adapter.notifyDataSetChanged();
		}

		Intent intent = new Intent(context, TopicActivity.class);
		intent.putExtra("model", GetTopicModel());
		intent.putExtra("id", nChapterID);
		intent.putExtra("topictype", nTopicType);
		intent.putExtra("subjecttype", nSubjectType);
		intent.putExtra("from", "Chapter");
		// Only practice mode passes progress and the continue flag. Mode 2 passes only the
		// auto-remove choice, and mode 1 passes neither.
		if (nModel == 0) {
			intent.putExtra("practiceinfo", true);
			intent.putExtra("sequence", (int) listem.get("Sequence"));
			intent.putExtra("version", (int) listem.get("Version"));
			intent.putExtra("continue", bContinue);
		} else if (nModel == 2) {
			intent.putExtra("autoclearerrortopic", bAutoClearErrorTopic);
		}
		// onActivityResult checks request code 1 to reload the list.
		startActivityForResult(intent, 1);
	}

	// 错题：选择答对后是否自动移出错题
	private void GotoErrorTopic(final int position) {
		HintAlertDialog.ShowHint(context, "提示", "答对的题目是否自动移出错题？",
				new HintAlertDialogCallback() {
					@Override
					public void OnOkClick() {
						// Both answers open the chapter with bContinue true. Only the auto-remove
						// flag differs.
						GotoTopicActivity(position, true, true);
					}

					@Override
					public void OnCancelClick() {
						GotoTopicActivity(position, true, false);
					}
				}, "自动移出", "保留", false);
	}

	private void OpenChapter(int position) {
		// Mode 2 asks the auto-remove question first. The other modes open directly with bContinue
		// true, which only mode 0 forwards.
		if (nModel == 2) {
			GotoErrorTopic(position);
		} else {
			GotoTopicActivity(position, true, false);
		}
	}

	private AdapterView.OnItemClickListener getListItemClick() {
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				OpenChapter(position);
			}
		};
	}

	private View.OnClickListener GetContinueClick() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button's tag is cast to Integer and used as the row position.
				OpenChapter((Integer) v.getTag());
			}
		};
	}

	// 重新练习(只在已练习过的章节显示)
	private View.OnClickListener GetAfreshClick() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final int position = (Integer) v.getTag();
				// Outside practice mode, the restart button acts like continue, with no
				// confirmation.
				if (nModel != 0) {
					OpenChapter(position);
					return;
				}
				// Only OnOkClick is overridden here. Confirming opens the chapter with bContinue
				// false.
				HintAlertDialog.ShowHint(context, "确认",
						"        重新练习会清除相关记录且不可恢复, 您确定重新练习吗？",
						new HintAlertDialogCallback() {
							@Override
							public void OnOkClick() {
								GotoTopicActivity(position, false, false);
							}
						}, "重新练习", "取消", false);
			}
		};
	}

	// 错题：长按清除本章节的错题
	private AdapterView.OnItemLongClickListener getListItemLongClick() {
		return new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The row map is captured now, so the request uses this row even if the list is
				// rebuilt before OK is pressed.
				final Map<String, Object> listem = listems.get(position);
				HintAlertDialog.ShowHint(context, "提示",
						"您确定要清除“" + listem.get("name") + "”的所有错题？",
						new HintAlertDialogCallback() {
							@Override
							public void OnOkClick() {
								WaitHintSingleActivity.initLoginingDlg(context, "正在清除错题");
								WaitHintSingleActivity.showLoginingDlg();
								// Both attribute values are Integers taken from the row by getInt.
								String strXML = "<ClearErrorTopic chapter=\"" + listem.get("Chapter")
										+ "\" topictype=\"" + listem.get("TopicType") + "\" />";
								TCPClient.getInstance().addXMLMsgToSendList(MsgDefine.MSG_Req_ClearErrorTopic, strXML, mHandler);
							}
						}, "", "", false);
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		};
	}

	// 清空收藏(65) / 清空错题(29)
	private View.OnClickListener GetClearAllClick() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HintAlertDialog.ShowHint(context, "提示",
						nModel == 1 ? "您确定要清除所有收藏题？" : "您确定要清除所有错题？",
						new HintAlertDialogCallback() {
							@Override
							public void OnOkClick() {
								WaitHintSingleActivity.initLoginingDlg(context,
										nModel == 1 ? "正在清除所有收藏题" : "正在清除所有错题");
								WaitHintSingleActivity.showLoginingDlg();
								// These requests send a null body. Their responses are handled
								// together with 28 below.
								TCPClient.getInstance().addMsgToSendList(nModel == 1 ? MsgDefine.MSG_Req_ClearCollectTopicAll : MsgDefine.MSG_Req_ClearErrorTopicAll, null, mHandler);
							}
						}, "", "", false);
			}
		};
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 做题后进度、收藏、错题都可能变化，重新加载
		if (requestCode == 1) {
			GetChapterList();
		}
	}

	private Handler mHandler = new SehHandler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MsgDefine.MSG_Resp_GetChapterList:
				WaitHintSingleActivity.closeLoginingDlg();
				// ERR_NOT_CHAPTERLIST is not treated as a failure. It shows the empty-list hint
				// without a toast.
				if (msg.arg1 == ErrorCode.ERR_NOT_CHAPTERLIST) {
					ShowNoData();
				} else if (msg.arg1 > 0) {
					Toast.makeText(context, "向服务器获取章节列表失败(" + ErrorCode.GetErrorCodeStr(msg.arg1) + ")", Toast.LENGTH_SHORT).show();
					hintErrorView.setText("获取章节列表失败");
					hintBlankView.setVisibility(View.VISIBLE);
					layoutView.setVisibility(View.VISIBLE);
				} else {
					// The hint layout is hidden before building. CreateList brings it back through
					// ShowNoData if no row was parsed.
					layoutView.setVisibility(View.GONE);
					CreateList(msg.getData().getString("xml"));
				}
				break;
			case MsgDefine.MSG_Resp_ClearErrorTopic:
			case MsgDefine.MSG_Resp_ClearErrorTopicAll:
			case MsgDefine.MSG_Resp_ClearCollectTopicAll:
				WaitHintSingleActivity.closeLoginingDlg();
				// On success, the list is requested again because counts or whole rows may have
				// changed. On failure, the current rows stay.
				if (msg.arg1 > 0) {
					Toast.makeText(context, "清除失败(" + ErrorCode.GetErrorCodeStr(msg.arg1) + ")", Toast.LENGTH_SHORT).show();
				} else {
					GetChapterList();
				}
				break;
			default:
				// Other messages go to SehHandler's shared handling with this activity's context.
				super.handleMessage(ChapterActivity.this.mContext, msg);
				break;
			}
		}
	};
}
