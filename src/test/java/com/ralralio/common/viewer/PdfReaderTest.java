/*
 * Runs the book viewer under Robolectric on a four-page PDF that is written into the library
 * before each test, and drives it through page turning, the seek bar, thumbnails, outline,
 * history, bookmarks, settings, links, sharing, double-page layout and orientation lock. install
 * binds the statistics service and writes the PDF and its content file. Each test then calls open,
 * which starts BookViewer from the app's viewer intent and lets the main looper run until the
 * viewer reports itself initialized. The controller field holds the running activity, so a test
 * can destroy it and open the book again to check what was stored. Pages are compared as
 * zero-based indexes from page().
 */
package com.ralralio.common.viewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.graphics.RectF;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ralralio.common.Ralralio;
import com.ralralio.common.ViewIds;
import com.ralralio.common.document.ibk.IBKDocument;
import com.ralralio.common.stat.StatService;
import com.ralralio.common.utility.FileUtils;
import com.ralralio.common.viewer.pageview.PageView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The reader on an installed PDF book (IBK format): 4 pages, an outline entry to page 3, on page 1 a link to page 3 and a web link. */
@RunWith(RobolectricTestRunner.class)
public class PdfReaderTest {
	/**
	 * Folder of the test book inside the library. install sets it; open and the share test use it
	 * to build the intent and the expected path.
	 */
	File dir;

	/** Robolectric binds services only to binders it is given: hand it the app's StatService, as the viewer binds it. */
	static void bindStatService() {
		// The binder comes from a StatService that Robolectric sets up, bound with an intent whose
		// url extra is the app's statistics URL.
		shadowOf(Ralralio.getInstance()).setComponentNameAndServiceForBindService(
				new ComponentName(Ralralio.getInstance(), StatService.class), Robolectric.setupService(StatService.class).onBind(new Intent().putExtra("url", StatService.getStatUrl(Ralralio.getInstance()))));
	}

