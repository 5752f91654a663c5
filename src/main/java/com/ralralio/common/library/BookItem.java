/*
 * Reads a book's core columns from a database cursor and carries them between components as a
 * Parcel. getColumnNames gives the projection, getColumnIndexes resolves it once per cursor, and
 * fromCursor or readFromCursor then reads each row by position. The Parcel constructor reads the
 * fields back in exactly the order writeToParcel writes them.
 */
package com.ralralio.common.library;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.ralralio.common.document.Document;

import java.io.File;

/**
 * One Book row of the library: the columns needed to show and open a book. Indexes passed to
 * fromCursor come from getColumnIndexes, in the order of getColumnNames.
 */
public class BookItem implements Parcelable
{

    /**
     * Android's Parcelable convention looks up this static CREATOR field to rebuild instances from
     * a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new BookItemCreator();

    public long bookId;
    public String bundleId;
    public File location;
    public Document.Format format;
    public String title;
    public String author;

    public static String[] getColumnNames()
    {
        return new String[] {
            "_id", "BundleID", "Location", "Format", "Title", "Author"
        };
    }

    public static int[] getColumnIndexes(Cursor cursor, String[] columnNames)
    {
        int[] indexes = new int[columnNames.length];
        // getColumnIndexOrThrow throws IllegalArgumentException for a missing column, so a wrong
        // projection fails here rather than while reading rows.
        for (int i = 0; i < columnNames.length; i++)
            indexes[i] = cursor.getColumnIndexOrThrow(columnNames[i]);
        return indexes;
    }

    public static BookItem fromCursor(Cursor cursor, int[] indexes)
    {
        BookItem item = new BookItem();
        item.readFromCursor(cursor, indexes);
        return item;
    }

    /**
     * Package-private, so the public ways to get an item are fromCursor and the Parcel creator.
     */
    BookItem()
    {
    }

    BookItem(Parcel parcel)
    {
        bookId = parcel.readLong();
        bundleId = parcel.readString();
        location = new File(parcel.readString());
        // The int read back is an index into values(), so it relies on the enum order being the
        // same as when format.ordinal() was written.
        format = Document.Format.values()[parcel.readInt()];
        title = parcel.readString();
        author = parcel.readString();
    }

    /**
     * Format is stored as the ordinal of Document.Format.
     */
    final void readFromCursor(Cursor cursor, int[] indexes)
    {
        // Positions 0 to 5 follow getColumnNames, for example indexes[3] is the cursor column of
        // "Format".
        bookId = cursor.getLong(indexes[0]);
        bundleId = cursor.getString(indexes[1]);
        location = new File(cursor.getString(indexes[2]));
        format = Document.Format.values()[cursor.getInt(indexes[3])];
        title = cursor.getString(indexes[4]);
        author = cursor.getString(indexes[5]);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        // Any change to this order must be mirrored in the Parcel constructor.
        parcel.writeLong(bookId);
        parcel.writeString(bundleId);
        parcel.writeString(location.getPath());
        parcel.writeInt(format.ordinal());
        parcel.writeString(title);
        parcel.writeString(author);
    }
}
