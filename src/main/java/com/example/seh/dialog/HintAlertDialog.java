/*
 * Wraps an AlertDialog whose window is replaced by a custom hint layout: a title, a content area,
 * optional customer-service details, and OK, cancel and close buttons. ShowHint is the usual entry
 * point: it makes an instance, attaches the callback, calls Create, then hides or relabels the
 * buttons. Create must run before the button and cancel-policy methods, which do nothing or return
 * false while dlg is null. The callback is used while the content is built and again on button
 * clicks and dismissal. Each button click calls the callback first and then AlertDialogCancel.
 */
package com.example.seh.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.seh.R;
import com.example.seh.entity.AppData;
import com.example.seh.utils.ConfigLocal;

// 自定义提示对话框，内部使用AlertDialog
public class HintAlertDialog {
    /**
     * ShowHint sets this through SetCallback before Create, because Create calls the content hooks
     * on it.
     */
    private HintAlertDialogCallback cb = null;
    /**
     * Null before Create and again after AlertDialogCancel. The other methods and the dismiss
     * listener test for that null.
     */
    private AlertDialog dlg = null;

    private Button okButton = null;
    /**
     * button_ok_view and button_cancel_view are hidden together with their buttons by HideOkButton
     * and HideCancelButton.
     */
    private View okView = null;
    private Button cancelButton = null;
    private View cancelView = null;

    /**
     * The key is appended to the group-join URI when the underlined group text is tapped. It is
     * set only when Create is given a group name.
     */
    private String strQQKey = null;
    private Context context = null;

    /**
     * Empty button texts keep both buttons, showing the text from the layout.
     */
    public static HintAlertDialog ShowHint(Activity context, String title, String content,
                                           HintAlertDialogCallback callback) {
        return ShowHint(context, title, content, callback, "", "", false);
    }

    public static HintAlertDialog ShowHint(Activity context, String title, String content,
                                           HintAlertDialogCallback callback,
                                           String okButtonText, String cancelButtonText,
                                           boolean bShowQQCrowd) {
        return ShowHint(context, title, content, callback,
                okButtonText, cancelButtonText, bShowQQCrowd,
                0, false, false);
    }

    /**
     * Example: a non-empty OK text with a null cancel text relabels OK and hides cancel. Because
     * one text is non-null, the bottom divider follows bNoTitleLine.
     */
    public static HintAlertDialog ShowHint(Activity context, String title, String content,
                                           HintAlertDialogCallback callback,
                                           String okButtonText, String cancelButtonText,
                                           boolean bShowQQCrowd,
                                           int nResourceIDForContentView, boolean bNoTitleLine,
                                           boolean bShowCloseButton) {
        HintAlertDialog hintAlertDlg = new HintAlertDialog();
        if (callback != null) {
            hintAlertDlg.SetCallback(callback);
        }

        // Returns null for a finishing activity, so callers must handle a null result.
        if (context.isFinishing()) {
            return null;
        }

        // The bottom divider is hidden when both button texts are null. Otherwise it follows
        // bNoTitleLine.
        boolean bNoButtonLine = true;
        if (okButtonText != null || cancelButtonText != null) {
            bNoButtonLine = bNoTitleLine;
        }

        if (bShowQQCrowd == false) {
            hintAlertDlg.Create(context, title, content, null, null,
                    nResourceIDForContentView, bNoTitleLine, bNoButtonLine, bShowCloseButton);
        } else {
            // This cast succeeds only if the application object is an AppData. Its group name and
            // key are passed on to Create.
            AppData appData = (AppData) context.getApplication();
            hintAlertDlg.Create(context, title, content,
                    appData.g_strQQCrowd, appData.g_strQQCrowdKey,
                    nResourceIDForContentView, bNoTitleLine, bNoButtonLine, bShowCloseButton);
        }

        // A null text hides the button, an empty string keeps the layout's text, and any other
        // string replaces it.
        if (okButtonText == null) {
            hintAlertDlg.HideOkButton();
        } else {
            if (okButtonText.isEmpty() == false) {
                hintAlertDlg.SetOkButtonText(okButtonText);
            }
        }
        if (cancelButtonText == null) {
            hintAlertDlg.HideCancelButton();
        } else {
            if (cancelButtonText.isEmpty() == false) {
                hintAlertDlg.SetCancelButtonText(cancelButtonText);
            }
        }
        return hintAlertDlg;
    }

