/*
 * Builds, once, a settings sheet pinned to the bottom of the screen at full width, with answer
 * toggles, display-mode buttons and three font-size labels, then re-shows that same dialog on
 * later Show calls. Every setting is read from and written to ConfigLocal. The fields nViewModel
 * and nFontSizeIncrement only mirror which button or label is drawn highlighted, so each Show
 * compares them with the stored values and moves the highlight when they differ. Mode and size
 * taps go through SetViewModel or SetFontSizeIncrement, which recolor the old and new choice, save
 * the new value and, when a Handler was given, post MSG_Refurbish.
 */
package com.example.seh.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.example.seh.R;
import com.example.seh.net.MsgDefine;
import com.example.seh.utils.ConfigLocal;

// 设置页面
public class ConfigDialog {
    /**
     * Both flags are read only while the dialog is first built in Show. Changing either one after
     * that has no effect, because the built dialog is reused.
     */
    public boolean bShowTopicConfig = true;
    public boolean bShowViewModelConfig = false;

    private TextView mStandardFontSize = null;
    private TextView mMinFontSize = null;
    private TextView mMaxFontSize = null;

    /**
     * Created lazily on the first Show and kept for later calls, so the inflated views and their
     * listeners are built only once.
     */
    private Dialog mConfigDlg = null;

    private Context context = null;
    private Handler mHandler = null;

    /**
     * Records which font label is currently green: any positive value is the large label, 0 the
     * standard one, any negative value the small one. It can differ from the stored value until
     * Show or a tap syncs them.
     */
    private int nFontSizeIncrement = 0;    // 字体大小递增量
    /**
     * Records which mode button is drawn selected. It is set to 1 when the views are built,
     * because the sun button gets its selected image and darker text there.
     */
    private int nViewModel = 1;    // 显示模式

    /**
     * These stay null when bShowViewModelConfig is false, so SetViewModel(int, boolean) may only
     * run while the mode row is visible, which Show checks.
     */
    private ImageView imageViewSun = null;
    private TextView textViewSun = null;
    private ImageView imageViewMoon = null;
    private TextView textViewMoon = null;
    private ImageView imageViewEye = null;
    private TextView textViewEye = null;
    private View viewViewModel = null;

