/*
 * Runs the change-password screen, with three password fields for the current password, the new
 * one and the confirmation. The current and new fields are checked when they lose focus, and the
 * confirmation is compared with the new password on every edit. Each check writes an error string
 * into a field and sets a status icon. The submit button runs all three checks again and sends
 * only when every error string is null. It queues an XML request holding MD5 digests of both
 * passwords through TCPClient, and mHandler receives the reply, which either shows the error or
 * clears auto-login and closes the screen.
 */
package com.example.seh;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.seh.common.CommonBase;
import com.example.seh.net.MsgDefine;
import com.example.seh.net.TCPClient;
import com.example.seh.utils.ErrorCode;
import com.example.seh.utils.SehHandler;

public class RevisePasswdActivity extends BaseActivity {

    /**
     * Each flag is true while its field shows plain text; the show-icon click passes the old value
     * to ChangeShowPasswdStatus and then flips it.
     */
    private boolean bShowCurrentPasswd = false;
    private boolean bShowNewPasswd = false;
    private boolean bShowAffirmPasswd = false;
    private ImageView showCurrentPasswd = null;
    private EditText editCurrentPasswd = null;
    private ImageView statusCurrentPasswd = null;
    /**
     * The three error strings follow one rule: null means the field passed its last check,
     * otherwise the string is the message toasted when the status icon is tapped, and it blocks
     * submission.
     */
    private String strCurrentPasswdError = null;

    private ImageView showNewPasswd = null;
    private EditText editNewPasswd = null;
    private ImageView statusNewPasswd = null;
    private String strNewPasswdError = null;

