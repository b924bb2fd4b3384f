/*
 * Defines the schema names for the app's SQLite tables. Each nested final class holds one table's
 * name in table_name and its column names as string constants, and inherits _ID and _COUNT from
 * Android's BaseColumns. Any SQL or ContentValues built from these strings depends on them
 * matching the existing database, so changing a value makes code look for a table or column that
 * stored data does not have.
 */
package com.example.seh.sqlite;

import android.provider.BaseColumns;

public class SEHDataBase {

	/**
	 * Private so the outer holder cannot be instantiated; only its nested constant classes are
	 * used.
	 */
	private SEHDataBase() {

	}

	/**
	 * 练习进度
	 * 
	 */
	public static final class PracticeProgress implements BaseColumns {

		/**
		 * Each nested class has a private constructor for the same reason: it is a namespace for
		 * constants, never an object.
		 */
		private PracticeProgress() {

		}

		/**
		 * One row per practice session, identified by the inherited _ID, which
		 * PracticeProgressDetailed.progress_id points back to.
		 */
		public static final String table_name = "PracticeProgress";

		public static final String model = "model"; // 模式

		public static final String chapter = "chapter"; // 章节

		public static final String subject_type = "subject_type";

		public static final String topic_type = "topic_type"; // 题型

		public static final String version = "version"; // 版本

		public static final String sync = "sync"; // 同步标记

		public static final String sequence = "sequence"; // 顺序
	}

	/**
	 * 练习答题详细(包括所有答题历史记录：正确和错误)
	 * 
	 */
	public static final class PracticeProgressDetailed implements BaseColumns {

		private PracticeProgressDetailed() {

		}

		public static final String table_name = "PracticeProgressDetailed";

		/**
		 * Stores the _ID of a PracticeProgress row, so every answer record belongs to exactly one
		 * practice session.
		 */
		public static final String progress_id = "progress_id"; // PracticeProgress中的ID

		public static final String topic_opt_id = "topic_opt_id"; // 题目编号

		/**
		 * The constant's name differs from its value: the column is actually called topic_type,
		 * the same string PracticeProgress uses for its own topic_type column.
		 */
		public static final String topic_opt_type = "topic_type";	//题目类型
		
		/**
		 * Per-answer order within the session, separate from the sequence column of
		 * PracticeProgress itself.
		 */
		public static final String sequence = "sequence"; // 练习顺序

		public static final String user_answer = "user_answer"; // 用户答案

		public static final String refer_result = "refer_result"; // 参考结果

		/**
		 * refer_result and result sit side by side, so a row keeps both the expected outcome and
		 * what the user actually got.
		 */
		public static final String result = "result"; // 结果

		public static final String answer_time = "answer_time"; // 答题时间

		public static final String sync = "sync"; // 是否与服务器同步
	}

	/**
	 * 清除错题信息
	 * 
	 */
	public static final class ClearErrorTopic implements BaseColumns {

		private ClearErrorTopic() {

		}

		/**
		 * Holds only one data column beyond the inherited _ID, so each row records just which
		 * topic option was cleared.
		 */
		public static final String table_name = "ClearErrorTopic";

		public static final String topic_opt_id = "topic_opt_id"; // 题目选项编号

	}

	/**
	 * 题目解析版本
	 * 
	 */
	public static final class ExplainVersion implements BaseColumns {

		private ExplainVersion() {

		}

		/**
		 * Keyed by topic_opt_id, with version and an attribute code that says which kind of
		 * explanation content exists.
		 */
		public static final String table_name = "ExplainVersion";

		public static final String topic_opt_id = "topic_opt_id"; // 题目选项编号

		public static final String version = "version"; // 版本

		public static final String attribute = "attribute"; // 是否有参考答案(0)、参考答案-文字(1)、参考答案-图片、解析-文字(2)、解析-图片、课程讲解(3)

	}

	/**
	 * 考试信息
	 * 
	 */
	public static final class ExamInfo implements BaseColumns {

		private ExamInfo() {

		}

		/**
		 * Column strings mirror ExamInfoDefine's fields one for one, and the inherited _ID plays
		 * the role of nID.
		 */
		public static final String table_name = "ExamInfo";

		public static final String model = "model";

		public static final String attribute = "attribute";

		public static final String subjecttype = "subjecttype";

		public static final String param1 = "param1";

		public static final String param2 = "param2";

		public static final String usedtime = "usedtime";

		public static final String autoclearerrortopic = "autoclearerrortopic";

		public static final String curposition = "curposition";

		public static final String topictime = "topictime";

		public static final String submittest = "submittest";

		public static final String textenable = "textenable";

		public static final String useranswerinfo = "useranswerinfo";

		public static final String status = "status";

		public static final String update_time = "update_time";
	}

	/**
	 * 解析回复
	 * 
	 */
	public static final class TopicAnalyseReply implements BaseColumns {

		private TopicAnalyseReply() {

		}

		public static final String table_name = "TopicAnalyseReply";

		/**
		 * Refers to a TopicAnalyse row, so each reply belongs to one analysis entry rather than
		 * directly to a topic.
		 */
		public static final String table_analyse_id = "table_analyse_id"; // 解析表编号

		public static final String nickname = "nickname"; // 昵称

		public static final String portrait = "portrait"; // 头像

		public static final String content = "content"; // 内容

		/**
		 * laud and laud_count are separate columns, the same pair TopicAnalyse has, kept apart
		 * from the total in laud_count.
		 */
		public static final String laud = "laud"; // 点赞

		public static final String laud_count = "laud_count"; // 赞次数

		public static final String nickname_reply = "nickname_reply"; // 回复昵称

	}

	/**
	 * 解析版本
	 * 
	 */
	public static final class TopicAnalyseVersion implements BaseColumns {

		private TopicAnalyseVersion() {

		}

		/**
		 * Uses the same topic_opt_id and version pair as ExplainVersion but in its own table, so
		 * the two versions are tracked independently.
		 */
		public static final String table_name = "TopicAnalyseVersion";

		public static final String topic_opt_id = "topic_opt_id"; // 题目选项编号

		public static final String version = "version"; // 版本
	}

	/**
	 * 解析
	 * 
	 */
	public static final class TopicAnalyse implements BaseColumns {

		private TopicAnalyse() {

		}

		/**
		 * Analysis entries carry author fields (nickname, portrait) plus counters; replies live in
		 * TopicAnalyseReply and are linked back by table_analyse_id.
		 */
		public static final String table_name = "TopicAnalyse";

		public static final String topic_opt_id = "topic_opt_id"; // 题目选项编号

		public static final String version = "version"; // 版本

		public static final String nickname = "nickname"; // 昵称

		public static final String portrait = "portrait"; // 头像

		public static final String content = "content"; // 内容

		public static final String laud = "laud"; // 赞
		
		public static final String laud_count = "laud_count"; // 赞次数

		public static final String reply_count = "reply_count"; // 回复次数
	}
}
