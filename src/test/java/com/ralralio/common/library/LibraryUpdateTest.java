/*
 * Checks update handling of the library against the store test base. checkOlderEdition starts the
 * library with one book and rewrites its row to an older edition of a store bundle. It then runs
 * the update check directly and waits for the row's badge to show. Tests read the badge, confirm
 * an update through the details popover and check the new row and its history, or start a download
 * and check the dialog naming the installed book. Each test destroys the activity it started.
 */
package com.ralralio.common.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ralralio.common.HSLActivity;
import com.ralralio.common.StringIds;
import com.ralralio.common.ViewIds;
import com.ralralio.common.store.api.StoreApi2;
import com.ralralio.common.store.StoreTestBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The update check against the store stand-in: a newer edition shows as a badge on the book's row. */
public class LibraryUpdateTest extends StoreTestBase {
	ActivityController<HSLActivity> controller;
	View row;

	/** The library with one book, a downloaded edition older than the store's 1.0, checked for updates. */
	void checkOlderEdition() throws Exception {
		controller = LibraryTest.startWithBooksInStorage(LibraryTest.tale(LibraryTest.storage()));
		ContentValues older = new ContentValues();
		older.put("BundleID", "ralralio.alice");
		older.put("Version", "0.9");
		older.put("Flags", 0);
		// The null selection updates every Book row, here the single imported one, which becomes
		// version 0.9 of ralralio.alice.
		RuntimeEnvironment.getApplication().getContentResolver().update(DataProvider.getContentUri("Book"), older, null, null);
		// Runs the check on the test thread instead of waiting for it to be scheduled.
		new UpdateCheckRunnable().run();
		// Child 0 is the only row, as one book was imported.
		row = ((ListView) LibraryTest.fragmentOf(controller.get()).getView().findViewById(android.R.id.list)).getChildAt(0);
		View badge = row.findViewById(ViewIds.update_button);
		LibraryTest.waitFor(() -> badge.getVisibility() == View.VISIBLE);
	}

	@Test
	public void updateCheckShowsTheStoreUpdateAsABadge() throws Exception {
		checkOlderEdition();
		// One pending update is shown as the count "1".
		assertEquals("1", ((Button) row.findViewById(ViewIds.update_button)).getText().toString());
		controller.pause().stop().destroy();
	}

	@Test
	public void confirmedUpdateInstallsTheStoreEdition() throws Exception {
		checkOlderEdition();
		StoreApi2.loginAccount("demo", "demo123", null);
		// Login completes asynchronously; the update and download below need it.
		LibraryTest.waitFor(StoreApi2::isLoggedIn);
		View info = row.findViewById(ViewIds.info_button);
		LibraryTest.waitFor(info::hasOnClickListeners);
		info.performClick();
		LibraryCursorAdapter adapter = LibraryTest.fragmentOf(controller.get()).adapter;
		adapter.popover.getContentView().findViewById(ViewIds.button_update).performClick();
		// a full update asks whether to archive the old edition first: no
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the main-thread work of the dialog choice, which queues the LibraryService request
		// that runLibraryService then runs.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		LibraryTest.runLibraryService();
		// The installed row now carries the store's version 1.0 and its title.
		try (Cursor book = LibraryTest.resolver().query(DataProvider.getContentUri("Book"), new String[] { "Version", "Title" }, "InstState=1", null, null)) {
			assertTrue(book.moveToFirst());
			assertEquals("1.0 Alice's Adventures in Wonderland", book.getString(0) + " " + book.getString(1));
		}
		// the details' last-update row opens the update history
		LibraryTest.waitFor(() -> LibraryTest.label(row, ViewIds.top_label).startsWith("Alice") && info.hasOnClickListeners());
		// a load started while the old edition was listed can bind after the new one: let the loads
		// finish, then draw the row again from the cache
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Waits until the AsyncTask pool has no running or queued task, so no stale load can bind
		// after the redraw.
		LibraryTest.waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		adapter.notifyDataSetChanged();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		info.performClick();
		ListView details = (ListView) adapter.popover.getContentView().findViewById(ViewIds.info_listview);
		// The last details line is expected to be the last-update entry.
		int last = details.getCount() - 1;
		assertTrue(details.getItemAtPosition(last).toString().startsWith("Last update"));
		details.performItemClick(null, last, details.getItemIdAtPosition(last));
		// The tap pushes the history page as the animator's second child.
		ListView history = (ListView) adapter.animator.getChildAt(1).findViewById(ViewIds.info_listview);
		List<String> lines = new ArrayList<>();
		for (int i = 0; i < history.getCount(); i++)
			lines.add(((TextView) history.getAdapter().getView(i, null, history)).getText().toString());
		assertEquals(lines.toString(), 3, lines.size());
		// Joins the first and third of the three lines.
		assertEquals("Version 1.0 First release", lines.get(0) + " " + lines.get(2));
		controller.pause().stop().destroy();
	}

	@Test
	public void installedDownloadIsNamedInADialog() throws Exception {
		controller = LibraryTest.startWithBooksInStorage(LibraryTest.tale(LibraryTest.storage()));
		StoreApi2.loginAccount("demo", "demo123", null);
		LibraryTest.waitFor(StoreApi2::isLoggedIn);
		HashMap<String, Object> info = new HashMap<>();
		info.put("resourceid", "res-alice");
		info.put("bundleid", "ralralio.alice");
		// Starts a download from a store-style map of resourceid and bundleid.
		LibraryService.startDownloadAndInstall(info);
		LibraryTest.runLibraryService();
		// Lets the dialog posted after the install show before it is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(dialog.getContext().getString(StringIds.book_installed), shadowOf(dialog).getTitle().toString());
		assertEquals("Alice's Adventures in Wonderland", ((TextView) dialog.findViewById(ViewIds.book_title)).getText().toString());
		controller.pause().stop().destroy();
	}
}