    public boolean Create(Activity context, String title, String content) {
        return Create(context, title, content, null, null);
    }

    public boolean Create(Activity context, String title, String content, String strQQCrowd, String strQQCrowdKey) {
        return Create(context, title, content, strQQCrowd, strQQCrowdKey, 0, false, false, false);
    }

    public boolean Create(Activity context, String title, String content, String strQQCrowd, String strQQCrowdKey,
                          int nResourceIDForContentView, boolean bNoTitleLine,
                          boolean bNoButtonLine, boolean bShowCloseButton) {
        this.context = context;
        // 防止activity被销毁时弹出AlertDailog而出现的错误
        if (context.isFinishing()) {
            return false;
        }
        // show() runs before setContentView because AlertDialog installs its own layout when it is
        // first shown, which would replace any content set earlier.
        dlg = new AlertDialog.Builder(context).create();
        dlg.show();

        Window window = dlg.getWindow();
        window.setContentView(R.layout.activity_hint);
        // Clearing these flags lets views in the custom content take focus and use the soft
        // keyboard, which SOFT_INPUT_STATE_VISIBLE then asks to show.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        TextView tvTitle = window.findViewById(R.id.tv_dialog_title);
        // Each text size adds the stored increment to a base: 20 for the title and text, 18 for
        // service lines, 16 for buttons. An increment of -3 gives a 17 title and 13 buttons.
        tvTitle.setTextSize(ConfigLocal.getInstance(context).nFontSizeIncrement + 20);
        tvTitle.setText(title);
        if (bNoTitleLine) {
            window.findViewById(R.id.line_up).setVisibility(View.GONE);
        }
        if (bNoButtonLine) {
            window.findViewById(R.id.line_down).setVisibility(View.GONE);
        }

        LinearLayout layoutContent = window.findViewById(R.id.tv_dialog_content);
        // A positive layout ID is inflated and handed to OnLoadContentView, then added at full
        // width and centered. Otherwise OnAddContentView may fill the area itself by returning
        // true; a false return falls back to a TextView showing content.
        if (nResourceIDForContentView > 0) {
            View viewContent = LayoutInflater.from(context).inflate(nResourceIDForContentView, null);
            if (cb != null) {
                cb.OnLoadContentView(window, tvTitle, layoutContent, viewContent);
            }
            // 新建一个布局属性对象
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            layoutContent.addView(viewContent, lp);
        } else {
            if (cb == null || cb.OnAddContentView(layoutContent) == false) {
                View viewContent = LayoutInflater.from(context).inflate(R.layout.layout_hint_text, null);
                TextView tvHintText = viewContent.findViewById(R.id.hint_text);
                tvHintText.setTextSize(ConfigLocal.getInstance(context).nFontSizeIncrement + 20);
                tvHintText.setText(content);

                layoutContent.addView(viewContent);
            }
        }

        dlg.setOnKeyListener(GetDlgKeyListener());

        // The service block is shown only when a group name is given, and the key is stored for
        // the click handler.
        if (strQQCrowd != null) {
            View viewServiceInfo = window.findViewById(R.id.service_info);
            viewServiceInfo.setVisibility(View.VISIBLE);

            TextView service_mail = viewServiceInfo.findViewById(R.id.service_mail);
            service_mail.setTextSize(ConfigLocal.getInstance(context).nFontSizeIncrement + 18);
            service_mail.setText("客服邮箱：" + context.getString(R.string.mailbox));

            TextView service_hint_title = viewServiceInfo.findViewById(R.id.service_hint_title);
            service_hint_title.setTextSize(ConfigLocal.getInstance(context).nFontSizeIncrement + 18);
            TextView service_qq_title = viewServiceInfo.findViewById(R.id.service_qq_title);
            service_qq_title.setTextSize(ConfigLocal.getInstance(context).nFontSizeIncrement + 18);

            TextView tvQQCrowd = viewServiceInfo.findViewById(R.id.service_qq);
            tvQQCrowd.setTextSize(ConfigLocal.getInstance(context).nFontSizeIncrement + 18);
            tvQQCrowd.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            tvQQCrowd.setOnClickListener(GetQQCrowdClick());
            strQQKey = strQQCrowdKey;
            tvQQCrowd.setText(strQQCrowd);
        }

        // The buttons are always found and wired here, so hiding or relabeling them must come
        // after Create.
        okButton = window.findViewById(R.id.button_ok);
        okButton.setTextSize(ConfigLocal.getInstance(context).nFontSizeIncrement + 16);
        okView = window.findViewById(R.id.button_ok_view);
        okButton.setOnClickListener(getClickOk());
        cancelButton = window.findViewById(R.id.button_cancel);
        cancelButton.setTextSize(ConfigLocal.getInstance(context).nFontSizeIncrement + 16);
        cancelView = window.findViewById(R.id.button_cancel_view);
        cancelButton.setOnClickListener(getClickCancel());

        // This runs for every dismissal of dlg, including ones started by AlertDialogCancel.
        dlg.setOnDismissListener(getDismissListener());

        if (bShowCloseButton) {
            Button closeButton = window.findViewById(R.id.button_close);
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(getClickClose());
        }
        return true;
    }

