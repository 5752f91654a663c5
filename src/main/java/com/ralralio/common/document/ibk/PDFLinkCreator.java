package com.ralralio.common.document.ibk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds PDF links from a Parcel and sizes arrays of them.
 */
final class PDFLinkCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel source) {
		return new PDFLink(source);
	}

	@Override
	public final Object[] newArray(int size) {
		return new PDFLink[size];
	}
}
