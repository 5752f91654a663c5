/*
 * Parcelable creator that rebuilds TextAnnotSearchResult objects through their package constructor
 * that takes a byte tag, and makes typed arrays.
 */
package com.ralralio.common.viewer.search;

import android.os.Parcel;
import android.os.Parcelable;

final class TextAnnotSearchResultCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new TextAnnotSearchResult(parcel, (byte) 0);
    }

    @Override
    public final Object[] newArray(int size) {
        return new TextAnnotSearchResult[size];
    }
}
