/*
 * Builds a two-page PDF by hand in a library folder, optionally with an IBK content.xml beside it,
 * and opens the folder through DocumentFactory. Without content.xml, writeContentFile writes the
 * content file for the bare PDF, and the PDF's Info, page labels and outline supply metadata, page
 * names and titles. With content.xml, folios and ranges name pages, hotspots add links, shortcuts
 * lead the outline and two sources may share one PDF. Rendering, search, stored bookmarks and
 * notes, and a protected book are checked on the same file.
 */
package com.ralralio.common.document.ibk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.ralralio.common.document.BookIdentity;
import com.ralralio.common.document.ContentsEntry;
import com.ralralio.common.document.Document;
import com.ralralio.common.document.DocumentFactory;
import com.ralralio.common.document.Hotspot;
import com.ralralio.common.document.PageLocation;
import com.ralralio.common.document.TextAnnotation;
import com.ralralio.common.document.TitledLink;
import com.ralralio.common.utility.FileUtils;
import com.ralralio.common.viewer.search.SearchController;
import com.ralralio.common.viewer.search.SearchListener2;
import com.ralralio.common.viewer.search.SearchResult;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * IBK books and installed PDFs, opened through DocumentFactory on a two-page PDF: page 0 says
 * "walrus" and links to page 1, Info names title and author, PageLabels number the pages "i" and
 * "A-5", the outline's one entry leads to page 1. Every test of the native PDF engine is here.
 */
@RunWith(RobolectricTestRunner.class)
public class IBKDocumentTest {
	/**
	 * Page 0's content stream draws the text in 24 pt Helvetica. Its length sets the stream's
	 * /Length entry.
	 */
	static final String TEXT = "BT /F1 24 Tf 20 100 Td (walrus) Tj ET";

