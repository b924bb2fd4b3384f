/*
 * Callbacks through which topic pages report loading results and ask their host to change page or
 * show dialogs.
 */
package com.example.seh;

import com.example.seh.entity.TopicAnalyseData;

/**
 * 返回页面回调接口函数
 */
public interface TopicCallback {
    /**
     * nError carries the loading result code for the answer sheet.
     */
    void GetExamAnswerSheetFinish(int nError);

    void GetTopicFinish(int nError);
    void GetTopicing();

    //直接跳转到某一页
    void GotoPage(int nPosition);

    //翻到下一页
    void NextPage(int nIndex);

    void OpenVIPNotify();

    /**
     * Two overloads: one takes the analysis data directly, the other only its id.
     */
    boolean ShowAnalyseDetailed(int nPosition, int nTopicOptID,
                                TopicAnalyseData data);
    boolean ShowAnalyseDetailed(int nPosition, int nTopicOptID, int nAnalyseID);

    void ShowBannerAdNotify();
}
