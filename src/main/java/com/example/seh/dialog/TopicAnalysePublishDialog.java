/*
 * Shows a bottom sheet with a text box for writing an analysis reply and hands the text to a
 * callback when Publish is tapped. One Dialog is built on the first Show and reused. Each Show
 * stores the target ids and reply nickname, reapplies theme colors from ConfigLocal and clears the
 * box. A TextWatcher keeps bInputContentEnable in step with whether the box has text and recolors
 * the publish button, and the publish click checks that flag before calling back. The sheet stays
 * open after publishing; Cancel closes it.
 */
package com.example.seh.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.example.seh.R;
import com.example.seh.utils.ConfigLocal;

public class TopicAnalysePublishDialog {
	private TopicAnalysePublishCallback cb = null;
	/**
	 * True while the input holds at least one character; only the TextWatcher changes it.
	 */
	private boolean bInputContentEnable = false;
	private EditText mInputContentView = null;
	private String strNickNameReply = null;
	private TextView mCancelView = null; 
	private TextView mPublistView = null; 
	private View mAnalysePublishView = null;
	private Context context = null;
	private Handler mHandler = null;
	private Dialog mDlg = null;
	private int nTopicOptID = 0;
	private int nAnalyseID = 0;

	public TopicAnalysePublishDialog(TopicAnalysePublishCallback cb) {
		this.cb = cb;
	}
	
    /**
     * Focuses the box and asks for the soft keyboard to be visible whenever this window is shown.
     * The mode stays on the window, so later shows keep it.
     */
    private void showSoftInputFromWindow(Dialog dialog, EditText editText) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
    
	public void Show(Context context, Handler handler, int nTopicOptID, int nAnalyseID) {
		this.Show(context, handler, nTopicOptID, nAnalyseID, null);
	}

	public void Show(Context context, Handler handler, int nTopicOptID, int nAnalyseID, String strNickNameReply) {
		this.context = context;
		this.mHandler = handler;
		this.nTopicOptID = nTopicOptID;
		this.nAnalyseID = nAnalyseID;
		this.strNickNameReply = strNickNameReply;

		// Views and listeners are built once; later calls reuse them, so only the values stored
		// above and the colors below change.
		if(null == mDlg) {
			mDlg = new Dialog(context, R.style.ActionSheetDialogStyle);
			mAnalysePublishView = LayoutInflater.from(context).inflate(R.layout.layout_topic_analyse_publish, null);
			mDlg.setContentView(mAnalysePublishView);

			Window dlgWindow = mDlg.getWindow();
			dlgWindow.setGravity(Gravity.BOTTOM);
			
			mCancelView = mAnalysePublishView.findViewById(R.id.cancel);
			mCancelView.setOnClickListener(getCancelClick());
			mPublistView = mAnalysePublishView.findViewById(R.id.publist);
			mPublistView.setOnClickListener(getPublistClick());
			mInputContentView = mAnalysePublishView.findViewById(R.id.input_content);
			mInputContentView.addTextChangedListener(getInputContentWatcher());
			showSoftInputFromWindow(mDlg, mInputContentView);
	
			WindowManager.LayoutParams lp = dlgWindow.getAttributes();
			// Stretches the bottom sheet to the full screen width.
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			dlgWindow.setAttributes(lp);
		} else if(mDlg.isShowing()) {
			return;
		}
		
		// Colors are reapplied on every show, so a theme change made between shows is picked up.
		mAnalysePublishView.setBackgroundColor(ConfigLocal.getInstance(context).GetViewModelBackgroundColor(context));
		mInputContentView.setBackgroundResource(ConfigLocal.getInstance(context).GetViewModelAnalysePublishStyle());
		mInputContentView.setHintTextColor(ConfigLocal.getInstance(context).GetViewModelCutOffRuleColor(context));
		mInputContentView.setTextColor(ConfigLocal.getInstance(context).GetViewModelFontColor(context));
		mCancelView.setTextColor(ConfigLocal.getInstance(context).GetViewModelFontColor(context));
		mPublistView.setTextColor(ConfigLocal.getInstance(context).GetViewModelCutOffRuleColor(context));
		
		if (mInputContentView != null) {
			// Clearing the box fires afterTextChanged with length 0. If publishing was enabled,
			// this resets the flag and the publish color.
			mInputContentView.setText("");
		}
		mDlg.show();
	}

	private TextWatcher getInputContentWatcher() {
		return new TextWatcher() {
		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }
		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    }
		    @Override
		    public void afterTextChanged(Editable s) {
		    	// The flag and color change only on the empty/non-empty switch. For example,
		    	// typing "a" into an empty box turns publish green, and deleting it restores the
		    	// cut-off rule color.
		    	if(bInputContentEnable && s.length() <= 0) {
		    		bInputContentEnable = false;
		    		mPublistView.setTextColor(ConfigLocal.getInstance(context).GetViewModelCutOffRuleColor(context));
		    	} else if(!bInputContentEnable && s.length() > 0) {
		    		bInputContentEnable = true;
		    		mPublistView.setTextColor(Color.rgb(0, 195, 86));
		    	}
		    }
		};
	}
	
	private View.OnClickListener getCancelClick() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				Cancel();
			}
		};
	}
	
	/**
	 * Show must have run first, since mDlg stays null until then.
	 */
	public void Cancel() {
		mDlg.cancel();
    }
	
	private View.OnClickListener getPublistClick() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				// Whitespace-only text such as "  " turns the button green, but the trim check
				// below still ignores the tap.
				if(!bInputContentEnable || mInputContentView.getText().length() <= 0) return;
				if(null == cb) return;
				if(mInputContentView.getText().toString().trim().isEmpty()) {
					return;
				}
				// The untrimmed text is sent and the sheet stays open.
				cb.OnPublistTopicAnalyse(nTopicOptID, nAnalyseID, strNickNameReply, mInputContentView.getText().toString());
			}
		};
	}
}
