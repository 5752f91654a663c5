/*
 * Represents a book made of HTML files in a bundle folder, shown as a single page rendered from
 * one index file. The constructor parses HTMLcontent.xml for metadata and the index path, then
 * opens per-book preferences keyed by the bundle id. createBundle prepares a bundle for that
 * constructor. It picks an index file, writes HTMLcontent.xml from a metadata map, and rewrites
 * each HTML file below the folder to load two asset scripts right after its head tag. The renderer
 * and the searcher both read the index file, and many of the other Document methods return fixed
 * values.
 */
package com.ralralio.common.document.html;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.Html;
import android.util.Log;
import android.util.Xml;

import com.ralralio.common.ColorResources;
import com.ralralio.common.Ralralio;
import com.ralralio.common.StringIds;
import com.ralralio.common.document.BookIdentity;
import com.ralralio.common.document.Document;
import com.ralralio.common.document.Hyperlink;
import com.ralralio.common.document.NameValuePair;
import com.ralralio.common.document.TableOfContents;
import com.ralralio.common.document.TitledLink;
import com.ralralio.common.store.PublicationUtils;
import com.ralralio.common.utility.DocPreferences;
import com.ralralio.common.utility.FileUtils;
import com.ralralio.common.utility.XmlReader;
import com.ralralio.common.viewer.pageview.PageFactory;
import com.ralralio.common.viewer.pageview.web.HtmlBookPageFactory;
import com.ralralio.common.viewer.search.HtmlSearchController;
import com.ralralio.common.viewer.search.SearchController;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.xmlpull.v1.XmlSerializer;

/** Document made of HTML files, described by HTMLcontent.xml in the bundle folder. */
public final class HtmlDocument extends Document {
	/**
	 * Metadata is read once here; a missing or malformed HTMLcontent.xml logs an error and leaves
	 * every metadata field null. Throws when no file has the id "index", as there is no page.
	 */
	public HtmlDocument(File bundleDir) throws IOException {
		this.bundleDir = bundleDir;

		// Read the needed metadata from HTMLcontent.xml
		XmlReader reader = XmlReader.fromFile(new File(this.bundleDir, "HTMLcontent.xml"), false, null);
		// A null reader or a missing book element leaves all metadata null, and the indexPath
		// check below then rejects the bundle.
		if ( reader == null || !reader.seekElement("book", false) ) {
			Log.e("Ralralio", "HTMLcontent.xml has invalid format");
		}
		else {
			bookId = reader.getAttributeValue("id");
			// Read the metadata
			String element = reader.nextElementName();
			// Walks the child elements of book until a null name comes back; names not listed here
			// fall through to skipAndNextName.
			while ( element != null ) {
				if ( element.equals("title") )
					title = reader.readText();
				else if ( element.equals("author") )
					author = reader.readText();
				else if ( element.equals("description") )
					description = reader.readText();
				else if ( element.equals("publisher") )
					publisher = reader.readText();
				else if ( element.equals("publishing_date") )
					publishingDate = reader.readText();
				else if ( element.equals("sources") ) {
					// If several file entries carry the id index, the last one read sets indexPath
					// and singleFile.
					while ( reader.seekElement("file", false) ) {
						if ( reader.getAttributeValue("id").equals("index") ) {
							indexPath = reader.getAttributeValue("path");
							// Any value other than exactly yes, including a missing attribute,
							// marks a multi-file book.
							singleFile = "yes".equals(reader.getAttributeValue("single"));
						}
						reader.skipElement();
					}
				}
				// Read next element
				element = reader.skipAndNextName();
			}
		}
		if ( indexPath == null )
			throw new IOException("HTMLcontent.xml has no index file");

		// Fall back to a placeholder key when the bundle has no id
		String sharedPrefsKey = (bookId != null && !bookId.isEmpty()) ? bookId : "bidon";
		// Both stores use the same key, so all bundles without an id share the placeholder key's
		// preferences.
		bookPrefs = DocPreferences.openDocPrefs(sharedPrefsKey);
		settingsPrefs = DocPreferences.openDocDataPrefs(sharedPrefsKey);
	}

