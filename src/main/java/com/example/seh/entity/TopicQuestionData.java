/*
 * Carries one exam question, with its content items, collected and locked flags, ID, exam title
 * and topic count, as a Parcelable. The Parcel constructor reads the fields in the order
 * writeToParcel writes them.
 */
package com.example.seh.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedList;
import java.util.List;

public class TopicQuestionData implements Parcelable {

    public List<TopicItem> listItem;
    public boolean bCollect; //是否已收藏
    public boolean bLock;    //是否已解锁
    public int nID;
    public String strExamName;  // 试卷标题
    /**
     * Also set to 0 by the default constructor; the Parcel constructor replaces it with the
     * written value.
     */
    public int nTopicCount = 0;

    public TopicQuestionData() {
        listItem = new LinkedList<>();
        bCollect = false;
        bLock = false;
        nID = 0;
        strExamName = null;
        nTopicCount = 0;
    }

    protected TopicQuestionData(Parcel in) {
        listItem = in.readArrayList(TopicItem.class.getClassLoader());
        // Any nonzero byte reads as true, and writeToParcel writes only 0 or 1.
        bCollect = in.readByte() != 0;
        bLock = in.readByte() != 0;
        nID = in.readInt();
        strExamName = in.readString();
        nTopicCount = in.readInt();
    }

    public static final Creator<TopicQuestionData> CREATOR = new Creator<TopicQuestionData>() {
        @Override
        public TopicQuestionData createFromParcel(Parcel in) {
            return new TopicQuestionData(in);
        }

        @Override
        public TopicQuestionData[] newArray(int size) {
            return new TopicQuestionData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The nested TopicItem list goes first, matching the order the constructor reads.
        dest.writeList(listItem);
        dest.writeByte((byte) (bCollect ? 1 : 0));
        dest.writeByte((byte) (bLock ? 1 : 0));
        dest.writeInt(nID);
        dest.writeString(strExamName);
        dest.writeInt(nTopicCount);
    }
}