    private View.OnClickListener GetQQCrowdClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                joinQQGroup(strQQKey);
            }
        };
    }

    /**
     * Returns false for a null or empty key, or when startActivity throws, for example when no
     * installed app handles the URI.
     */
    private boolean joinQQGroup(String key) {
        if (key == null || key.isEmpty()) {
            return false;
        }

        Intent intent = new Intent();
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));

        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Both setters return false before Create or after the dialog was cancelled through
     * AlertDialogCancel.
     */
    public boolean setCanceledOnTouchOutside(boolean cancel) {
        if (dlg == null) {
            return false;
        }

        dlg.setCanceledOnTouchOutside(cancel);
        return true;
    }

    public boolean setCanceleable(boolean canceleable) {
        if (dlg == null) {
            return false;
        }

        dlg.setCancelable(canceleable);
        return true;
    }

    // 拦截返回键
    DialogInterface.OnKeyListener GetDlgKeyListener() {
        return new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // Returning true marks the press as handled. Other keys return false and get
                // default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK)
                    return true;
                return false;
            }
        };
    }

    /**
     * Does nothing before Create, since okButton is only found there.
     */
    public void SetOkButtonText(String text) {
        if (dlg == null || okButton == null) {
            return;
        }
        okButton.setText(text);
    }

    public void SetCancelButtonText(String text) {
        if (dlg == null || cancelButton == null) {
            return;
        }
        cancelButton.setText(text);
    }

    public void HideOkButton() {
        if (okButton != null) {
            okButton.setVisibility(View.GONE);
        }
        if (okView != null) {
            okView.setVisibility(View.GONE);
        }
    }

    public void HideCancelButton() {
        if (cancelButton != null) {
            cancelButton.setVisibility(View.GONE);
        }
        if (cancelView != null) {
            cancelView.setVisibility(View.GONE);
        }
    }

    public void SetCallback(HintAlertDialogCallback cb) {
        this.cb = cb;
    }

    /**
     * Clearing dlg makes a second call return false, so a later click or dismissal does not cancel
     * twice.
     */
    private boolean AlertDialogCancel() {
        if (dlg == null) {
            return false;
        }

        dlg.cancel();
        dlg = null;
        return true;
    }

    private DialogInterface.OnDismissListener getDismissListener() {
        return new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // OnDismissListener is called only if dlg was still set. A dismissal that reaches
                // here after AlertDialogCancel has already cleared dlg skips it.
                if (AlertDialogCancel() == false) {
                    return;
                }

                if (cb != null) {
                    cb.OnDismissListener();
                }
            }
        };
    }

    private View.OnClickListener getClickOk() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cb != null) {
                    cb.OnOkClick();
                }
                AlertDialogCancel();
            }
        };
    }

    private View.OnClickListener getClickCancel() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cb != null) {
                    cb.OnCancelClick();
                }
                AlertDialogCancel();
            }
        };
    }

    /**
     * The close button reports through OnCancelClick, so callbacks cannot tell it apart from
     * cancel.
     */
    private View.OnClickListener getClickClose() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cb != null) {
                    cb.OnCancelClick();
                }
                AlertDialogCancel();
            }
        };
    }
}
