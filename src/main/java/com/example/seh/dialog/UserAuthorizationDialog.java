/*
 * Shows a non-cancelable consent dialog with user agreement and privacy policy texts and reports
 * the user's choice to a Handler. getInstance keeps one shared instance. Show builds a fresh
 * AlertDialog, fills its texts with clickable spans that open the agreement or policy activity,
 * and wires the two buttons. Either button goes through AlertDialogCancel, which posts
 * MSG_UserAuthorization with arg1 1 for agree or 0 for disagree and then closes the dialog. A
 * level above 1 changes the title and the disagree label.
 */
package com.example.seh.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.example.seh.PrivacyPolicyActivity;
import com.example.seh.R;
import com.example.seh.UserAgreementActivity;
import com.example.seh.net.MsgDefine;

public class UserAuthorizationDialog {
	private boolean bShowDialog = false;
    private Activity activity = null;//当前调用的Activity。
    private AlertDialog dlg = null;//显示dialog的对象
    /**
     * Created lazily by getInstance and held in a static field; each Show overwrites the instance
     * fields.
     */
    private static UserAuthorizationDialog single = null;//单例模式
    private Handler mHandler = null;
    private View mAgreeView = null;
    private Button mAgreeButton = null;//同意
    private View mDisagreeView = null;
    private Button mDisagreeButton = null;//不同意
    
	//单例模式，线程安全
	public static synchronized UserAuthorizationDialog getInstance() {
	    // The synchronized method lets only one thread run this null check at a time, so
	    // concurrent first calls still create a single instance.
	    if (single == null) {
	        single = new UserAuthorizationDialog();
	    }
	    return single;
	}

	/**
	 * 显示用户授权Activity。
	 * @param act 当前调用的Activity。
	 * @param nDispUserAuthorizationDialogLevel 用户授权登陆级别。
	 * @return 是否显示成功。
	 */
	public boolean Show(Handler handler, Activity act, int nDispUserAuthorizationDialogLevel) {
		// Nothing is built for a finishing activity; false tells the caller that no dialog is up.
		if(act.isFinishing()) return false;
		mHandler = handler;
    	activity = act;
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        dlg = builder.create();
        // Shown before setContentView, because AlertDialog installs its own layout on first show
        // and would replace the custom one.
        dlg.show();//显示dialog
        Window window = dlg.getWindow();
        window.setContentView(R.layout.activity_userauthorization);//layout文件
        // At level 2 or higher, the title is replaced and the disagree button reads "Quit app"
        // instead of "Disagree".
        if(nDispUserAuthorizationDialogLevel > 1) {
            TextView dlgTitleView = window.findViewById(R.id.tv_dialog_title);
            dlgTitleView.setText("需要您同意，才能继续使用软考助手");
        }
        //文本框点击超链接
        TextView useragreementText = window.findViewById(R.id.tv_dialog_useragreement);
        useragreementText.setText(getUserAgreementClickableSpan());
        // LinkMovementMethod is what routes touches to the ClickableSpan; without it the link text
        // does not respond.
        useragreementText.setMovementMethod(LinkMovementMethod.getInstance());
        Point outSize = new Point();
        act.getWindowManager().getDefaultDisplay().getSize(outSize);
        // Caps the agreement text at 540 pixels.
        useragreementText.setMaxHeight(540);
        TextView privacypolicText = window.findViewById(R.id.tv_dialog_privacypolic);
        privacypolicText.setText(getPrivacyPolicyClickableSpan());
        privacypolicText.setMovementMethod(LinkMovementMethod.getInstance());
        mAgreeView = window.findViewById(R.id.agree_button);
        // Both button containers hold a view with the same pay_btn id. Searching inside each
        // container keeps the agree and disagree buttons distinct, whereas a window-wide lookup
        // would find one view for both.
        mAgreeButton = mAgreeView.findViewById(R.id.pay_btn);
        mAgreeButton.setText("同意");
        mAgreeButton.setTextSize(14);
        mAgreeButton.setPadding(4, 4, 4, 4);
        mAgreeButton.setOnClickListener(getButtonOKListener());
        mDisagreeView = window.findViewById(R.id.disagree_button);
        mDisagreeButton = mDisagreeView.findViewById(R.id.pay_btn);
        mDisagreeButton.setBackgroundResource(R.drawable.shape_answersheet_grey);
        mDisagreeButton.setText(nDispUserAuthorizationDialogLevel > 1 ? "退出应用" : "不同意");
        mDisagreeButton.setTextSize(14);
        mDisagreeButton.setPadding(4, 4, 4, 4);
        mDisagreeButton.setOnClickListener(getButtonCancelListener());
        dlg.setOnDismissListener(getDismissListener());
        // With cancel disabled, the back key cannot close it, so the buttons are the way out and
        // each goes through AlertDialogCancel.
        dlg.setCancelable(false);
        bShowDialog = true;
		return true;
	}

