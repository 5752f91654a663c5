/*
 * Parcelable creator that rebuilds plain SearchResult objects through the protected parcel
 * constructor and makes SearchResult arrays.
 */
package com.ralralio.common.viewer.search;

import android.os.Parcel;
import android.os.Parcelable;

final class SearchResultCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new SearchResult(parcel);
    }

    @Override
    public final Object[] newArray(int size) {
        return new SearchResult[size];
    }
}
