/*
 * Holds one option or answer area of a topic: its content items, explanation items, the user's
 * answer, the stored result and the analysis comments attached to it. Analysis comments sit in
 * listAnalyse, and mapAnalyseIndex maps each comment's nID to its 1-based position. The map is
 * filled only by PutTopicAnalyseData and read by GetTopicAnalyseData. CheckUserAnswer grades
 * strUserAnswer against strResult according to nType. The object is Parcelable, and its Parcel
 * constructor mirrors writeToParcel field by field.
 */
package com.example.seh.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TopicOptData implements Parcelable {

    /**
     * Progress codes held by nExplainStatus and nAnalyseStatus; both fields start at
     * EXPLAINSTATUS_NOT_REQUEST.
     */
    public static final int EXPLAINSTATUS_NOT_REQUEST = 1;
    public static final int EXPLAINSTATUS_REQUESTING = 2;
    public static final int EXPLAINSTATUS_RESPOND = 3;
    public static final int EXPLAINSTATUS_FAIL = 4;

    /**
     * Values for nType. With TYPE_EDIT, CheckUserAnswer gives USERANSWER_UNKNOWN instead of
     * comparing text.
     */
    public static final int TYPE_IDLE = 0;
    public static final int TYPE_SELECT = 1;
    public static final int TYPE_EDIT = 2;
    public static final int TYPE_SELECT_MULTITEM = 3;

    /**
     * Results of CheckUserAnswer, which never returns USERANSWER_INVALID.
     */
    public static final int USERANSWER_INVALID = 0;
    public static final int USERANSWER_WRONG = 1;
    public static final int USERANSWER_CORRECT = 2;
    public static final int USERANSWER_NOT = 3;
    public static final int USERANSWER_UNKNOWN = 4;
    /**
     * Option letters by index, the reverse of GetTopicOptIndex for 0 to 3: optStr[2] is "C". As a
     * static array it is not written to the Parcel.
     */
    public static final String[] optStr = {"A","B","C","D"};
    public boolean bSubmitPracticeUserAnswer;
    public List<TopicAnalyseData> listAnalyse;
    public Map<Integer,Integer> mapAnalyseIndex;
    public List<TopicItem> listItem;
    public List<TopicItem> listExplain;
    public String strUserAnswer;
    public int nType;
    public String strResult;
    public boolean bResultImage;
    public boolean bShowExplain;
    public boolean bHaveUserAnswer;
    public int nExplainStatus;
    public int nAnalyseStatus;
    public int nQuestionID;
    public int nID;
    public int nExplainVersion;
    public int nAnalyseVersion;
    public int nExplainVersionDB;
    public boolean bNotExplainDB;
    public int nQuestionIndex;
    public boolean bLoadTopic;

    public TopicOptData()
    {
        listExplain = new LinkedList<>();
        listAnalyse = new LinkedList<>();
        mapAnalyseIndex = new HashMap<>();
        listItem = new LinkedList<>();
        strUserAnswer = null;
        nType = TYPE_IDLE;
        strResult = null;
        bResultImage = false;
        bShowExplain = false;
        bHaveUserAnswer = false;
        nExplainStatus = EXPLAINSTATUS_NOT_REQUEST;
        nAnalyseStatus = EXPLAINSTATUS_NOT_REQUEST;
        nQuestionID = nID = 0;
        nExplainVersion = nAnalyseVersion = 0;
        // Unlike the other version fields, which start at 0, this one starts at -1.
        nExplainVersionDB = -1;
        bNotExplainDB = false;
        // The only flag that starts true.
        bSubmitPracticeUserAnswer = true;
        nQuestionIndex = 0;
        bLoadTopic = false;
    }

    /**
     * Must read in the same order writeToParcel writes. The lists and the map are rebuilt with
     * TopicItem's class loader, which also serves the TopicAnalyseData elements of listAnalyse.
     */
    protected TopicOptData(Parcel in) {
        listExplain = in.readArrayList(TopicItem.class.getClassLoader());
        listAnalyse = in.readArrayList(TopicItem.class.getClassLoader());
        mapAnalyseIndex = in.readHashMap(TopicItem.class.getClassLoader());
        listItem = in.readArrayList(TopicItem.class.getClassLoader());
        strUserAnswer = in.readString();
        strResult = in.readString();
        bResultImage = in.readByte() == 1;
        bShowExplain = in.readByte() == 1;
        bHaveUserAnswer = in.readByte() == 1;
        nExplainStatus = in.readInt();
        nAnalyseStatus = in.readInt();
        nQuestionID = in.readInt();
        nType = in.readInt();
        nID = in.readInt();
        nExplainVersion = in.readInt();
        nAnalyseVersion = in.readInt();
        nExplainVersionDB = in.readInt();
        bNotExplainDB = in.readByte() == 1;
        bSubmitPracticeUserAnswer = in.readByte() == 1;
        nQuestionIndex = in.readInt();
        bLoadTopic = in.readByte() == 1;
    }

    public static final Creator<TopicOptData> CREATOR = new Creator<TopicOptData>() {
        @Override
        public TopicOptData createFromParcel(Parcel in) {
            return new TopicOptData(in);
        }

        @Override
        public TopicOptData[] newArray(int size) {
            return new TopicOptData[size];
        }
    };

    /**
     * Checks in a fixed order: no answer, then edit type, then exact match. With strResult "B",
     * the answer "B" gives USERANSWER_CORRECT and "b" gives USERANSWER_WRONG, because equals is
     * case-sensitive. A null strResult gives USERANSWER_WRONG for any non-empty answer.
     */
    public int CheckUserAnswer()
    {
        if (strUserAnswer == null || strUserAnswer.isEmpty())
            return USERANSWER_NOT;

        // Edit-type answers are never compared, even when they equal strResult.
        if (nType == TYPE_EDIT)
            return USERANSWER_UNKNOWN;

        if (strResult != null && strResult.equals(strUserAnswer))
            return USERANSWER_CORRECT;

        return USERANSWER_WRONG;
    }

    /**
     * Maps an option letter to its 0-based index, so "C" gives 2. Only the first character is
     * used. Null or an empty string gives -1, and a character outside A–D gives a value outside
     * 0–3.
     */
    public int GetTopicOptIndex(String strOpt)
    {
        if (strOpt == null || strOpt.isEmpty())
            return -1;

        char ch = strOpt.charAt(0);
        return ch - 'A';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must match the Parcel constructor. The order is lists and map, the two strings, three
        // flag bytes, five ints, the DB version int, two flags, the index int and a last flag.
        dest.writeList(listExplain);
        dest.writeList(listAnalyse);
        dest.writeMap(mapAnalyseIndex);
        dest.writeList(listItem);
        dest.writeString(strUserAnswer);
        dest.writeString(strResult);
        dest.writeByte((byte) (bResultImage ? 1 : 0));
        dest.writeByte((byte) (bShowExplain ? 1 : 0));
        dest.writeByte((byte) (bHaveUserAnswer ? 1 : 0));
        dest.writeInt(nExplainStatus);
        dest.writeInt(nAnalyseStatus);
        dest.writeInt(nQuestionID);
        dest.writeInt(nType);
        dest.writeInt(nID);
        dest.writeInt(nExplainVersion);
        dest.writeInt(nAnalyseVersion);
        dest.writeInt(nExplainVersionDB);
        dest.writeByte((byte) (bNotExplainDB ? 1 : 0));
        dest.writeByte((byte) (bSubmitPracticeUserAnswer ? 1 : 0));
        dest.writeInt(nQuestionIndex);
        dest.writeByte((byte) (bLoadTopic ? 1 : 0));
    }

    /**
     * Appends by passing -1 to the two-argument form.
     */
    public boolean PutTopicAnalyseData(TopicAnalyseData data)
    {
        return PutTopicAnalyseData(data,-1);
    }

    /**
     * A null item is rejected. An nIndex of 0 or more inserts there; below 0 appends at the end.
     */
    public boolean PutTopicAnalyseData(TopicAnalyseData data,int nIndex)
    {
        if (data == null)
            return false;

        if (nIndex >= 0)
        {
            // An nIndex larger than the list size makes List.add throw IndexOutOfBoundsException.
            listAnalyse.add(nIndex,data);
        }
        else
        {
            if (!listAnalyse.add(data))
                return false;
        }

        // The map stores 1-based slots: the new item's and those of the items that it moved on.
        // For example, the first append stores 1. A repeated nID replaces the earlier mapping.
        for (int i = nIndex >= 0 ? nIndex : listAnalyse.size() - 1; i < listAnalyse.size(); i++)
            mapAnalyseIndex.put(listAnalyse.get(i).nID,i + 1);

        return true;
    }

    /**
     * Returns null for an nID never put through PutTopicAnalyseData.
     */
    public TopicAnalyseData GetTopicAnalyseData(int nID)
    {
        if (!mapAnalyseIndex.containsKey(nID))
            return null;

        // the map stores 1-based positions in listAnalyse
        Integer nIndex = mapAnalyseIndex.get(nID);
        if (nIndex.intValue() <= 0)
            return null;

        return listAnalyse.get(nIndex.intValue() - 1);
    }
}
