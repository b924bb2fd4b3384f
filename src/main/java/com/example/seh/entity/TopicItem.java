/*
 * Describes one piece of topic content, which is text, formatted text or an image, with its font
 * size, style bits and image scale. Child pieces can nest in listSubItem. The object is a
 * Parcelable whose Parcel constructor reads the fields in the order writeToParcel writes them.
 */
package com.example.seh.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedList;
import java.util.List;

public class TopicItem implements Parcelable {

    /**
     * Each style is a separate bit (1, 2, 4), so styles can be combined with OR: bold plus
     * underline gives 5.
     */
    public static final int ATTRIBUTE_NORMAL = 0;
    public static final int ATTRIBUTE_BOLD = 1;
    public static final int ATTRIBUTE_ITALIC = 2;
    public static final int ATTRIBUTE_UNDERLINE = 4;

    public final static int TYPE_TEXT = 1;
    public final static int TYPE_IMAGE = 2;
    public final static int TYPE_TEXT_FORMAT = 3;

    public int nFontAttribute;
    public int nType;
    public int nFontSize;
    public float fImageScaleX;
    public float fImageScaleY;
    public String strData; // text data or image url
    /**
     * Stays null until AddSubItem creates it, so readers must check for null.
     */
    public List<TopicItem> listSubItem;

    public TopicItem() {
        nFontAttribute = ATTRIBUTE_NORMAL;
        nType = TYPE_TEXT;
        nFontSize = 20;
        fImageScaleX = 0.0f;
        fImageScaleY = 0.0f;
        strData = null;
        listSubItem = null;
    }

    protected TopicItem(Parcel in) {
        nType = in.readInt();
        nFontSize = in.readInt();
        nFontAttribute = in.readInt();
        fImageScaleX = in.readFloat();
        fImageScaleY = in.readFloat();
        strData = in.readString();
        // A list that was null when written comes back as null.
        listSubItem = in.readArrayList(TopicItem.class.getClassLoader());
    }

    public static final Creator<TopicItem> CREATOR = new Creator<TopicItem>() {
        @Override
        public TopicItem createFromParcel(Parcel in) {
            return new TopicItem(in);
        }

        @Override
        public TopicItem[] newArray(int size) {
            return new TopicItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Creates the list on first use and then appends. It always returns true, and a null item is
     * appended as given.
     */
    public boolean AddSubItem(TopicItem item)
    {
        if (listSubItem == null)
            listSubItem = new LinkedList<>();

        listSubItem.add(item);

        return true;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(nType);
        dest.writeInt(nFontSize);
        dest.writeInt(nFontAttribute);
        dest.writeFloat(fImageScaleX);
        dest.writeFloat(fImageScaleY);
        dest.writeString(strData);
        dest.writeList(listSubItem);
    }
}
