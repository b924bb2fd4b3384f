/*
 * Gives every IHintAlertDialogCallback hook an empty default, and OnAddContentView returns false
 * so the dialog shows its plain text content. Callers subclass it and override only the hooks they
 * need.
 */
package com.example.seh.dialog;

import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HintAlertDialogCallback implements IHintAlertDialogCallback {

    @Override
    // 返回为false时使用TextView显示提示内容：content
    public boolean OnAddContentView(LinearLayout linearLayout) {
        return false;
    }

    @Override
    // 在消失事件中释放资源
    public void OnDismissListener() {
    }

    @Override
    public void OnLoadContentView(Window window, TextView tvTittle,
                                  LinearLayout contentLayout, View contentView) {
    }

    @Override
    public void OnOkClick() {

    }

    @Override
    public void OnCancelClick() {

    }
}
