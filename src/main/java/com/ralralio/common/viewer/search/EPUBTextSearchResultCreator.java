/*
 * Parcelable creator that rebuilds EPUBTextSearchResult objects through their package constructor
 * and makes typed arrays of them.
 */
package com.ralralio.common.viewer.search;

import android.os.Parcel;
import android.os.Parcelable;

final class EPUBTextSearchResultCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new EPUBTextSearchResult(parcel, (byte) 0);
    }

    @Override
    public final Object[] newArray(int size) {
        return new EPUBTextSearchResult[size];
    }
}
