/*
 * Holds one analysis comment with its nested replies and carries it between Android components as
 * a Parcelable. Replies sit in listReply in display order, and mapReplyIndex maps each reply's nID
 * to its 1-based position. Replies therefore have to be added through PutTopicAnalyseData for
 * GetTopicAnalyseData and IsAnalyseIDExist to find them. The Parcel constructor reads the fields
 * in exactly the order writeToParcel writes them. Nested replies travel inside the written list as
 * further TopicAnalyseData objects.
 */
package com.example.seh.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TopicAnalyseData implements Parcelable {

    public final static int STATUS_LOAD_LIST = 1;   // 准备加载评论列表
    public final static int STATUS_LOAD_LISTING = 2; // 正在加载评论列表
    public final static int STATUS_LIST_FAIL = 3;    // 评论列表加载失败
    public final static int STATUS_LIST_SUCCESS = 4; // 评论列表加载成功
    public final static int STATUS_LIST_IDLE = 5;    //空闲状态
    public final static int STATUS_LOAD_CONTENT = 6;    // 准备评论内容
    public final static int STATUS_LOAD_CONTENTING = 7; // 正在加载评论内容
    public final static int STATUS_CONTENT_FAIL = 8;    //评论内容加载失败
    public final static int STATUS_CONTENT_SUCCESS = 9; //评论内容加载成功
    public final static int STATUS_LOAD_FINISH = 10;    // 加载完成

    public int nLaudCount;
    public int nReplyCount;
    public int nID;
    public boolean bLaud;
    public int nVersion;
    /**
     * Kept in step with mapReplyIndex by PutTopicAnalyseData; a reply added to the list directly
     * cannot be found by nID.
     */
    public List<TopicAnalyseData> listReply;
    /**
     * Maps a reply's nID to its 1-based position in listReply. A stored value of 0 or less makes
     * GetTopicAnalyseData return null.
     */
    public Map<Integer,Integer> mapReplyIndex;
    public String strNickName;
    public String strNickNameReply;
    public String strPortrait;
    public String strContent;

    /**
     * Starts with an empty list and map, so replies can be put at once; the strings stay null
     * until set.
     */
    public TopicAnalyseData()
    {
        nLaudCount = 0;
        nReplyCount = 0;
        nID = 0;
        bLaud = false;
        nVersion = 0;
        listReply = new LinkedList<>();
        mapReplyIndex = new HashMap<>();
        strNickName = null;
        strNickNameReply = null;
        strPortrait = null;
        strContent = null;
    }

    /**
     * Must read in the same order writeToParcel writes, or every later field gets the wrong value.
     * Nested replies are rebuilt with this class's loader.
     */
    protected TopicAnalyseData(Parcel in) {
        listReply = in.readArrayList(TopicAnalyseData.class.getClassLoader());
        mapReplyIndex = in.readHashMap(TopicAnalyseData.class.getClassLoader());
        strNickName = in.readString();
        strNickNameReply = in.readString();
        strPortrait = in.readString();
        strContent = in.readString();
        nLaudCount = in.readInt();
        nReplyCount = in.readInt();
        nID = in.readInt();
        // The flag travels as a byte, 1 for true.
        bLaud = in.readByte() == 1;
        nVersion = in.readInt();
    }

    public static final Creator<TopicAnalyseData> CREATOR = new Creator<TopicAnalyseData>() {
        @Override
        public TopicAnalyseData createFromParcel(Parcel in) {
            return new TopicAnalyseData(in);
        }

        @Override
        public TopicAnalyseData[] newArray(int size) {
            return new TopicAnalyseData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Lists and the map go first, then the strings, the ints and the flag byte; the Parcel
        // constructor depends on this order.
        dest.writeList(listReply);
        dest.writeMap(mapReplyIndex);
        dest.writeString(strNickName);
        dest.writeString(strNickNameReply);
        dest.writeString(strPortrait);
        dest.writeString(strContent);
        dest.writeInt(nLaudCount);
        dest.writeInt(nReplyCount);
        dest.writeInt(nID);
        dest.writeByte((byte) (bLaud ? 1 : 0));
        dest.writeInt(nVersion);
    }

    /**
     * Appends by passing -1 to the two-argument form.
     */
    public boolean PutTopicAnalyseData(TopicAnalyseData data)
    {
        return PutTopicAnalyseData(data,-1);
    }

    /**
     * A null reply is rejected with false. An nIndex of 0 or more inserts there; below 0 appends.
     */
    public boolean PutTopicAnalyseData(TopicAnalyseData data,int nIndex)
    {
        if (data == null)
            return false;

        if (nIndex >= 0)
        {
            // An nIndex larger than the list size makes List.add throw IndexOutOfBoundsException.
            listReply.add(nIndex,data);
        }
        else
        {
            if (!listReply.add(data))
                return false;
        }

        // The map stores 1-based positions: the new reply's and those of the replies that it moved
        // on. An appended third reply stores 3. A repeated nID replaces the earlier mapping.
        for (int i = nIndex >= 0 ? nIndex : listReply.size() - 1; i < listReply.size(); i++)
            mapReplyIndex.put(listReply.get(i).nID,i + 1);

        return true;
    }

    /**
     * Looks the reply up through the position map and returns null for an nID never put.
     */
    public TopicAnalyseData GetTopicAnalyseData(int nID)
    {
        if (!mapReplyIndex.containsKey(nID))
            return null;

        // the map stores 1-based positions in listReply
        Integer nIndex = mapReplyIndex.get(nID);
        if (nIndex.intValue() <= 0)
            return null;

        // Turns the stored 1-based position back into a list index.
        return listReply.get(nIndex.intValue() - 1);
    }

    /**
     * Checks only the map, so it sees just replies added through PutTopicAnalyseData.
     */
    public boolean IsAnalyseIDExist(int nID)
    {
        return mapReplyIndex.containsKey(nID);
    }
}
