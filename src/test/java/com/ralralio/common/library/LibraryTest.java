/*
 * Drives the library screen end to end under Robolectric. Before each test, an EPUB, a PDF and an
 * IBK zip, all generated here, are written to the storage folder. The home activity is started,
 * the queued LibraryService intents are run by hand so the import happens, and the test waits for
 * one list row per book. Tests then act on rows, menu items, dialogs and the content provider, and
 * check both the views and the DataProvider rows. The static helpers (waitFor, runLibraryService,
 * the file builders) are shared with LibraryRulesTest and LibraryUpdateTest, which move the main
 * looper and wait on background work through them.
 */
package com.ralralio.common.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralralio.common.HSLActivity;
import com.ralralio.common.Ralralio;
import com.ralralio.common.StringIds;
import com.ralralio.common.TaskScheduleService;
import com.ralralio.common.ViewIds;
import com.ralralio.common.utility.FileUtils;
import com.ralralio.common.viewer.BookViewer;
import com.ralralio.stub.StorageFileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The library jobs, from the running home screen with three books placed in storage. Run as the
 * store tests are (one sandbox configuration for the PDF engine and Hessian).
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	/**
	 * Set up by importBooks before each test and torn down by closeActivity after it.
	 */
	ActivityController<HSLActivity> controller;
	HSLActivity activity;
	LibraryFragment fragment;
	ListView list;

	@Before
	public void importBooks() throws Exception {
		File dir = storage();
		// The IBK's inner PDF is turned into a String with ISO-8859-1, and zip writes it back with
		// the same charset, so every byte survives the round trip.
		controller = startWithBooksInStorage(tale(dir), write(new File(dir, "notes.pdf"), pdf("Pdf Notes", "Paul Writer")),
				zip(new File(dir, "guide.ibk"), "content.xml", "<?xml version=\"1.0\"?><book id=\"guide\"><title>Ibk Guide</title><author>Ida Maker</author><sources><file id=\"f1\" path=\"guide.pdf\"/></sources><content><folio source=\"f1\" name=\"1\" page=\"1\"/></content></book>",
					"guide.pdf", new String(pdf("Guide", "Ida Maker"), StandardCharsets.ISO_8859_1)));
		activity = controller.get();
		fragment = fragmentOf(activity);
		// The fragment's ListView, whose visible children the tests read labels from and click.
		list = (ListView) fragment.getView().findViewById(android.R.id.list);
	}

	/** The storage folder whose books the storage helper app lists, as the import reads them. */
	static File storage() {
		// Creates the folder if it is missing, so write and zip can open files in it straight
		// away.
		StorageFileProvider.folder().mkdirs();
		return StorageFileProvider.folder();
	}

	/** Starts the app with the books in storage and the level that imports them, and waits for the list. */
	static ActivityController<HSLActivity> startWithBooksInStorage(File... books) throws Exception {
		// The list is static, so requests left over from an earlier test are dropped before this
		// import adds its own.
		thumbnailRequests.clear();
		// Registers the storage helper provider under its authority so the import can query it.
		Robolectric.setupContentProvider(StorageFileProvider.class, StorageFileProvider.AUTHORITY);
		// a process-wide singleton: the check starts afresh with this activity
		ExpiryNotifier.instance = null;
		Ralralio.getInstance().secretLevel = 10;
		// Stores "library" as the current view, so setup opens on the LibraryFragment that
		// fragmentOf looks for.
		PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance()).edit().putString("CurrentView.store", "library").commit();
		ActivityController<HSLActivity> controller = Robolectric.buildActivity(HSLActivity.class).setup();
		// setup only queues the service start; this call runs it and joins the import thread.
		runLibraryService();
		ListView list = (ListView) fragmentOf(controller.get()).getView().findViewById(android.R.id.list);
		// Counts laid-out child views, not adapter rows, so the rows exist when tests read their
		// labels; three books give three children.
		waitFor(() -> list.getChildCount() == books.length);
		return controller;
	}

	/**
	 * Returns the first LibraryFragment among the support fragments, or null if none is attached;
	 * callers dereference the result without a check.
	 */
	static LibraryFragment fragmentOf(HSLActivity activity) {
		for (Object f : activity.getSupportFragmentManager().getFragments())
			if (f instanceof LibraryFragment)
				return (LibraryFragment) f;
		return null;
	}

	static File tale(File dir) throws Exception {
		// A minimal EPUB: a mimetype entry first, then container.xml pointing at content.opf,
		// whose metadata gives the title and creator the list shows as "A Tiny Tale / Ann Author".
		return zip(new File(dir, "tale.epub"), "mimetype", "application/epub+zip",
				"META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile full-path=\"content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>",
				"content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"id\">tale</dc:identifier><dc:title>A Tiny Tale</dc:title><dc:creator>Ann Author</dc:creator><dc:language>en</dc:language></metadata><manifest><item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest><spine><itemref idref=\"c1\"/></spine></package>",
				"c1.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>Once.</p></body></html>");
	}

	@After
	public void closeActivity() {
		// the receivers it registered with the process-wide LocalBroadcastManager go with it
		controller.pause().stop().destroy();
	}

	@Test
	public void importedBooksAreListedWithTitleAndAuthor() {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(label(list.getChildAt(i), ViewIds.top_label) + " / " + label(list.getChildAt(i), ViewIds.bottom_label));
		assertTrue(rows.toString(), rows.contains("A Tiny Tale / Ann Author"));
		assertTrue(rows.toString(), rows.contains("Pdf Notes / Paul Writer"));
		assertTrue(rows.toString(), rows.contains("Ibk Guide / Ida Maker"));
	}

	@Test
	public void importCommandInstallsTheNewStorageBooks() throws Exception {
		Ralralio.getInstance().secretLevel = 0; // so only the command's rescan reads storage
		write(new File(storage(), "more.pdf"), pdf("More Notes", "Paul Writer"));
		write(new File(storage(), "other.pdf"), pdf("Other Notes", "Olga Writer"));
		// what the storage import command of Ralralio.handleSecretCommand starts
		activity.startService(new Intent(activity, LibraryService.class).setAction("Library.IMPORT_BOOKS").putExtra("external", true));
		runLibraryService();
		// Three imported books plus the two new PDFs give 5. getCount counts adapter rows, whether
		// or not they are laid out.
		waitFor(() -> list.getCount() == 5);
		assertEquals(5, DataProvider.queryInstalledBooks().length);
	}

	@Test
	public void tappingABookStartsTheReader() {
		// The child index is used as both view index and list position, which holds while the list
		// is scrolled to the top.
		int position = rowOf("Pdf Notes");
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(BookViewer.class.getName(), started.getComponent().getClassName());
		// The reader gets the installed copy in the library directory, the "notes" entry there,
		// not the file in storage.
		assertEquals(new File(FileUtils.getLibraryDir(), "notes").getPath(), started.getData().getPath());
	}

	@Test
	public void backToBookMenuReopensTheLastBook() {
		int position = rowOf("Ibk Guide");
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		Uri opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData();
		// The first started activity was already taken off the queue, so the next one read is the
		// reopen started by the menu item.
		shadowOf(activity).clickMenuItem(ViewIds.mitem_back_to_book);
		assertEquals(opened, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
	}

	@Test
	public void detailsShowTheMetadata() throws Exception {
		View info = list.getChildAt(rowOf("A Tiny Tale")).findViewById(ViewIds.info_button);
		// The info button gets its click listener later than the row is drawn, so the click waits
		// until it exists.
		waitFor(info::hasOnClickListeners);
		info.performClick();
		View content = fragment.adapter.popover.getContentView();
		assertEquals("A Tiny Tale", ((TextView) content.findViewById(ViewIds.book_title)).getText().toString());
		ListView details = (ListView) content.findViewById(ViewIds.info_listview);
		List<Object> rows = new ArrayList<>();
		// Starts past the header views, so only the detail lines are collected.
		for (int i = details.getHeaderViewsCount(); i < details.getCount(); i++)
			rows.add(details.getItemAtPosition(i));
		assertTrue(rows.toString(), rows.contains("Author: Ann Author") && rows.contains("Format: EPUB"));
		// a tap on the header row (id -1) pushes no page
		details.performItemClick(null, 0, details.getItemIdAtPosition(0));
		// A single child means the animator still shows only the details page.
		assertEquals(1, fragment.adapter.animator.getChildCount());
	}

	@Test
	public void importedIbkGetsPageThumbnails() throws Exception {
		// the import asks for the thumbnails of its IBK books (the PDF is installed as one too)
		File guide = new File(FileUtils.getLibraryDir(), "guide");
		// Picks the request whose bookPath extra is the installed guide folder; get() throws if
		// the import queued none for it.
		Intent request = thumbnailRequests.stream().filter(i -> guide.equals(i.getSerializableExtra("bookPath"))).findFirst().get();
		// Runs the thumbnail service on the test thread with that one request.
		Robolectric.buildIntentService(ThumbnailService.class, request).create().handleIntent();
		Bitmap thumb = BitmapFactory.decodeFile(ThumbnailService.getThumbFile(guide, 0).getPath());
		// Only a positive width and upper bounds are checked, so the exact scaling of the page can
		// change.
		assertTrue(thumb.getWidth() > 0 && thumb.getWidth() <= 288 && thumb.getHeight() <= 384);
		// The marker file the service leaves in the book folder once its thumbnails are done.
		assertTrue(new File(guide, ".ThumbDone").exists());
	}

	@Test
	public void draggingInEditModeReordersListAndDatabase() throws Exception {
		shadowOf(activity).clickMenuItem(ViewIds.mitem_edit);
		waitFor(() -> list.getChildAt(0).findViewById(ViewIds.drag_handle).getVisibility() == View.VISIBLE);
		String first = label(list.getChildAt(0), ViewIds.top_label);
		View handle = list.getChildAt(0).findViewById(ViewIds.drag_handle);
		// x is the centre of the handle. y adds the row's top, because the handle's top is
		// relative to its row and the event is given in list coordinates.
		float x = handle.getLeft() + handle.getWidth() / 2f, y = list.getChildAt(0).getTop() + handle.getTop() + handle.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// The release is two pixels above the third row's bottom, so the first row should land at
		// position 2.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, list.getChildAt(2).getBottom() - 2, 0));
		waitFor(() -> label(list.getChildAt(2), ViewIds.top_label).equals(first));
		// The database order follows the list, so the moved title is also the third installed
		// book.
		assertEquals(first, DataProvider.queryInstalledBooks()[2].title);
	}

	@Test
	public void trashInEditModeRemovesTheBook() throws Exception {
		shadowOf(activity).clickMenuItem(ViewIds.mitem_edit);
		waitFor(() -> list.getChildAt(0).findViewById(ViewIds.trash_button).getVisibility() == View.VISIBLE);
		list.getChildAt(rowOf("Ibk Guide")).findViewById(ViewIds.trash_button).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main-thread work of the confirmation, which queues the removal on
		// LibraryService.
		shadowOf(Looper.getMainLooper()).idle();
		runLibraryService();
		// Three books less the trashed one leave 2 rows.
		waitFor(() -> list.getCount() == 2);
		// No installed row is left for guide; the row itself may still exist until the maintenance
		// task runs.
		assertEquals(0, DataProvider.queryBooks("InstState=1 AND BundleID=?", new String[] { "guide" }, null).length);
		// the maintenance task then drops the row (no download token to confirm with the store)
		Robolectric.buildService(TaskScheduleService.class).create().startCommand(0, 1);
		waitFor(() -> DataProvider.queryBooks("BundleID=?", new String[] { "guide" }, null).length == 0);
	}

	@Test
	public void expiredBookRaisesTheExpiryDialog() throws Exception {
		ContentValues expired = new ContentValues();
		expired.put("Expire", 1L);
		// Only the notes row is marked as expired.
		resolver().update(DataProvider.getContentUri("Book"), expired, "BundleID=?", new String[] { "notes" });
		// an expired book already removed from the library raises none
		resolver().insert(DataProvider.getContentUri("Book"), removedBook("gone", "Expire"));
		// the check runs at most once a minute; the next one is due in 15 minutes
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		// The pause and a further idle give a second dialog time to appear, so the count of 1
		// shows that the removed book raised none.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		// The expected message is the expiry string formatted with the expired book's title.
		assertEquals(activity.getString(StringIds.drm_expired_message, "Pdf Notes"), message.getText().toString());
	}

	@Test
	public void autoCleanLeavesTheOpenBookAlone() throws Exception {
		int position = rowOf("A Tiny Tale");
		// Opening tale makes it the book the auto-clean must skip.
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		ContentValues due = new ContentValues();
		due.put("AutoClean", 1L);
		// Marks both tale and notes as due; afterwards only notes should be gone.
		resolver().update(DataProvider.getContentUri("Book"), due, "BundleID IN ('tale','notes')", null);
		resolver().insert(DataProvider.getContentUri("Book"), removedBook("gone", "AutoClean"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		// The clean runs while the activity is stopped; it is resumed afterwards so closeActivity
		// can tear it down.
		controller.pause().stop();
		runLibraryService();
		controller.start().resume();
		assertEquals(1, DataProvider.queryBooks("BundleID=?", new String[] { "tale" }, null).length);
		assertEquals(0, DataProvider.queryBooks("BundleID=?", new String[] { "notes" }, null).length);
		// a removed book waits for the maintenance task instead
		assertEquals(1, DataProvider.queryBooks("BundleID=?", new String[] { "gone" }, null).length);
	}

	/**
	 * A not-installed row (InstState 0) with a made-up location, marked due by setting the given
	 * column to 1.
	 */
	static ContentValues removedBook(String bundleId, String dueColumn) {
		ContentValues values = new ContentValues();
		values.put("InstState", 0);
		values.put("BundleID", bundleId);
		values.put("Location", "/nowhere/" + bundleId);
		values.put("Title", "Gone Book");
		values.put(dueColumn, 1L);
		return values;
	}

	static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	/**
	 * Returns the child index of the first row whose top label equals the title. Otherwise it
	 * throws an AssertionError naming the title.
	 */
	int rowOf(String title) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (label(list.getChildAt(i), ViewIds.top_label).equals(title))
				return i;
		throw new AssertionError(title);
	}

	static String label(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Thumbnail intents seen by runLibraryService. They are kept across calls until
	 * startWithBooksInStorage clears them.
	 */
	static final List<Intent> thumbnailRequests = new ArrayList<>();

	/** Runs the LibraryService requests the app has made, as Android would, and waits for an import. */
	static void runLibraryService() throws InterruptedException {
		Intent intent;
		// Each started-service intent is taken off the queue once; the loop ends when the queue is
		// empty, including intents queued while it runs.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// Thumbnail requests are only recorded; tests that need them run ThumbnailService
			// themselves.
			if (ThumbnailService.class.getName().equals(intent.getComponent().getClassName()))
				thumbnailRequests.add(intent);
			if (!LibraryService.class.getName().equals(intent.getComponent().getClassName()))
				continue;
			// Creates the service and handles the intent on the test thread; get() returns the
			// instance so its import thread can be joined.
			LibraryService service = Robolectric.buildIntentService(LibraryService.class, intent).create().handleIntent().get();
			Thread thread = service.importThread;
			// importThread is null when the intent started no import; otherwise waits up to 60
			// seconds for it.
			if (thread != null)
				thread.join(60000);
		}
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 400 rounds of 20 ms of looper time plus 75 ms of real sleep, about 38 seconds of
		// real time; it stops as soon as the condition holds.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			// lets the next frame (layout) come too
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(75);
		}
		// A last idle before the check lets work posted during the final round run, so a condition
		// met late still passes.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", done.getAsBoolean());
	}

	static File write(File file, byte[] data) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		return file;
	}

	/**
	 * entries are name and content pairs; an odd count throws at entries[i + 1]. Each content is
	 * written in ISO-8859-1, one byte per char.
	 */
	static File zip(File file, String... entries) throws Exception {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		return file;
	}

	/** A one-page PDF whose Info dictionary names the title and author. */
	static byte[] pdf(String title, String author) {
		// Four objects, numbered by index plus one: catalog 1, page tree 2, the page 3 and the
		// Info dictionary 4.
		String[] objects = { "<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
				"<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>",
				"<</Title(" + title + ")/Author(" + author + ")/CreationDate(D:20200102000000)>>" };
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		// The subsection "0 5" covers the free entry for object 0 plus the four objects.
		StringBuilder xref = new StringBuilder("xref\n0 5\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++) {
			// Each entry is the byte offset where its object starts, taken before the object is
			// appended. This is exact because ISO-8859-1 gives one byte per char; the first object
			// starts at 9, the length of "%PDF-1.4\n".
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		// The offset of the xref table, which is written after startxref.
		int start = pdf.length();
		// Size 5 matches the xref entries; Root points to the catalog and Info to object 4, which
		// holds the title and author.
		pdf.append(xref).append("trailer\n<</Size 5/Root 1 0 R/Info 4 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
	}
}