	@Before
	public void install() throws Exception {
		// Bound before any test opens the viewer, because the viewer binds the service while it
		// starts.
		bindStatService();
		// mkdirs covers a fresh library; pdfbook is both the folder name and the bundleid written
		// below.
		dir = new File(FileUtils.getLibraryDir(), "pdfbook");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "pdfbook.pdf"))) {
			out.write(pdf());
		}
		// The content file names the PDF written just above. A false return fails the setup before
		// any test runs.
		assertTrue(IBKDocument.writeContentFile(dir, Collections.singletonMap("bundleid", "pdfbook"), "pdfbook.pdf"));
	}

	/**
	 * Builds a PDF by hand, where string i of objs becomes object i+1, so 7 0 R is list index 6,
	 * the third page. Object 5 is page 1 and carries annotation 9, a link to the third page, and
	 * annotation 10, a URI link. Objects 6 to 8 are empty pages, and all four share the 200 by 300
	 * MediaBox of the page tree.
	 */
	static byte[] pdf() {
		List<String> objs = new ArrayList<>();
		objs.add("<< /Type /Catalog /Pages 2 0 R /Outlines 3 0 R >>");
		objs.add("<< /Type /Pages /Kids [5 0 R 6 0 R 7 0 R 8 0 R] /Count 4 /MediaBox [0 0 200 300] >>");
		objs.add("<< /Type /Outlines /First 4 0 R /Last 4 0 R /Count 1 >>");
		objs.add("<< /Title (Chapter) /Parent 3 0 R /Dest [7 0 R /Fit] >>");
		objs.add("<< /Type /Page /Parent 2 0 R /Annots [9 0 R 10 0 R] >>");
		for (int i = 0; i < 3; i++)
			objs.add("<< /Type /Page /Parent 2 0 R >>");
		objs.add("<< /Type /Annot /Subtype /Link /Rect [0 0 100 100] /Dest [7 0 R /Fit] >>");
		objs.add("<< /Type /Annot /Subtype /Link /Rect [100 200 200 300] /A << /S /URI /URI (http://127.0.0.1:8080/web) >> >>");
		StringBuilder sb = new StringBuilder("%PDF-1.4\n");
		// Entry 0 is the free head, so there are size+1 entries; with 10 objects the table starts
		// at 0 11.
		StringBuilder xref = new StringBuilder("xref\n0 " + (objs.size() + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < objs.size(); i++) {
			// Each offset is taken before its object is appended. The first object starts after
			// the 9-character header, giving 0000000009. Character counts equal byte counts
			// because all of the text is ASCII.
			xref.append(String.format("%010d 00000 n \n", sb.length()));
			sb.append(i + 1).append(" 0 obj\n").append(objs.get(i)).append("\nendobj\n");
		}
		int start = sb.length();
		// startxref gives the offset where the xref keyword begins, captured in start just before
		// the table was appended.
		sb.append(xref).append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
		return sb.toString().getBytes();
	}

	/**
	 * Set by open and kept so a test can pause, stop and destroy the activity before opening the
	 * book again.
	 */
	ActivityController<BookViewer> controller;

	BookViewer open() throws Exception {
		Intent intent = Ralralio.getInstance().createViewerIntent(dir);
		assertEquals(BookViewer.class.getName(), intent.getComponent().getClassName());
		controller = Robolectric.buildActivity(BookViewer.class, intent).setup();
		BookViewer v = controller.get();
		// Loading finishes off the main thread, so real time has to pass with sleep. idle(0) then
		// runs what was posted back to the main looper, including setting initialized. The loop
		// gives up after about 5 seconds.
		for (int i = 0; i < 100 && !v.initialized; i++) {
			Thread.sleep(50);
			idle(0);
		}
		assertTrue(v.initialized);
		return v;
	}

	static void idle(long ms) {
		// Moves the main looper clock forward by ms and runs every task due by then; 0 runs only
		// tasks already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Zero-based index of the page the navigation shows, derived from its current link; page 1 of
	 * the book is 0.
	 */
	int page(BookViewer v) {
		return v.document.indexOfLink(v.pageNavigation.getCurrentLink());
	}

	/** Presses and releases on the first page view at a point given in fractions of the page. */
	void tap(BookViewer v, float fx, float fy) {
		PageView pv = v.pageNavigation.getVisiblePages(true)[0];
		// the display tells the page surface its size, which places the page on screen
		SurfaceView surface = surface((ViewGroup) pv);
		for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			cb.surfaceChanged(surface.getHolder(), 0, surface.getWidth(), surface.getHeight());
		// Read after the surfaceChanged calls, because the page has no place on screen before
		// them.
		RectF r = pv.getPageRectOnScreen();
		// Fractions are measured from the top left of the page rectangle, while PDF y grows
		// upward. So on the 200 by 300 page, (0.25, 0.8) lands at page point (50, 60).
		float x = r.left + fx * r.width(), y = r.top + fy * r.height();
		((View) pv).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		((View) pv).dispatchTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_UP, x, y, 0));
		idle(0);
	}

	/**
	 * Looks at direct children only and returns null if there is no surface.
	 */
	static SurfaceView surface(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++)
			if (group.getChildAt(i) instanceof SurfaceView)
				return (SurfaceView) group.getChildAt(i);
		return null;
	}

	View popupList(BookViewer v) {
		// The list inside the popup opened by the last menu action; callers cast it to ListView.
		return v.popup.getContentView().findViewById(ViewIds.list_content);
	}

	@Test
	public void pagesTurn() throws Exception {
		BookViewer v = open();
		// 4 is the /Count of the page tree. Moving the pager to item 2 must move the seek bar and
		// the current link to the third page as well.
		assertEquals(4, v.pager.getAdapter().getCount());
		v.pager.setCurrentItem(2);
		idle(0);
		assertEquals(2, v.seekBar.getProgress());
		assertEquals(2, page(v));
	}

	@Test
	public void seekBarMovesToPage() throws Exception {
		BookViewer v = open();
		// Calls the listener as a user drag would (fromUser true). The label shows the one-based
		// page at once, but the pager is checked only after 800 ms of looper time.
		shadowOf(v.seekBar).getOnSeekBarChangeListener().onProgressChanged(v.seekBar, 3, true);
		assertEquals("4", v.pageLabel.getText().toString());
		idle(800);
		assertEquals(3, v.pager.getCurrentItem());
		assertEquals(3, page(v));
	}

	@Test
	public void thumbnailMovesToPage() throws Exception {
		BookViewer v = open();
		// Gives the gallery looper time to fill before its adapter is read.
		idle(500);
		assertEquals(4, v.gallery.getAdapter().getCount());
		assertNotNull(v.gallery.getAdapter().getView(1, null, v.gallery));
		v.gallery.setSelection(1);
		idle(1000);
		assertEquals(1, page(v));
	}

	@Test
	public void tocJumpsToEntry() throws Exception {
		BookViewer v = open();
		shadowOf(v).clickMenuItem(ViewIds.mitem_toc);
		ListView list = (ListView) popupList(v);
		// The outline has a single entry, Chapter, whose destination 7 0 R is the third page;
		// clicking it gives index 2.
		assertEquals("Chapter", ((TextView) list.getAdapter().getView(0, null, list).findViewById(ViewIds.label_title)).getText().toString());
		list.performItemClick(null, 0, 0);
		idle(0);
		assertEquals(2, page(v));
	}

	@Test
	public void backReturnsThroughHistory() throws Exception {
		BookViewer v = open();
		shadowOf(v).clickMenuItem(ViewIds.mitem_toc);
		((ListView) popupList(v)).performItemClick(null, 0, 0);
		idle(0);
		// Back walks the history to page 0 instead of closing the viewer, and forward then repeats
		// the jump to index 2.
		v.onBackPressed();
		idle(0);
		assertEquals(0, page(v));
		assertFalse(v.isFinishing());
		shadowOf(v).clickMenuItem(ViewIds.mitem_forward);
		idle(0);
		assertEquals(2, page(v));
	}

	@Test
	public void bookmarkIsAddedListedAndKept() throws Exception {
		BookViewer v = open();
		v.pager.setCurrentItem(1);
		idle(0);
		// Clicking row 0 of the bookmark popup bookmarks the current page, which is index 1.
		shadowOf(v).clickMenuItem(ViewIds.mitem_bookmark);
		((ListView) popupList(v)).performItemClick(null, 0, 0);
		assertEquals(1, v.document.getBookmarks().length);
		shadowOf(v).clickMenuItem(ViewIds.mitem_bookmark);
		ListView list = (ListView) popupList(v);
		// The reopened popup has three rows, and the bookmark is the last. Its label is one-based,
		// so index 1 reads Page 2.
		assertEquals(3, list.getAdapter().getCount());
		View row = list.getAdapter().getView(2, null, list);
		assertEquals("Page 2", ((TextView) row.findViewById(ViewIds.label_page)).getText().toString());
		// Destroying the viewer and opening again shows that the bookmark was stored with the
		// book.
		controller.pause().stop().destroy();
		v = open();
		assertEquals(1, v.document.getBookmarks().length);
		assertEquals(1, v.document.indexOfLink(v.document.getBookmarks()[0].link));
	}

	@Test
	public void preferenceIsSavedAndApplied() throws Exception {
		BookViewer v = open();
		shadowOf(v).clickMenuItem(ViewIds.mitem_settings);
		ListView list = (ListView) v.popup.getContentView().findViewById(ViewIds.list_content);
		((CheckBox) list.getAdapter().getView(4, null, list).findViewById(ViewIds.checkbox)).performClick();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(v).getBoolean("DisableSleepMode.viewer", false));
		assertTrue((v.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}

	@Test
	public void linkGoesToItsPage() throws Exception {
		BookViewer v = open();
		// The tap lands at page point (50, 60), inside the link rectangle [0 0 100 100] on page 1,
		// whose destination is the third page.
		tap(v, 0.25f, 0.8f);
		assertEquals(2, page(v));
	}

	@Test
	public void externalLinkOpensWebBrowser() throws Exception {
		BookViewer v = open();
		// (0.75, 0.2) maps to page point (150, 240), inside the URI link's rectangle [100 200 200
		// 300]. The viewer passes that URI as data to SimpleWebBrowser.
		tap(v, 0.75f, 0.2f);
		Intent started = shadowOf(v).getNextStartedActivity();
		assertEquals(SimpleWebBrowser.class.getName(), started.getComponent().getClassName());
		assertEquals("http://127.0.0.1:8080/web", started.getDataString());
	}

	@Test
	public void shareSendsTheBookFile() throws Exception {
		BookViewer v = open();
		// two apps on the device take PDF files: a chooser is offered
		for (String pkg : new String[] { "a.mail", "b.drive" }) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = pkg;
			info.activityInfo.name = pkg + ".Main";
			// Both entries are registered for ACTION_SEND of type application/pdf.
			shadowOf(v.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("application/pdf"), info);
		}
		shadowOf(v).clickMenuItem(ViewIds.mitem_share);
		// The started activity is the chooser. The send intent it offers is in EXTRA_INTENT, and
		// the book's URI is in that intent's EXTRA_STREAM.
		Intent send = shadowOf(v).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content://com.ralralio.common.file" + new File(dir, "pdfbook.pdf").getAbsolutePath(), uri.toString());
		// Reading the URI through the content resolver must return every byte of the generated
		// PDF.
		assertEquals(pdf().length, v.getContentResolver().openInputStream(uri).readAllBytes().length);
	}

	@Test
	public void doublePageShowsSpreadsAndIsKept() throws Exception {
		// Qualifiers are set before open so the viewer starts in landscape, still with one page
		// per screen.
		RuntimeEnvironment.setQualifiers("+land");
		BookViewer v = open();
		assertEquals(1, v.pageNavigation.getPagesPerScreen());
		shadowOf(v).clickMenuItem(ViewIds.mitem_doublepage);
		idle(0);
		v.pager.setCurrentItem(1);
		idle(0);
		// With double page on, moving to item 1 shows two page views together.
		assertEquals(2, v.pageNavigation.getVisiblePages(true).length);
		controller.pause().stop().destroy();
		v = open();
		// After reopening, the stored choice gives two pages per screen, and a freshly built
		// options menu shows double page visible and checked.
		assertEquals(2, v.pageNavigation.getPagesPerScreen());
		Menu menu = new PopupMenu(v, v.pager).getMenu();
		v.onCreateOptionsMenu(menu);
		v.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(ViewIds.mitem_doublepage).isVisible() && menu.findItem(ViewIds.mitem_doublepage).isChecked());
		shadowOf(v).clickMenuItem(ViewIds.mitem_singlepage);
		idle(0);
		assertEquals(1, v.pageNavigation.getPagesPerScreen());
	}

	@Test
	public void orientationLockHoldsTheCurrentOrientation() throws Exception {
		RuntimeEnvironment.setQualifiers("+land");
		// Stores 3 under ReadOrientation.viewer before the viewer starts; the next assertion
		// checks that it still opens in landscape.
		PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance()).edit().putInt("ReadOrientation.viewer", 3).commit();
		BookViewer v = open();
		assertEquals(Configuration.ORIENTATION_LANDSCAPE, v.getResources().getConfiguration().orientation);
		shadowOf(v).clickMenuItem(ViewIds.mitem_lock);
		// The first lock click requests the current orientation as SENSOR_LANDSCAPE, and the
		// second clears the request to UNSPECIFIED.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, v.getRequestedOrientation());
		shadowOf(v).clickMenuItem(ViewIds.mitem_lock);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, v.getRequestedOrientation());
	}
}
