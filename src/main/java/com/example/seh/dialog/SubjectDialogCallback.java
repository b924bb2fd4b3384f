package com.example.seh.dialog;

/**
 * Receives the subject chosen in SubjectDialog.
 */
public interface SubjectDialogCallback {
	/**
	 * 确定选择科目后调用的回调
	 *
	 * @param subjectid 科目ID
	 * @param subjectname 科目
	 */
	void OnCheckSubject(int subjectid, String subjectname);
}
