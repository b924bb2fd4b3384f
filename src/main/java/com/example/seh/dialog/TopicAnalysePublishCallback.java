/*
 * Receives a posted analysis reply with its topic, analysis and reply target.
 */
package com.example.seh.dialog;

public interface TopicAnalysePublishCallback {
	void OnPublistTopicAnalyse(int nTopicOptID, int nAnalyseID, String StrNickNameReply, String strMsg);
}
