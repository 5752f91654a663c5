/*
 * Parcelable creator that rebuilds an ExternalPlayableUrl from a Parcel and allocates typed arrays
 * of them during unparceling.
 */
package com.ralralio.common.media;

import android.os.Parcel;
import android.os.Parcelable;

final class ExternalPlayableUrlCreator implements Parcelable.Creator {

	@Override
	public ExternalPlayableUrl createFromParcel(Parcel source) {
		return new ExternalPlayableUrl(source);
	}

	@Override
	public ExternalPlayableUrl[] newArray(int size) {
		return new ExternalPlayableUrl[size];
	}
}
