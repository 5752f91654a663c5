/*
 * Installs a one-page HTML book the way the library does, then opens it through DocumentFactory
 * and checks its format, metadata, single page and source path. createBundle takes the index file
 * name and a metadata map, and rewrites the index page so that helper scripts load first. A second
 * case gives a content file whose sources lack an index entry.
 */
package com.ralralio.common.document.html;

import static org.junit.Assert.*;

import com.ralralio.common.document.Document;
import com.ralralio.common.document.DocumentFactory;
import com.ralralio.common.utility.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An HTML file installed as the library installs it (HTMLcontent.xml, scripts injected), then opened. */
@RunWith(RobolectricTestRunner.class)
public class HtmlDocumentTest {
	@Test
	public void installedHtmlBookOpensWithItsMetadata() throws Exception {
		File dir = new File(FileUtils.getLibraryDir(), "htmlwalrus");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "index.html"))) {
			// The head tag is written as Head, so the check below shows its casing kept and the
			// scripts inserted right after it.
			out.write("<html><Head><title>x</title></head><body>walrus</body></html>".getBytes());
		}
		Map<String, String> data = new HashMap<>();
		data.put("bundleid", "html.walrus");
		data.put("title", "Walrus Page");
		data.put("author", "Ann Author");
		data.put("description", "<b>Tusks</b> and all");
		assertTrue(HtmlDocument.createBundle(dir, "index.html", true, data));
		Document doc = DocumentFactory.openDocument(dir);

		assertEquals(Document.Format.HTML, doc.getFormat());
		assertEquals("Walrus Page", doc.getTitle());
		assertEquals("Ann Author", doc.getAuthor());
		assertEquals("html.walrus", doc.getBundleId());
		assertEquals(1, doc.getPageCount());
		assertEquals("1", doc.getPageName(0));
		assertArrayEquals(new String[] { "index.html" }, doc.getSourcePaths());
		// The description's markup is stripped to plain text in the first info entry.
		assertEquals("Tusks and all", doc.getInfos()[0].value);
		String html = new String(FileUtils.readFileBytes(new File(dir, "index.html")));
		// The helper script tag comes first and is followed by at least one more script.
		assertTrue(html.startsWith("<html><Head><script type=\"text/javascript\" src=\"file:///android_asset/www/ralralio_helper.js\"></script>\n<script"));
	}

	@Test
	public void bundleWithoutAnIndexFileDoesNotOpen() throws Exception {
		File dir = new File(FileUtils.getLibraryDir(), "htmlnoindex");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "HTMLcontent.xml"))) {
			out.write("<book id=\"html.noindex\"><title>No Index</title><sources><file id=\"cover\" path=\"c.html\"/></sources></book>".getBytes());
		}
		// The sources name only a file with id cover, so the bundle has no index file and
		// openDocument returns null.
		assertNull(DocumentFactory.openDocument(dir));
	}
}
