package com.ralralio.common.viewer.search;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralralio.common.document.Hyperlink;

/**
 * Base search hit. Subclasses add their fields to the parcel after these.
 */
public class SearchResult implements Parcelable {
    public int resultType;
    public Hyperlink link;
    String text;
    public static final Parcelable.Creator CREATOR = new SearchResultCreator();

    protected SearchResult() {
    }

    /**
     * Must read in writeToParcel order: resultType, text, link. The link is read with Hyperlink's
     * class loader so that its subclasses can be resolved.
     */
    protected SearchResult(Parcel parcel) {
        this.resultType = parcel.readInt();
        this.text = parcel.readString();
        this.link = (Hyperlink) parcel.readParcelable(Hyperlink.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.resultType);
        parcel.writeString(this.text);
        parcel.writeParcelable(this.link, flags);
    }
}
