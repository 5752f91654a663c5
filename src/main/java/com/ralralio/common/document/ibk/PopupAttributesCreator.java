package com.ralralio.common.document.ibk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds popup attributes from a Parcel and sizes arrays of them.
 */
final class PopupAttributesCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel source) {
		return new IBKHotspot$PopupAttributes(source);
	}

	@Override
	public final Object[] newArray(int size) {
		return new IBKHotspot$PopupAttributes[size];
	}
}
