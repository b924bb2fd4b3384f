/*
 * Shows a full-screen popup answer sheet. It has a grid with one numbered cell per entry of the
 * controller's listTopicOpt, and a header that shows an exam score summary, practice counts, or
 * nothing. The popup, grid, adapter and cell list are built on the first Show call and then
 * reused; later calls only refresh the header and grid state. Tapping a cell passes its position
 * to the controller's RefurbishNotify and closes the popup. A click on the popup's root view also
 * closes it.
 */
package com.example.seh.dialog;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.seh.R;
import com.example.seh.adapter.AnswerSheetAdapter;
import com.example.seh.common.CommonBase;
import com.example.seh.controller.TopicController;
import com.example.seh.entity.TopicOptData;
import com.example.seh.utils.ConfigLocal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnswerSheetPopWnd {
	private List<Map<String, Object>> data_list = null;
	private LinearLayout layoutAnswerSheetInfo = null;
	private AnswerSheetAdapter adapter = null;
	private View mPracticeInfoView = null;
	private PopupWindow mPopWindow = null;
	private View mMarkInfoView = null;
	private TopicController tc = null;
	private GridView gridView = null;
	private Handler mHandler = null;
	private Context context = null;
	/**
	 * Kept in a field so the posted scroll runnable reads the position from the latest Show call.
	 */
	private int nSelectionPos = 0;
	
	public void Show(Context context, TopicController tc, int nSelectionPos,
					boolean showMark, boolean showWrong, int nTotalMark,
					int nUsedSeconds, int nPassScore, int nMark, int nMarkFlags,
					View view, Handler handler) {
		this.nSelectionPos = nSelectionPos;
		this.context = context;
		mHandler = handler;
		this.tc = tc;
		// The cell list is built once from the first controller's listTopicOpt length and is not
		// rebuilt on later calls.
		if (mPopWindow == null) {
			View popView = LayoutInflater.from(context).inflate(R.layout.layout_answersheet, null);
			mPopWindow = new PopupWindow(popView);
			mPopWindow.setWidth(LayoutParams.MATCH_PARENT);
			mPopWindow.setHeight(LayoutParams.MATCH_PARENT);
			mPopWindow.setAnimationStyle(R.style.AnswerSheetDialogAnimation);

			// 添加菜单的点击事件
			popView.setOnClickListener(GetPopupMenuClick());

			data_list = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < tc.listTopicOpt.length; i++) {
				Map<String, Object> item_map = new HashMap<String, Object>();
				// Cell labels are 1-based while grid positions are 0-based, so cell "1" is
				// position 0.
				item_map.put("index", (i+1));
				data_list.add(item_map);
			}

			gridView = popView.findViewById(R.id.answersheet_card);
			adapter = new AnswerSheetAdapter(context, data_list, tc.listTopicOpt, 
					18, R.layout.layout_answersheet_item,
					new String[] { "index" }, 
					new int[] { R.id.item_name });
			gridView.setAdapter(adapter);
			gridView.setOnItemClickListener(getListItemClick());

			layoutAnswerSheetInfo = popView.findViewById(R.id.answer_sheet_info);
		} else if (mPopWindow.isShowing()) {
			return;
		}
		
		// The header modes exclude each other, and showMark wins over showWrong. Switching modes
		// clears the layout and both view references, so the other header is inflated fresh.
		// Staying in the same mode reuses the existing view.
		if (showMark) {
			// 显示考试信息
			if (mPracticeInfoView != null && layoutAnswerSheetInfo != null) {
				layoutAnswerSheetInfo.removeAllViews();
				mPracticeInfoView = mMarkInfoView = null;
			}
			
			ShowMark(layoutAnswerSheetInfo, nTotalMark, nUsedSeconds, nPassScore, nMark, nMarkFlags);
		} else if (showWrong) {
			// 显示练习信息
			if (mMarkInfoView != null && layoutAnswerSheetInfo != null) {
				layoutAnswerSheetInfo.removeAllViews();
				mPracticeInfoView = mMarkInfoView = null;
			}
			ShowPracticeInfo(layoutAnswerSheetInfo);
		} else {
			// Neither mode is set, so the header area is emptied.
			if (layoutAnswerSheetInfo != null) {
				layoutAnswerSheetInfo.removeAllViews();
				mPracticeInfoView = mMarkInfoView = null;
			}
		}
		
		adapter.ShowAnswerWrong(showWrong);
		adapter.SetCurPosition(nSelectionPos);
		gridView.clearFocus();
		// Posted so the selection runs after the grid has laid out. It puts the cell 12 positions
		// before the current one at the top; for example, position 30 scrolls to cell index 18,
		// keeping the current cell lower in view.
		gridView.post(new Runnable() {
		    @Override
		    public void run() {
		    	gridView.setSelection(AnswerSheetPopWnd.this.nSelectionPos - 12);
		    }
		});
		showAsDropDown(mPopWindow, view, 0, 0);
	}
	
	/**
	 * 选项点击事件
	 */
	private AdapterView.OnItemClickListener getListItemClick() {
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (tc != null) {
					tc.RefurbishNotify(position);
				}
				
				PopWindowDismiss();
			} 
		};
	}
	
	/**
	 * 加载考试得分信息
	 */

	private void ShowMark(LinearLayout layout, int nTotalMark, int nUsedSeconds, int nPassScore, int nMark, int nMarkFlags) {
		// No score header is shown when the total mark is zero or less. All three texts use a 16
		// size plus the user's font increment.
		if (nTotalMark <= 0) {
			return;
		}
		
		if (mMarkInfoView == null) {
			if (layout == null) {
				return;	
			}
			
			mMarkInfoView = LayoutInflater.from(context).inflate(R.layout.layout_answersheet_exam, null);
			layout.addView(mMarkInfoView);
		}

		TextView mark_hint = mMarkInfoView.findViewById(R.id.mark_hint);
		mark_hint.setTextSize(ConfigLocal.getInstance(context).nFontSizeIncrement + 16);
		TextView mark = mMarkInfoView.findViewById(R.id.mark);
		mark.setTextSize(ConfigLocal.getInstance(context).nFontSizeIncrement+ 16);
		TextView examinfo = mMarkInfoView.findViewById(R.id.examinfo);
		examinfo.setTextSize(ConfigLocal.getInstance(context).nFontSizeIncrement + 16);
		String strText = "满分为" + String.valueOf(nTotalMark) + "分, 及格分为"
				+ String.valueOf(nPassScore) + "分, 用时为";
		strText += CommonBase.GetTimeToString(nUsedSeconds);
		examinfo.setText(strText);
		
		// Only bit 0 of the flags decides whether a numeric mark appears. Flags 3 shows the mark;
		// flags 2 shows the text saying the paper cannot be graded automatically.
		if ((nMarkFlags&1) == 1) {
			mark.setText("\t\t" + String.valueOf(nMark) + "分");
		} else {
			mark.setText("\t\t 不能自动阅卷");
		}
	}
		
	/**
	 * 加载练习信息 
	 */
	private void ShowPracticeInfo(LinearLayout layout) {
		// Nothing is shown when there is no controller or the topic list is empty.
		if (tc == null || tc.listTopicOpt == null|| tc.listTopicOpt.length <= 0) {
			return;
		}

		if (mPracticeInfoView == null) {
			if (layout == null) {
				return;	
			}
			mPracticeInfoView = LayoutInflater.from(context).inflate(R.layout.layout_answersheet_practice, null);
			layout.addView(mPracticeInfoView);
		} 
		
		TextView parent_1 = mPracticeInfoView.findViewById(R.id.parent_1);
		parent_1.setTextSize(ConfigLocal.getInstance(context).nFontSizeIncrement + 16);
		TextView parent_total = mPracticeInfoView.findViewById(R.id.parent_total);
		parent_total.setTextSize(ConfigLocal.getInstance(context).nFontSizeIncrement + 16);
		TextView parent_2 = mPracticeInfoView.findViewById(R.id.parent_2);
		parent_2.setTextSize(ConfigLocal.getInstance(context).nFontSizeIncrement + 16);
		TextView parent_answer = mPracticeInfoView.findViewById(R.id.parent_answer);
		parent_answer.setTextSize(ConfigLocal.getInstance(context).nFontSizeIncrement + 16);
		TextView parent_3 = mPracticeInfoView.findViewById(R.id.parent_3);
		parent_3.setTextSize(ConfigLocal.getInstance(context).nFontSizeIncrement + 16);
		TextView parent_wrong = mPracticeInfoView.findViewById(R.id.parent_wrong);
		parent_wrong.setTextSize(ConfigLocal.getInstance(context).nFontSizeIncrement + 16);
		TextView parent_4 = mPracticeInfoView.findViewById(R.id.parent_4);
		parent_4.setTextSize(ConfigLocal.getInstance(context).nFontSizeIncrement + 16);
		
		int nCount = tc.listTopicOpt.length;
		int nAnswerCount = 0;
		int nWrongCount = 0;
		// Skips topics that are null or have a null or empty answer. Each remaining topic counts
		// as answered, and it also counts as wrong if CheckUserAnswer reports so, so wrong ≤
		// answered ≤ total. For example, 10 topics with 6 answered and 2 wrong display 10, 6 and
		// 2.
		for (int i = 0; i < nCount; i++) {
			TopicOptData pTopicOpt = tc.listTopicOpt[i];
			if (pTopicOpt == null || pTopicOpt.strUserAnswer == null) {
				continue;
			}
			if (pTopicOpt.strUserAnswer.isEmpty()) {
				continue;
			}
			if (pTopicOpt.CheckUserAnswer() == TopicOptData.USERANSWER_WRONG) {
				nWrongCount++;
			}
			nAnswerCount++;
		}
		parent_total.setText(String.valueOf(nCount));
		parent_answer.setText(String.valueOf(nAnswerCount));
		parent_wrong.setText(String.valueOf(nWrongCount));
	}

	/**
	 * On API 24 and above, the popup is placed at the anchor's screen top plus its height plus the
	 * offset. On 25 and above the height is also set to the screen height minus that y, so the
	 * popup runs from below the anchor to the bottom. That height stays on the reused window.
	 * Older versions use the standard drop-down.
	 */
	void showAsDropDown(PopupWindow popupwindow, View view, int nXOffset, int nYOffset) {
		// API 24 及以上改用 showAtLocation 定位在 view 下方
		if (Build.VERSION.SDK_INT >= 24) {
			int[] location = new int[2];
			view.getLocationOnScreen(location);
			if (Build.VERSION.SDK_INT >= 25) {
				WindowManager windowManager = (WindowManager) popupwindow.getContentView().getContext().getSystemService(Context.WINDOW_SERVICE);
				Point point = new Point();
				windowManager.getDefaultDisplay().getSize(point);
				popupwindow.setHeight(point.y - location[1] - view.getHeight() - nYOffset);
			}
			popupwindow.showAtLocation(view, Gravity.NO_GRAVITY, nXOffset, location[1] + view.getHeight() + nYOffset);

		} else {
			popupwindow.showAsDropDown(view, nXOffset, nYOffset);
		}

	}

	/**
	 * 点击事件
	 */
	private View.OnClickListener GetPopupMenuClick() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				PopWindowDismiss();
			}
		};
	}

	/**
	 * Returns false before the first Show call, when no popup has been created yet.
	 */
	public boolean isShowing() {
		if (mPopWindow == null) {
			return false;
		}
		
		return mPopWindow.isShowing();
	}
	
	/**
	 * Does nothing before the first Show call or when the popup is already hidden.
	 */
	public void PopWindowDismiss() {
		if (mPopWindow != null && mPopWindow.isShowing()) {
			mPopWindow.dismiss();
		}	
	}
}