    /**
     * Stores the context and handler on every call, and the listeners read these fields when they
     * fire, so listeners built on an earlier call send refresh messages to the latest handler.
     */
    public void Show(Context context, Handler mHandler) {
        this.context = context;
        this.mHandler = mHandler;

        if (mConfigDlg == null) {
            mConfigDlg = new Dialog(context, R.style.ActionSheetDialogStyle);
            View view = LayoutInflater.from(context).inflate(R.layout.layout_topic_config, null);

            if (bShowTopicConfig) {
                view.findViewById(R.id.answer_config).setVisibility(View.VISIBLE);
                {
                    // The checked state is set before the listener is attached, so loading the
                    // stored value does not write it back through the listener.
                    View record_view = view.findViewById(R.id.record_answer);
                    TextView record_textview = record_view.findViewById(R.id.text);
                    record_textview.setText("回看考试记录先显示答题卡");
                    ToggleButton record_togBtn = record_view.findViewById(R.id.togbtn);
                    record_togBtn.setChecked(ConfigLocal.getInstance(context).bShowRecordAnswer);
                    record_togBtn.setOnCheckedChangeListener(GetRecordAnswerClick());
                }
                {
                    View auto_nexttopic_view = view.findViewById(R.id.auto_next_topic);
                    TextView auto_nexttopic_textview = auto_nexttopic_view.findViewById(R.id.text);
                    auto_nexttopic_textview.setText("答对自动跳到下一题");
                    ToggleButton auto_nexttopic_togBtn = auto_nexttopic_view.findViewById(R.id.togbtn);
                    auto_nexttopic_togBtn.setChecked(ConfigLocal.getInstance(context).bAutoNextTopic);
                    auto_nexttopic_togBtn.setOnCheckedChangeListener(GetAutoNextTopicClick());
                }
                {
                    View answer_ico_view = view.findViewById(R.id.answer_ico);
                    TextView answer_ico_textview = answer_ico_view.findViewById(R.id.text);
                    answer_ico_textview.setText("选择图标答题");
                    ToggleButton answer_ico_togBtn = answer_ico_view.findViewById(R.id.togbtn);
                    answer_ico_togBtn.setChecked(ConfigLocal.getInstance(context).bAnswerICO);
                    answer_ico_togBtn.setOnCheckedChangeListener(GetAnswerICOClick());
                }
            } else {
                view.findViewById(R.id.answer_config).setVisibility(View.GONE);
            }

            {  // 显示模式
                viewViewModel = view.findViewById(R.id.view_model);
                if (bShowViewModelConfig) {
                    viewViewModel.setVisibility(View.VISIBLE);
                    View viewModeEye = view.findViewById(R.id.btn_eye_day);
                    imageViewEye = viewModeEye.findViewById(R.id.btn_ico_text_image);
                    imageViewEye.setBackgroundResource(R.mipmap.btn_eye_night_n);
                    textViewEye = viewModeEye.findViewById(R.id.btn_ico_text_image_text);
                    textViewEye.setText("护眼模式");
                    textViewEye.getPaint().setFakeBoldText(true);
                    // The image and its caption get the same kind of listener, so tapping either
                    // one selects the mode.
                    imageViewEye.setOnClickListener(GetViewModelEyeClick());
                    textViewEye.setOnClickListener(GetViewModelEyeClick());

                    View viewModeMoon = view.findViewById(R.id.btn_moon_day);
                    imageViewMoon = viewModeMoon.findViewById(R.id.btn_ico_text_image);
                    imageViewMoon.setBackgroundResource(R.mipmap.btn_moon_night_n);
                    textViewMoon = viewModeMoon.findViewById(R.id.btn_ico_text_image_text);
                    textViewMoon.setText("夜间模式");
                    textViewMoon.getPaint().setFakeBoldText(true);
                    imageViewMoon.setOnClickListener(GetViewModelMoonClick());
                    textViewMoon.setOnClickListener(GetViewModelMoonClick());

                    View viewModeSun = view.findViewById(R.id.btn_sun_day);
                    imageViewSun = viewModeSun.findViewById(R.id.btn_ico_text_image);
                    // The sun button starts with its selected image and the darker 0x66 text,
                    // which matches the nViewModel = 1 set below.
                    imageViewSun.setBackgroundResource(R.mipmap.btn_sun_day_s);
                    textViewSun = viewModeSun.findViewById(R.id.btn_ico_text_image_text);
                    textViewSun.setText("日间模式");
                    textViewSun.setTextColor(Color.rgb(0x66, 0x66, 0x66));
                    textViewSun.getPaint().setFakeBoldText(true);
                    imageViewSun.setOnClickListener(GetViewModelSunClick());
                    textViewSun.setOnClickListener(GetViewModelSunClick());
                } else {
                    viewViewModel.setVisibility(View.GONE);
                }
            }
            {  // 字体大小
                // Each label saves a fixed increment when tapped: -3 for small, 0 for standard, 3
                // for large.
                mMinFontSize = view.findViewById(R.id.font_min);
                mMinFontSize.setOnClickListener(GetFontSizeMinClick());
                mStandardFontSize = view.findViewById(R.id.font_standard);
                mStandardFontSize.setOnClickListener(GetFontSizeStandardClick());
                mMaxFontSize = view.findViewById(R.id.font_max);
                mMaxFontSize.setOnClickListener(GetFontSizeMaxClick());
            }

            // Resetting the mirrors makes the sync below treat sun and the standard label as the
            // current highlights. A stored mode 1 or size 0 then needs no recoloring.
            nViewModel = 1;
            nFontSizeIncrement = 0;

            mConfigDlg.setContentView(view);
            Window window = mConfigDlg.getWindow();
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams windowParams = window.getAttributes();

            // MATCH_PARENT width together with bottom gravity makes the dialog span the screen
            // along its lower edge.
            windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(windowParams);
        } else {
            // A second Show while the dialog is already up returns without re-syncing and without
            // showing it again.
            if (mConfigDlg.isShowing()) {
                return;
            }
        }

        // Clears the old highlight using the local value, then highlights the stored one. Example:
        // local 0 and stored 3 turns standard black and large green, and nFontSizeIncrement then
        // follows the stored value.
        if (nFontSizeIncrement != ConfigLocal.getInstance(context).nFontSizeIncrement) {
            SetFontSizeColor(nFontSizeIncrement, Color.rgb(0x00, 0x00, 0x00));
            SetFontSizeColor(Color.rgb(0x00, 0xC3, 0x56));
            nFontSizeIncrement = ConfigLocal.getInstance(context).nFontSizeIncrement;
        }
        // The mode sync runs only when the row is visible, since its image and text views exist
        // only then. Example: mirror 1 and stored 2 turn sun to its unselected look and moon to
        // selected, then set nViewModel to 2.
        if (viewViewModel != null) {
            if (viewViewModel.getVisibility() != View.GONE) {
                if (nViewModel != ConfigLocal.getInstance(context).nViewModel) {
                    SetViewModel(nViewModel, false);
                    SetViewModel(ConfigLocal.getInstance(context).nViewModel, true);
                    nViewModel = ConfigLocal.getInstance(context).nViewModel;
                }
            }
        }

        mConfigDlg.show();
    }

    /**
     * Handles a mode tap. A tap on the already mirrored mode does nothing. Otherwise the stored
     * mode is drawn unselected, the new one selected, and the value saved and broadcast. Example:
     * stored 1, tap moon: sun gets btn_sun_night_n and grey 0x99 text, moon gets btn_moon_night_s
     * and 0x66 text, and ConfigLocal saves 2. Always returns true.
     */
    private boolean SetViewModel(int nValue) {
        if (nViewModel == nValue) {
            return true;
        }

        // 设置原值为未点击
        SetViewModel(ConfigLocal.getInstance(context).nViewModel, false);
        // 设置新值
        SetViewModel(nValue, true);
        // 设置本地值
        nViewModel = nValue;
        // The refresh message goes out only after the value is saved, so a receiver reading
        // ConfigLocal sees the new mode.
        ConfigLocal.getInstance(context).SetViewModel(nViewModel);

        if (mHandler != null) {
            mHandler.sendEmptyMessage(MsgDefine.MSG_Refurbish);
        }
        return true;
    }

