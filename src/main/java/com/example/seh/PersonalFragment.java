/*
 * Builds and runs the user's personal page: account info, points, sign-in, VIP status and a list
 * of settings rows. onCreateView inflates the page and sets up each row through LoadView, which
 * tags the row's views with the row id so that taps reach onClick and onLongClick, which switch on
 * that tag. UpdateData, nickname edits, sign-in, subject changes and completed shares each queue a
 * TCPClient request with mHandler as the reply target. mHandler applies the replies, mainly
 * through ParseXML, which fills the fields and refreshes the views. The views are only set in
 * onCreateView, so replies that touch them need the view to have been created first.
 */
package com.example.seh;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.example.seh.common.CommonBase;
import com.example.seh.common.Share;
import com.example.seh.common.ShareCallback;
import com.example.seh.dialog.ConfigDialog;
import com.example.seh.dialog.HintAlertDialog;
import com.example.seh.dialog.HintAlertDialogCallback;
import com.example.seh.dialog.SubjectDialog;
import com.example.seh.dialog.SubjectDialogCallback;
import com.example.seh.dialog.VersionUpdateDialog;
import com.example.seh.entity.AppData;
import com.example.seh.net.MsgDefine;
import com.example.seh.net.TCPClient;
import com.example.seh.sqlite.SEHSQLiteOpenHelper;
import com.example.seh.utils.ConfigLocal;
import com.example.seh.utils.ErrorCode;
import com.example.seh.utils.ManageUserInfo;
import com.example.seh.utils.SehHandler;
import com.example.seh.widget.PersonalPortraitView;
import com.mob.tools.utils.ResHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Listens for clicks and long clicks on every settings row itself; other controls get their own
 * anonymous listeners.
 */
public class PersonalFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {
    public static final int USERRANK_ASSOCIATORCOMMON = 0;	//普通会员
    public static final int USERRANK_ASSOCIATORVIP = 0;		//VIP会员

    /**
     * Set from the server's integral value in ParseXML; onActivityResult subtracts points spent on
     * VIP and clamps the result at zero.
     */
    private int     m_nIntegral = 0;						//积分
    private String  m_strPortraitURL = null;				//用户头像LOGO
    /**
     * Comes from the server record and is set to true after a successful sign-in reply; while it
     * is true, a sign-in tap sends nothing.
     */
    private boolean bSignin = false;						//该用户今天是否签到
    /**
     * Decides what a tap on the VIP icon or label does: when true, an expiry dialog is shown; when
     * false, the purchase screen opens. Only UpdateAssociatorStatus writes it.
     */
    private boolean bAssociator = false;					//该用户是否会员
    /**
     * Starts as the string resource in onCreateView; ParseXML replaces it with the server's appurl
     * and falls back to the resource only while the fragment is attached.
     */
    private String  m_strAPPURL = null;						//APP介绍页面URL
    /**
     * A non-empty code shows the invitation and withdraw rows and hides the recommend row; null or
     * empty does the reverse. The same value is copied to the clipboard and passed to the share
     * calls.
     */
    private String  m_strInvitationCode = null;				//邀请码
    private int nUserRank = USERRANK_ASSOCIATORCOMMON;		//会员等级
    private boolean bAssociatorVIPEnable = true;			//会员是否到期
    private String strAssociatorApplyTime = null;			//VIP开通时间
    /**
     * Stays null until an associator element is parsed, and is reset to null after a purchase;
     * while it is null, tapping VIP status does nothing.
     */
    private String strAssociatorAttermTime = null;			//VIP到期时间
    private int    nAssociatorTerm = 0;						//VIP开通时长(月)

    /**
     * Rows whose names end in Parent hold the whole row layout so its visibility can be switched;
     * the other row fields hold the row's text view.
     */
    private View  viewRevisePasswdParent = null;
    private TextView viewRevisePasswd = null;
    private TextView viewNickName = null;
    private TextView viewSubject = null;
    private View viewRecommendFellowParent = null;
    private TextView viewRecommendFellow = null;
    private TextView viewFeedBack = null;
    private TextView viewCheckUpdate = null;
    private TextView viewCheckUpdateVersion = null;
    private TextView viewScore = null;
    private TextView viewAbout = null;
    private TextView viewAccountCancel = null;
    private TextView viewConfig = null;
    private TextView viewWXMP = null;
    private TextView viewWXOpen = null;
    private View viewInvitationParent = null;
    private TextView viewInvitation = null;
    private TextView viewInvitationCode = null;
    private View viewWithdrawDepositParent = null;
    private TextView viewWithdrawDeposit = null;

    /**
     * Context for dialogs, intents and singletons; it comes from the constructor or, if that gave
     * null, from getActivity in onCreateView.
     */
    private Activity mainActivity = null;					//mainActivity
    private SubjectDialog subjectDialog = null;				//选择科目dialog
    private PersonalPortraitView viewPortrait = null;		//显示用户头像LOGO
    private TextView viewIntegral = null;					//显示积分
    private ImageView viewAssociatorICO = null;
    private TextView viewSignin = null;						//TextView控件显示签到
    private TextView viewAssociator = null;					//TextView控件显示是否会员
    private HintAlertDialog hintDialog = null;				//提示对话框
    /**
     * Created again each time the nickname dialog adds its content, and read back when OK is
     * pressed.
     */
    private EditText viewNickNameEdit = null;				//修改昵称编辑框
    /**
     * Set when OK is pressed, before the request goes out; the success reply applies it and then
     * clears it.
     */
    private String   strUpdateNickName = null;				//用户正在修改的昵称
    /**
     * Created on the first tap and reused afterwards; it is handed mHandler.
     */
    private ConfigDialog mConfigDlg = null;

