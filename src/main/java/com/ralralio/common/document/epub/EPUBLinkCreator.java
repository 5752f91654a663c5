package com.ralralio.common.document.epub;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds EPUBLink objects from a Parcel and sizes arrays of them.
 */
final class EPUBLinkCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new EPUBLink(parcel);
    }

    @Override
    public final Object[] newArray(int n) {
        return new EPUBLink[n];
    }
}
