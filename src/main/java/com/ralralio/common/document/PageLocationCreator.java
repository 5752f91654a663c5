/*
 * Parcelable creator that rebuilds PageLocation objects from a Parcel and allocates typed
 * PageLocation arrays.
 */
package com.ralralio.common.document;

import android.os.Parcel;
import android.os.Parcelable;

final class PageLocationCreator implements Parcelable.Creator {
	public final Object createFromParcel(Parcel parcel) {
		return new PageLocation(parcel);
	}

	public final Object[] newArray(int n) {
		return new PageLocation[n];
	}
}