    /**
     * With this constructor, mainActivity is filled in later by onCreateView.
     */
    public PersonalFragment() {
        super();
        mainActivity = null;
    }
    /**
     * Supplying the activity here lets UpdateData send its request before the view exists; with
     * the other constructor, UpdateData does nothing until then.
     */
    public PersonalFragment(Activity activity) {
        super();
        mainActivity = activity;
    }

    /**
     * Inflates the page with attachToRoot false and sets up every row; the fields set here are the
     * ones the handler and listeners use later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.page_main_personal, container, false);
        // Every later call relies on mainActivity, so it must be set before anything else here.
        if( mainActivity == null )
            mainActivity = getActivity();

        // The default share URL, used until ParseXML supplies the server's value.
        m_strAPPURL = getString(R.string.appurl);

        //获取personal_portrait布局资源
        viewPortrait = view.findViewById(R.id.personal_portrait);
        //获取integral布局资源
        viewIntegral = view.findViewById(R.id.personal_integral);
        //获取associatorimage布局资源
        viewAssociatorICO = view.findViewById(R.id.associator_ico);
        // The icon and the label share one listener, so either one opens the same VIP flow.
        viewAssociatorICO.setOnClickListener(getAssociatorClick());
        //获取signin布局资源
        viewSignin = view.findViewById(R.id.signin);
        viewSignin.setOnClickListener(getSigninClick());
        //获取associator布局资源
        viewAssociator = view.findViewById(R.id.associator);
        viewAssociator.setOnClickListener(getAssociatorClick());
        //获取nickname布局资源
        viewNickName = view.findViewById(R.id.nickname);
        // A placeholder shown until the user record arrives.
        viewNickName.setText("未知用户");
        viewNickName.setOnClickListener(getNickNameClick());
        //设置科目
        viewSubject  = (TextView) LoadView( view, R.id.subject, "未知科目", R.mipmap.set_subject, false);
        //推荐给好友
        View pView = LoadView( view, R.id.recommend_fellow, "推荐给好友, 获取积分", R.mipmap.set_recommend_fellow2, true);
        // Passing true keeps the whole row, so ParseXML can hide or show it.
        viewRecommendFellowParent = pView;
        // LoadView returns null only when the root view is null.
        if( pView != null )
            viewRecommendFellow = viewRecommendFellowParent.findViewById(R.id.text);
        //邀请有奖
        pView = LoadView( view, R.id.invitation, "邀请有奖", R.mipmap.set_invitation, true);
        viewInvitationParent = pView;
        if( pView != null ) {
            viewInvitation = viewInvitationParent.findViewById(R.id.text);
            viewInvitationCode = viewInvitationParent.findViewById(R.id.text_right);
            // The row's right-hand text shows the code itself.
            viewInvitationCode.setVisibility(View.VISIBLE);
            //设置邀请码前景色
            viewInvitationCode.setTextColor( Color.rgb(0xFF, 0x80, 0) );
        }
        // Hidden until ParseXML finds a non-empty invitation code.
        viewInvitationParent.setVisibility(View.GONE);

        pView = LoadView( view, R.id.withdraw_deposit, "我要提现", R.mipmap.set_withdraw_deposit, true);
        viewWithdrawDepositParent = pView;
        if( pView != null ) {
            viewWithdrawDeposit = viewWithdrawDepositParent.findViewById(R.id.text);
        }
        // Shown and hidden together with the invitation row.
        viewWithdrawDepositParent.setVisibility(View.GONE);
        //修改密码
        pView = LoadView( view, R.id.revise_passwd, "修改密码", R.mipmap.set_revise_passwd, true);
        viewRevisePasswdParent = pView;
        if( pView != null )
            viewRevisePasswd = viewRevisePasswdParent.findViewById(R.id.text);
        //意见反馈
        viewFeedBack = (TextView) LoadView( view, R.id.feedback, "意见反馈", R.mipmap.set_feedback, false);
        //检查更新
        pView = LoadView( view, R.id.checkupdate, "检查更新", R.mipmap.set_update, true);
        if( pView != null ) {
            viewCheckUpdate = pView.findViewById(R.id.text);
            viewCheckUpdateVersion = pView.findViewById(R.id.text_right);
            viewCheckUpdateVersion.setVisibility(View.VISIBLE);
            // Shows the version name resource with a V in front.
            viewCheckUpdateVersion.setText("V" + getString(R.string.version_name));
        }
        //帮忙好评
        viewScore = (TextView) LoadView( view, R.id.personal_score, "帮忙好评", R.mipmap.set_good, false);
        //关于我们
        viewAbout = (TextView) LoadView( view, R.id.about, "关于我们", R.mipmap.set_about, false);
        //注销账号
        viewAccountCancel = (TextView) LoadView( view, R.id.account_cancel, "注销账号", R.mipmap.set_account_cancel, false);
        //设置
        viewConfig = (TextView) LoadView( view, R.id.config, "设置", R.mipmap.set_config2, false);
        //微信
        viewWXMP = (TextView) LoadView( view, R.id.wechat_mp, "关注公众号, 了解软考资讯", R.mipmap.jiakao_gift_icon_task_label, false);
        viewWXOpen = (TextView) LoadView( view, R.id.wechat_wxopen, "微信小程序版本", R.mipmap.wxopen, false);
        //重新登录
        Button btnEditLogin = view.findViewById(R.id.edit_login_btn);
        // The re-login button has its own listener, outside the tag-based dispatch in onClick.
        btnEditLogin.setOnClickListener(getEditLoginClick());

        //设置字体
        SetTextViewSize(ConfigLocal.getInstance(mainActivity).nFontSizeIncrement);

        return view;
    }
    /*
    加载设置项
   	@resId：设置项布局Id
   	@setTextStr：设置布局text内容，此处为图标右侧内容
   	@setImageImg：设置布局图标
   	@bGetParent：为true时返回整个设置项布局, 否则返回文字控件
   	*/
   	private View LoadView(View view, int resId, String setTextStr, int setImageImg, boolean bGetParent) {
        if( view == null )
            return null;
        //设置项布局
        View layout = view.findViewById(resId);
        //按键id
        TextView textView = layout.findViewById(R.id.text);
        textView.setOnClickListener(this);
        textView.setOnLongClickListener(this);
        textView.setText(setTextStr);
        // The tag is a boxed int; onClick and onLongClick cast it back to int.
        textView.setTag(resId);
        //图标id
        ImageView iconView = layout.findViewById(R.id.image_left);
        iconView.setImageResource(setImageImg);
        iconView.setOnClickListener(this);
        iconView.setOnLongClickListener(this);
        iconView.setTag(resId);
        //右侧内容
        TextView textRight = layout.findViewById(R.id.text_right);
        textRight.setTag(resId);
        //将该项可见
        layout.setVisibility(View.VISIBLE);
        layout.setTag(resId);
        //返回设置项布局或文字控件
        if( bGetParent )
            return layout;
        return textView;
   	}

