/*
 * Opens a one-paragraph EPUB through ReaderBooks and works on its first visible HtmlPageView. Each
 * test long-presses the page and then reports a selection range through PageJsBridge, standing in
 * for the page script. It then fires an action from the selection menu and checks the reader's
 * side: highlights saved to and removed from the book preferences, overlapping highlights merged,
 * text copied, and a book search. Copy and search wait on a script callback in scriptCallbacks,
 * which the test answers with setResult before idling the main looper.
 */
package com.ralralio.common.viewer.pageview.web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.ralralio.common.Ralralio;
import com.ralralio.common.ViewIds;
import com.ralralio.common.document.epub.EpubDocument;
import com.ralralio.common.viewer.BookViewer;
import com.ralralio.common.viewer.ReaderBooks;
import com.ralralio.common.viewer.search.SearchResultAdapter;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Text selection on an EPUB page: the page script's answers come through its "ralralio" bridge, called by the test. */
@RunWith(RobolectricTestRunner.class)
public class ReaderSelectionTest {
	/** A long press on the page, then the script's report of the selected range. */
	static void select(HtmlPageView page, String range) {
		// Both events share the down time t, and the up is stamped one second later. The looper is
		// advanced a second in between, so any delayed long-press callback has run and selection
		// mode exists before the up arrives.
		long t = SystemClock.uptimeMillis();
		page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 40, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 40, 40, 0));
		assertNotNull(page.textSelectionMode);
		// The range string and the trailing numbers are handed to the bridge as given. The bridge
		// is a fresh instance bound to the same page, and idle() runs whatever it posted to the
		// main thread.
		new PageJsBridge(page).onSelectionChanged(range, 10, 10, 60, 10);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static HtmlPageView openPage(String id) throws Exception {
		BookViewer viewer = ReaderBooks.openEpub(ReaderBooks.epub(id, "<p>The quick fox.</p>")).get();
		// The book has a single short paragraph, so the first visible page is expected to be an
		// HtmlPageView; the cast fails otherwise.
		return (HtmlPageView) viewer.getPageState().getVisiblePages(true)[0];
	}

	@Test
	public void selectionHighlightedIsSavedAndUnhighlighted() throws Exception {
		HtmlPageView page = openPage("sel1");
		EpubDocument book = (EpubDocument) ((BookViewer) page.getContext()).getDocument();
		// In "The quick fox." offsets 4 to 9 cover "quick": q is at 4 and the space after k is at
		// 9.
		select(page, "0,0,4;0,0,9");
		page.textSelectionMode.getMenu().performIdentifierAction(ViewIds.mitem_highlight, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(page.textSelectionMode);
		// The first highlight is stored under key hili0 with the range string unchanged. The
		// highlight action also ends selection mode, hence the null above.
		assertEquals("0,0,4;0,0,9", book.bookPreferences.getString("hili0", null));

		// The range 5 to 8 lies inside the saved 4 to 9. Unhighlighting it removes the whole
		// highlight rather than splitting it, as both the preference and the in-memory list end up
		// empty.
		select(page, "0,0,5;0,0,8");
		page.textSelectionMode.getMenu().performIdentifierAction(ViewIds.mitem_unhighlight, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(book.bookPreferences.getString("hili0", null));
		assertTrue(page.segment.state.highlights.isEmpty());
	}

	@Test
	public void highlightReachingIntoTwoHighlightsJoinsThemIntoOne() throws Exception {
		HtmlPageView page = openPage("sel4");
		// 0 to 3 ("The") and 10 to 13 ("fox") do not touch, but 2 to 11 overlaps both. The three
		// therefore collapse into a single range from 0 to 13.
		for (String range : new String[] { "0,0,0;0,0,3", "0,0,10;0,0,13", "0,0,2;0,0,11" }) {
			select(page, range);
			page.textSelectionMode.getMenu().performIdentifierAction(ViewIds.mitem_highlight, 0);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(Arrays.asList("0,0,0;0,0,13"), page.segment.state.highlights);
	}

	@Test
	public void copyPutsSelectedTextOnClipboard() throws Exception {
		HtmlPageView page = openPage("sel2");
		select(page, "0,0,4;0,0,9");
		page.textSelectionMode.getMenu().performIdentifierAction(ViewIds.mitem_copy, 0);
		// the script answers GetSelectionText with the selected text
		new PageJsBridge(page).setResult((String) page.scriptCallbacks.keySet().iterator().next(), "quick");
		shadowOf(Looper.getMainLooper()).idle();
		ClipboardManager clipboard = (ClipboardManager) Ralralio.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("quick", clipboard.getText().toString());
		assertNull(page.textSelectionMode);
	}

	static SearchResultAdapter results() {
		// Reaches the adapter through the latest popup window's list_result list. This fails with
		// a null pointer if no popup has been shown yet.
		return (SearchResultAdapter) ((ListView) shadowOf(Ralralio.getInstance()).getLatestPopupWindow().getContentView().findViewById(ViewIds.list_result)).getAdapter();
	}

	@Test
	public void searchFromSelectionSearchesTheBookForTheSelectedText() throws Exception {
		HtmlPageView page = openPage("sel3");
		select(page, "0,0,4;0,0,9");
		page.textSelectionMode.getMenu().performIdentifierAction(ViewIds.mitem_search, 0);
		// The answer is padded with spaces, and the assertion below expects the query to be
		// "quick", so the selected text must be trimmed before the search.
		new PageJsBridge(page).setResult((String) page.scriptCallbacks.keySet().iterator().next(), " quick ");
		// the search panel's result popover: its list is bound to the search adapter
		ReaderBooks.waitFor(() -> shadowOf(Ralralio.getInstance()).getLatestPopupWindow() != null && !results().results.isEmpty());
		SearchResultAdapter panel = results();
		assertEquals("quick", panel.searchView.getQuery().toString());
		// "quick" occurs once in the book, so exactly one result is expected.
		assertEquals(1, panel.results.size());
	}
}
