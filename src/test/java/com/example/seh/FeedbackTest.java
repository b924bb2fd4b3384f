package com.example.seh;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import sehserver.Store;

/** Feedback (43) of each type: 0 general, 1 topic correction, 2 unlock request, 3 app fault report. */
public class FeedbackTest extends AppTestBase {

    /**
     * Returns only once the form is finishing. The index reads of the filed list that follow each
     * submit rely on this wait.
     */
    private static void submit(FeedbackActivity f, String mail, String content) {
        ((TextView) f.findViewById(R.id.feedback_mailbox)).setText(mail);
        ((TextView) f.findViewById(R.id.feedback_content)).setText(content);
        f.findViewById(R.id.feedback_submit).performClick();
        waitFor("the feedback to be filed", f::isFinishing);
    }

    /** On the login screen's "account disabled" hint, "申请解锁" opens the unlock request form. */
    private static FeedbackActivity unlockForm(LoginActivity login) {
        // The hint text is awaited first so that getLatestDialog returns the disabled-account hint
        // and not an earlier dialog.
        waitFor("the disabled hint", () -> screen(login).contains("禁用"));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        FeedbackActivity f = follow(login, FeedbackActivity.class);
        assertTrue(screen(f).contains("申请解码"));
        return f;
    }

    @Test
    public void feedbackOfEachTypeIsFiled() {
        // Feedback is appended in the order sent, so every step below reads a fixed index: 0 and 1
        // are the unlock requests, 2 is general, 3 is the correction and 4 is the fault report. A
        // step that files nothing shifts all the later reads.
        List<String> filed = server.getStore().feedbacks;

        // 2: disabled accounts ask to be unlocked from the login screen (before login), by phone and by QQ
        LoginActivity login = typeLogin(startApp(), "13800000004", "123456");
        submit(unlockForm(login), "lock@example.com", "请解锁");
        assertTrue(filed.get(0), filed.get(0).contains("ThirdPartyLogin=\"false\" UserName=\"13800000004\"")
                && filed.get(0).contains("content=\"APP异常={reason: 该帐号被系统暂时锁定，申请解锁！ opt: 请解锁}\""));
        // This is a second disabled account with no phone that signs in by QQ. Its unlock request
        // reports the open id as the user name and marks the login as third-party.
        Store.User qq = server.getStore().newUser(1);
        qq.phone = null;
        qq.platform = "QQ";
        qq.openId = "QQ-user";
        qq.disabled = true;
        // The same login screen is reused, so unlockForm follows that screen's next started
        // activity.
        login.findViewById(R.id.thirdparty_qq).performClick();
        submit(unlockForm(login), "qq@example.com", "请解锁QQ");
        assertTrue(filed.get(1), filed.get(1).contains("ThirdPartyLogin=\"true\" UserName=\"QQ-user\""));

        // 0: general feedback from the personal page
        typeLogin(login, "13800000002", "123456");
        waitFor("the main screen", login::isFinishing);
        MainActivity main = follow(login, MainActivity.class);
        PersonalTest.openPersonal(main);
        PersonalTest.row(main, R.id.feedback);
        FeedbackActivity f0 = follow(main, FeedbackActivity.class);
        submit(f0, "li@example.com", "希望增加夜间模式");
        assertTrue(filed.get(2), filed.get(2).startsWith("13800000002\t") && filed.get(2).contains("content=\"希望增加夜间模式\""));

        // 1: a topic correction from the topic page's menu ("纠错")
        TopicActivity t = PracticeTest.openPractice(main, PracticeTest.SEQUENCE, 0);
        t.findViewById(R.id.btn_title_omit).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.correction).findViewById(R.id.text).performClick();
        FeedbackActivity f1 = follow(t, FeedbackActivity.class);
        f1.findViewById(R.id.topicerror_type_2).findViewById(R.id.option_1).performClick();
        submit(f1, "li@example.com", "答案应为B");
        // The expected topicid is the id of the first option of the first topic, not the topic's
        // own id.
        int opt = server.getStore().topicsOf(1, 1, 0).get(0).opts.get(0).id;
        assertTrue(filed.get(3), filed.get(3).contains("topicid=\"" + opt + "\" errortype=\"3\""));

        // 3: an app fault report, as the topic page opens it when it has no subject; leaving it unsent still reports it
        Intent i3 = new Intent(main, FeedbackActivity.class).putExtra("type", 3).putExtra("abnormalInfo", "nSubjectType: 0");
        FeedbackActivity f3 = Robolectric.buildActivity(FeedbackActivity.class, i3).setup().get();
        f3.findViewById(R.id.btn_title_back).performClick();
        // Backing out still sends the report, so the wait is on the list reaching five entries.
        waitFor("the report", () -> filed.size() == 5);
        assertTrue(filed.get(4), filed.get(4).contains("content=\"APP异常={nSubjectType: 0 opt: 未知操作}\""));
    }
}
