/*
 * Checks the reader's search panel on generated books: typed queries, hit lists and their cells,
 * moving between hits, the case, whole word and accent options, the article and note search modes,
 * short or empty queries, and EPUB and HTML books. search and option hide the status label and
 * wait until the searcher shows it again, which is how each test knows a search has ended before
 * it reads panel.results. A result's link is checked as a zero-based page index through the
 * document's indexOfLink, and its title by building the cell the result list would show.
 */
package com.ralralio.common.viewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralralio.common.ViewIds;
import com.ralralio.common.viewer.navigation.BookNavigator;
import com.ralralio.common.viewer.search.SearchResult;
import com.ralralio.common.viewer.search.SearchResultAdapter;
import com.ralralio.common.viewer.search.TextAnnotSearchResult;
import com.ralralio.common.document.TextAnnotation;
import com.ralralio.common.document.html.HtmlDocument;
import com.ralralio.common.document.ibk.IBKDocument;
import com.ralralio.common.utility.FileUtils;

import java.io.File;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderSearchTest {
	/**
	 * Opens the search mode of the reader and types the query, which starts one search; waits for the
	 * status line. (A submit after the typing starts a second one, and the first one's late start
	 * notice can clear the second one's results.)
	 */
	static SearchResultAdapter search(BookViewer viewer, String query) {
		// Opens search mode only when it is not already open, so a second call reuses the same
		// panel and keeps the options set on it.
		if (viewer.viewerMode != BookNavigator.ViewerMode.SEARCH)
			shadowOf(viewer).clickMenuItem(ViewIds.mitem_search);
		SearchResultAdapter panel = viewer.searchPanel;
		// Hidden first so that the wait below ends only when this search reports, not on a status
		// left by an earlier one.
		panel.rootView.findViewById(ViewIds.label_status).setVisibility(View.INVISIBLE);
		// false does not submit, so only the change of text starts a search.
		panel.searchView.setQuery(query, false);
		ReaderBooks.waitFor(() -> panel.rootView.findViewById(ViewIds.label_status).getVisibility() == View.VISIBLE);
		return panel;
	}

	/** The result cell as the list shows it. */
	static View cell(SearchResultAdapter panel, int position) {
		// Builds a new cell from the adapter, with the result list as parent, rather than reading
		// a view already on screen.
		return panel.getView(position, null, (ListView) panel.rootView.findViewById(ViewIds.list_result));
	}

	static String title(SearchResultAdapter panel, int position) {
		return ((TextView) cell(panel, position).findViewById(ViewIds.label_title)).getText().toString();
	}

	@Test
	public void textSearchListsHitsTapAndNextPreviousGoToTheirPages() throws Exception {
		// alpha appears once on each page, giving two hits; the second is on page index 1 and is
		// titled with that page's text.
		BookViewer viewer = ReaderBooks.open(ReaderBooks.ibk("book1", "", "alpha", "gamma alpha")).get();
		SearchResultAdapter panel = search(viewer, "alpha");
		assertEquals(2, panel.results.size());
		assertEquals("2 results", ((TextView) panel.rootView.findViewById(ViewIds.label_status)).getText().toString());
		assertEquals(1, viewer.document.indexOfLink(((SearchResult) panel.results.get(1)).link));
		assertEquals("gamma alpha", title(panel, 1).trim());
		cell(panel, 1).performClick();
		// Clicking the second hit's cell moves the pager to its page.
		ReaderBooks.waitFor(() -> viewer.pager.getCurrentItem() == 1);
		Menu menu = panel.actionMode.getMenu();
		// At the last hit next is disabled; previous goes to the first hit's page, and next comes
		// back.
		assertFalse(menu.findItem(ViewIds.mitem_next).isEnabled());
		menu.performIdentifierAction(ViewIds.mitem_previous, 0);
		ReaderBooks.waitFor(() -> viewer.pager.getCurrentItem() == 0);
		menu.performIdentifierAction(ViewIds.mitem_next, 0);
		ReaderBooks.waitFor(() -> viewer.pager.getCurrentItem() == 1);
	}

	/** Toggles a search option in the panel's menu; returns the number of hits of the search it reruns. */
	static int option(SearchResultAdapter panel, int id) {
		// Same status check as search: the toggle reruns the search, and the wait ends when that
		// run reports.
		panel.rootView.findViewById(ViewIds.label_status).setVisibility(View.INVISIBLE);
		panel.actionMode.getMenu().performIdentifierAction(id, 0);
		ReaderBooks.waitFor(() -> panel.rootView.findViewById(ViewIds.label_status).getVisibility() == View.VISIBLE);
		return panel.results.size();
	}

	@Test
	public void textSearchOptionsChangeTheHits() throws Exception {
		// Three pages: heron, Heron herons, Café.
		BookViewer viewer = ReaderBooks.open(ReaderBooks.ibk("book6", "", "heron", "Heron herons", "Caf\u00e9")).get();
		SearchResultAdapter panel = search(viewer, "heron");
		// By default matching ignores case and matches inside words, so heron, Heron and herons
		// make 3.
		assertEquals(3, panel.results.size());
		// With case on, heron and herons make 2; toggling it off gives 3 again. Whole word then
		// leaves heron and Heron, 2.
		assertEquals(2, option(panel, ViewIds.mitem_with_case));
		assertEquals(3, option(panel, ViewIds.mitem_with_case));
		assertEquals(2, option(panel, ViewIds.mitem_whole_word));
		assertEquals("Heron herons", title(panel, 1).trim());
		// With whole word still on, cafe finds Café on page index 2 because accents are ignored by
		// default. Turning the accent option on leaves no hit.
		assertEquals(1, search(viewer, "cafe").results.size());
		assertEquals(2, viewer.document.indexOfLink(((SearchResult) panel.results.get(0)).link));
		assertEquals(0, option(panel, ViewIds.mitem_with_accent));
	}

	@Test
	public void articleSearchFindsTheSectionOfThePage() throws Exception {
		// The appearance element turns on article search, and the section Sports covers folio 2,
		// the second page.
		BookViewer viewer = ReaderBooks.open(ReaderBooks.ibk("book2", "<appearance><tool name=\"search\"><property name=\"article_search\" value=\"yes\"/></tool></appearance>"
				+ "<sections><section folios=\"2-2\" name=\"Sports\"/></sections>", "alpha", "page 42")).get();
		shadowOf(viewer).clickMenuItem(ViewIds.mitem_search);
		SearchResultAdapter panel = viewer.searchPanel;
		// Switches to article mode through the callback before the query is typed.
		panel.onActionItemClicked(panel.actionMode, panel.actionMode.getMenu().findItem(ViewIds.mitem_mode_article));
		panel = search(viewer, "42");
		// The one hit, on the page reading page 42, is titled with the section name instead of the
		// page text.
		assertEquals(1, panel.results.size());
		assertEquals("Sports", title(panel, 0));
		assertEquals(1, viewer.document.indexOfLink(((SearchResult) panel.results.get(0)).link));
	}

	@Test
	public void noteSearchFindsNoteByTextAndCaseOptionChangesHits() throws Exception {
		BookViewer viewer = ReaderBooks.open(ReaderBooks.ibk("book3", "", "alpha", "gamma")).get();
		TextAnnotation note = new TextAnnotation();
		note.text = "Shopping";
		note.note = "buy milk. Call Delta today.";
		((IBKDocument) viewer.document).setTextAnnotations(1, new TextAnnotation[] { note }, true);
		shadowOf(viewer).clickMenuItem(ViewIds.mitem_search);
		SearchResultAdapter panel = viewer.searchPanel;
		panel.onActionItemClicked(panel.actionMode, panel.actionMode.getMenu().findItem(ViewIds.mitem_mode_annot));
		// delta matches Delta in the body regardless of case. The result keeps the note's uuid and
		// page index 1, and its title is the sentence holding the hit.
		panel = search(viewer, "delta");
		assertEquals(1, panel.results.size());
		TextAnnotSearchResult hit = (TextAnnotSearchResult) panel.results.get(0);
		assertEquals(note.uuid, hit.uuid);
		assertEquals(1, viewer.document.indexOfLink(hit.link));
		assertEquals("Call Delta today.", title(panel, 0));

		panel.rootView.findViewById(ViewIds.label_status).setVisibility(View.INVISIBLE);
		// With case on, delta no longer matches Delta, so the rerun finds nothing.
		panel.onActionItemClicked(panel.actionMode, panel.actionMode.getMenu().findItem(ViewIds.mitem_with_case));
		// panel is reassigned above, so the lambda needs this effectively final copy.
		SearchResultAdapter p = panel;
		ReaderBooks.waitFor(() -> p.rootView.findViewById(ViewIds.label_status).getVisibility() == View.VISIBLE);
		assertEquals(0, panel.results.size());
	}

	@Test
	public void noteSearchWholeWordSkipsLongerWords() throws Exception {
		BookViewer viewer = ReaderBooks.open(ReaderBooks.ibk("book5", "", "alpha")).get();
		TextAnnotation note = new TextAnnotation();
		note.note = "Deltas first. Then delta.";
		((IBKDocument) viewer.document).setTextAnnotations(0, new TextAnnotation[] { note }, true);
		shadowOf(viewer).clickMenuItem(ViewIds.mitem_search);
		Menu menu = viewer.searchPanel.actionMode.getMenu();
		menu.performIdentifierAction(ViewIds.mitem_mode_annot, 0);
		// Without whole word there are two hits: one inside Deltas and one at the word delta.
		assertEquals(2, search(viewer, "delta").results.size());
		SearchResultAdapter panel = viewer.searchPanel;
		panel.rootView.findViewById(ViewIds.label_status).setVisibility(View.INVISIBLE);
		// Whole word drops Deltas, and the remaining hit is titled with its sentence.
		menu.performIdentifierAction(ViewIds.mitem_whole_word, 0);
		ReaderBooks.waitFor(() -> panel.rootView.findViewById(ViewIds.label_status).getVisibility() == View.VISIBLE);
		assertEquals(1, panel.results.size());
		assertEquals("Then delta.", title(panel, 0));
	}

	@Test
	public void emptyOrShortTypedQueryClearsResultsWithoutSearching() throws Exception {
		BookViewer viewer = ReaderBooks.open(ReaderBooks.ibk("book4", "", "alpha", "gamma")).get();
		SearchResultAdapter panel = search(viewer, "alpha");
		// alpha is only on page 0, so there is one hit.
		assertEquals(1, panel.results.size());
		// A two-character query clears the results at once, with no wait, and no search runs for
		// it.
		panel.searchView.setQuery("al", false);
		assertEquals(0, panel.results.size());
		// Submitting an empty query leaves the searcher idle, with no results and the status
		// hidden.
		panel.searchView.setQuery("", true);
		assertFalse(panel.searcher.isSearching());
		assertEquals(0, panel.results.size());
		assertEquals(View.INVISIBLE, panel.rootView.findViewById(ViewIds.label_status).getVisibility());
	}

	@Test
	public void epubTextSearchFindsWordInChapter() throws Exception {
		// openEpub stores a one-page pagination first, because the WebView script that paginates
		// does not run under Robolectric.
		BookViewer viewer = ReaderBooks.openEpub(ReaderBooks.epub("epub1", "<p>First line.</p><p>The <b>quick</b> fox. Then more.</p>")).get();
		SearchResultAdapter panel = search(viewer, "quick fox");
		assertEquals(1, panel.results.size());
		// The query spans the bold element. The title is the sentence holding it, trailing space
		// included, and the link is the chapter file followed by a position after #@.
		assertEquals("The quick fox. ", title(panel, 0));
		assertEquals("ch1.xhtml#@1,1,0,0", ((SearchResult) panel.results.get(0)).link.toString());
	}

	@Test
	public void epubTextSearchSkipsCommentsInTheMarkup() throws Exception {
		BookViewer viewer = ReaderBooks.openEpub(ReaderBooks.epub("epub1c", "<p>The <b>qu<!--x-->ick</b> fox.</p><p>ab<!--y--> ick</p>")).get();
		SearchResultAdapter panel = search(viewer, "ick");
		// Both occurrences are found, including the one that a comment splits from qu, and each
		// link gives its own position in the chapter.
		assertEquals(2, panel.results.size());
		assertEquals("ch1.xhtml#@0,1,2,0", ((SearchResult) panel.results.get(0)).link.toString());
		assertEquals("ch1.xhtml#@1,2,1", ((SearchResult) panel.results.get(1)).link.toString());
	}

	@Test
	public void epubAccentOptionChangesHits() throws Exception {
		BookViewer viewer = ReaderBooks.openEpub(ReaderBooks.epub("epub2", "<p>Une cr\u00e8me br\u00fbl\u00e9e.</p>")).get();
		// Without the accent option, creme brulee matches the accented words; with it on, the
		// rerun finds nothing.
		SearchResultAdapter panel = search(viewer, "creme brulee");
		assertEquals(1, panel.results.size());
		assertEquals("ch1.xhtml#@0,0,4", ((SearchResult) panel.results.get(0)).link.toString());
		panel.rootView.findViewById(ViewIds.label_status).setVisibility(View.INVISIBLE);
		panel.actionMode.getMenu().performIdentifierAction(ViewIds.mitem_with_accent, 0);
		ReaderBooks.waitFor(() -> panel.rootView.findViewById(ViewIds.label_status).getVisibility() == View.VISIBLE);
		assertEquals(0, panel.results.size());
	}

	@Test
	public void htmlBookShowsItsIndexPageAndFindsTextOutsideItsScripts() throws Exception {
		File dir = new File(FileUtils.getLibraryDir(), "html1");
		// walrus also appears in a script in the head, but the single expected hit is the body
		// text.
		ReaderBooks.write(new File(dir, "index.html"), "<html><head><script>var walrus;</script></head><body><p>First line.</p><p>A <b>walrus</b> swims. Then more.</p></body></html>");
		HashMap<String, Object> data = new HashMap<>();
		data.put("bundleid", "html.one");
		// createBundle must succeed for the folder to open as a book.
		assertTrue(HtmlDocument.createBundle(dir, null, true, data));
		BookViewer viewer = ReaderBooks.open(dir).get();
		// The first page view holds a WebView, which must have loaded the folder's index.html as a
		// file URI.
		WebView web = (WebView) viewer.pageNavigation.getAdjacentPages()[0].getView().findViewById(ViewIds.webview);
		assertEquals(Uri.fromFile(new File(dir, "index.html")).toString(), shadowOf(web).getLastLoadedUrl());
		SearchResultAdapter panel = search(viewer, "walrus");
		assertEquals(1, panel.results.size());
		assertEquals("A walrus swims. ", title(panel, 0));
	}
}