	/**
	 * The marker is upper case and compared against case-folded input, so <head>, <HEAD> and
	 * <Head> all match; a head tag with attributes, such as <head lang="en">, does not, because
	 * the marker includes the closing bracket.
	 */
	static final byte[] headMarker = new byte[] { '<', 'H', 'E', 'A', 'D', '>' };
	static final byte[] helperScriptTag = "<script type=\"text/javascript\" src=\"file:///android_asset/www/ralralio_helper.js\"></script>\n".getBytes();
	static final byte[] cordovaScriptTag = "<script type=\"text/javascript\" src=\"file:///android_asset/www/cordova.js\"></script>\n".getBytes();

	/**
	 * Streams htmlFile into a .tmp sibling, inserting both script tags after the first head
	 * marker. The original is replaced only if the marker was found and nothing threw; otherwise
	 * the temp file is deleted and false is returned. Running it again on a file already processed
	 * inserts the tags a second time.
	 */
	private static boolean injectScripts(File htmlFile) {
		boolean changed = false;
		File tmpFile = new File(htmlFile.getAbsolutePath() + ".tmp");
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(htmlFile);
			out = new BufferedOutputStream( new FileOutputStream(tmpFile) );
			byte[] buf = new byte[4096];
			int headPos = -1; // once the head is found, the remaining input is copied as is
			int matchedAmount = 0; // marker bytes matched at the end of the previous buffer
			for (;;) {
				int count = in.read(buf);
				if ( count <= 0 )
					break;
				if ( headPos >= 0 ) {
					out.write(buf, 0, count);
					continue;
				}
				for (int pos = 0; pos < count; pos++) {
					// Only the comparison uses folded bytes, and the output copies the original
					// bytes. Subtracting 32 from bytes at or above 'a' upper-cases ASCII letters.
					// Non-ASCII bytes are negative as Java bytes and pass unchanged, and symbols
					// above 'z' fold to characters that are not in the marker.
					byte c = (byte)(buf[pos] >= 'a' ? buf[pos] - ('a' - 'A') : buf[pos]);
					// After a match on one byte, the inner loop compares the following bytes until
					// the marker completes, a byte differs, or the buffer ends. A marker split
					// across reads is carried over in matchedAmount. Example: one read ends with
					// <HE, leaving matchedAmount 3. The next read begins AD>, which completes the
					// match with headPos 3.
					if ( c == headMarker[matchedAmount] ) {
						int matchAmount = 1;
						for (; matchAmount+matchedAmount < headMarker.length && pos+matchAmount < count; matchAmount++) {
							if ( (byte)(buf[pos+matchAmount] >= 'a' ? buf[pos+matchAmount] - ('a' - 'A') : buf[pos+matchAmount]) != headMarker[matchAmount+matchedAmount] ) {
								matchAmount = 0; // mismatch: restart the search at the next byte
								break;
							}
						}
						// headPos is the offset just past the closing bracket; <head> starting at
						// pos 10 gives headPos 16.
						if ( matchAmount+matchedAmount >= headMarker.length ) {
							headPos = pos + matchAmount;
							break;
						}
						// Reached only when the buffer ended mid-marker, where pos moves past
						// count so the scan stops, or after a mismatch, where matchAmount is 0 and
						// the partial match resets.
						pos += matchAmount;
						matchedAmount = matchAmount;
					}
					else
						matchedAmount = 0;
				}
				// Write all data, or insert the scripts right after the head tag
				if ( headPos < 0 ) {
					// No marker in this buffer yet, so its bytes are copied unchanged and the next
					// buffer is scanned too.
					out.write(buf, 0, count);
				}
				else {
					// The split write places the helper tag and then the cordova tag between the
					// head marker and the rest of the buffer. Later buffers are copied straight
					// through because headPos is now non-negative.
					out.write(buf, 0, headPos);
					out.write(helperScriptTag);
					out.write(cordovaScriptTag);
					out.write(buf, headPos, count-headPos);
					changed = true;
				}
			}
			out.flush();
		}
		catch (Exception e) {
			Log.wtf("Ralralio", e);
			// A read or write failure counts as unchanged, so the partial temp file is deleted and
			// the original stays as it was.
			changed = false;
		}
		finally {
			FileUtils.closeQuietly(in);
			FileUtils.closeQuietly(out);
		}
		// Replacement runs after both streams are closed in finally, so the renamed file holds the
		// fully flushed output.
		if ( changed ) {
			htmlFile.delete();
			tmpFile.renameTo(htmlFile);
		}
		else
			tmpFile.delete(); //don't litter folder with this temp file
		return changed;
	}

	/**
	 * Injects scripts into each .html and .htm file in dir, then recurses into every subdirectory.
	 * A null listFiles result, as for an unreadable folder, ends the recursion at that level.
	 */
	private static void processDirectory(File dir) {
		File[] files = FileUtils.listFilesMatching(dir, ArrayUtils.toArray("html", "htm"));
		for (File htmlFile : files)
			injectScripts(htmlFile);
		// Iterate through subdirectories
		File[] dirs = dir.listFiles(new DirectoryFilter());
		if ( dirs != null )
			for (File d : dirs)
				processDirectory(d);
	}

	/**
	 * Resolves the index file when none is given, writes HTMLcontent.xml from the data map, then
	 * injects scripts into the bundle's HTML files. Returns false only when no index file can be
	 * found. A missing or empty bundleid writes and injects nothing but still returns true, and an
	 * XML write failure is only logged.
	 */
	public static boolean createBundle(File bundleDir, String indexFile, boolean singleFile, Map data) {
		// Verify index file
		if ( indexFile == null ) {
			// The fallback order is index.html, then index.htm, then the one HTML file if exactly
			// one exists; zero or several HTML files leave the index unresolved.
			if ( new File(bundleDir, "index.html").exists() )
				indexFile = "index.html";
			else if ( new File(bundleDir, "index.htm").exists() )
				indexFile = "index.htm";
			else {
				File[] files = FileUtils.listFilesMatching(bundleDir, ArrayUtils.toArray("html", "htm"));
				if ( files.length == 1 )
					indexFile = files[0].getName();
			}
			if ( indexFile == null ) {
				Log.e("Ralralio", "index.html is not found in bundle");
				return false;
			}
		}

		// Build HTMLcontent.xml
		String bundleId = (String)data.get("bundleid");
		if ( bundleId != null && bundleId.length() > 0 ) {
			String title = (String)data.get("title");
			String author = (String)data.get("author");
			String description = (String)data.get("description");
			// A description holding something tag-like, such as <p>text</p>, is turned into plain
			// text. Because matches needs the whole string and the dot does not cross line breaks,
			// a multi-line description is kept as is.
			if ( description != null && description.matches(".*\\<[^>]+>.*") ) {
				description = Html.fromHtml(description).toString();
			}
			String publisher = (String)data.get("publisher");
			String publishingDate = PublicationUtils.getPublishedDate(data, false);

			BufferedOutputStream stream = null;
			try {
				stream = new BufferedOutputStream( new FileOutputStream(new File(bundleDir, "HTMLcontent.xml")) );
				XmlSerializer xml = Xml.newSerializer();
				xml.setOutput(stream, "UTF-8");
				xml.startDocument("UTF-8", true);
				// Null fields become empty text, so every element is still written. The file
				// element with id index and its single flag is what the constructor later looks
				// up.
				xml.startTag(null, "book").attribute(null, "id", bundleId)
					.startTag(null, "title").text((title == null) ? "" : title).endTag(null, "title")
					.startTag(null, "author").text((author == null) ? "" : author).endTag(null, "author")
					.startTag(null, "description").text((description == null) ? "" : description).endTag(null, "description")
					.startTag(null, "publisher").text((publisher == null) ? "" : publisher).endTag(null, "publisher")
					.startTag(null, "publishing_date").text((publishingDate == null) ? "" : publishingDate).endTag(null, "publishing_date")
					.startTag(null, "sources")
						.startTag(null, "file").attribute(null, "id", "index").attribute(null, "path", indexFile)
							.attribute(null, "single", singleFile ? "yes" : "no").endTag(null, "file")
						.endTag(null, "sources");
				xml.endTag(null, "book");
				xml.flush();
			}
			catch (IOException ioe) {
				Log.wtf("Ralralio", ioe);
			}
			finally {
				FileUtils.closeQuietly(stream);
			}

			// Scripts are injected even when writing HTMLcontent.xml failed.
			processDirectory(bundleDir);
		}
		return true;
	}

	@Override public final BookIdentity getIdentity() {
		return null;
	}
	@Override public final Map getMetadata() {
		return null;
	}
	@Override public final File getDirectory() {
		return bundleDir;
	}
	@Override public final void addLink(Hyperlink link) {
	}
	@Override public final String getBundleId() {
		return bookId;
	}
	@Override public final void save() {
	}
	@Override public final void removeBookmark(int page) {
	}
	/**
	 * Every link maps to page 0, the only page.
	 */
	@Override public final int indexOfLink(Hyperlink link) {
		return 0;
	}
	@Override public final String getVersion() {
		return "1";
	}
	@Override public final String getPageName(int page) {
		// Page names are 1-based, so page 0 is named 1.
		return String.valueOf(page+1);
	}
	@Override public final String getTitle() {
		return title;
	}
	@Override public final String getPageTitle(int index) {
		return null;
	}
	@Override public final void close() {
	}
	@Override public final Format getFormat() {
		return Format.HTML;
	}
	@Override public final String getAuthor() {
		return author;
	}
	@Override public final String getPublisher() {
		return publisher;
	}
	@Override public final String getPublishingDate() {
		return publishingDate;
	}
	/**
	 * Returns one row with a localized label when a description was read, otherwise an empty array
	 * rather than null.
	 */
	@Override public final NameValuePair[] getInfos() {
		if ( description != null ) {
			// Create list
			NameValuePair[] list = new NameValuePair[1];
			list[0] = new NameValuePair(Ralralio.getInstance().getString(StringIds.description), description);
			return list;
		}
		else
			return new NameValuePair[0];
	}
	@Override public final int getFlags() {
		// 258 equals 2 plus 256, so single-file books differ only by that added bit.
		return singleFile ? 258 : 2;
	}
	@Override public final int getRevision() {
		return 0;
	}
	@Override public final Date getExpirationDate() {
		return null;
	}
	@Override public final Date getReminderDate() {
		return null;
	}
	@Override public final boolean isReadOnly() {
		return false;
	}
	@Override public final boolean isInstalled() {
		return false;
	}
	@Override public final int getPageCount() {
		// The whole book is one page, rendered from the index file.
		return 1;
	}
	@Override public final String[] getSourcePaths() {
		// Only a single-file book reports its index path as a source; a multi-file book reports
		// none.
		return singleFile ? ArrayUtils.toArray(indexPath) : ArrayUtils.EMPTY_STRING_ARRAY;
	}
	@Override public final TableOfContents getOutline() {
		return null;
	}
	@Override public final void reset() {
	}
	@Override public final TitledLink[] getBookmarks() {
		return new TitledLink[0];
	}
	@Override public final boolean isOddPagesRight() {
		return false;
	}
	@Override public final int getBackgroundColor() {
		Resources res = Ralralio.getInstance().getResources();
		// The background comes from app resources, not from the book.
		return res.getColor(ColorResources.book_viewer_background);
	}
	@Override public final PageFactory getRenderer() {
		// indexPath is resolved against the bundle folder, and the constructor guarantees it is
		// non-null.
		return new HtmlBookPageFactory(this, new File(bundleDir, indexPath));
	}
	@Override public final SearchController getSearcher() {
		return new HtmlSearchController(new File(bundleDir, indexPath));
	}
	@Override public final SharedPreferences getPreferences() {
		return bookPrefs;
	}
	@Override public final SharedPreferences getSyncPreferences() {
		// Opened in the constructor with the same key as bookPrefs.
		return settingsPrefs;
	}

	File bundleDir;
	boolean singleFile;
	/**
	 * Relative to bundleDir; never null once construction succeeds.
	 */
	String indexPath;
	SharedPreferences bookPrefs, settingsPrefs;
	/**
	 * Any of these stays null when HTMLcontent.xml lacks the matching element or could not be
	 * read.
	 */
	String title, author, description, publisher, publishingDate, bookId;
}