    // 1：日间模式，2：夜间模式，3：护眼模式
    private boolean SetViewModel(int nValue, boolean bBtnClick) {
        // Values outside 1 to 3 fall through the switch and change nothing.
        switch (nValue) {
            case 1:
                imageViewSun.setBackgroundResource(bBtnClick ?
                        R.mipmap.btn_sun_day_s : R.mipmap.btn_sun_night_n);
                textViewSun.setTextColor(bBtnClick ?
                        Color.rgb(0x66, 0x66, 0x66) : Color.rgb(0x99, 0x99, 0x99));
                break;

            case 2:
                imageViewMoon.setBackgroundResource(bBtnClick ?
                        R.mipmap.btn_moon_night_s : R.mipmap.btn_moon_night_n);
                textViewMoon.setTextColor(bBtnClick ?
                        Color.rgb(0x66, 0x66, 0x66) : Color.rgb(0x99, 0x99, 0x99));
                break;

            case 3:
                imageViewEye.setBackgroundResource(bBtnClick ?
                        R.mipmap.btn_eye_day_s : R.mipmap.btn_eye_night_n);
                textViewEye.setTextColor(bBtnClick ?
                        Color.rgb(0x66, 0x66, 0x66) : Color.rgb(0x99, 0x99, 0x99));
                break;
        }
        return true;
    }

    /**
     * Handles a size tap. The old label is turned black through the still-stored value before the
     * new value is saved; reversing these steps would blacken the new label instead. Example:
     * stored 0, tap large: standard turns black, 3 is saved locally and in ConfigLocal, large
     * turns green, and MSG_Refurbish is posted. A repeat tap on the stored value returns at once.
     */
    private boolean SetFontSizeIncrement(int nValue) {
        if (ConfigLocal.getInstance(context).nFontSizeIncrement == nValue) {
            return true;
        }

        // 设置原值为未点击
        SetFontSizeColor(Color.rgb(0x00, 0x00, 0x00));
        // 设置新值
        nFontSizeIncrement = nValue;
        ConfigLocal.getInstance(context).SetFontSizeIncrement(nFontSizeIncrement);
        // 设置点击颜色
        SetFontSizeColor(Color.rgb(0x00, 0xC3, 0x56));

        if (mHandler != null) {
            mHandler.sendEmptyMessage(MsgDefine.MSG_Refurbish);
        }
        return true;
    }

    /**
     * Picks the label from the value stored in ConfigLocal, not from the local mirror.
     */
    private boolean SetFontSizeColor(int color) {
        return SetFontSizeColor(ConfigLocal.getInstance(context).nFontSizeIncrement, color);
    }

    /**
     * Only the sign of nValue matters: 3 or any other positive value colors the large label, -3 or
     * any negative value the small one, and 0 the standard one.
     */
    private boolean SetFontSizeColor(int nValue, int color) {
        if (nValue > 0) {
            mMaxFontSize.setTextColor(color);
        } else if (nValue == 0) {
            mStandardFontSize.setTextColor(color);
        } else if (nValue < 0) {
            mMinFontSize.setTextColor(color);
        }
        return true;
    }

    /**
     * Each toggle listener saves its new state straight to ConfigLocal. The dialog keeps no copy
     * of it and sends no refresh message.
     */
    private CompoundButton.OnCheckedChangeListener GetRecordAnswerClick() {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean bisChecked) {
                ConfigLocal.getInstance(context).SetShowRecordAnswer(bisChecked);
            }
        };
    }

    private CompoundButton.OnCheckedChangeListener GetAutoNextTopicClick() {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean bisChecked) {
                ConfigLocal.getInstance(context).SetAutoNextTopic(bisChecked);
            }
        };
    }

    private CompoundButton.OnCheckedChangeListener GetAnswerICOClick() {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean bisChecked) {
                ConfigLocal.getInstance(context).SetAnswerICO(bisChecked);
            }
        };
    }

    private View.OnClickListener GetFontSizeMinClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetFontSizeIncrement(-3);
            }
        };
    }

    private View.OnClickListener GetFontSizeStandardClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SetFontSizeIncrement(0);
            }
        };
    }

    private View.OnClickListener GetFontSizeMaxClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SetFontSizeIncrement(3);
            }
        };
    }

    /**
     * The three mode listeners pass 3, 2 and 1, the codes listed above SetViewModel(int, boolean).
     */
    private View.OnClickListener GetViewModelEyeClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SetViewModel(3);
            }
        };
    }

    private View.OnClickListener GetViewModelMoonClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SetViewModel(2);
            }
        };
    }

    private View.OnClickListener GetViewModelSunClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SetViewModel(1);
            }
        };
    }
}
