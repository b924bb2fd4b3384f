/*
 * Shows a static hint dialog offering a VIP upgrade. ShowDlg fills the dialog's window with the
 * notice text and wires both buttons to one listener. OK opens AssociatorActivity for a result on
 * the activity that showed the dialog, and both buttons close the dialog and clear the static
 * references.
 */
package com.example.seh;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class UpgradeAssociatorActivity {

    /**
     * The dialog and its activity are held statically between ShowDlg and the button click, and
     * the click nulls both.
     */
    private static AlertDialog dialog = null;
    private static AppCompatActivity context = null;
    public static void ShowDlg(AppCompatActivity activity, String strNotify) {
        dialog = (new android.app.AlertDialog.Builder(activity)).create();
        // show() runs before setContentView because AlertDialog installs its own content when
        // first shown, which would otherwise replace this layout.
        dialog.show();
        context = activity;

        Window window = dialog.getWindow();
        window.setContentView(R.layout.activity_hint);

        TextView title = window.findViewById(R.id.tv_dialog_title);
        title.setText("提示");

        LinearLayout content = window.findViewById(R.id.tv_dialog_content);
        LayoutInflater inflater = LayoutInflater.from(context);
        View layoutHint = inflater.inflate(R.layout.layout_hint_text, null);
        TextView hintText = layoutHint.findViewById(R.id.hint_text);
        hintText.setText(strNotify);
        hintText.setTextSize(22);
        content.addView(layoutHint);

        Button button_ok = window.findViewById(R.id.button_ok);
        button_ok.setOnClickListener(getButtonClick());


        Button button_cancel = window.findViewById(R.id.button_cancel);
        button_cancel.setOnClickListener(getButtonClick());
    }

    /**
     * The dialog null check ignores a second tap after the dialog has already been closed.
     */
    private static View.OnClickListener getButtonClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog == null) return;
                dialog.cancel();
                dialog = null;
                switch (v.getId()) {
                    case R.id.button_ok: {
                        //进入升级VIP界面
                        Intent intent = new Intent(context, AssociatorActivity.class);
                        // Request code 100 routes AssociatorActivity's result back to
                        // onActivityResult of the activity that showed the dialog.
                        context.startActivityForResult(intent, 100);
                        break;
                    }
                    case R.id.button_cancel: {
                        //只关闭对话框
                        break;
                    }
                }
                context = null;
            }
        };
    }
}
