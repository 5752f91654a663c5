/*
 * Drives BookViewer on a two-chapter EPUB written into the library folder, and plays the page
 * script's part by calling each WebView's ralralio bridge through reflection. install writes the
 * container, package, NCX and chapter files, then rebuilds the content index. open starts the
 * viewer and answers each chapter's pagination with two pages, so the book has four pages and
 * chapter 2 starts at page index 2. web waits for the visible page's HTML and fires its
 * load-finished callback; the tests then turn pages, follow the TOC and links, change the color
 * scheme and keep a bookmark across a restart.
 */
package com.ralralio.common.viewer;

import static org.junit.Assert.*;
import static com.ralralio.common.viewer.PdfReaderTest.idle;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralralio.common.Ralralio;
import com.ralralio.common.ViewIds;
import com.ralralio.common.document.epub.EpubDocument;
import com.ralralio.common.utility.FileUtils;
import com.ralralio.common.viewer.pageview.web.ColorScheme;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The reader on an installed EPUB book of two chapters; the page script's answers are given by the test. */
@RunWith(RobolectricTestRunner.class)
public class EpubReaderTest {
	/**
	 * The book's folder under the library, set in install and used to build the viewer intent.
	 */
	File dir;

	@Before
	public void install() throws Exception {
		PdfReaderTest.bindStatService();
		dir = new File(FileUtils.getLibraryDir(), "epubbook");
		write("mimetype", "application/epub+zip");
		write("META-INF/container.xml", "<container xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\" version=\"1.0\"><rootfiles>"
				+ "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
		write("OEBPS/content.opf", "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
				+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"id\">epubbook</dc:identifier><dc:title>E</dc:title><dc:creator>A</dc:creator></metadata>"
				+ "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
				+ "<item id=\"c1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/><item id=\"c2\" href=\"ch2.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
				+ "<spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>");
		write("OEBPS/toc.ncx", "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><navMap>"
				+ "<navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>One</text></navLabel><content src=\"ch1.xhtml\"/></navPoint>"
				+ "<navPoint id=\"n2\" playOrder=\"2\"><navLabel><text>Two</text></navLabel><content src=\"ch2.xhtml\"/></navPoint></navMap></ncx>");
		// Both chapters link to ch2.xhtml, which linkGoesToItsPage follows from the first page.
		for (int i = 1; i <= 2; i++)
			write("OEBPS/ch" + i + ".xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>C" + i + "</title></head>"
					+ "<body><p>Chapter " + i + "</p><p><a href=\"ch2.xhtml\">next</a></p></body></html>");
		// The index is rebuilt from the files just written, so this step must come after every
		// write.
		assertTrue(EpubDocument.rebuildContentIndex(dir));
	}

	void write(String path, String text) throws Exception {
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	/**
	 * Reads a private field by reflection; only fields declared on the object's own class are
	 * found, not inherited ones.
	 */
	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	ActivityController<BookViewer> controller;

	/** Opens the viewer; each chapter's pagination load is answered (two pages a chapter) through its bridge, as the page script would. */
	BookViewer open() throws Exception {
		controller = Robolectric.buildActivity(BookViewer.class, Ralralio.getInstance().createViewerIntent(dir)).setup();
		BookViewer v = controller.get();
		// Up to 200 rounds of 20 ms, about four seconds, until the viewer reports that it is
		// initialized.
		for (int i = 0; i < 200 && !v.initialized; i++) {
			Thread.sleep(20);
			idle(0);
			// the load's pending timeout leads to the pagination WebView
			for (Message m = (Message) field(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = (Message) field(m, "next"))
				if (m.getCallback() != null && m.getCallback().getClass().getSimpleName().equals("PaginationTimeout")) {
					// The chain callback.task.loader.webView must match the private field names in
					// those classes, or the lookup throws.
					WebView web = (WebView) field(field(field(m.getCallback(), "task"), "loader"), "webView");
					// Confirms that the pagination script was loaded into this WebView before
					// answering for it.
					assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("function _NbPaginate"));
					Object bridge = shadowOf(web).getJavascriptInterface("ralralio");
					Method set = bridge.getClass().getMethod("setResult", String.class, String.class);
					set.setAccessible(true);
					// The answer 0;1 gives the chapter two pages; the break answers one load per
					// round and leaves the next chapter's load for a later round.
					set.invoke(bridge, "0", "0;1");
					break;
				}
		}
		assertTrue(v.initialized);
		return v;
	}

	int page(BookViewer v) {
		// Page index of the current link within the whole document, counting from 0 across
		// chapters.
		return v.document.indexOfLink(v.pageNavigation.getCurrentLink());
	}

	/** The WebView of the page on screen, once its page HTML is loaded (the engine's load-finished callback is given by the test). */
	static WebView web(BookViewer v) throws Exception {
		// The first visible page view holds its WebView as child 0.
		ViewGroup pv = (ViewGroup) v.pageNavigation.getVisiblePages(true)[0];
		WebView web = (WebView) pv.getChildAt(0);
		for (int i = 0; i < 100 && shadowOf(web).getLastLoadDataWithBaseURL() == null; i++) {
			Thread.sleep(20);
			idle(0);
		}
		// Called with the page's own base URL so that the viewer treats it as this page's load.
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
		idle(0);
		return web;
	}

	/** Calls the page bridge "ralralio" as the page script would. */
	static void bridge(WebView web, String name, Class<?>[] types, Object... args) throws Exception {
		Object bridge = shadowOf(web).getJavascriptInterface("ralralio");
		// getMethod finds only public methods, so the bridge method must be public and take
		// exactly these parameter types.
		Method m = bridge.getClass().getMethod(name, types);
		m.setAccessible(true);
		m.invoke(bridge, args);
		idle(0);
	}

	@Test
	public void pagesTurnOnBuiltPageHtml() throws Exception {
		BookViewer v = open();
		// Two chapters of two pages each.
		assertEquals(4, v.pager.getAdapter().getCount());
		v.pager.setCurrentItem(2);
		idle(0);
		assertEquals(2, page(v));
		// The loaded page HTML wraps the chapter text together with the viewer's display script.
		String html = shadowOf(web(v)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("function InitForDisplay") && html.contains("Chapter 2"));
	}

	@Test
	public void tocJumpsToEntry() throws Exception {
		BookViewer v = open();
		shadowOf(v).clickMenuItem(ViewIds.mitem_toc);
		((ListView) v.popup.getContentView().findViewById(ViewIds.list_content)).performItemClick(null, 1, 1);
		idle(0);
		assertEquals(2, page(v));
	}

	@Test
	public void linkGoesToItsPage() throws Exception {
		BookViewer v = open();
		bridge(web(v), "performLink", new Class<?>[] { String.class }, "ch2.xhtml");
		assertEquals(2, page(v));
	}

	@Test
	public void outsideLinkOpensTheWebBrowser() throws Exception {
		BookViewer v = open();
		// A link outside the book opens SimpleWebBrowser on that URL and leaves the reader on page
		// 0.
		bridge(web(v), "performLink", new Class<?>[] { String.class }, "http://127.0.0.1:8080/page.html");
		Intent started = shadowOf(v).getNextStartedActivity();
		assertEquals(SimpleWebBrowser.class.getName(), started.getComponent().getClassName());
		assertEquals("http://127.0.0.1:8080/page.html", started.getDataString());
		assertEquals(0, page(v));
	}

	@Test
	public void colorSchemeIsSavedAndApplied() throws Exception {
		BookViewer v = open();
		WebView web = web(v);
		shadowOf(v).clickMenuItem(ViewIds.mitem_settings);
		ListView list = (ListView) v.popup.getContentView().findViewById(ViewIds.list_content);
		// Row 2 of the settings list replaces the popup's list, so the list is looked up again
		// before row 7 picks the eighth scheme.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		list = (ListView) v.popup.getContentView().findViewById(ViewIds.list_content);
		list.performItemClick(list.getAdapter().getView(7, null, list), 7, 7);
		idle(0);
		assertEquals(ColorScheme.getSchemes()[7].name, PreferenceManager.getDefaultSharedPreferences(v).getString("ColorScheme.epub.viewer", null));
		// The new scheme reaches the open page as a SetTextColor script URL.
		assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith("javascript:SetTextColor("));
	}

	@Test
	public void bookmarkIsAddedListedAndKept() throws Exception {
		BookViewer v = open();
		v.pager.setCurrentItem(2);
		idle(0);
		web(v);
		// Row 0 of the bookmark menu adds a bookmark on the current page; reopening the menu lists
		// it last, labelled with the 1-based page number.
		shadowOf(v).clickMenuItem(ViewIds.mitem_bookmark);
		((ListView) v.popup.getContentView().findViewById(ViewIds.list_content)).performItemClick(null, 0, 0);
		shadowOf(v).clickMenuItem(ViewIds.mitem_bookmark);
		ListView list = (ListView) v.popup.getContentView().findViewById(ViewIds.list_content);
		View row = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		assertEquals("Page 3", ((TextView) row.findViewById(ViewIds.label_page)).getText().toString());
		// The viewer is fully torn down before it is reopened, so the bookmark must come from
		// saved state and not from the old activity.
		controller.pause().stop().destroy();
		v = open();
		assertEquals(1, v.document.getBookmarks().length);
		assertEquals(2, v.document.indexOfLink(v.document.getBookmarks()[0].link));
	}
}
