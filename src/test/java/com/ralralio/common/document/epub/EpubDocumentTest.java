/*
 * Writes small unpacked EPUB folders into the library directory, indexes them with
 * rebuildContentIndex and opens them through DocumentFactory. epub lays down the container, a
 * package with two spine chapters, an NCX with two entries and both chapters; single tests then
 * overwrite a file to vary the book. Pagination is driven by hand: the test waits for each
 * chapter's WebView load, answers through the JavaScript bridge with that chapter's page starts,
 * then waits for the document's background task. The other cases cover bookmarks and highlights
 * surviving a reopen, a spine trimmed to its linear chapters, and rights that change the revision.
 */
package com.ralralio.common.document.epub;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;

import com.ralralio.common.document.ContentsEntry;
import com.ralralio.common.document.DocumentFactory;
import com.ralralio.common.document.PageListener;
import com.ralralio.common.utility.FileUtils;
import com.ralralio.common.viewer.pageview.PageFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An installed EPUB folder (container, OPF, NCX, two chapters) opened and paginated as the reader does. */
@RunWith(RobolectricTestRunner.class)
public class EpubDocumentTest {
	/**
	 * The folder name is the id, and the package identifier becomes id + ".id", which the first
	 * test reads back as the bundle id.
	 */
	static File epub(String id) throws Exception {
		File dir = new File(FileUtils.getLibraryDir(), id);
		write(new File(dir, "mimetype"), "application/epub+zip");
		write(new File(dir, "META-INF/container.xml"), "<container xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\" version=\"1.0\">"
				+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
		write(new File(dir, "OEBPS/content.opf"), "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"bid\">"
				+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"bid\">" + id + ".id</dc:identifier>"
				+ "<dc:title>Walrus Tales</dc:title><dc:creator>Ann Author</dc:creator></metadata>"
				+ "<manifest><item id=\"ncx\" href=\"toc.ncx\"/><item id=\"c1\" href=\"ch1.xhtml\"/><item id=\"c2\" href=\"ch2.xhtml\"/></manifest>"
				+ "<spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>");
		// The second entry points at the anchor sec inside chapter two, so resolving it needs page
		// positions within that chapter.
		write(new File(dir, "OEBPS/toc.ncx"), "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\"><docTitle><text>Walrus Tales</text></docTitle><navMap>"
				+ "<navPoint id=\"n1\"><navLabel><text>One</text></navLabel><content src=\"ch1.xhtml\"/></navPoint>"
				+ "<navPoint id=\"n2\"><navLabel><text>Two</text></navLabel><content src=\"ch2.xhtml#sec\"/></navPoint></navMap></ncx>");
		write(new File(dir, "OEBPS/ch1.xhtml"), "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>1</title></head><body><p>one</p></body></html>");
		write(new File(dir, "OEBPS/ch2.xhtml"), "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>2</title></head><body><p>a</p><p>b</p><p id=\"sec\">c</p></body></html>");
		return dir;
	}

	/**
	 * Creates missing parent folders first, since each book file sits in a folder that may not
	 * exist yet.
	 */
	static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	@Test
	public void epubOpensPaginatesAndResolvesItsLinks() throws Exception {
		File dir = epub("epubwalrus");
		assertTrue(EpubDocument.rebuildContentIndex(dir));
		EpubDocument doc = (EpubDocument) DocumentFactory.openDocument(dir);
		assertEquals("Walrus Tales", doc.getTitle());
		assertEquals("Ann Author", doc.getAuthor());
		assertEquals("epubwalrus.id", doc.getBundleId());
		ContentsEntry two = doc.getOutline().getEntries()[1];
		assertEquals("Two", two.getTitle());

		// the reader paginates each chapter in a WebView whose script answers through the "ralralio" bridge
		PageFactory pf = doc.getRenderer();
		boolean[] done = { false };
		pf.startPagination(new PageListener() {
			public void onChanged() { done[0] = true; }
			public void onRangeChanged(int start, int count) {}
		});
		// The renderer's paginator field is read by reflection to reach the current job's WebView.
		Field field = pf.getClass().getDeclaredField("paginator");
		field.setAccessible(true);
		EpubPaginator paginator = (EpubPaginator) field.get(pf);
		// One entry per chapter in spine order: two page starts for chapter one and three for
		// chapter two, so 2 + 3 = 5 pages.
		for (String pageStarts : new String[] { "0;1", "0;1;2" }) {
			WebView webView = paginator.job.webView;
			// Waits up to about five seconds for the chapter to load, idling the main looper so
			// the paginator's posted work runs.
			for (int i = 0; i < 500 && shadowOf(webView).getLastLoadDataWithBaseURL() == null; i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("_NbPaginate("));
			((PaginationBridge) shadowOf(webView).getJavascriptInterface("ralralio")).setResult("", pageStarts);
			// Idling delivers the bridge result, so the next round sees the following chapter or
			// pagination has finished.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done[0]);
		assertEquals(5, doc.getPageCount());
		// Chapter one takes pages 0 and 1, so the anchor sec lands on chapter two's last page
		// start, 2 + 2 = 4.
		assertEquals(4, doc.indexOfLink(two.getLink()));
		// Page names are one-based, so index 4 shows "5".
		assertEquals("5", doc.getPageName(4));
		// the chapter titles of the pages are resolved from the NCX in the background
		for (int i = 0; i < 500 && doc.backgroundTask.getStatus() != AsyncTask.Status.FINISHED; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Page 4 is where Two's anchor lands, and page 1 lies in chapter one, the target of One.
		assertEquals("Two", doc.getPageTitle(4));
		assertEquals("One", doc.getPageTitle(1));
	}

	@Test
	public void bookmarksAndHighlightsAreKeptInTheBookPreferences() throws Exception {
		File dir = epub("epubnotes");
		assertTrue(EpubDocument.rebuildContentIndex(dir));
		EpubDocument doc = (EpubDocument) DocumentFactory.openDocument(dir);
		doc.addLink(EPUBLink.of("OEBPS/ch2.xhtml", "2"));
		// The highlights are set straight on spine item 1's state, and the reopened document must
		// return them for chapter 1 unchanged.
		doc.spineItems[1].state.setHighlights(new String[] { "2,0;2,1" });

		// Opening the folder again gives a new document, which can only see what the first one
		// stored.
		EpubDocument reopened = (EpubDocument) DocumentFactory.openDocument(dir);
		assertEquals("OEBPS/ch2.xhtml#@2", reopened.getBookmarks()[0].link.toString());
		assertArrayEquals(new String[] { "2,0;2,1" }, reopened.getHighlights(1));
	}

	@Test
	public void packageWithoutMetadataIndexesAndKeepsTheLinearChapters() throws Exception {
		File dir = epub("epubbare");
		write(new File(dir, "OEBPS/content.opf"), "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\">"
				+ "<manifest><item id=\"c1\" href=\"ch1.xhtml\"/><item id=\"c2\" href=\"ch2.xhtml\"/></manifest>"
				+ "<spine><itemref idref=\"gone\"/><itemref idref=\"c1\" linear=\"no\"/><itemref idref=\"c2\"/></spine></package>");
		assertTrue(EpubDocument.rebuildContentIndex(dir));
		EpubDocument doc = (EpubDocument) DocumentFactory.openDocument(dir);
		// Only c2 remains, because gone has no manifest item and c1 is marked linear="no".
		assertEquals(1, doc.spineItems.length);
		assertEquals("OEBPS/ch2.xhtml", doc.spineItems[0].fileName);
	}

	@Test
	public void epubWhoseRightsNeedTheDrmKeyIsProtected() throws Exception {
		File dir = epub("epublocked");
		write(new File(dir, "META-INF/encryption.xml"), "<encryption/>");
		write(new File(dir, "META-INF/rights.xml"), "<rights><access version=\"2\">c2VjcmV0IGtleXMgaGVyZQ==</access></rights>");
		assertTrue(EpubDocument.rebuildContentIndex(dir));
		// Masking with 0xf00 compares only those revision bits, so other bits may take any value.
		assertEquals(0x500, DocumentFactory.openDocument(dir).getRevision() & 0xf00);
	}
}
