/*
 * Exposes three SQLite tables (Book, BookEx and BookUpdate) from LibraryDbHelper as a content
 * provider under the authority formed from the package name plus ".library", and adds static
 * helpers that query and change those tables through that provider. onCreate fills the URI
 * matcher; resolveTable then maps each incoming URI to an IdSelection that carries the table name
 * and, for a single-row URI, the id from the last path segment. The insert, update, delete and
 * query overrides pass the caller's selection through that IdSelection and notify observers of the
 * URI after each write. Inserting a Book row without a SortOrder also sets one derived from its
 * row id. The static helpers close their cursors in finally blocks and turn a RemoteException into
 * null or a partial result.
 */
package com.ralralio.common.library;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.BaseColumns;

import com.ralralio.common.Ralralio;
import com.ralralio.common.document.NameValuePair;
import com.ralralio.common.utility.TimeUtils;

import java.util.ArrayList;

public class DataProvider extends ContentProvider {
    public static Uri getContentUri(String path) {
        return Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + getLibraryAuthority(Ralralio.getInstance())).buildUpon().path(path).build();
    }

    /**
     * Adds the id as a final segment, so ("Book", 7) ends in Book/7 and matches code 102.
     */
    public static Uri getItemUri(String path, long id) {
        return Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + getLibraryAuthority(Ralralio.getInstance())).buildUpon().path(path).appendPath(String.valueOf(id)).build();
    }

    /**
     * The caller owns the client, which is not released here. The result is null when there is no
     * match, when the cursor is null or when the provider call fails.
     */
    public static BookItem findBook(String bundleId, ContentProviderClient client) {
        Cursor cursor = null;
        try {
            Uri uri = getContentUri("Book");
            String[] columnNames = BookItem.getColumnNames();
            cursor = client.query(uri, columnNames, "InstState=1 AND BundleID=?",
                    new String[]{bundleId}, null);
            // moveToFirst returns false on an empty cursor, so no matching row gives null. With
            // several matches, only the first row is read.
            if (cursor == null || !cursor.moveToFirst()) return null;
            return BookItem.fromCursor(cursor, BookItem.getColumnIndexes(cursor, columnNames));
        } catch (RemoteException e) {
            return null;
        } finally {
            TimeUtils.closeCursor(cursor);
        }
    }

    /**
     * Stays empty until onCreate registers the patterns. Before that every URI gives NO_MATCH, and
     * resolveTable throws.
     */
    UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * The hundreds digit of the code picks the table and the last digit picks the scope: 1 is the
     * whole table, 2 is one row. For example, BookEx/5 matches 202, which gives
     * IdSelection("BookEx", "5").
     */
    private IdSelection resolveTable(Uri uri) {
        IdSelection idSelection;
        switch (uriMatcher.match(uri)) {
            case 101:
                idSelection = new IdSelection("Book");
                break;
            case 102:
                idSelection = new IdSelection("Book", uri.getLastPathSegment());
                break;
            case 201:
                idSelection = new IdSelection("BookEx");
                break;
            case 202:
                idSelection = new IdSelection("BookEx", uri.getLastPathSegment());
                break;
            case 301:
                idSelection = new IdSelection("BookUpdate");
                break;
            case 302:
                idSelection = new IdSelection("BookUpdate", uri.getLastPathSegment());
                break;
            default:
                // Every provider method calls this first, so an unregistered URI fails before the
                // database is touched.
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return idSelection;
    }

    public static String getAuthority() {
        return getLibraryAuthority(Ralralio.getInstance());
    }

    /**
     * onCreate and the static URI builders share this, so the URIs the helpers build match the
     * registered patterns.
     */
    private static String getLibraryAuthority(Context context) {
        return context.getPackageName() + ".library";
    }

    public static void executeIntPairTask(int value1, int value2) {
        (new ReorderBooksTask()).execute(value1, value2);
    }

    public static void loadBook(long bookId, BooksListener booksListener) {
        Ralralio.executeTask(new LoadBooksTask(booksListener), new Long[] { bookId });
    }

    public static void loadBookByBundleId(String bundleId, BookListener bookListener) {
        Ralralio.executeTask(new LoadBookTask(bookListener), new String[] { bundleId });
    }

    /**
     * Reads every Name/Value row in BookEx for the book, in whatever order the provider returns
     * them, since no sort order is given. A null cursor yields an empty array.
     */
    static NameValuePair[] queryBookProperties(long bookId, ContentProviderClient client) {
        ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
        Cursor cursor = null;
        try {
            Uri uri = DataProvider.getContentUri("BookEx");
            cursor = client.query(
                    uri,
                    new String[]{"Name", "Value"},
                    "BookID=?",
                    new String[]{String.valueOf(bookId)},
                    null
            );
            if (cursor != null) {
                // Presizes the list to the row count so the loop does not grow it.
                list.ensureCapacity(cursor.getCount());
                // Throws IllegalArgumentException if the cursor lacks the column, which the catch
                // below does not handle.
                int nameIndex = cursor.getColumnIndexOrThrow("Name");
                int valueIndex = cursor.getColumnIndexOrThrow("Value");
                while (cursor.moveToNext()) {
                    list.add(new NameValuePair(cursor.getString(nameIndex), cursor.getString(valueIndex)));
                }
            }
        } catch (RemoteException e) {
            // provider unavailable: return what was read so far
        } finally {
            TimeUtils.closeCursor(cursor);
        }
        return list.toArray(new NameValuePair[list.size()]);
    }

    /**
     * Uses the application's ContentResolver instead of a client, so no RemoteException is caught
     * and any failure propagates. A null cursor yields an empty array.
     */
    public static BookItem[] queryBooks(String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        try {
            ArrayList<BookItem> list = new ArrayList<BookItem>();
            String[] columnNames = BookItem.getColumnNames();
            cursor = Ralralio.getInstance().getContentResolver().query(
                    DataProvider.getContentUri("Book"),
                    columnNames,
                    selection, selectionArgs, sortOrder
            );
            if (cursor != null) {
                list.ensureCapacity(cursor.getCount());
                int[] indexes = BookItem.getColumnIndexes(cursor, columnNames);
                while (cursor.moveToNext()) {
                    list.add(BookItem.fromCursor(cursor, indexes));
                }
            }
            return list.toArray(new BookItem[list.size()]);
        } finally {
            TimeUtils.closeCursor(cursor);
        }
    }

    /**
     * A null value for installed means no filter. For example, bookId 12 with false gives
     * "BookID=? AND Installed=0" with the argument "12", and rows come back in ascending _id
     * order.
     */
    static BookUpdateRecord[] queryBookUpdates(long bookId, ContentProviderClient client, Boolean installed) {
        ArrayList<BookUpdateRecord> list = new ArrayList<BookUpdateRecord>();
        Cursor cursor = null;
        try {
            Uri contentUri = DataProvider.getContentUri("BookUpdate");
            String selection = "BookID=?";
            if (installed != null) {
                // Only the fixed text =1 or =0 is concatenated; the book id stays a bound
                // argument.
                selection += " AND Installed" + (installed ? "=1" : "=0");
            }
            cursor = client.query(contentUri, BookUpdateRecord.COLUMNS,
                    selection,
                    new String[]{String.valueOf(bookId)},
                    BaseColumns._ID
            );
            if (cursor != null) {
                list.ensureCapacity(cursor.getCount());
                int[] indexes = BookUpdateRecord.columnIndexes(cursor);
                while (cursor.moveToNext()) {
                    list.add(BookUpdateRecord.fromCursor(cursor, indexes));
                }
            }
        } catch (RemoteException e) {
            // provider unavailable: return what was read so far
        } finally {
            TimeUtils.closeCursor(cursor);
        }
        return list.toArray(new BookUpdateRecord[list.size()]);
    }

    /**
     * Acquires and releases its own client. It reads the first installed row for the bundle, then
     * sets that row's InstState to 0, so a later findBook or queryInstalledBooks no longer returns
     * it. The book that was read is returned, or null on no match or a failed call.
     */
    public static BookItem takeInstalledBook(String bundleId) {
        ContentProviderClient client = Ralralio.getInstance().getContentResolver().
                acquireContentProviderClient(getLibraryAuthority(Ralralio.getInstance()));
        Cursor cursor = null;
        try {
            Uri uri = getContentUri("Book");
            String[] columnNames = BookItem.getColumnNames();
            cursor = client.query(uri, columnNames, "InstState=1 AND BundleID=?",
                    new String[]{bundleId}, null);
            if (cursor == null || !cursor.moveToFirst()) return null;
            BookItem book = BookItem.fromCursor(cursor, BookItem.getColumnIndexes(cursor, columnNames));
            ContentValues cv = new ContentValues();
            cv.put("InstState", 0);
            // Matching on _id changes only the row that was read, even if other installed rows
            // share the bundle id.
            client.update(uri, cv, BaseColumns._ID + "=?",
                    new String[]{String.valueOf(book.bookId)});
            return book;
        } catch (RemoteException e) {
            return null;
        } finally {
            TimeUtils.closeCursor(cursor);
            client.release();
        }
    }

    /**
     * Newest first by SortOrder. Rows inserted without an explicit SortOrder get row id times one
     * million, so a later insert sorts ahead of an earlier one.
     */
    public static BookItem[] queryInstalledBooks() {
        return queryBooks("InstState=1", null, "SortOrder DESC");
    }


    /*=== <CONTENT PROVIDER> ===*/
    LibraryDbHelper dbHelper;

    /**
     * Each row is inserted in one transaction. A row that db.insert rejects with -1 is not counted
     * and does not abort the rest; for example, 3 values with one conflict return 2. Only the
     * table name of the URI is used, and Book rows inserted here get no derived SortOrder.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int ok = 0;
        IdSelection idSelection = resolveTable(uri);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; i < values.length; i++) {
                long insert = db.insert(idSelection.tableName, null, values[i]);
                if (insert > 0) {
                    ok++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            // Commits only if setTransactionSuccessful was reached. An exception in the loop rolls
            // back every row.
            db.endTransaction();
        }
        // Observers are notified once after the batch, even when no row was inserted.
        getContext().getContentResolver().notifyChange(uri, null);
        return ok;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // For a single-row URI, IdSelection also holds the id segment, so the delete can be
        // limited to that row alongside the caller's selection.
        IdSelection idSelection = resolveTable(uri);
        int affected = dbHelper.getWritableDatabase().delete(idSelection.tableName,
                idSelection.appendIdSelection(selection), idSelection.appendIdArg(selectionArgs));
        // Observers are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return affected;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports no MIME type.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowId;
        IdSelection idSelection = resolveTable(uri);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // new books without an explicit sort order are ordered by their row id
        if (idSelection.tableName.equals("Book")
                && !values.containsKey("SortOrder")) {
            // The transaction keeps the insert and its SortOrder update together, so a reader
            // never sees the new row without its order value.
            db.beginTransaction();
            try {
                rowId = db.insert(idSelection.tableName, null, values);
                ContentValues cv = new ContentValues();
                // Consecutive rows get sort values a million apart, e.g. row 3 gets 3000000 and
                // row 4 gets 4000000. A failed insert yields rowId -1, so this update matches no
                // row.
                cv.put("SortOrder", 1000000L * rowId);
                db.update("Book", cv, BaseColumns._ID + "=?",
                        new String[]{String.valueOf(rowId)});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } else {
            rowId = db.insert(idSelection.tableName, null, values);
        }
        // Observers of the URI that was passed in are notified, not of the new item URI.
        getContext().getContentResolver().notifyChange(uri, null);
        // A failed insert (rowId -1) returns null, as ContentResolver.insert callers expect.
        return rowId < 0 ? null : getItemUri(idSelection.tableName, rowId);
    }

    /**
     * The # in a pattern matches a numeric segment only, so Book/abc matches no code and
     * resolveTable throws for it.
     */
    @Override
    public boolean onCreate() {
        dbHelper = new LibraryDbHelper(getContext());
        String authority = getLibraryAuthority(getContext());
        uriMatcher.addURI(authority, "Book", 101);
        uriMatcher.addURI(authority, "Book/#", 102);
        uriMatcher.addURI(authority, "BookEx", 201);
        uriMatcher.addURI(authority, "BookEx/#", 202);
        uriMatcher.addURI(authority, "BookUpdate", 301);
        uriMatcher.addURI(authority, "BookUpdate/#", 302);
        return true;
    }

    /**
     * Uses the writable database for reads as well. The table comes from the URI, and the id
     * restriction is applied the same way as in update and delete.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor c;
        IdSelection idSelection = resolveTable(uri);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(idSelection.tableName);
        c = qb.query(dbHelper.getWritableDatabase(), projection,
                idSelection.appendIdSelection(selection), idSelection.appendIdArg(selectionArgs),
                null, null, sortOrder);
        // Lets the cursor observe the notifyChange calls that insert, update and delete make on
        // this URI.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * Returns the number of rows changed, after notifying observers of the URI even when that
     * number is zero.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        IdSelection idSelection = resolveTable(uri);
        int affected = dbHelper.getWritableDatabase().update(idSelection.tableName, values,
                idSelection.appendIdSelection(selection), idSelection.appendIdArg(selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return affected;
    }
    /*=== </CONTENT PROVIDER> ===*/
}
