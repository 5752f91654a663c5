/*
 * Rebuilds hotspots from a parcel by constructing an IBKHotspot each time, so it can only read
 * parcels that IBKHotspot wrote.
 */
package com.ralralio.common.document.ibk;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralralio.common.document.Hotspot;

final class HotspotCreator implements Parcelable.Creator<Hotspot> {
	@Override
	public final Hotspot createFromParcel(Parcel source) {
		return new IBKHotspot(source);
	}

	@Override
	public final Hotspot[] newArray(int size) {
		return new IBKHotspot[size];
	}
}
