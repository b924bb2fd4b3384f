/*
 * Collects a contact address and free text, validates them, wraps them into one XML feedback
 * element and queues it through TCPClient, closing the screen once the server's feedback reply
 * reports success. The integer "type" extra picks the layout: 0 is general feedback, 2 also sends
 * login details and the app version, 3 carries an "abnormalInfo" report, and any other value shows
 * six error-category buttons for a topic. The click listeners share nErrorType and mSelectView,
 * SendFeedbackReq reads them together with the intent-derived fields, and mHandler receives the
 * reply.
 */
package com.example.seh;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.example.seh.net.MsgDefine;
import com.example.seh.net.TCPClient;
import com.example.seh.utils.ConfigLocal;
import com.example.seh.utils.ErrorCode;
import com.example.seh.utils.ManageUserInfo;
import com.example.seh.utils.SehHandler;
import com.example.seh.utils.WaitHintSingleActivity;

public class FeedbackActivity extends BaseActivity {
    private RadioButton mQuestionsErrorView = null;
    private RadioButton mOptionErrorView = null;
    private RadioButton mAnswerErrorView = null;
    private RadioButton mExplainErrorView = null;
    private RadioButton mImageNotShowView = null;
    private RadioButton mOtherErrorView = null;
    private RadioButton mSelectView = null;
    /**
     * Chosen topic error category: 0 means none and 1 to 6 match the six buttons in layout order;
     * it is sent as errortype only when nType is 1, so it can be 0 there.
     */
    private int nErrorType = 0;
    private int nType = 0; // 0, 意见反馈
                              // 1，题目纠错
                              // 2, 申请解码
                              // 3, APP异常
    private EditText editMailbox = null;
    private EditText editContent = null;
    
    /**
     * Topic id from the "topicoptid" extra, sent as topicid only in topic-error mode.
     */
    private int nTopicOptID = 0;
    private FeedbackActivity mActivity=null;
    
    /**
     * Report read from the intent in types 2 and 3; when it is non-empty, SendFeedbackReq wraps it
     * together with the typed text into the content attribute.
     */
    private String strAbnormalInfo=null;
    /**
     * Set once a request has been queued, so toBack does not queue the automatic exception report
     * again.
     */
    private boolean bSendFeedBack=false;
    
