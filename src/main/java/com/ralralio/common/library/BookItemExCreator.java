/*
 * Parcelable.Creator that rebuilds a BookItemEx through its Parcel constructor and makes
 * BookItemEx arrays of the requested length.
 */
package com.ralralio.common.library;

import android.os.Parcel;
import android.os.Parcelable;

final class BookItemExCreator
    implements Parcelable.Creator
{

    BookItemExCreator()
    {
    }

    @Override
    public final Object createFromParcel(Parcel parcel)
    {
        return new BookItemEx(parcel);
    }

    @Override
    public final Object[] newArray(int i)
    {
        return new BookItemEx[i];
    }
}
