/*
 * Runs book sync between two simulated devices in one app process, against a local store server on
 * port 8080. A device is its set of SharedPreferences files: switchDevice clears them all and
 * restores another snapshot, and leaves book files on disk alone. Tests install the sample EPUB
 * with sync on and change bookmarks, notes or the last page. They then call sync, which waits for
 * BookSyncService's request among the started services and runs it in place. Each run must send
 * one BOOK_SYNCHRONIZED local broadcast, collected in synced, whose "error" extra marks a failure.
 */
package com.ralralio.common.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.ralralio.common.HSLActivity;
import com.ralralio.common.Ralralio;
import com.ralralio.common.StringIds;
import com.ralralio.common.document.TextAnnotation;
import com.ralralio.common.document.epub.EPUBLink;
import com.ralralio.common.document.epub.EpubDocument;
import com.ralralio.common.library.BookInstaller;
import com.ralralio.common.library.BookUpdateRecord;
import com.ralralio.common.library.LibraryService;
import com.ralralio.common.store.api.StoreApi2;
import com.ralralio.common.store.api.StoreApiTest;
import com.ralralio.common.store.api.StoreService;
import com.ralralio.stub.StoreServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Two app states stand for two devices syncing one EPUB through the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BookSyncTest {
	StoreServer server;
	final Ralralio app = Ralralio.getInstance();
	/**
	 * Filled by the receiver registered in start, and cleared by runRequestedSync before every
	 * run.
	 */
	final List<Intent> synced = new ArrayList<>();

	@Before
	public void start() throws Exception {
		server = new StoreServer(new File("stubs/store/data"));
		server.start(8080);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				synced.add(intent);
			}
		}, new IntentFilter("BookSyncService.BOOK_SYNCHRONIZED"));
	}

	@After
	public void stop() {
		server.stop();
	}

	/** A device that logs in with sync on and installs the store's book as LibraryService does. */
	EpubDocument install() throws Exception {
		StoreService.saveCredentials("demo", "demo123", null);
		// commit writes synchronously, so the flag is set before the installer can schedule any
		// sync.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("SyncEnabled.cloud", true).commit();
		// The store's EPUB is copied to a temporary file, so the file handed to the installer is
		// not the one the server serves.
		File download = File.createTempFile("alice", ".epub");
		Files.copy(new File("stubs/store/data/books/alice.epub").toPath(), download.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Map<String, Object> info = new HashMap<>();
		info.put("bundleid", "ralralio.alice");
		info.put("title", "Alice");
		return (EpubDocument) BookInstaller.installFiles(app, new File[] {download}, info, new BookUpdateRecord[0], 0L);
	}

	/** scheduleSync's task asks for the service, which is run here; returns its broadcast. */
	Intent sync(EpubDocument doc) throws Exception {
		// the 10 s between two requests of one book have passed
		app.getSharedPreferences("doc_ralralio.alice_pref", 0).edit().remove("LastSyncRequest").commit();
		BookSyncService.scheduleSync(doc.getBundleId(), doc.getDirectory());
		return runRequestedSync();
	}

	/** Waits until the app asks for a service with this action. */
	Intent started(String action) throws Exception {
		// Polls up to 500 times, 10 ms apart (about five seconds), and idles the main looper each
		// round so that posted work can start services.
		for (int i = 0; i < 500; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(app).getNextStartedService();
			// Started intents with another action are taken off the queue and dropped, so a
			// request that arrives before the awaited one is lost.
			if (started != null && action.equals(started.getAction()))
				return started;
		}
		throw new AssertionError("no " + action + " asked");
	}

	Intent runRequestedSync() throws Exception {
		Intent request = started("BookSyncService.SYNC_BOOK");
		synced.clear();
		// onHandleIntent is called directly, so the sync runs on the test thread and has finished
		// when the call returns.
		Robolectric.setupService(BookSyncService.class).onHandleIntent(request);
		// LocalBroadcastManager delivers on the main looper, so the broadcast reaches synced only
		// after this idle.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, synced.size());
		return synced.get(0);
	}

	/** Removes the book as the library's delete dialog does, and runs the services it asks for. */
	void remove() throws Exception {
		LibraryService.removeBook("ralralio.alice");
		// The service is driven through create and onStartCommand. UNREGISTER_BOOK must be asked
		// for after REMOVE_BOOK, because started drops intents it is not waiting for.
		Robolectric.buildService(LibraryService.class, started("Library.REMOVE_BOOK")).create().startCommand(0, 1);
		Robolectric.setupService(BookSyncService.class).onHandleIntent(started("BookSyncService.UNREGISTER_BOOK"));
	}

	/** Puts this device's preferences aside and brings back another's (empty: a new device). */
	Map<String, Map<String, ?>> switchDevice(Map<String, Map<String, ?>> other) {
		Map<String, Map<String, ?>> saved = new HashMap<>();
		// Every file in the data folder's shared_prefs directory is snapshotted and emptied, book
		// preference files included.
		for (String file : new File(app.getApplicationInfo().dataDir, "shared_prefs").list()) {
			String name = file.replace(".xml", "");
			saved.put(name, new HashMap<>(app.getSharedPreferences(name, 0).getAll()));
			app.getSharedPreferences(name, 0).edit().clear().commit();
		}
		for (Map.Entry<String, Map<String, ?>> prefs : other.entrySet()) {
			SharedPreferences.Editor editor = app.getSharedPreferences(prefs.getKey(), 0).edit();
			for (Map.Entry<String, ?> e : prefs.getValue().entrySet()) {
				Object v = e.getValue();
				// These are the value types SharedPreferences can hold; anything else is taken to
				// be a string set.
				if (v instanceof String) editor.putString(e.getKey(), (String) v);
				else if (v instanceof Long) editor.putLong(e.getKey(), (Long) v);
				else if (v instanceof Integer) editor.putInt(e.getKey(), (Integer) v);
				else if (v instanceof Boolean) editor.putBoolean(e.getKey(), (Boolean) v);
				else if (v instanceof Float) editor.putFloat(e.getKey(), (Float) v);
				else editor.putStringSet(e.getKey(), (Set<String>) v);
			}
			editor.commit();
		}
		return saved;
	}

	/** A note as the reader's note view makes it. */
	static TextAnnotation note(String text) {
		TextAnnotation note = new TextAnnotation();
		note.text = text;
		note.note = text + " body";
		note.location = "p1";
		// The modification time is the current clock, so later edits carry larger values, which
		// the conflict test relies on.
		note.modifiedTime = System.currentTimeMillis();
		return note;
	}

	@Test
	public void loggingInPromptsForSyncAndYesTurnsItOn() throws Exception {
		Robolectric.buildActivity(HSLActivity.class).setup();
		StoreApiTest.call(rc -> StoreApi2.loginAccount("demo", "demo123", rc));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(StringIds.sync_message), shadowOf(prompt).getMessage());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("SyncEnabled.cloud", false));
	}

	@Test
	public void bookmarkNoteAndLastPageReachASecondDevice() throws Exception {
		EpubDocument first = install();
		first.addLink(EPUBLink.of("OEBPS/chapter2.xhtml", "2"));
		first.saveTextAnnotations(0, new TextAnnotation[] {note("Rabbit")}, true);
		String page = EPUBLink.of("OEBPS/chapter2.xhtml", "5").serialize();
		first.getPreferences().edit().putString("LastViewedPage.viewer", page).putLong("BookStateModif.viewer", System.currentTimeMillis()).commit();
		assertNull(sync(first).getStringExtra("error"));

		// An empty snapshot starts a fresh device; install then saves the credentials and the sync
		// flag again, but no book state.
		switchDevice(new HashMap<>());
		EpubDocument second = install();
		Intent result = sync(second);
		assertNull(result.getStringExtra("error"));
		// The second device began with cleared preferences, so the page, bookmark and note can
		// only have come from the server.
		assertEquals(page, second.getPreferences().getString("LastViewedPage.viewer", null));
		assertEquals(1, second.getBookmarks(1).length);
		assertEquals("Rabbit", second.getTextAnnotations(0)[0].text);
	}

	@Test
	public void deletedNoteGoesAndTheNewerEditWins() throws Exception {
		EpubDocument first = install();
		TextAnnotation gone = note("Gone"), kept = note("Kept");
		first.saveTextAnnotations(0, new TextAnnotation[] {gone, kept}, true);
		sync(first);
		Map<String, Map<String, ?>> firstDevice = switchDevice(new HashMap<>());
		EpubDocument second = install();
		sync(second);
		assertEquals(2, second.getTextAnnotations(0).length);
		Map<String, Map<String, ?>> secondDevice = switchDevice(firstDevice);

		TextAnnotation older = first.getTextAnnotations(0)[1];
		older.text = "older edit";
		older.modifiedTime = System.currentTimeMillis();
		// The first device edits Kept without syncing, so its change stays local while the second
		// device syncs.
		first.saveTextAnnotations(0, new TextAnnotation[] {first.getTextAnnotations(0)[0], older}, true);
		// The pause makes the second device's modifiedTime strictly larger than the first one's.
		Thread.sleep(50);
		firstDevice = switchDevice(secondDevice);
		TextAnnotation newer = second.getTextAnnotations(0)[1];
		newer.text = "newer edit";
		newer.modifiedTime = System.currentTimeMillis();
		// Saving only newer drops Gone on the second device, and its sync uploads both the
		// deletion and the newer edit.
		second.saveTextAnnotations(0, new TextAnnotation[] {newer}, true);
		sync(second);

		// The first device syncs last and must merge: the server's deletion removes Gone, and the
		// newer time beats its unsynced older edit.
		switchDevice(firstDevice);
		sync(first);
		TextAnnotation[] notes = first.getTextAnnotations(0);
		assertEquals(1, notes.length);
		// The matching uuid shows the edit was merged into the existing note rather than added as
		// a copy.
		assertEquals(kept.uuid, notes[0].uuid);
		assertEquals("newer edit", notes[0].text);
	}

	@Test
	public void syncWithTheServerDownReportsTheErrorAndIsRetried() throws Exception {
		EpubDocument doc = install();
		doc.saveTextAnnotations(0, new TextAnnotation[] {note("Offline")}, true);
		server.stop();
		assertNotNull(sync(doc).getStringExtra("error"));
		server.start(8080);
		// the library screen keeps syncing all books, first after 20 s
		Robolectric.buildActivity(HSLActivity.class).setup();
		app.getSharedPreferences("doc_ralralio.alice_pref", 0).edit().remove("LastSyncRequest").commit();
		// Moving the main looper on by that time lets the activity ask for the sync that
		// runRequestedSync then runs.
		ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
		assertNull(runRequestedSync().getStringExtra("error"));
		// The stored note collection id is queried on the server; one annotation shows the retry
		// uploaded the offline note once.
		String notes = doc.getSyncPreferences().getString("NoteColId.cloud", null);
		assertEquals(1, ((List) StoreService.createApi().getAnnotations(notes).get("annots")).size());
	}

	@Test
	public void removedBookLeavesTheServerNowOrOnTheNextSyncWhenOffline() throws Exception {
		EpubDocument doc = install();
		sync(doc);
		String removedOffline = doc.getPreferences().getString("BundleCopyId.cloud", null);
		server.stop();
		// Removal while offline cannot reach the server, so this copy is expected to go on the
		// next online sync instead.
		remove();
		server.start(8080);
		doc = install();
		// This online sync is where the pending removal is expected to reach the server, besides
		// registering a new copy.
		sync(doc);
		String removedOnline = doc.getPreferences().getString("BundleCopyId.cloud", null);
		remove();
		// The RuntimeException catch is the expected outcome. assertNotNull and fail throw
		// AssertionError, which it does not catch, so a missing id or a surviving copy still
		// fails.
		for (String copy : new String[] {removedOffline, removedOnline})
			try {
				assertNotNull(copy);
				StoreService.createApi().getBundleCopyDetails(new HashMap<>(Map.of("id", copy)));
				fail("the server still holds " + copy);
			} catch (RuntimeException unknownCopy) {
			}
	}
}