	//关闭窗口
    private boolean AlertDialogCancel(boolean bRet) {
		if (dlg == null) return false;
		// With no handler the dialog still closes, but no choice is reported.
		if(null != mHandler) {
			Message msg = new Message();
			msg.what = MsgDefine.MSG_UserAuthorization;
			// Agree gives 1 and disagree gives 0, whatever the level.
			msg.arg1 = bRet ? 1 : 0;
			mHandler.sendMessage(msg);
		}
		bShowDialog = false;
    	dlg.cancel();//关闭dialog
    	// Clearing dlg makes a repeat call return false without posting a second message.
    	dlg = null;
    	return true;
	}
    
    private View.OnClickListener getButtonOKListener() {
    	return new View.OnClickListener() {
    		@Override
    	    public void onClick(View v) {
    			AlertDialogCancel(true);
    		}
    	};
	}

    private View.OnClickListener getButtonCancelListener() {
    	return new View.OnClickListener() {
    		@Override
    	    public void onClick(View v) {
    			AlertDialogCancel(false);
    		}
    	};
	}

    private DialogInterface.OnDismissListener getDismissListener() {
    	return new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
			}
    	};
    }

    private SpannableString getUserAgreementClickableSpan() {
        String tipText = "        请您了解，您需要注册成为软考助手的用户后方可使用本软件（关于注册，您可以参考《用户协议》）。请您充分了解在使用本软件过程中我们可能收集、使用您个人信息的情形，希望你着重关注：\n1. 您在使用各项产品或服务时，将会提供与具体功能相关的个人信息（如账号等信息）。\n2. 为了您便捷地练习或搜索试题，我们会收集或使用您的练习或搜索记录等信息；";
        SpannableString tipStringSpanableTest = new SpannableString(tipText);
        ClickableSpan clickableSpanLink = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Opens the agreement screen over the current activity; the consent dialog stays
                // as it is.
                activity.startActivity(new Intent(activity, UserAgreementActivity.class));
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(ds.linkColor);
                ds.setUnderlineText(false);//超链接去掉下划线
            }
        };
        // The link covers six characters from a fixed offset, so editing tipText shifts which
        // characters become the clickable red link.
        int nBeginClickableSpanLinkPos = 46;
        int nEndClickableSpanLinkPos = nBeginClickableSpanLinkPos+6;
        tipStringSpanableTest.setSpan(clickableSpanLink,nBeginClickableSpanLinkPos,nEndClickableSpanLinkPos,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tipStringSpanableTest.setSpan(new ForegroundColorSpan(Color.RED),nBeginClickableSpanLinkPos,nEndClickableSpanLinkPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return tipStringSpanableTest;
    }

    private SpannableString getPrivacyPolicyClickableSpan() {
        String tipText = "        关于您个人信息的相关问题，详见《隐私政策》全文，请您认真阅读并充分理解，如您同意我们的政策内容，请同意并继续使用本软件。我们会不断完善技术和安全管理，保护您的个人信息。";
        SpannableString tipStringSpanableTest = new SpannableString(tipText);
        ClickableSpan clickableSpanLink = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                activity.startActivity(new Intent(activity, PrivacyPolicyActivity.class));
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(ds.linkColor);
                ds.setUnderlineText(false);//超链接去掉下划线
            }
        };
        // The start comes from the text itself. The marker must be present: indexOf returns -1
        // otherwise, and setSpan rejects a negative start.
        int nBeginClickableSpanLinkPos = tipText.indexOf("《隐私政策》");
        int nEndClickableSpanLinkPos = nBeginClickableSpanLinkPos+6;
        tipStringSpanableTest.setSpan(clickableSpanLink,nBeginClickableSpanLinkPos,nEndClickableSpanLinkPos,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tipStringSpanableTest.setSpan(new ForegroundColorSpan(Color.RED),nBeginClickableSpanLinkPos,nEndClickableSpanLinkPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return tipStringSpanableTest;
    }
}
