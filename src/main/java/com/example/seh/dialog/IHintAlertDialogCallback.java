/*
 * These are the hooks HintAlertDialog calls while building content and on clicks and dismissal.
 * The interface is package-private, so outside code reaches it through the public
 * HintAlertDialogCallback class.
 */
package com.example.seh.dialog;

import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

interface IHintAlertDialogCallback {
    boolean OnAddContentView(LinearLayout linearLayout);

    void OnDismissListener();

    void OnLoadContentView(Window window, TextView tv_tittle,
                           LinearLayout content, View view);

    void OnOkClick();

    void OnCancelClick();
}
