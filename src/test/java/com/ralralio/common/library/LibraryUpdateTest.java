package com.ralralio.common.library;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.ralralio.common.HSLActivity;
import com.ralralio.common.ViewIds;
import com.ralralio.stub.StoreServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The update check against the store stand-in: a newer edition shows as a badge on the book's row. */
@RunWith(RobolectricTestRunner.class)
public class LibraryUpdateTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	StoreServer server;

	@Before
	public void startServer() throws Exception {
		server = new StoreServer(new File("stubs/store/data"));
		server.start(8080);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void updateCheckShowsTheStoreUpdateAsABadge() throws Exception {
		ActivityController<HSLActivity> controller = LibraryTest.startWithBooksInStorage(LibraryTest.tale(tmp.getRoot()));
		// the book as a downloaded edition older than the store's 1.0
		ContentValues older = new ContentValues();
		older.put("BundleID", "ralralio.alice");
		older.put("Version", "0.9");
		older.put("Flags", 0);
		RuntimeEnvironment.getApplication().getContentResolver().update(DataProvider.getContentUri("Book"), older, null, null);
		new UpdateCheckRunnable().run();
		ListView list = (ListView) LibraryTest.fragmentOf(controller.get()).getView().findViewById(android.R.id.list);
		Button badge = (Button) list.getChildAt(0).findViewById(ViewIds.update_button);
		LibraryTest.waitFor(() -> badge.getVisibility() == View.VISIBLE);
		assertEquals("1", badge.getText().toString());
		controller.pause().stop().destroy();
	}
}
