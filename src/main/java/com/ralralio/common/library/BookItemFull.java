/*
 * Extends the core book row with catalogue details, sort order, flags and dates, read from the
 * full column set, written to ContentValues for the database and carried through a Parcel.
 * fromCursorFull reuses readFromCursor for the first six columns and then reads positions 6 to 15.
 * Dates pass through TimeUtils between Date and Unix seconds. extraId is neither read from the
 * cursor nor put into ContentValues; it travels only through the Parcel.
 */
package com.ralralio.common.library;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.ralralio.common.utility.TimeUtils;

import java.util.Date;

/**
 * A Book row with every column the library list and the details show. Dates are stored as Unix
 * seconds, 0 or NULL meaning none. extraId holds the book's size in bytes once measured, -1 while
 * unknown.
 */
public class BookItemFull extends BookItem
{

    /**
     * This CREATOR hides BookItem's, so unmarshalling this class yields a BookItemFull with all
     * its extra fields.
     */
    public static final Parcelable.Creator CREATOR = new BookItemFullCreator();

    public String publisher;
    public String provider;
    public String released;
    public int pageCount;
    public int flags;
    public long sortOrder;
    /**
     * Since fromCursorFull does not read it, an item built from a cursor keeps -1 here.
     */
    public long extraId = -1;
    public Date acquireDate;
    public Date expireDate;
    public Date autoCleanDate;
    public Date updatedDate;

    /**
     * The columns of getColumnNames come first, so the same indexes serve fromCursor too.
     */
    public static String[] getFullColumnNames()
    {
        return new String[] {
            "_id", "BundleID", "Location", "Format", "Title", "Author",
            "Publisher", "Provider", "Released", "NbPages", "Flags", "SortOrder",
            "Acquire", "Expire", "AutoClean", "Updated"
        };
    }

    /**
     * indexes must come from getColumnIndexes(cursor, getFullColumnNames()); the six indexes of
     * getColumnNames would make indexes[6] throw ArrayIndexOutOfBoundsException.
     */
    public static BookItemFull fromCursorFull(Cursor cursor, int[] indexes)
    {
        BookItemFull item = new BookItemFull();
        item.readFromCursor(cursor, indexes);
        item.publisher = cursor.getString(indexes[6]);
        item.provider = cursor.getString(indexes[7]);
        item.released = cursor.getString(indexes[8]);
        item.pageCount = cursor.getInt(indexes[9]);
        item.flags = cursor.getInt(indexes[10]);
        item.sortOrder = cursor.getLong(indexes[11]);
        // fromUnixSecondsOrNull turns the stored seconds into a Date, or null where the class rule
        // says there is no date.
        item.acquireDate = TimeUtils.fromUnixSecondsOrNull(cursor.getLong(indexes[12]));
        item.expireDate = TimeUtils.fromUnixSecondsOrNull(cursor.getLong(indexes[13]));
        item.autoCleanDate = TimeUtils.fromUnixSecondsOrNull(cursor.getLong(indexes[14]));
        item.updatedDate = TimeUtils.fromUnixSecondsOrNull(cursor.getLong(indexes[15]));
        return item;
    }

    BookItemFull()
    {
    }

    BookItemFull(Parcel parcel)
    {
        // The base six fields are read first because writeToParcel calls super.writeToParcel
        // before writing its own fields.
        super(parcel);
        publisher = parcel.readString();
        provider = parcel.readString();
        released = parcel.readString();
        pageCount = parcel.readInt();
        flags = parcel.readInt();
        sortOrder = parcel.readLong();
        // extraId sits between sortOrder and the dates, matching its place in writeToParcel.
        extraId = parcel.readLong();
        acquireDate = TimeUtils.fromUnixSecondsOrNull(parcel.readLong());
        expireDate = TimeUtils.fromUnixSecondsOrNull(parcel.readLong());
        autoCleanDate = TimeUtils.fromUnixSecondsOrNull(parcel.readLong());
        updatedDate = TimeUtils.fromUnixSecondsOrNull(parcel.readLong());
    }

    /**
     * A null date becomes 0 so the Parcel always holds a long; the reader maps 0 back to none, so
     * a null acquireDate is written as 0 and read back as null.
     */
    private static long toSeconds(Date date)
    {
        return date != null ? TimeUtils.toUnixSeconds(date).longValue() : 0L;
    }

    /**
     * Puts every column of getFullColumnNames, the row id as "_id" included.
     */
    public final void toContentValues(ContentValues values)
    {
        // bookId goes in as "_id", so an insert with these values keeps the book's existing id.
        values.put("_id", Long.valueOf(bookId));
        values.put("BundleID", bundleId);
        // The absolute path is stored here, while the Parcel carries getPath, so a relative
        // location is resolved against the process's working directory.
        values.put("Location", location.getAbsolutePath());
        values.put("Format", Integer.valueOf(format.ordinal()));
        values.put("Title", title);
        values.put("Author", author);
        values.put("Publisher", publisher);
        values.put("Provider", provider);
        values.put("Released", released);
        values.put("NbPages", Integer.valueOf(pageCount));
        values.put("Flags", Integer.valueOf(flags));
        values.put("SortOrder", Long.valueOf(sortOrder));
        values.put("Acquire", TimeUtils.toUnixSeconds(acquireDate));
        values.put("Expire", TimeUtils.toUnixSeconds(expireDate));
        values.put("AutoClean", TimeUtils.toUnixSeconds(autoCleanDate));
        values.put("Updated", TimeUtils.toUnixSeconds(updatedDate));
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        super.writeToParcel(parcel, flags);
        parcel.writeString(publisher);
        parcel.writeString(provider);
        parcel.writeString(released);
        parcel.writeInt(pageCount);
        // this.flags is needed because the parameter flags, the Parcel write flags, hides the
        // field.
        parcel.writeInt(this.flags);
        parcel.writeLong(sortOrder);
        parcel.writeLong(extraId);
        parcel.writeLong(toSeconds(acquireDate));
        parcel.writeLong(toSeconds(expireDate));
        parcel.writeLong(toSeconds(autoCleanDate));
        parcel.writeLong(toSeconds(updatedDate));
    }
}
