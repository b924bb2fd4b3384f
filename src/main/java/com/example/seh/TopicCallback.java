package com.example.seh;

import com.example.seh.entity.TopicAnalyseData;

/**
 * 返回页面回调接口函数
 */
public interface TopicCallback {
    void GetExamAnswerSheetFinish(int answerID);

    void GetTopicFinish(int nCurrID);
    void GetTopicing();

    //直接跳转到某一页
    void GotoPage(int topicBase);

    //翻到下一页
    void NextPage(int topicBase);

    void OpenVIPNotify();

    boolean ShowAnalyseDetailed(int checkedIndex, int topicBase,
                                TopicAnalyseData topicAnalyseData);
    boolean ShowAnalyseDetailed(int topicBaseType, int answerID, int timeStamp);

    void ShowBannerAdNotify();
}
