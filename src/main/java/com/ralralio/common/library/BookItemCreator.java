/*
 * Parcelable.Creator that rebuilds a BookItem through its Parcel constructor and makes BookItem
 * arrays of the requested length.
 */
package com.ralralio.common.library;

import android.os.Parcel;
import android.os.Parcelable;

final class BookItemCreator
    implements Parcelable.Creator
{

    BookItemCreator()
    {
    }

    @Override
    public final Object createFromParcel(Parcel parcel)
    {
        return new BookItem(parcel);
    }

    @Override
    public final Object[] newArray(int i)
    {
        return new BookItem[i];
    }
}