    /**
     * Each size is the base 18 plus the user's increment (for example, 2 gives 20), in sp units
     * because setTextSize(float) is used. The null checks skip rows whose LoadView call returned
     * null.
     */
    private void SetTextViewSize( int nFontSizeIncrement )
    {
        if( viewSubject != null )
            viewSubject.setTextSize(18 + nFontSizeIncrement);
        if( viewRecommendFellow != null )
            viewRecommendFellow.setTextSize(18 + nFontSizeIncrement);
        if( viewInvitation != null )
            viewInvitation.setTextSize(18 + nFontSizeIncrement);
        if( viewInvitationCode != null )
            viewInvitationCode.setTextSize(18 + nFontSizeIncrement);
        if( viewWithdrawDeposit != null )
            viewWithdrawDeposit.setTextSize(18 + nFontSizeIncrement);
        if( viewRevisePasswd != null )
            viewRevisePasswd.setTextSize(18 + nFontSizeIncrement);
        if( viewFeedBack != null )
            viewFeedBack.setTextSize(18 + nFontSizeIncrement);
        if( viewCheckUpdate != null )
            viewCheckUpdate.setTextSize(18 + nFontSizeIncrement);
        if( viewCheckUpdateVersion != null )
            viewCheckUpdateVersion.setTextSize(18 + nFontSizeIncrement);
        if( viewScore != null )
            viewScore.setTextSize(18 + nFontSizeIncrement);
        if( viewAbout != null )
            viewAbout.setTextSize(18 + nFontSizeIncrement);
        if( viewAccountCancel != null )
            viewAccountCancel.setTextSize(18 + nFontSizeIncrement);
        if( viewConfig != null )
            viewConfig.setTextSize(18 + nFontSizeIncrement);
        if( viewWXMP != null )
            viewWXMP.setTextSize(18 + nFontSizeIncrement);
        if( viewWXOpen != null )
            viewWXOpen.setTextSize(18 + nFontSizeIncrement);
    }

    /**
     * Queues a user-info request; the reply comes back to mHandler as MSG_Resp_GetUserInfo and is
     * applied by ParseXML.
     */
    public void UpdateData()
    {
        if( mainActivity == null ) return;
        // The request carries no payload.
        TCPClient.getInstance().addMsgToSendList(MsgDefine.MSG_Req_GetUserInfo, null, mHandler);
    }

