/*
 * Search result for a text match in an EPUB chapter. On top of the base fields it carries the
 * chapter path and the start and end locations, which are parcelled in that order after the base
 * fields.
 */
package com.ralralio.common.viewer.search;

import android.os.Parcel;
import android.os.Parcelable;

public class EPUBTextSearchResult extends SearchResult {
    String path;
    public String prefix;
    public String suffix;
    public static final Parcelable.Creator CREATOR = new EPUBTextSearchResultCreator();

    protected EPUBTextSearchResult() {
    }

    private EPUBTextSearchResult(Parcel parcel) {
        super(parcel);
        this.path = parcel.readString();
        this.prefix = parcel.readString();
        this.suffix = parcel.readString();
    }

    /**
     * Lets the creator, which sits in this package, reach the private parcel constructor.
     */
    EPUBTextSearchResult(Parcel parcel, byte unused) {
        this(parcel);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeString(this.path);
        parcel.writeString(this.prefix);
        parcel.writeString(this.suffix);
    }
}
