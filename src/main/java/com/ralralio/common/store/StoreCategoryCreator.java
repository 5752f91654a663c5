/*
 * Parcelable creator for StoreCategoryInfo: it rebuilds one instance from a Parcel and makes typed
 * arrays of a given size.
 */
package com.ralralio.common.store;

import android.os.Parcel;
import android.os.Parcelable;

final class StoreCategoryCreator implements Parcelable.Creator
{
    @Override
    public final StoreCategoryInfo createFromParcel(final Parcel parcel) {
        return new StoreCategoryInfo(parcel);
    }

    @Override
    public final StoreCategoryInfo[] newArray(final int size) {
        return new StoreCategoryInfo[size];
    }
}
