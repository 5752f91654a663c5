/*
 * Search result for a page-based book. It links to a page index, takes its text from the highlight
 * group's name, and keeps the group's rects for drawing over the page. The rects are parcelled
 * after the base fields.
 */
package com.ralralio.common.viewer.search;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.ralralio.common.document.PageLocation;
import com.ralralio.pdfengine.HighlightGroup;

public class IBKTextSearchResult extends SearchResult {
    public static final Parcelable.Creator CREATOR = new IBKTextSearchResultCreator();
    public RectF[] rects;

    protected IBKTextSearchResult() {
    }

    public IBKTextSearchResult(int pageIndex, HighlightGroup group) {
        this.link = new PageLocation(pageIndex);
        this.text = group.name;
        this.rects = group.rects;
    }

    private IBKTextSearchResult(Parcel parcel) {
        super(parcel);
        this.rects = parcel.createTypedArray(RectF.CREATOR);
    }

    /**
     * Lets the creator in this package reach the private parcel constructor.
     */
    IBKTextSearchResult(Parcel parcel, byte unused) {
        this(parcel);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeTypedArray(this.rects, flags);
    }
}
