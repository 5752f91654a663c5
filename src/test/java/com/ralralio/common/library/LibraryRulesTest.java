/*
 * Checks three library rules directly, without the home screen. Inserting a Book row without a
 * Location gives back no URI. A book inserted through the provider reaches the listener given to
 * loadBookByBundleId. DownloadCallback shows its badge only while the row's tag still holds the
 * book's id.
 */
package com.ralralio.common.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.ralralio.common.document.NameValuePair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules the library jobs rest on: the provider's failed insert, typed task arguments, row tags. */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {
	final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void failedInsertGivesNoUri() {
		ContentValues noLocation = new ContentValues();
		noLocation.put("BundleID", "b");
		assertNull(context.getContentResolver().insert(DataProvider.getContentUri("Book"), noLocation));
	}

	@Test
	public void bookLoadedByBundleIdReachesTheListener() throws Exception {
		ContentValues book = new ContentValues();
		book.put("BundleID", "b");
		book.put("Location", "/books/b");
		book.put("Title", "Bee");
		context.getContentResolver().insert(DataProvider.getContentUri("Book"), book);
		BookItem[] loaded = new BookItem[1];
		DataProvider.loadBookByBundleId("b", item -> loaded[0] = item);
		// The listener may run later than the load call, so the test polls with
		// LibraryTest.waitFor, which fails with "timed out" if loaded[0] stays null.
		LibraryTest.waitFor(() -> loaded[0] != null);
		assertEquals("Bee", loaded[0].title);
	}

	@Test
	public void updateInfoIsBoundOnlyToTheRowStillShowingTheBook() {
		BookItemFull book = new BookItemFull();
		book.bookId = 3;
		View row = new View(context);
		Button badge = new Button(context);
		badge.setVisibility(View.GONE);
		BookUpdateRecord[] pending = { new BookUpdateRecord() };
		// the row was reused for book 7 before the info arrived
		row.setTag(7L);
		// The row's tag is 7 but bookId is 3, so the callback must not touch the badge even though
		// one pending record arrives.
		new DownloadCallback(new LibraryCursorAdapter(context, null), "b", book, row, new View(context), badge).onBooksLoaded(new NameValuePair[0], pending);
		assertEquals(View.GONE, badge.getVisibility());
		row.setTag(3L);
		new DownloadCallback(new LibraryCursorAdapter(context, null), "b", book, row, new View(context), badge).onBooksLoaded(new NameValuePair[0], pending);
		// With the tag back at 3, the same single pending record is shown as the count "1" on the
		// badge.
		assertEquals("1", badge.getText().toString());
	}
}
