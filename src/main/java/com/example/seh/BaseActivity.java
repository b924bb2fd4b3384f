/*
 * Base for the app's activities. onCreate removes the title bar and records the activity as
 * mContext. toBack marks a normal back before finishing. LoadUserAuthView fills a checkbox with
 * agreement text whose two bracketed names open the agreement and privacy screens. After saving
 * state it calls the fragment manager's noteStateNotSaved through reflection, and caches the field
 * value and method on the first successful lookup.
 */
package com.example.seh;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;

import com.example.seh.utils.ConfigLocal;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class BaseActivity extends AppCompatActivity {

    /**
     * Set in onCreate; used by the clickable spans and passed to SehHandler.
     */
    protected Activity mContext = null;
    /**
     * Reset in onCreate and set true only by toBack.
     */
    protected boolean bNormalBack = false;

    protected CheckBox mUserAuthView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // A window feature must be requested before content is added, so it runs before
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        mContext = this;
        bNormalBack = false;
    }

    public void toBack(View view) {
        bNormalBack = true;
        finish();
    }

    public void LoadUserAuthView(int nID) {
        // Only the first call binds a view; later calls keep the first one.
        if (mUserAuthView != null) return ;

        mUserAuthView = findViewById(nID);
        //定义TextView可点击
        mUserAuthView.setMovementMethod(LinkMovementMethod.getInstance());
        mUserAuthView.setTextSize(14 + ConfigLocal.getInstance(this).nFontSizeIncrement);
        mUserAuthView.setText(getUserAuthorizationClickableSpan());
    }

    // 用户协议和隐私政策的提示文本内容
    private SpannableString getUserAuthorizationClickableSpan(){

        SpannableString spannableString = new SpannableString("已阅读并同意《用户协议》和《隐私政策》");
        // 待优化，取得用户协议和隐私政策的坐标
        if (mContext == null) return spannableString;

        ClickableSpan clickableSpan1 = new ClickableSpan(){

            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(mContext, UserAgreementActivity.class);
                mContext.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(ds.linkColor);
                ds.setUnderlineText(false);     //不显示下划线
            }
        };

        // Indices 6 to 12 (end exclusive) cover 《用户协议》 after the six leading characters; any
        // change to the text needs new indices.
        spannableString.setSpan(clickableSpan1, 6, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan foregroundColorSpan1 = new ForegroundColorSpan(Color.BLACK);
        spannableString.setSpan(foregroundColorSpan1, 6, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ClickableSpan clickableSpan2 = new ClickableSpan(){

            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(mContext, PrivacyPolicyActivity.class);
                mContext.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(ds.linkColor);
                ds.setUnderlineText(false);     //不显示下划线
            }
        };

        // Indices 13 to 19 cover 《隐私政策》 after the character 和 at index 12.
        spannableString.setSpan(clickableSpan2, 13, 19, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan foregroundColorSpan2 = new ForegroundColorSpan(Color.BLACK);
        spannableString.setSpan(foregroundColorSpan2, 13, 19, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableString;
    }

    // 保存状态后，通过反射通知FragmentManager状态未保存
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        invokeFragmentManagerNoteStateNotSaved();
    }

    private Method noteStateNotSavedMethod;
    private Object fragmentMgr;
    private String[] activityClassName = {"Activity", "FragmentActivity"};
    private void invokeFragmentManagerNoteStateNotSaved() {
        // The reflective call is skipped below API 11.
        if (Build.VERSION.SDK_INT < 11) {
            return;
        }

        try {
            // Once the field value and method are cached, later saves just invoke the method.
            if (noteStateNotSavedMethod != null && fragmentMgr != null) {
                noteStateNotSavedMethod.invoke(fragmentMgr);
                return ;
            }

            // Walks up the class chain until a superclass named Activity or FragmentActivity. The
            // field is read from that class.
            Class cls = getClass();
            do {
                cls = cls.getSuperclass();
            } while (!(activityClassName[0].equals(cls.getSimpleName()) || activityClassName[1].equals(cls.getSimpleName())));

            Field fragmentMgrField = prepareField(cls, "mFragments");
            if (fragmentMgrField != null) {

                fragmentMgr = fragmentMgrField.get(this);
                noteStateNotSavedMethod = getDeclaredMethod(fragmentMgr, "noteStateNotSaved");
                if (noteStateNotSavedMethod != null) {
                    noteStateNotSavedMethod.invoke(fragmentMgr);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * A null class is reported as NoSuchFieldException; setAccessible allows reading a private
     * field.
     */
    private Field prepareField(Class<?> c, String fieldName) throws NoSuchFieldException {
        if (c == null) {
            throw new NoSuchFieldException();
        }

        Field f = c.getDeclaredField(fieldName);
        f.setAccessible(true);
        return f;
    }

    private Method getDeclaredMethod(Object object, String methodName, Class<?>... parameterTypes) {
        // Searches each class up to, but not including, Object, so inherited declared methods are
        // found; returns null when no class has a match.
        for (Class<?> clazz = object.getClass(); clazz != Object.class; clazz = clazz.getSuperclass()) {
            try {
                return clazz.getDeclaredMethod(methodName, parameterTypes);
            } catch (Exception e) {
                //找不到时继续在父类中查找
            }
        }

        return null;
    }

}