	static File book(String id, String contentXml) throws Exception {
		File dir = new File(FileUtils.getLibraryDir(), id);
		dir.mkdirs();
		// Object i+1 is objs[i]: 1 is the catalog, 2 the Info, 3 the page tree, 4 and 5 the two
		// pages, 6 the outline root, 7 its one item and 8 page 0's content.
		String[] objs = {
			"<< /Type /Catalog /Pages 3 0 R /Outlines 6 0 R /PageLabels << /Nums [0 << /S /r >> 1 << /S /D /P (A-) /St 5 >>] >> >>",
			"<< /Title (Walrus Book) /Author (Ann Author) /CreationDate (D:20200102030405) >>",
			"<< /Type /Pages /Kids [4 0 R 5 0 R] /Count 2 /MediaBox [0 0 200 200] >>",
			"<< /Type /Page /Parent 3 0 R /Resources << /Font << /F1 << /Type /Font /Subtype /Type1 /BaseFont /Helvetica >> >> >> /Contents 8 0 R"
				+ " /Annots [<< /Type /Annot /Subtype /Link /Rect [0 0 200 40] /Dest [5 0 R /Fit] >>] >>",
			"<< /Type /Page /Parent 3 0 R >>",
			"<< /Type /Outlines /First 7 0 R /Last 7 0 R /Count 1 >>",
			"<< /Title (Chapter Two) /Parent 6 0 R /Dest [5 0 R /Fit] >>",
			"<< /Length " + TEXT.length() + " >>\nstream\n" + TEXT + "\nendstream" };
		// The xref has 9 entries: the free entry 0 plus the eight objects, each with a ten-digit
		// zero-padded offset.
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n"), xref = new StringBuilder("xref\n0 9\n0000000000 65535 f \n");
		for (int i = 0; i < objs.length; i++) {
			// Each offset is the builder's length before the object is appended, so it points at
			// the object header. Chars count as bytes because write encodes ISO-8859-1, one byte
			// per char.
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
		}
		int start = pdf.length();
		// Size 9 counts entry 0 too; Root and Info point to objects 1 and 2, and startxref gives
		// where the xref begins.
		pdf.append(xref).append("trailer\n<< /Size 9 /Root 1 0 R /Info 2 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
		write(new File(dir, id + ".pdf"), pdf.toString());
		if (contentXml != null)
			write(new File(dir, "content.xml"), contentXml);
		return dir;
	}

	static void write(File file, String text) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes(StandardCharsets.ISO_8859_1));
		}
	}

	@Test
	public void installedPdfReadsInfoLabelsAndOutline() throws Exception {
		File dir = book("pdfwalrus", null);
		// Writes the content file for a bare PDF, taking the bundle id from the map and the PDF
		// file name as its source.
		assertTrue(IBKDocument.writeContentFile(dir, Collections.singletonMap("bundleid", "pdf.walrus"), "pdfwalrus.pdf"));
		Document doc = DocumentFactory.openDocument(dir);

		assertEquals("Walrus Book", doc.getTitle());
		assertEquals("Ann Author", doc.getAuthor());
		assertEquals("pdf.walrus", doc.getBundleId());
		assertEquals("2020-01-02", doc.getPublishingDate());
		assertEquals(2, doc.getPageCount());
		assertEquals("i", doc.getPageName(0));
		// Page 0's label style is lowercase roman from 1, giving i; page 1 uses decimals with
		// prefix A- starting at 5, giving A-5.
		assertEquals("A-5", doc.getPageName(1));
		ContentsEntry chapter = doc.getOutline().getEntries()[0];
		assertEquals("Chapter Two", chapter.getTitle());
		// The outline item's destination is object 5, the second page, so index 1.
		assertEquals(1, doc.indexOfLink(chapter.getLink()));
		assertEquals("Chapter Two", doc.getPageTitle(1));
	}

	@Test
	public void ibkBookRendersLinksAndSearches() throws Exception {
		// The cover folio names PDF page 1 and adds a goto hotspot to page 2; the range names PDF
		// page 2 "p3" from prefix p and start 3.
		File dir = book("ibkwalrus", "<book id=\"ibk.walrus\" library_id=\"lib\"><title>Ibk Title</title><author>Ibk Author</author>"
				+ "<publication_id>pub</publication_id><edition_id>ed</edition_id>"
				+ "<sources><file id=\"f1\" path=\"ibkwalrus.pdf\"/></sources>"
				+ "<content><folio source=\"f1\" name=\"cover\" page=\"1\"><hotspots><hotspot coordinates=\"0 0 0.5 0.5\" type=\"goto\" path=\"2\"/></hotspots></folio>"
				+ "<folio_range source=\"f1\" prefix=\"p\" start=\"3\" pages=\"2-2\"/></content>"
				+ "<shortcuts><shortcut title=\"Start\" source=\"f1\" page=\"2\"/></shortcuts></book>");
		IBKDocument doc = (IBKDocument) DocumentFactory.openDocument(dir);

		assertEquals("Ibk Title", doc.getTitle());
		assertEquals("Ibk Author", doc.getAuthor());
		assertEquals("ibk.walrus", doc.getBundleId());
		BookIdentity identity = doc.getIdentity();
		// The identity takes library_id, edition_id and publication_id as bundle id, title and
		// author, in that order.
		assertEquals("lib ed pub", identity.bundleId + " " + identity.title + " " + identity.author);
		assertEquals(2, doc.getPageCount());
		assertEquals("cover", doc.getPageName(0));
		assertEquals("p3", doc.getPageName(1));
		assertTrue(new File(dir, "__cover.png").exists());
		ContentsEntry[] outline = doc.getOutline().getEntries(); // the shortcuts, then the PDF outline
		assertEquals("Start", outline[0].getTitle());
		assertEquals(1, doc.indexOfLink(outline[0].getLink()));
		assertEquals("Chapter Two", outline[1].getChildren()[0].getTitle());

		PageWithHotspots page = doc.buildPage(0);
		Bitmap bitmap = page.render(100, 100);
		int dark = 0;
		// The low byte of an ARGB pixel is blue, and more than ten dark pixels show the text was
		// drawn.
		for (int y = 0; y < 100; y++)
			for (int x = 0; x < 100; x++)
				if ((bitmap.getPixel(x, y) & 0xff) < 128)
					dark++;
		assertTrue(dark > 10);
		Hotspot[] links = page.getHotspots();
		assertEquals(2, links.length); // content.xml's hotspot, then the PDF's link annotation
		// The content.xml goto 2 and the PDF link to object 5 both resolve to index 1.
		assertEquals(1, doc.indexOfLink(links[0]));
		assertEquals(1, doc.indexOfLink(links[1]));

		List<SearchResult> found = new ArrayList<>();
		SearchController searcher = doc.getSearcher();
		searcher.setListener(new SearchListener2() {
			public void onSearchStarted() {}
			public void onResultsFound(float progress, SearchResult[] results) { Collections.addAll(found, results); }
			public void onSearchFinished() {}
		});
		searcher.startSearch("walrus", 1, 0, 0);
		// Polls until the search stops; idling afterwards delivers any results the searcher posted
		// to the main looper.
		while (searcher.isSearching())
			Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, found.size());
		// The single hit is on page 0, whose content stream draws walrus.
		assertEquals(0, doc.indexOfLink(found.get(0).link));
	}

	@Test
	public void pdfLinkInTheSecondSourceLeadsToThatSourcesPage() throws Exception {
		// Both sources are the same PDF, giving pages 0–1 from f1 and pages 2–3 from f2.
		File dir = book("ibktwo", "<book id=\"ibk.two\"><sources><file id=\"f1\" path=\"ibktwo.pdf\"/><file id=\"f2\" path=\"ibktwo.pdf\"/></sources>"
				+ "<content><folio_range source=\"f1\" pages=\"1-2\"/><folio_range source=\"f2\" pages=\"1-2\"/></content></book>");
		IBKDocument doc = (IBKDocument) DocumentFactory.openDocument(dir);
		assertEquals(4, doc.getPageCount());
		// Page 2 is f2's first PDF page. Its link to the PDF's second page must map into f2's
		// range, to index 3, not to f1's index 1.
		assertEquals(3, doc.indexOfLink(doc.buildPage(2).getHotspots()[0]));
	}

	@Test
	public void bookmarksAndNotesAreKeptInTheBookPreferences() throws Exception {
		File dir = book("ibknotes", "<book id=\"ibk.notes\"><sources><file id=\"f1\" path=\"ibknotes.pdf\"/></sources></book>");
		IBKDocument doc = (IBKDocument) DocumentFactory.openDocument(dir);
		doc.addLink(new PageLocation(1));
		TextAnnotation note = new TextAnnotation();
		note.note = "tusks";
		note.setPosition(0.25f, 0.5f);
		doc.setTextAnnotations(0, new TextAnnotation[] { note }, true);

		IBKDocument reopened = (IBKDocument) DocumentFactory.openDocument(dir);
		TitledLink[] bookmarks = reopened.getBookmarks();
		assertEquals(1, bookmarks.length);
		// The bookmark takes its title from the outline item pointing at its page.
		assertEquals("Chapter Two", bookmarks[0].title);
		assertEquals(1, reopened.indexOfLink(bookmarks[0].link));
		TextAnnotation kept = reopened.getTextAnnotations(0)[0];
		assertEquals(note.uuid, kept.uuid);
		assertEquals("tusks 0.25 0.5", kept.note + " " + kept.posX + " " + kept.posY);
		// The argument 1 matches the bookmarked page, not the bookmark's position 0 in the list.
		reopened.removeBookmark(1);
		assertEquals(0, ((IBKDocument) DocumentFactory.openDocument(dir)).getBookmarks().length);
	}

	@Test
	public void bookNeedingTheDrmKeyIsProtectedWithBadAccess() throws Exception {
		File dir = book("ibklocked", "<book id=\"ibk.locked\"><sources><file id=\"f1\" path=\"ibklocked.pdf\"/></sources>"
				+ "<access>c2VjcmV0IGtleXMgaGVyZQ==</access></book>");
		assertEquals(0x500, DocumentFactory.openDocument(dir).getRevision() & 0xf00);
	}
}