    private ImageView showAffirmPasswd = null;
    private EditText editAffirmPasswd = null;
    private ImageView statusAffirmPasswd = null;
    private String strAffirmPasswdError = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_revisepasswd);
        TextView title = findViewById(R.id.tv_title);
        title.setText("修改密码");


        // All three rows use the same child ids, so each child is looked up inside its own row
        // container; a lookup on the activity would find the first row's views each time.
        View view = findViewById(R.id.current_passwd);
        editCurrentPasswd = view.findViewById(R.id.passwd_input);
        editCurrentPasswd.setHint("请输入当前密码");
        editCurrentPasswd.setOnFocusChangeListener(getCurrentPasswdChangeListener());
        showCurrentPasswd = view.findViewById(R.id.passwd_show);
        showCurrentPasswd.setOnClickListener(getShowCurrentPasswdClick());
        statusCurrentPasswd = view.findViewById(R.id.passwd_status);
        statusCurrentPasswd.setOnClickListener(getCurrentPasswdStatusErrorClick());

        view = findViewById(R.id.new_passwd);
        editNewPasswd = view.findViewById(R.id.passwd_input);
        editNewPasswd.setHint("请输入要修改的密码");
        editNewPasswd.setOnFocusChangeListener(getNewPasswdChangeListener());
        showNewPasswd = view.findViewById(R.id.passwd_show);
        showNewPasswd.setOnClickListener(getShowNewPasswdClick());
        statusNewPasswd = view.findViewById(R.id.passwd_status);
        statusNewPasswd.setOnClickListener(getNewPasswdStatusErrorClick());

        view = findViewById(R.id.affirm_passwd);
        editAffirmPasswd = view.findViewById(R.id.passwd_input);
        editAffirmPasswd.setHint("请再次输入密码");
        // The confirmation uses a TextWatcher rather than a focus listener, so the match is
        // re-evaluated on every keystroke.
        editAffirmPasswd.addTextChangedListener(getAffirmPasswdTextWatcher());
        showAffirmPasswd = view.findViewById(R.id.passwd_show);
        showAffirmPasswd.setOnClickListener(getShowAffirmPasswdClick());
        statusAffirmPasswd = view.findViewById(R.id.passwd_status);
        statusAffirmPasswd.setOnClickListener(getAffirmPasswdStatusErrorClick());


        Button comm = findViewById(R.id.revisepasswd_btn);
        comm.setOnClickListener(getRevisePasswdClick());
    }

    /**
     * Receives the reply to the request queued by the submit click; a positive arg1 is an error
     * code turned into text by ErrorCode.
     */
    private Handler mHandler = new SehHandler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MsgDefine.MSG_Resp_ReviseUserPasswd: {
                    if (msg.arg1 > 0) {
                        String strError = "修改密码失败(" + ErrorCode.GetErrorCodeStr(msg.arg1) + ")";
                        Toast.makeText(getApplicationContext(), strError, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        //修改密码成功，清除自动登录标识
                        SharedPreferences userInfo = getApplicationContext().getSharedPreferences("userInfo", MODE_PRIVATE);
                        SharedPreferences.Editor editor = userInfo.edit();
                        editor.putBoolean("autoLogin", false);
                        // commit() writes synchronously, so the cleared autoLogin flag is stored
                        // before finish() closes the screen.
                        editor.commit();

                        finish();
                    }
                    break;
                }
                default:
                    // Every other message type goes to SehHandler's shared handling together with
                    // mContext.
                    super.handleMessage(mContext, msg);
            }
        }
    };
    /**
     * The validators keep no state of their own and write only into fields, so calling fresh
     * listener instances here gives the same result as the ones attached in onCreate.
     */
    private View.OnClickListener getRevisePasswdClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //提交前再检查一次输入(焦点可能没离开过输入框, 新密码也可能在确认后被修改)
                getCurrentPasswdChangeListener().onFocusChange(editCurrentPasswd, false);
                getNewPasswdChangeListener().onFocusChange(editNewPasswd, false);
                getAffirmPasswdTextWatcher().afterTextChanged(editAffirmPasswd.getText());
                // Submission stops without a toast; the checks just above have already set the
                // wrong-input icon on each failing field.
                if (strCurrentPasswdError != null ||
                    strNewPasswdError != null ||
                    strAffirmPasswdError != null) return;

                // The request body is a single element, <revisepasswd oldpasswd="digest"
                // newpasswd="digest" />. mHandler is passed with it so the reply reaches the
                // MSG_Resp_ReviseUserPasswd case.
                String strXML = "<revisepasswd oldpasswd=\"" +
                        CommonBase.getMD5(editCurrentPasswd.getText().toString()) + "\" ";
                strXML = strXML + "newpasswd=\"";
                strXML = strXML + CommonBase.getMD5(editNewPasswd.getText().toString()) + "\" />";
                TCPClient.getInstance().addXMLMsgToSendList(MsgDefine.MSG_Req_ReviseUserPasswd, strXML, mHandler);
            }
        };
    }


    /**
     * Tapping a status icon toasts that field's error only while one is set; tapping a correct
     * icon does nothing.
     */
    private View.OnClickListener getCurrentPasswdStatusErrorClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (strCurrentPasswdError == null) return;
                Toast.makeText(getApplicationContext(), strCurrentPasswdError, Toast.LENGTH_SHORT).show();
            }
        };
    }
    private View.OnClickListener getNewPasswdStatusErrorClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (strNewPasswdError == null) return;
                Toast.makeText(getApplicationContext(), strNewPasswdError, Toast.LENGTH_SHORT).show();
            }
        };
    }
    private View.OnClickListener getAffirmPasswdStatusErrorClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (strAffirmPasswdError == null) return;
                Toast.makeText(getApplicationContext(), strAffirmPasswdError, Toast.LENGTH_SHORT).show();
            }
        };
    }


    /**
     * The current-password check only rejects an empty field; any non-empty text passes here, and
     * the server decides whether it is right.
     */
    private View.OnFocusChangeListener getCurrentPasswdChangeListener() {
        return new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                //获取到焦点时不处理
                if (hasFocus) return;
                //焦点丢失时检查输入有效性
                strCurrentPasswdError = null;
                if (editCurrentPasswd.getText().toString().isEmpty()) {
                    strCurrentPasswdError = "请输入密码";
                }

                SetInputStatus(statusCurrentPasswd, strCurrentPasswdError == null);
            }
        };
    }
    /**
     * Same emptiness rule as the current password; no length or content rule is applied to the new
     * password.
     */
    private View.OnFocusChangeListener getNewPasswdChangeListener() {
        return new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                //获取到焦点时不处理
                if (hasFocus) return;
                //焦点丢失时检查输入有效性
                strNewPasswdError = null;
                if (editNewPasswd.getText().toString().isEmpty()) {
                    strNewPasswdError = "请输入密码";
                }

                SetInputStatus(statusNewPasswd, strNewPasswdError == null);
            }
        };
    }

    //设置是否输入正确的图标
    private void SetInputStatus(ImageView imageView, boolean bCorrect) {
        // The icon is made visible on every call, so the first check of a field is what reveals
        // its status icon.
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageResource((bCorrect)?
                R.mipmap.ic_input_currect:R.mipmap.ic_input_wrong);
    }

    /**
     * The flag is read before it is flipped, so the helper receives the display state as it was
     * before this click.
     */
    private View.OnClickListener getShowCurrentPasswdClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChangeShowPasswdStatus(bShowCurrentPasswd, showCurrentPasswd, editCurrentPasswd);
                bShowCurrentPasswd = !bShowCurrentPasswd;
            }
        };
    }

    private View.OnClickListener getShowNewPasswdClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChangeShowPasswdStatus(bShowNewPasswd, showNewPasswd, editNewPasswd);
                bShowNewPasswd = !bShowNewPasswd;
            }
        };
    }

    private View.OnClickListener getShowAffirmPasswdClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChangeShowPasswdStatus(bShowAffirmPasswd, showAffirmPasswd, editAffirmPasswd);
                bShowAffirmPasswd = !bShowAffirmPasswd;
            }
        };
    }

    private TextWatcher getAffirmPasswdTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String newPasswd = editNewPasswd.getText().toString();
                String affirmPasswd = editAffirmPasswd.getText().toString();
                // Example: with new "abc", typing "ab" sets the mismatch error and the wrong icon,
                // and the next "c" makes the strings equal, which clears the error and shows the
                // correct icon; two empty fields also count as equal here.
                if (newPasswd.equals(affirmPasswd)) {
                    strAffirmPasswdError = null;
                    SetInputStatus(statusAffirmPasswd, true);
                }else if (strAffirmPasswdError == null){
                    strAffirmPasswdError = "密码不一致";
                    SetInputStatus(statusAffirmPasswd, false);
                }
            }
        };
    }

    /**
     * bCurrentStatus true means the field is now plain text, so it is masked again; false unmasks
     * it, and the eye icon is switched to match.
     */
    private void ChangeShowPasswdStatus(boolean bCurrentStatus, ImageView imagePasswdView, EditText editPasswdView) {
        //当前为明文显示，改为密文显示
        if (bCurrentStatus) {
            editPasswdView.setTransformationMethod(PasswordTransformationMethod.getInstance());
            imagePasswdView.setImageResource(R.mipmap.ic_login_password_normal);
        }
        //当前为密文显示，改为明文显示
        else {
            // HideReturnsTransformationMethod shows the typed characters unmasked.
            editPasswdView.setTransformationMethod(HideReturnsTransformationMethod. getInstance());
            imagePasswdView.setImageResource(R.mipmap.ic_login_password_selected);
        }
        // 切换后将EditText光标置于末尾
        editPasswdView.setSelection(editPasswdView.length());
    }
}
