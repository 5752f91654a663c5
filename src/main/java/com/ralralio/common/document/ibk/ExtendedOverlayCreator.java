package com.ralralio.common.document.ibk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds extended overlays from a Parcel and sizes arrays of them.
 */
final class ExtendedOverlayCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel source) {
		return new IBKHotspot$ExtendedOverlay(source);
	}

	@Override
	public final Object[] newArray(int size) {
		return new IBKHotspot$ExtendedOverlay[size];
	}
}
