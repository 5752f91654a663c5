/*
 * Parcelable creator that rebuilds IBKTextSearchResult objects from a Parcel through the
 * constructor that takes a byte, and allocates typed arrays of them.
 */
package com.ralralio.common.viewer.search;

import android.os.Parcel;
import android.os.Parcelable;

final class IBKTextSearchResultCreator implements Parcelable.Creator {
	@Override
	public final Object[] newArray(int size) {
		return new IBKTextSearchResult[size];
	}

	@Override
	public final Object createFromParcel(Parcel in) {
		return new IBKTextSearchResult(in, (byte) 0);
	}
}
