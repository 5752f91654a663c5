package com.ralralio.common.document.ibk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds media player attributes from a Parcel and sizes arrays of them.
 */
final class MediaPlayerAttributesCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel source) {
		return new IBKHotspot$MediaPlayerAttributes(source);
	}

	@Override
	public final Object[] newArray(int size) {
		return new IBKHotspot$MediaPlayerAttributes[size];
	}
}