    private View.OnClickListener getNickNameClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cleared so that the success reply only applies a name entered in this dialog.
                strUpdateNickName = null;
                HintAlertDialog.ShowHint(mainActivity, "修改昵称", "", getUpdateNickNameDialogCB(), "修改", "放弃", false);
            }
        };
    }
    private HintAlertDialogCallback getUpdateNickNameDialogCB()
    {
        return new HintAlertDialogCallback(){
            //添加昵称编辑框并弹出键盘
            @Override
            public boolean OnAddContentView(LinearLayout rootView) {
                if( rootView == null ) return false;
                LayoutInflater inflater = LayoutInflater.from(mainActivity);
                View view = inflater.inflate(R.layout.layout_hint_edit, null);
                viewNickNameEdit = view.findViewById(R.id.hint_edit);
                viewNickNameEdit.setTextSize(20 + ConfigLocal.getInstance(mainActivity).nFontSizeIncrement);
                viewNickNameEdit.setFocusable(true);//获取焦点 光标出现
                viewNickNameEdit.setFocusableInTouchMode(true);
                viewNickNameEdit.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); //弹出键盘
                // Toggles the soft keyboard so it opens together with the focused edit box.
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                CharSequence chars =  viewNickName.getText();
                // Fills in the current name and puts the cursor at its end; a 5-character name
                // gives selection index 5.
                viewNickNameEdit.setText(chars);
                viewNickNameEdit.setSelection(chars.length());
                rootView.addView(view);
                return true;
            }
            @Override
            public void OnOkClick() {//修改按下
                if( viewNickNameEdit == null) return;
                strUpdateNickName = viewNickNameEdit.getText().toString();
                CharSequence chars = viewNickName.getText();
                // Unchanged text sends no request.
                if( strUpdateNickName.equals(chars.toString()) )
                    return; //昵称未改变
                // The name is sent as bytes in the platform default charset; the label only
                // changes when MSG_Resp_UpdateNickName reports success.
                TCPClient.getInstance().addMsgToSendList(MsgDefine.MSG_Req_UpdateNickName, strUpdateNickName.getBytes(), mHandler);
            }
            @Override
            public void OnCancelClick() {//放弃修改按下
            }
            @Override
            public void OnDismissListener() {
            }
        };
    }

    private View.OnClickListener getSubjectClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One SubjectDialog is created on first use and kept for later taps.
                if( subjectDialog == null )
                    subjectDialog = new SubjectDialog();
                subjectDialog.Show(mainActivity, GetSubjectDialogCallback());
            }
        };
    }
    private SubjectDialogCallback GetSubjectDialogCallback() {
        return new SubjectDialogCallback() {
            public void OnCheckSubject(int nSubjectType, String strSubjectName) {
                AppData appData = (AppData) mainActivity.getApplication();
                // Nothing happens for the current subject or for types of zero or less; choosing
                // type 0, for example, is dropped.
                if (appData.g_nSubjectType == nSubjectType || nSubjectType <= 0 ) return;
                appData.g_nSubjectType = nSubjectType;
                appData.g_strSubjectName = strSubjectName;
                viewSubject.setText(strSubjectName);
                // App-wide state, the row text and the saved subject change first; the request
                // that follows sends the type as decimal text, so 7 is sent as the bytes of "7".
                ManageUserInfo.getInstance(mainActivity).SaveLastLoginSubjectType(nSubjectType);
                //发送切换科目消息到服务器
                TCPClient.getInstance().addMsgToSendList(MsgDefine.MSG_Req_ChangeCourse, String.valueOf(nSubjectType).getBytes(), mHandler);
            }
        };
    }
    private View.OnClickListener getRecommendFellowClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Share.ShareLink(mainActivity, null, m_strAPPURL, R.mipmap.ico, GetShareCallback());
            }
        };
    }
    private ShareCallback GetShareCallback() {
        return new ShareCallback() {
            @Override
            public boolean Complete(String name, String info) {//顺利转发完成
                Toast.makeText(mainActivity, "分享成功！", Toast.LENGTH_SHORT).show();
                // The payload is the platform name, a semicolon, then the device id.
                String strData = name + ";";
                strData = strData + CommonBase.getDeviceId(mainActivity);
                // The reply, MSG_Resp_ShareAPP, updates the points text.
                TCPClient.getInstance().addMsgToSendList(MsgDefine.MSG_Req_ShareAPP, strData.getBytes(), mHandler);

                return true;
            }
            @Override
            public boolean Retry(String name, String info) {//需要重试
                // Retries through QQ with the invitation-code form of ShareLink, which is given no
                // ShareCallback.
                Share.ShareLink(mainActivity, QQ.NAME, m_strAPPURL, R.mipmap.ico, m_strInvitationCode);
                return true;
            }
            @Override
            public boolean Error(String name, String info) {//错误
                Toast.makeText(mainActivity, "分享失败：" + info, Toast.LENGTH_SHORT).show();
                return true;
            }
            @Override
            public boolean Cannel() {//取消转发
                Toast.makeText(mainActivity, "取消分享！", Toast.LENGTH_SHORT).show();
                return true;
            }
        };
    }
    
    private View.OnClickListener getAssociatorClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( bAssociator ){
                    // No expiry is known yet (none parsed, or cleared after a purchase), so the
                    // tap does nothing.
                    if( strAssociatorAttermTime == null )
                        return;
                    // Avoids showing a dialog on an activity that is finishing.
                    if( mainActivity.isFinishing() )
                    	return;
                    String strHint = "非常感谢您对我们的支持, 您的支持是我们持续坚持下去的动力。\r\n";
                    strHint += "您的会员到期时间：\r\n" + strAssociatorAttermTime;
                    // A new dialog is built on each tap, with only the OK button left and
                    // relabelled.
                    hintDialog = new HintAlertDialog();
                    hintDialog.Create(mainActivity, "提示", strHint);
                    hintDialog.HideCancelButton();
                    hintDialog.SetOkButtonText("退出");
                }else {
                    Intent intent = new Intent(mainActivity, AssociatorActivity.class);
                    // onActivityResult matches request code 1 to apply the purchase.
                    startActivityForResult(intent, 1);                //设置请求码为1
                }
            }
        };
    }

    private View.OnClickListener getRevisePasswdClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent( mainActivity, RevisePasswdActivity.class);
                startActivity(intent);
            }
        };
    }

    private View.OnClickListener getFeedBackClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent( mainActivity, FeedbackActivity.class);
                startActivity(intent);
            }
        };
    }
    
    private View.OnClickListener getCheckUpdateClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VersionUpdateDialog.UpdateVersion(mainActivity,false);
            }
        };
    }
    
    private View.OnClickListener getScoreClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The market URI opens the store listing for this package; the catch covers
            	// devices without a store app.
            	Uri uri = Uri.parse("market://details?id=" + mainActivity.getPackageName());
            	Intent it = new Intent(Intent.ACTION_VIEW, uri);
            	try{
            	    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            		startActivity(it);
            	}catch (ActivityNotFoundException e) {
            		//没有找到应用市场
            		Toast.makeText(mainActivity, "没有找到应用市场!", Toast.LENGTH_SHORT).show();
            	}
            }
        };
    }

    private View.OnClickListener getAboutClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent( mainActivity, AboutActivity.class);
                startActivity(intent);
            }
        };
    }

    private View.OnClickListener getConfigClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Created on first use and reused afterwards.
                if( mConfigDlg == null )
                    mConfigDlg = new ConfigDialog();
                if( mainActivity.isFinishing() )
                	return;
                mConfigDlg.Show(mainActivity, mHandler);
            }
        };
    }
    
    private View.OnClickListener getWxmpClick() {
		return new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				HintAlertDialog.ShowHint(mainActivity, "关注公众号", "", getWXMPDialogCB(), "关闭", null, false);
			}
		};
	}

	private HintAlertDialogCallback getWXMPDialogCB() {
		return new HintAlertDialogCallback() {
			@Override
			public boolean OnAddContentView(LinearLayout rootView) {
                // Adds no view of its own.
                return false;
			}
			@Override
			public void OnOkClick() {
			}
			@Override
			public void OnCancelClick() {
			}
			@Override
			public void OnDismissListener() {
			}
		};
	}
	
	private View.OnClickListener getWxOpenClick() {
		return new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				HintAlertDialog.ShowHint(mainActivity, "微信小程序", "", getWXOpenDialogCB(), "关闭", null, false);
			}
		};
	}

	private HintAlertDialogCallback getWXOpenDialogCB() {
		return new HintAlertDialogCallback() {
			@Override
			public boolean OnAddContentView(LinearLayout rootView) {
				return false;
			}
			public void OnLoadContentView(Window window, TextView tvTittle, LinearLayout contentLayout, View content) {
				// There is nothing to fill when the dialog has no content view.
				if( content == null ) return;
				// Fills in the explanation text and the QR image of the mini-program dialog.
				TextView textView = content.findViewById(R.id.wx_explain);
				textView.setText("通过下列方式可以使用小程序：\n1、扫下面的二维码\n2、微信中搜索“水滴软考”\n注：微信小程序的帐号与APP帐号不能通用");
				ImageView qrCode = content.findViewById(R.id.wx_qr_code);
				qrCode.setImageResource(R.mipmap.qrcode_wx_open);
			}
		};
	}

    private View.OnClickListener getEditLoginClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // autoLogin is set to false with a synchronous commit, so the change is written
                // before the database is closed and the connection dropped.
                SharedPreferences.Editor editor = mainActivity.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit();
                editor.putBoolean("autoLogin", false);
                editor.commit();
                // The local database is closed and the server connection dropped before moving to
                // the login screen.
                SEHSQLiteOpenHelper.getInstance(mainActivity).CloseDB();//关闭数据库

                //断开与服务器的连接
                TCPClient.getInstance().Disconnect();

                //跳转登录界面
                Intent intent = new Intent(mainActivity, LoginActivity.class);
                // Starts the login screen, then finishes the host activity so that Back does not
                // return to it.
                startActivity(intent);
                if( mainActivity != null )
                    mainActivity.finish();
            }
        };
    }

    private View.OnClickListener getSigninClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Already signed in today, so nothing is sent.
                if( bSignin ) return;
                String strDevID = CommonBase.getDeviceId(mainActivity);
                // Sends the device id; the reply is handled as MSG_Resp_UserSignin.
                TCPClient.getInstance().addMsgToSendList(MsgDefine.MSG_Req_UserSignin,  strDevID.getBytes(), mHandler);
            }
        };
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 from the VIP screen together with result code 1 counts as a
        // purchase.
        if(requestCode == 1 && resultCode == 1){                                    //设置接受回传数据
            // useIntegral is the number of points spent; for example, 120 points with 200 spent
            // clamps to 0.
            int nUseIntegral = data.getExtras().getInt("useIntegral");
            m_nIntegral -= nUseIntegral;
            if( m_nIntegral < 0 ) m_nIntegral = 0;
            viewIntegral.setText(m_nIntegral + " 积分");
            // The old expiry is dropped until the next user-info reply.
            strAssociatorAttermTime = null;
            UpdateAssociatorStatus(true, "已开通会员");
        }
    }
    /**
     * Walks the pull-parser events and acts on two elements: userinfo sets most of the state and
     * refreshes the views, and associator refines VIP status. Because elements are handled in
     * document order, an associator element after userinfo can replace the opened label with the
     * expired one. On a parse error the stack trace is printed, and fields already set keep their
     * new values.
     */
    private void ParseXML( String strXML )
    {
        if( strXML == null || strXML.isEmpty() )
            return;
        String strUser = null;
        try {
            // The string is encoded as UTF-8, and the parser is given the same encoding.
            ByteArrayInputStream inputStream = new ByteArrayInputStream(strXML.getBytes("UTF-8"));
            XmlPullParser pullParser = Xml.newPullParser();
            pullParser.setInput(inputStream, "UTF-8");

            String strData;
            // Runs until END_DOCUMENT; only START_TAG events do any work.
            for (int nType = pullParser.getEventType(); nType != XmlPullParser.END_DOCUMENT; nType = pullParser.next()) {
                switch (nType) {
                    case XmlPullParser.START_DOCUMENT: // 文档开始
                        break;
                    case XmlPullParser.START_TAG: // 开始元素事件
                        if (pullParser.getName().equals("userinfo") ) {
                            AppData appData = (AppData) mainActivity.getApplication();
                            // Each getXMLValue call reads a named value with the given default;
                            // nickname defaults to empty and falls back to the username further
                            // down.
                            strUser = CommonBase.getXMLValue(pullParser, "username", "未知用户");
                            strData = CommonBase.getXMLValue(pullParser, "nickname", "");
                            m_strPortraitURL = CommonBase.getXMLValue(pullParser, "portrait", "");
                            // The subject type goes through SaveLastLoginSubjectType, and its
                            // return value becomes the app-wide type.
                            appData.g_nSubjectType = CommonBase.SaveLastLoginSubjectType(mainActivity, CommonBase.getXMLValue(pullParser, "subjecttype", 0));
                            appData.g_strSubjectName = CommonBase.getXMLValue(pullParser, "subjectname", "");
                            appData.g_strQQCrowd = CommonBase.getXMLValue(pullParser, "qqcrowd", "YOUR_QQ_GROUP_NUMBER");
                            appData.g_strQQCrowdKey = CommonBase.getXMLValue(pullParser, "qqcrowdkey", "YOUR_QQ_GROUP_KEY");
                            nUserRank =  CommonBase.getXMLValue(pullParser, "userrank", 0);
                            m_nIntegral =  CommonBase.getXMLValue(pullParser, "integral", 0);
                            bSignin = CommonBase.getXMLValue(pullParser, "signin", false);
                            // getString needs an attached fragment, so an empty default is used
                            // when the fragment is detached.
                            m_strAPPURL = CommonBase.getXMLValue(pullParser, "appurl", isAdded() ? getString(R.string.appurl) : "");
                            CommonBase.getXMLValue(pullParser, "examinationtime", "");
                            m_strInvitationCode = CommonBase.getXMLValue(pullParser, "invitationcode", null);
                            String strTiebaURL = CommonBase.getXMLValue(pullParser, "tiebaurl", "");
                            // The stored tieba URL is written only when it differs.
                            if( !strTiebaURL.equals( ConfigLocal.getInstance(mainActivity).GetTiebaURL() ) )
                                ConfigLocal.getInstance(mainActivity).SetTiebaURL(strTiebaURL);
                            //显示用户数据
                            if( m_strInvitationCode != null && !m_strInvitationCode.isEmpty() ) {
                                // With a code present, the invitation and withdraw rows are shown
                                // and the recommend row is hidden.
                                viewInvitationParent.setVisibility(View.VISIBLE);
                                viewWithdrawDepositParent.setVisibility(View.VISIBLE);
                                viewRecommendFellowParent.setVisibility(View.GONE);
                                viewInvitationCode.setText(m_strInvitationCode);
                            }else
                            {
                                viewInvitationParent.setVisibility(View.GONE);
                                viewWithdrawDepositParent.setVisibility(View.GONE);
                                viewRecommendFellowParent.setVisibility(View.VISIBLE);
                            }
                            viewPortrait.LoadPersonalPortrait(m_strPortraitURL);
                            viewIntegral.setText(m_nIntegral + " 积分");
                            if (bSignin) viewSignin.setText("已签到");
                            else viewSignin.setText("签到");
                            // An empty nickname falls back to the username, which itself defaults
                            // to the unknown-user text.
                            if (strData.isEmpty()) strData = strUser;
                            // The password row is shown only when isMobileNO accepts the username.
                            viewRevisePasswdParent.setVisibility(CommonBase.isMobileNO(strUser) ? View.VISIBLE : View.GONE);
                            // Only rank 1 counts as VIP here; any other value shows the open-VIP
                            // label and sets bAssociator to false.
                            if( nUserRank == 1 ) {
                                bAssociatorVIPEnable = true;
                                UpdateAssociatorStatus(true, "已开通会员");
                            }else
                                UpdateAssociatorStatus(false, "开通会员");
                            viewNickName.setText(strData);
                            // Without a subject name, the ErrorCode text for the subject type is
                            // shown.
                            if( appData.g_strSubjectName != null && !appData.g_strSubjectName.isEmpty() )
                                viewSubject.setText(appData.g_strSubjectName);
                            else
                                viewSubject.setText(ErrorCode.GetErrorCodeStr(appData.g_nSubjectType));
                        } else if( pullParser.getName().equals("associator") )
                        {
                            // enable defaults to true, so when it is missing the status from
                            // userinfo stands; false shows the expired label and makes a tap open
                            // the purchase screen.
                            bAssociatorVIPEnable = CommonBase.getXMLValue(pullParser, "enable", true);
                            if( !bAssociatorVIPEnable )
                                UpdateAssociatorStatus(false, "会员已到期");
                            nAssociatorTerm = CommonBase.getXMLValue(pullParser, "term", 0);
                            strAssociatorApplyTime = CommonBase.getXMLValue(pullParser, "applytime", null);
                            // This expiry is what the VIP dialog shows; while it is null, that
                            // dialog does not open.
                            strAssociatorAttermTime = CommonBase.getXMLValue(pullParser, "attermtime", null);
                        }
                        break;
                    case XmlPullParser.END_TAG: // 结束元素事件
                        break;
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps bAssociator, the label and the icon in step; every VIP status change goes through
     * here.
     */
    private void UpdateAssociatorStatus( boolean assVIP, String strHint )
    {
        bAssociator = assVIP;
        viewAssociator.setText(strHint);
        if( assVIP )
            viewAssociatorICO.setImageResource(R.mipmap.associatorvip);
        else
            viewAssociatorICO.setImageResource(R.mipmap.associatorcommon);
    }
    //mainActivity处理消息================================================================================
    private Handler mHandler = new SehHandler() {
        // Receives the replies to every request above, since each one passes this handler to
        // TCPClient.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MsgDefine.MSG_Refurbish://更新字体大小
                    // Re-reads the font increment, for example after the config dialog has changed
                    // it.
                    SetTextViewSize(ConfigLocal.getInstance(mainActivity).nFontSizeIncrement);
                    break;
                case MsgDefine.MSG_Resp_GetUserInfo://获取用户数据返回数据包成功
                    // The XML body is in the message bundle under the key xml.
                    ParseXML(msg.getData().getString("xml"));
                    break;
                case MsgDefine.MSG_Resp_ChangeCourse://不处理
                    break;
                case MsgDefine.MSG_Resp_UpdateNickName://修改昵称
                    // A non-zero arg1 is an error code, shown through its ErrorCode text.
                    if (msg.arg1 != 0) {
                        Toast.makeText(mainActivity, "修改昵称失败(" + ErrorCode.GetErrorCodeStr(msg.arg1) + ")", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // There is no pending name to apply.
                    if( strUpdateNickName == null || strUpdateNickName.isEmpty() ) return;
                    viewNickName.setText(strUpdateNickName);
                    // Cleared so that a repeated reply does not apply the name again.
                    strUpdateNickName = null;
                    break;
                case MsgDefine.MSG_Resp_UserSignin://签到
                    if (msg.arg1 != 0){
                        Toast.makeText(mainActivity, "签到失败(" + ErrorCode.GetErrorCodeStr(msg.arg1) + ")", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // The sign-in body is JSON stored under the xml key; totalintegral replaces
                    // the shown points, and addintegral is the gain reported in the toast.
                    try {
                        String strJson = msg.getData().getString("xml");
                        if( strJson != null && !strJson.isEmpty() ) {
                            JSONObject jsonObj = new JSONObject(strJson);
                            viewIntegral.setText(jsonObj.getInt("totalintegral") + " 积分");
                            int nAdd = jsonObj.getInt("addintegral");
                            Toast.makeText(mainActivity, "通过签到获取了" + nAdd + "积分", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Set after any reply with arg1 of zero, whether or not the JSON was present
                    // and well formed.
                    bSignin = true;
                    viewSignin.setText("已签到");
                    break;
                case MsgDefine.MSG_Resp_ShareAPP://分享APP
                    if (msg.arg1 != 0){
                        Toast.makeText(mainActivity, "分享APP失败(" + ErrorCode.GetErrorCodeStr(msg.arg1) + ")", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    try {
                        String strJson = msg.getData().getString("xml");
                        if( strJson != null && !strJson.isEmpty() ) {
                            JSONObject jsonObj = new JSONObject(strJson);
                            viewIntegral.setText(jsonObj.getInt("totalintegral") + " 积分");
                            int nAdd = jsonObj.getInt("addintegral");
                            // A gain of zero updates the total without a toast.
                            if (nAdd > 0)
                                Toast.makeText(mainActivity, "通过分享APP获取了" + nAdd + "积分", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    // Any other message goes to the shared SehHandler handling, along with the
                    // activity.
                    super.handleMessage(mainActivity, msg);
                    break;
            }
        }
    };

	@Override
	public void onClick(View v) {
		// Only views tagged by LoadView or by the invitation dialog reach the switch.
		if( v.getTag() == null )
			return;
		// The tag holds a boxed int, and the cast unboxes it.
		int resId = (int)(v.getTag());
		switch (resId) {
		case R.id.about:
			{//关于我们
				Intent intent = new Intent(mainActivity, AboutActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.account_cancel:
			{//注销账号
				Intent intent = new Intent(mainActivity, AccountCancelActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.checkupdate:
			{//检查更新
				VersionUpdateDialog.UpdateVersion(mainActivity,false);
			}
			break;
		case R.id.config:
			{//设置
				// Created on first use and reused afterwards.
				if( mConfigDlg == null )
					mConfigDlg = new ConfigDialog();
				if( mainActivity.isFinishing() )
					return;
				mConfigDlg.Show(mainActivity, mHandler);
			}
			break;
		case R.id.feedback:
			{//意见反馈
				Intent intent = new Intent(mainActivity, FeedbackActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.invitation:
			{//邀请码
				// The invitation dialog is filled by getInvitationDialogCB, which tags its code
				// line and share buttons so their taps come back here.
				HintAlertDialog.ShowHint(mainActivity, "我的邀请码", "", getInvitationDialogCB(), null, null, false, R.layout.layout_hint_invitation, true, true);
			}
			break;
		case R.id.invitation_code:
            // Tapping the code line inside the invitation dialog copies the code.
            CopyToClipboard( m_strInvitationCode );
			break;
		case R.id.personal_score:
			{//帮忙好评
            	Uri uri = Uri.parse("market://details?id=" + mainActivity.getPackageName());
            	Intent it = new Intent(Intent.ACTION_VIEW, uri);
            	try{
            	    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            		startActivity(it);
            	}catch (ActivityNotFoundException e) {
            		//没有找到应用市场
            		Toast.makeText(mainActivity, "没有找到应用市场!", Toast.LENGTH_SHORT).show();
            	}
			}
			break;
		case R.id.recommend_fellow:
			{//推荐给好友
				Share.ShareLink(mainActivity, null, m_strAPPURL, R.mipmap.ico, GetShareCallback());
			}
			break;
		case R.id.revise_passwd:
			{//修改密码
                Intent intent = new Intent( mainActivity, RevisePasswdActivity.class);
                startActivity(intent);
			}
			break;
		case R.id.share_qq:
			{//推荐APP给QQ
				// The share buttons in the invitation dialog pass the invitation code along with
				// the app URL.
				Share.ShareLink(mainActivity, QQ.NAME, m_strAPPURL, GetShareCallback(), m_strInvitationCode);
			}
			break;
		case R.id.share_sinaweibo:
			{//推荐APP给新浪微博
				Share.ShareLink(mainActivity, SinaWeibo.NAME, m_strAPPURL, GetShareCallback(), m_strInvitationCode);
			}
			break;
		case R.id.share_wechat:
			{//推荐APP给微信
				Share.ShareLink(mainActivity, Wechat.NAME, m_strAPPURL, GetShareCallback(), m_strInvitationCode);
			}
			break;
		case R.id.share_wechatmoments:
			{//推荐APP给朋友圈
				Share.ShareLink(mainActivity, WechatMoments.NAME, m_strAPPURL, GetShareCallback(), m_strInvitationCode);
			}
			break;
		case R.id.subject:
			{//设置科目
				if( subjectDialog == null )
					subjectDialog = new SubjectDialog();
				subjectDialog.Show(mainActivity, GetSubjectDialogCallback());
            }
			break;
		case R.id.wechat_mp:
			{//微信公众号
				// Both WeChat dialogs use the QR layout; only the mini-program callback fills it
				// in through OnLoadContentView.
				HintAlertDialog.ShowHint(mainActivity, "关注公众号", "", getWXMPDialogCB(), null, null, false, R.layout.layout_hint_qr_code, false, true);
			}
			break;
		case R.id.wechat_wxopen:
			{//微信小程序
				HintAlertDialog.ShowHint(mainActivity, "微信小程序", "", getWXOpenDialogCB(), null, null, false, R.layout.layout_hint_qr_code, false, true);
			}
			break;
		case R.id.withdraw_deposit:
			{//我要提现
                Intent intent = new Intent(mainActivity, WithdrawDepositActivity.class);
                startActivity(intent);
			}
			break;
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// A long press on the invitation row copies the code and returns true to consume the
		// event; other rows return false.
		if( v.getTag() == null )
			return false;
		int resId = (int)(v.getTag());
		switch (resId) {
		case R.id.invitation:
			{//邀请码
				CopyToClipboard( m_strInvitationCode );
				return true;
			}
		}
		return false;
	}

    /**
     * Puts the string on the primary clip with a null label and confirms with a toast.
     */
    private void CopyToClipboard( String strCopy )
    {
        ClipboardManager cmb = (ClipboardManager) mainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText(null, strCopy);
        cmb.setPrimaryClip(clipData);
        Toast.makeText(mainActivity, "复制邀请码成功", Toast.LENGTH_SHORT).show();
    }
    
    private HintAlertDialogCallback getInvitationDialogCB() {
        return new HintAlertDialogCallback() {
			@Override
			public void OnLoadContentView(Window parentView, TextView hintView, LinearLayout dialogContent, View contentView) {
				// The three arrays run in parallel: index i gives a button id, its label and the
				// suffix of its icon name.
				int[] arrSharePlatformIDs = { R.id.share_wechat, R.id.share_wechatmoments, R.id.share_sinaweibo,R.id.share_qq};
				String[] arrSharePlatformLabels = { "微信好友", "朋友圈", "新浪微博", "QQ好友" };
				String[] arrSharePlatformIcos = { "Wechat", "WechatMoments", "SinaWeibo", "QQ" };

				// Moves the content up by cutting 10 pixels from its top margin.
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)dialogContent.getLayoutParams();
                params.topMargin -= 10;
                dialogContent.setLayoutParams(params);

				//加载菜单布局
				int i, nID;
				nID = R.id.invitation_code;
				View layout = contentView.findViewById(nID);
				layout.setOnClickListener(PersonalFragment.this);
				// The tag routes taps to the invitation_code case in onClick.
				layout.setTag(nID);
				TextView textView = layout.findViewById(R.id.invitation_code_info);
				textView.setText(m_strInvitationCode);

                LayoutInflater inflater = LayoutInflater.from(mainActivity);
                LinearLayout rootLayout = contentView.findViewById(R.id.rule_info);
                String strInfo;
                // Three rule lines, each inflated from the same row layout and appended to
                // rule_info.
                layout = inflater.inflate(R.layout.layout_hint_invitation_rule, null);
                textView = layout.findViewById(R.id.info);
                strInfo = "每天第一次分享到第三方平台可获取到5积分, 每天最多获取10积分。";
                textView.setText(strInfo);
                rootLayout.addView(layout);

                layout = inflater.inflate(R.layout.layout_hint_invitation_rule, null);
                textView = layout.findViewById(R.id.info);
                strInfo = "开通VIP服务填写邀请码, 邀请方和被邀请方可分别返现支付金额的5%。";
                textView.setText(strInfo);
                rootLayout.addView(layout);

                layout = inflater.inflate(R.layout.layout_hint_invitation_rule, null);
                textView = layout.findViewById(R.id.info);
                strInfo = "邀请好友无上限, 邀请越多, 返现越多。";
                textView.setText(strInfo);
                rootLayout.addView(layout);

                textView = contentView.findViewById(R.id.thirdparty_hint);
                strInfo = "邀请好友一起玩";
                textView.setText(strInfo);
                for (i = 0; i < arrSharePlatformIDs.length; i++) {
					nID = arrSharePlatformIDs[i];
					//指定的布局
                    layout = contentView.findViewById(nID);
                    // Each share button is tagged with its own id, so onClick picks the matching
                    // platform.
                    layout.setTag(nID);
                    layout.setOnClickListener(PersonalFragment.this);
                    //点击的按钮图标
                    ImageView iconView = layout.findViewById(R.id.btn_ico_text_image);
                    // The icon name is a prefix plus the platform name in lowercase, resolved by
                    // ResHelper; index 0 gives "ssdk_oks_classic_wechat".
                    String strName = "ssdk_oks_classic_" + arrSharePlatformIcos[i];
                    iconView.setImageResource(ResHelper.getBitmapRes(mainActivity, strName.toLowerCase()));
                    iconView.setTag(nID);
                    //图标右侧的文字
                    textView = layout.findViewById(R.id.btn_ico_text_image_text);
                    textView.setTag(nID);
                    textView.setText(arrSharePlatformLabels[i]);
                    // A fixed 14 sp, not scaled by the font increment.
                    textView.setTextSize(14);
                }
			}
        };
    }

}
