/*
 * Moves one installed book from list position from to position to, and rewrites SortOrder values
 * inside a single transaction. The positions index the books as listed by SortOrder DESC. The task
 * reads the rows, shifts the array the same way a list move would, then gives the moved entry a
 * SortOrder between its new neighbours. When no integer gap is left, it walks down and renumbers
 * lower entries as well. It writes straight to the local provider's database, then sends a change
 * notification for the Book URI. SortEntry holds the id and order of each row while this runs.
 */
package com.ralralio.common.library;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import org.apache.commons.lang3.ArrayUtils;

import com.ralralio.common.Ralralio;
import com.ralralio.common.utility.TimeUtils;

final class ReorderBooksTask extends AsyncTask<Integer, Object, Object> {
	
	private static Void reorder(Integer... shifts) {
		int from = shifts[0];
		int to = shifts[1];
		ContentResolver r = Ralralio.getInstance().getContentResolver();
		ContentProviderClient client = r.acquireContentProviderClient(DataProvider.getAuthority());
		try {
			DataProvider db = ((DataProvider) client.getLocalContentProvider());
			SQLiteDatabase sqdb = db.dbHelper.getWritableDatabase();
			sqdb.beginTransaction();
			try {
				// Rows come back highest SortOrder first, so index 0 is the top of the list.
				Cursor cur = sqdb.query("Book", 
						ArrayUtils.toArray("_id", "SortOrder"), 
						"InstState=1", null, null, null, 
						"SortOrder DESC");
				SortEntry[] books;
				if (cur != null) {
					books = new SortEntry[cur.getCount()];
					int index = 0;
					int columnId = cur.getColumnIndexOrThrow("_id");
					int columnSort = cur.getColumnIndexOrThrow("SortOrder");
					while (cur.moveToNext()) {
						SortEntry b = new SortEntry();
						books[index++] = b;
						b.id = cur.getLong(columnId);
						b.sortOrder = cur.getLong(columnSort);
					}
				}
				else 
					books = new SortEntry[0];
				TimeUtils.closeCursor(cur);
				
				// Out-of-range or equal positions skip every write. The transaction is then never
				// marked successful, so it ends without changes, but a change is still notified.
				if (from >= 0 && from < books.length && to >= 0 && to < books.length && from != to) {

					// The range check above guarantees at least two entries. Equal first values
					// leave the array in query order without reversing it.
					boolean descendingOrder = (books[0].sortOrder > books[1].sortOrder);
					
					SortEntry b = books[from];
					if (to < from) {
						for (int c = from; c > to; c--)
							books[c] = books[c - 1];
						books[to] = b;
					}
					else 
					if (from < to) {
						for (int c = from; c < to; c++)
							books[c] = books[c + 1];
						books[to] = b;
					}

					// Work in ascending order so neighbours below and above are known
					if (descendingOrder) {
						ArrayUtils.reverse(books);
						// Mirrors the target index after the reversal; for example, with 4 books a
						// target of 1 becomes 2.
						to = books.length - 1 - to;
					}
					
					while (true) {
						if (to == 0) {
							// At the low end, the new value is set one million below the next
							// entry, leaving wide room for later inserts.
							books[to].sortOrder = books[to + 1].sortOrder - 1000000L;
							updateSortOrder(sqdb, books[to]);
						}
						else 
						if (to == books.length - 1) {
							books[to].sortOrder = books[to - 1].sortOrder + 1L;
							updateSortOrder(sqdb, books[to]);
						}
						else {
							// Midpoint with integer division, for example 10 and 20 give 15. For
							// 10 and 11 it gives 10, which equals the lower neighbour, so that
							// neighbour is then moved to the midpoint of its own lower neighbour
							// and 10. This repeats until a gap is found or index 0 is reached.
							books[to].sortOrder = books[to - 1].sortOrder + (books[to + 1].sortOrder - books[to - 1].sortOrder) / 2L;
							updateSortOrder(sqdb, books[to]);
							// No gap left between neighbours: move the previous entry too
							if (books[to].sortOrder == books[to - 1].sortOrder) {
								--to;
								continue;
							}
						}
						break;
					}
					sqdb.setTransactionSuccessful();
				}
			}
			finally {
				// The transaction is committed only if setTransactionSuccessful was reached; any
				// exception rolls back every SortOrder update.
				sqdb.endTransaction();
			}
			Context cxt = db.getContext();
			// The writes bypass the provider's own update path, so observers of the Book URI learn
			// of them only through this explicit notification.
			cxt.getContentResolver().notifyChange(DataProvider.getContentUri("Book"), null);
		}
		finally {
			client.release();
		}
		return null;
	}

	private static void updateSortOrder(SQLiteDatabase sqdb, SortEntry b) {
		ContentValues values = new ContentValues();
		values.put("SortOrder", b.sortOrder);
		sqdb.update("Book", values, "_id=?", ArrayUtils.toArray(String.valueOf(b.id)));
	}

	@Override
	protected Object doInBackground(Integer... params) {
		return reorder(params);
	}
}
