/*
 * Parcelable.Creator that rebuilds a BookItemFull through its Parcel constructor and makes
 * BookItemFull arrays of the requested length, for unparceling.
 */
package com.ralralio.common.library;

import android.os.Parcel;
import android.os.Parcelable;

final class BookItemFullCreator
    implements Parcelable.Creator
{

    BookItemFullCreator()
    {
    }

    @Override
    public final Object createFromParcel(Parcel parcel)
    {
        return new BookItemFull(parcel);
    }

    @Override
    public final Object[] newArray(int i)
    {
        return new BookItemFull[i];
    }
}