    private boolean bThirdPartyLogin=false;
    private String strUserName=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feedback);
        
        mActivity=this;
        
        // nType stays 0 when there are no extras, so the type 2 and 3 branches below, which call
        // getExtras() again, only run when extras exist.
        if(getIntent().getExtras()!=null)
        {
            nType=getIntent().getExtras().getInt("type");
            nTopicOptID=getIntent().getExtras().getInt("topicoptid");
        }
        TextView textView=findViewById(R.id.tv_title);
        textView.setTextSize(ConfigLocal.getInstance(this).nFontSizeIncrement + 20);
        editMailbox=findViewById(R.id.feedback_mailbox);
        editContent=findViewById(R.id.feedback_content);
        if(nType==0)
        {
            textView.setText("意见反馈");
            TextView contentTextView=findViewById(R.id.feedback_content_text);
            contentTextView.setTextSize( ConfigLocal.getInstance(this).nFontSizeIncrement+16 );
            contentTextView.setText("反馈内容:");
        }
        else if(nType==2)
        {
            textView.setText("申请解码");
            TextView contentTextView=findViewById(R.id.feedback_content_text);
            contentTextView.setTextSize( ConfigLocal.getInstance(this).nFontSizeIncrement+16 );
            contentTextView.setText("反馈内容:");
            
            bThirdPartyLogin=getIntent().getExtras().getBoolean("ThirdPartyLogin");
            strUserName=getIntent().getExtras().getString("UserName");
            
            
            strAbnormalInfo=getIntent().getExtras().getString("abnormalInfo");
        }
        else if(nType==3)
        {
            textView.setText("APP异常");
            TextView contentTextView=findViewById(R.id.feedback_content_text);
            contentTextView.setTextSize( ConfigLocal.getInstance(this).nFontSizeIncrement+16 );
            contentTextView.setText("操作流程:");
            // In exception mode this box holds the user's steps, which SendFeedbackReq appends
            // after the report.
            editContent.setHint("必填，请简单描述您的操作步骤");
            strAbnormalInfo=getIntent().getExtras().getString("abnormalInfo");
        }
        else
        {
            textView.setText("题目纠错");
            TextView contentTextView=findViewById(R.id.feedback_content_text);
            contentTextView.setTextSize( ConfigLocal.getInstance(this).nFontSizeIncrement+16 );
            contentTextView.setText("问题和意见:");
            
            // The three containers each hold two buttons with the same ids, so every lookup is
            // scoped to its container; the listeners below keep at most one of the six checked
            // across containers.
            View rg1 = findViewById(R.id.topicerror_type_1);
            
            mQuestionsErrorView = (RadioButton) rg1
                    .findViewById(R.id.option_1);
            mQuestionsErrorView.setTextSize( ConfigLocal.getInstance(this).nFontSizeIncrement+16 );
            mQuestionsErrorView.setOnClickListener(getQuestionsErrorClick());
            mQuestionsErrorView.setText("题目错误");

            mOptionErrorView = (RadioButton) rg1.findViewById(R.id.option_2);
            mOptionErrorView.setTextSize( ConfigLocal.getInstance(this).nFontSizeIncrement+16 );
            mOptionErrorView.setOnClickListener(getOptionErrorClick());
            mOptionErrorView.setText("选项错误");

            View rg2 = findViewById(R.id.topicerror_type_2);
            mAnswerErrorView = (RadioButton) rg2.findViewById(R.id.option_1);
            mAnswerErrorView.setTextSize( ConfigLocal.getInstance(this).nFontSizeIncrement+16 );
            mAnswerErrorView.setOnClickListener(getAnswerErrorClick());
            mAnswerErrorView.setText("答案错误");

            mExplainErrorView = (RadioButton) rg2.findViewById(R.id.option_2);
            mExplainErrorView.setTextSize( ConfigLocal.getInstance(this).nFontSizeIncrement+16 );
            mExplainErrorView.setOnClickListener(getExplainErrorClick());
            mExplainErrorView.setText("解析错误");

            View rg3 = findViewById(R.id.topicerror_type_3);
            mImageNotShowView = (RadioButton) rg3.findViewById(R.id.option_1);
            mImageNotShowView.setTextSize( ConfigLocal.getInstance(this).nFontSizeIncrement+16 );
            mImageNotShowView.setOnClickListener(getImageNotShowClick());
            mImageNotShowView.setText("图片无法显示");

            mOtherErrorView = (RadioButton) rg3.findViewById(R.id.option_2);
            mOtherErrorView.setTextSize( ConfigLocal.getInstance(this).nFontSizeIncrement+16 );
            mOtherErrorView.setOnClickListener(getOtherErrorClick());
            mOtherErrorView.setText("其他错误");
            
            // The category group is visible only in this mode.
            RadioGroup radioGroup=findViewById(R.id.topicerror_type_group);
            radioGroup.setVisibility(View.VISIBLE);
        }
        
        TextView emailTextView=findViewById(R.id.feedback_email_text);
        emailTextView.setTextSize( ConfigLocal.getInstance(this).nFontSizeIncrement+16 );
        
        Button btn = findViewById(R.id.feedback_submit);
        btn.setOnClickListener(GetSubmitClick());
        
        // Prefills the address saved after the last successful send; when one exists, focus goes
        // straight to the content box.
        editMailbox.setText(ManageUserInfo.getInstance(this).GetContactEmail());
        if(!ManageUserInfo.getInstance(this).GetContactEmail().isEmpty())
        {
            editContent.setFocusable(true);
            editContent.setFocusableInTouchMode(true);
            editContent.requestFocus() ;
            editContent.requestFocusFromTouch();
        }
    }

    private View.OnClickListener getQuestionsErrorClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unchecks whichever button was chosen before, this one included, so clicking the
                // chosen button again resets the category to 0, while clicking another moves the
                // choice. For example, with category 2 chosen, clicking here unchecks that button
                // and sets nErrorType to 1 and mSelectView to this button.
                if (mSelectView != null)
                    mSelectView.setChecked(false);
                if (nErrorType == 1) {
                    nErrorType = 0;
                    mSelectView = null;
                } else {
                    nErrorType = 1;
                    mSelectView = mQuestionsErrorView;
                }
            }
        };
    }

    private View.OnClickListener getOptionErrorClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectView != null)
                    mSelectView.setChecked(false);
                if (nErrorType == 2) {
                    nErrorType = 0;
                    mSelectView = null;
                } else {
                    nErrorType = 2;
                    mSelectView = mOptionErrorView;
                }
            }
        };
    }

    private View.OnClickListener getAnswerErrorClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectView != null)
                    mSelectView.setChecked(false);
                if (nErrorType == 3) {
                    nErrorType = 0;
                    mSelectView = null;
                } else {
                    nErrorType = 3;
                    mSelectView = mAnswerErrorView;
                }
            }
        };
    }

    private View.OnClickListener getExplainErrorClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectView != null)
                    mSelectView.setChecked(false);
                if (nErrorType == 4) {
                    nErrorType = 0;
                    mSelectView = null;
                } else {
                    nErrorType = 4;
                    mSelectView = mExplainErrorView;
                }
            }
        };
    }

    private View.OnClickListener getImageNotShowClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectView != null)
                    mSelectView.setChecked(false);
                if (nErrorType == 5) {
                    nErrorType = 0;
                    mSelectView = null;
                } else {
                    nErrorType = 5;
                    mSelectView = mImageNotShowView;
                }
            }
        };
    }

    private View.OnClickListener getOtherErrorClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectView != null)
                    mSelectView.setChecked(false);
                if (nErrorType == 6) {
                    nErrorType = 0;
                    mSelectView = null;
                } else {
                    nErrorType = 6;
                    mSelectView = mOtherErrorView;
                }
            }
        };
    }

    /**
     * Reads both fields at click time and leaves every check to SendFeedbackReq.
     */
    private View.OnClickListener GetSubmitClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strMailbox=editMailbox.getText().toString();
                String strContent=editContent.getText().toString();
                
                SendFeedbackReq(strMailbox, strContent);
            }
        };
    }

    // 转义XML属性值中的特殊字符
    private static String escapeXml(String str)
    {
        if(str==null)
            return null;
        // "&" is replaced first; doing it later would turn the "&" of an entity already inserted
        // into "&amp;". Single quotes are left alone because every attribute here uses double
        // quotes.
        return str.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
    
    /**
     * Validates, builds and queues the request; each rejection shows a toast and returns before
     * the wait dialog or network call, leaving bSendFeedBack unchanged.
     */
    private void SendFeedbackReq(String strMailbox, String strContent)
    {
        if(strMailbox.isEmpty())
        {
            Toast.makeText(getApplicationContext(), "请输入联系方式",Toast.LENGTH_SHORT).show();
            return;
        }
        int nPos=strMailbox.lastIndexOf(".com");
        if(nPos==-1 || nPos!=strMailbox.length()-4 || strMailbox.indexOf('@')==-1 )
        {
            Toast.makeText(getApplicationContext(), "请输入有效的联系方式",Toast.LENGTH_SHORT).show();
            return;
        }
        if(strContent.isEmpty())
        {
            Toast.makeText(getApplicationContext(), "请输入反馈内容",Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Values taken from user input go through escapeXml so quotes and angle brackets are
        // written as entities; the numeric and boolean values are appended as they are.
        String strLogs="<feedback contact=\"" + escapeXml(strMailbox) + "\"";
        if (nType == 1) {
            strLogs+= " topicid=\"" + nTopicOptID + "\"";
            strLogs+= " errortype=\"" + nErrorType + "\"";
        }
        else if(nType == 2)
        {
            strLogs+= " ThirdPartyLogin=\"" + bThirdPartyLogin + "\"";
            strLogs+= " UserName=\"" + escapeXml(strUserName) + "\"";
            strLogs+= " Vesion=\"" + getString(R.string.version_name) + "\"";
        }
        
        // With a report present, content becomes APP异常={report opt: steps}, so the typed text
        // follows the report inside a single attribute.
        if(strAbnormalInfo!=null && !strAbnormalInfo.isEmpty())
        {
            strLogs+= " content=\"APP异常={" + escapeXml(strAbnormalInfo) + " opt: " + escapeXml(strContent) + "}\" />";
        }
        else
        {
            strLogs+= " content=\"" + escapeXml(strContent) + "\" />";
        }
        // The dialog stays up until mHandler receives the feedback response.
        WaitHintSingleActivity.initLoginingDlg(mActivity, "正在提交……");
        WaitHintSingleActivity.showLoginingDlg();
        // mHandler is passed as the reply target, and the reply comes back as MSG_Resp_Feedback.
        TCPClient.getInstance().addXMLMsgToSendList(getString(R.string.serverip), MsgDefine.MSG_Req_Feedback, strLogs,
                mHandler);
        
        bSendFeedBack=true;
    }
    private Handler mHandler = new SehHandler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MsgDefine.MSG_Resp_Feedback:
            {
                    WaitHintSingleActivity.closeLoginingDlg();
                    // A positive arg1 is an error code: its text is shown and the screen stays
                    // open for another try. Zero or negative counts as success, so the address now
                    // in the field is saved for prefill next time and the screen closes.
                    if (msg.arg1 > 0) {
                        Toast.makeText(getApplicationContext(), ErrorCode.GetErrorCodeStr(msg.arg1) + ", 意见反馈失败", Toast.LENGTH_SHORT).show();
                            return;
                    }
                    ManageUserInfo.getInstance(mContext).SetContactEmail(editMailbox.getText().toString());
                    FeedbackActivity.this.finish();
            }
            break;
            
            default:
                super.handleMessage(mContext,msg);
            break;
            }
        }
    };
    @Override
    public void toBack(View v){
        // Leaving the exception screen without sending still reports the exception: the fixed
        // contact ends in ".com" and contains '@' and the fixed content is non-empty, so both pass
        // every check in SendFeedbackReq and the report is queued before going back.
        if(nType==3 && !bSendFeedBack)
        {
            String strMailbox="anonymous@example.com";
            String strContent="未知操作";
            
            SendFeedbackReq(strMailbox, strContent);
        }
        super.toBack(v);
    }
}
