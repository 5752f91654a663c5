/*
 * Opens an unpacked EPUB directory as a read-only Document. The constructor reads the
 * EPUBcontent.xml index for metadata, encryption mode and the package (OPF) path. If only the
 * bundled archive is present, it extracts it first and rebuilds the index when needed. It then
 * opens the book's preference stores and builds spineItems from the OPF spine, leaving out
 * non-linear entries. Pagination is gathered lazily into pageStarts as cumulative page counts per
 * spine item, and absolute page numbers are mapped to a chapter and a local page from it.
 * Bookmarks, highlights and text annotations are kept in bookPreferences under keys ending in the
 * spine index, each with its own modification time.
 */
package com.ralralio.common.document.epub;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.util.Xml;

import com.ralralio.common.ColorResources;
import com.ralralio.common.DimensionResources;
import com.ralralio.common.Ralralio;
import com.ralralio.common.document.BookIdentity;
import com.ralralio.common.document.ContentsEntry;
import com.ralralio.common.document.Document;
import com.ralralio.common.document.Hyperlink;
import com.ralralio.common.document.NameValuePair;
import com.ralralio.common.document.PageLocation;
import com.ralralio.common.document.TextAnnotation;
import com.ralralio.common.document.TitledLink;
import com.ralralio.common.utility.BitmapUtils;
import com.ralralio.common.utility.Crypto;
import com.ralralio.common.utility.DocPreferences;
import com.ralralio.common.utility.FileUtils;
import com.ralralio.common.utility.ListUtils;
import com.ralralio.common.utility.ValueParser;
import com.ralralio.common.utility.XmlReader;
import com.ralralio.common.viewer.pageview.PageFactory;
import com.ralralio.common.viewer.pageview.web.EpubPageFactory;
import com.ralralio.common.viewer.search.EpubSearchController;
import com.ralralio.common.viewer.search.SearchController;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlSerializer;

public final class EpubDocument extends Document {

	/**
	 * Key prefix for each spine item's highlight string in bookPreferences; the key is this prefix
	 * followed by the spine index, read by initHighlights and written by setHighlights.
	 */
	static final String SPINE_ITEM_STATE_KEY_PREFIX = "hili";

	private static final String EMPTY = "";
	private static final String NONE = "none";
	private static final String UNKNOWN = "unknown";
	private static final String RALRALIO_ENC = "ralralio";

	String bookId;
	String version;
	String title;
	String author;
	String publisher;
	String publishingDate;
	String language;

	Date bestBeforeDate;
	Date reminderDate;

	/**
	 * Set from the index's encryption attribute, then overridden step by step by parseAccessInfo;
	 * exposed through getRevision and mapped back to a mode string by rebuildContentIndex.
	 */
	int encryptionFlags = 0;
	/**
	 * Cached total page count; stays -1 until every spine item is paginated, and resetPagination
	 * sets it back to -1.
	 */
	int lastPage = -1;
	
	/**
	 * Path of the OPF file relative to baseDir; readPackageFile resolves every manifest href
	 * against it.
	 */
	String packagePath;
	/**
	 * Positions in contentPaths of spine entries marked linear="no". They get no ChapterPages, so
	 * a spine index can be lower than the matching contentPaths index.
	 */
	int[] nonLinearIndexes = ArrayUtils.EMPTY_INT_ARRAY;
	/**
	 * Every spine document in reading order, as paths relative to baseDir, including non-linear
	 * ones.
	 */
	String[] contentPaths;
	TableOfContents tableOfContents;
	ResourceDecryptor encryption;

	/**
	 * One entry per linear spine document; its array index is the suffix used in every per-chapter
	 * preference key, so reordering this array would attach stored data to other chapters.
	 */
	public ChapterPages[] spineItems;
	
	/** Page count calculated so far. */
	public ArrayList pageStarts = new ArrayList();
	
	/**
	 * Single ReaderSettings instance handed to every ChapterPages, so all chapters share the same
	 * settings object.
	 */
	public ReaderSettings resourceCache;
	
	/* User defined data */
	public SharedPreferences userPreferences;
	public SharedPreferences bookPreferences;
	/**
	 * Lazily loaded map from spine index to a list of TitledLink; null means not loaded yet, and
	 * reset() sets it back to null to force a reload.
	 */
	public SparseArray bookmarks;
	
	/**
	 * Maps an absolute page to the contents titles that start on it, filled by a background task;
	 * volatile so other threads see a replacement at once. Its identity also serves as the
	 * cancellation key in resolveLinksRecursive.
	 */
	volatile SparseArray chapterTitleCache;
	/**
	 * Task started by getPageTitle to fill chapterTitleCache; cancelled by close.
	 */
	AsyncTask backgroundTask;
	
	File baseDir;
	
	/**
	 * Opens a book and builds its spine; throws IOException when the index cannot be read or the
	 * bundled archive cannot be extracted.
	 */
	public EpubDocument(File path) throws IOException {
		this(path, true);
	}
	
	/**
	 * With loadSpine false, only baseDir is set, which is all rebuildContentIndex needs to use the
	 * instance as a holder for the parsed values.
	 */
	private EpubDocument(File path, boolean loadSpine) throws IOException {
		baseDir = path;
		
		if(loadSpine) {
			// Must come first: it fills bookId, packagePath, language and the encryption state
			// that every later step relies on.
			final String epubContentPath = readContentIndex();
			
			/*
			 * No mimetype file but an EPUBcontent.xml file: the original epub
			 * is still bundled, extract it in place.
			 */
			boolean extracted = new File(baseDir, "mimetype").exists();
			// A mimetype file marks an already extracted book; without it, the archive named by
			// the index's "epub" source entry is unzipped into baseDir.
			if(extracted == false && new File(baseDir, "EPUBcontent.xml").exists()) {
				if(epubContentPath == null || epubContentPath.isEmpty())
					throw new IOException("Invalid EPUBcontent.xml content");
				
				File contentPath = new File(baseDir, epubContentPath);
				
				if(FileUtils.unzipFile(contentPath, baseDir) == false)
					throw new IOException("Cannot extract "+ epubContentPath);
				
				// The archive is deleted only after a successful unzip, so the next open sees the
				// mimetype file and skips this branch.
				contentPath.delete();
				
				// A null packagePath means the index had no "opf" source entry. The index is
				// regenerated from the extracted files and read again to fill it; the second
				// return value is not needed.
				if(packagePath == null) {
					rebuildContentIndex(baseDir);
					readContentIndex();
				}
			}
		
			// A book without an id falls back to a fixed preference id.
			final String docId = bookId == null || bookId.isEmpty() ? "bidon" : bookId;
			userPreferences = DocPreferences.openDocPrefs(docId);
			bookPreferences = DocPreferences.openDocDataPrefs(docId);
			// Both preference stores and resourceCache must be set before initSpineItems, because
			// each ChapterPages captures them when it is created.
			resourceCache = ReaderSettings.createDefaults();
			initSpineItems();
		}
	}

	/**
	 * Builds spineItems from the package file, loads stored highlights, and marks the first
	 * chapter as unpaginated when it looks like a cover.
	 */
	private void initSpineItems() {
		// encryption exists only when parseAccessInfo found a key. Its base path must be set
		// before encryption.xml is read and before any encrypted file is parsed.
		if(encryption != null) {
			encryption.basePath = baseDir.getAbsolutePath();
			File metaDir = new File(baseDir, "META-INF");
			File encFile = new File(metaDir, "encryption.xml");
				
			if(encFile.exists())
				readEncryptionXml(encFile);
		}
		
		// Fills contentPaths, nonLinearIndexes and tableOfContents; true only when the guide's
		// cover reference matches the first spine path.
		boolean coverFound = readPackageFile();
		
		if(contentPaths != null) {
			ArrayList pages = new ArrayList(contentPaths.length);
			
			for(int i = 0; i < contentPaths.length; i++) {
				String pagePath = contentPaths[i];
				
				// Non-linear entries are skipped. If the first one is non-linear, the cover it may
				// be is not in spineItems, so the guide match no longer applies.
				if(ArrayUtils.indexOf(nonLinearIndexes, i) < 0) {
					File directory = baseDir;
					ReaderSettings state = resourceCache;
					String documentLanguage = language;
					SharedPreferences userPrefs = userPreferences;
					ResourceDecryptor decoder = encryption;
					
					ChapterPages pages2 = new ChapterPages();
					pages2.directory = directory;
					pages2.fileName = pagePath;
					pages2.settings = state;
					pages2.preferences = userPrefs;
					pages2.language = documentLanguage;
					pages2.decoder = decoder;
					pages2.state = new HighlightSet();
					
					pages.add(pages2);
				}
				else if(i == 0)
					coverFound = false;
			}
			spineItems = (ChapterPages[])pages.toArray(new ChapterPages[pages.size()]);
			// Needs bookPreferences; it replaces each empty HighlightSet created above with the
			// stored one and attaches a saving listener.
			initHighlights();
			// pageStarts starts empty; entries are appended one chapter at a time by
			// extendPageStarts or by pagination code.
			pageStarts = new ArrayList(spineItems.length);
			
			if(spineItems.length > 0) {
				/* Try to guess the cover */
				if(coverFound == false && ArrayUtils.indexOf(nonLinearIndexes, 0) < 0) {
					String firstPage = contentPaths[0];
					int coverIdx = new File(firstPage).getName().indexOf("cover");
					if(coverIdx >= 0)
						coverFound = true;
				}
				// An unpaginated cover keeps isOddPagesRight() false, and links into it resolve to the
				// chapter's first page.
				if(coverFound)
					spineItems[0].noPagination = true;
			}
		}
	}
	
    /**
     * For each spine index i, reads the highlight string stored under the prefix plus i and splits
     * it on whitespace. When none is stored, the existing set is kept. Every set then gets a new
     * HighlightPrefsSaver for index i, so edits made through it are persisted.
     */
    private void initHighlights() {
		for(int i = 0, cnt = spineItems.length; i < cnt; i++) {
			String prefix = SPINE_ITEM_STATE_KEY_PREFIX + String.valueOf(i);
			String markersString = bookPreferences.getString(prefix, null);
			if(markersString != null)
				spineItems[i].state = new HighlightSet(StringUtils.split(markersString));
			
			spineItems[i].state.listener = new HighlightPrefsSaver(this, i);
		}
	}

	/**
	 * Appends the cumulative page count of the next unpaginated chapter. With pageStarts [5, 12]
	 * and chapter 2 counting 4 pages, 16 is added. Returns false when all chapters are known or
	 * the next count is still negative, so callers can loop until it stops.
	 */
	private boolean extendPageStarts() {
		if(isInstalled() == false) {
			int lastIdx = pageStarts.size();
			// isInstalled being false guarantees pageStarts.size() is below spineItems.length, so
			// this index is valid.
			int pageCount = spineItems[lastIdx].getPageCount();
			if(pageCount >= 0) {
				if(lastIdx > 0)
					pageCount += ((Integer)pageStarts.get(pageStarts.size()-1)).intValue();
				pageStarts.add(Integer.valueOf(pageCount));
				return true;
			}
		}
		return false;
	}

	/**
	 * Parses EPUBcontent.xml into the metadata fields and packagePath and returns the bundled
	 * archive path, or null when the index names none. Throws IOException when the file or its
	 * book element cannot be read.
	 */
	private String readContentIndex() throws IOException {
		String epubContentPath = null;
		XmlReader reader = XmlReader.fromFile(new File(baseDir, "EPUBcontent.xml"), false, null);
		if(reader == null || reader.seekElement("book", false) == false)
			throw new IOException("Cannot read EPUBcontent.xml");
		
		bookId = reader.getAttributeValue("id");
		version = reader.getAttributeValue("version");
		language = reader.getAttributeValue("language");
		// An empty language attribute is stored as null.
		if(language.isEmpty())
			language = null;
		
		String encryptionMode = reader.getAttributeValue("encryption");
		// Written back by rebuildContentIndex from the same flag bits, so "unknown" and "ralralio"
		// survive a round trip. Access info parsed after the loop overrides this value.
		if(encryptionMode.equals(UNKNOWN) == true)
			encryptionFlags = 768;
		else if(encryptionMode.equals(RALRALIO_ENC) == true)
			encryptionFlags = 1282;
		else
			encryptionFlags = 0;
		
		// The access text is applied only after the loop, so its flags and key replace the value
		// derived from the encryption attribute above.
		String accessInfo = null;
		String elementName = reader.nextElementName();
		while(elementName != null) {
			if(elementName.equals("title"))
				title = reader.readText();
			else if(elementName.equals("author"))
				author = reader.readText();
			else if(elementName.equals("publisher"))
				publisher = reader.readText();
			else if(elementName.equals("publishing_date"))
				publishingDate = reader.readText();
			else if(elementName.equals("sources")) {
				// Each file entry is recognised by its id: "epub" names the bundled archive and
				// "opf" names the package file; other ids are ignored.
				while(reader.seekElement("file", false)) {
					String type = reader.getAttributeValue("id");
					if(type.equals("epub"))
						epubContentPath = reader.getAttributeValue("path");
					else if(type.equals("opf"))
						packagePath = reader.getAttributeValue("path");
					reader.skipElement();
				}
			}
			else if(elementName.equals("access"))
				accessInfo = reader.readText();
			elementName = reader.skipAndNextName();
		}
		if(accessInfo != null)
			parseAccessInfo(accessInfo);
		return epubContentPath;
	}
	
	/**
	 * Streams the OPF once. The manifest gives id-to-href pairs, the spine gives item ids in order
	 * with their linear flags, and the guide gives the cover href. The spine ids are then resolved
	 * to baseDir-relative paths. If the file cannot be read, it logs, returns false and leaves
	 * contentPaths null.
	 */
	private boolean readPackageFile() {
		String coverIdWhenNoExplicitCover = null;
		
        XmlReader reader = XmlReader.fromFile(new File(baseDir, packagePath), true, null);
        if(reader != null && reader.seekElement("package", false)) {
            HashMap itemIds = new HashMap(20);
            ArrayList itemRefs = new ArrayList();
            ArrayList itemRefsNonLinear = new ArrayList();
            
            String tocId = null;
            
            String elementName = reader.nextElementName();
            while(elementName != null) {
                if(elementName.equals("manifest")) {
                	while(reader.seekElement("item", false)) {
                		String id = reader.getAttributeValue("id");
                		String path = reader.getAttributeValue("href");
                		itemIds.put(id, path);
                		reader.skipElement();
                	}
                }
                else if(elementName.equals("spine")) {
                	tocId = reader.getAttributeValue("toc");
                	while(reader.seekElement("itemref", false)) {
                		String ref = reader.getAttributeValue("idref");
                		// Itemrefs with an empty idref are dropped from both lists, so itemRefs
                		// and itemRefsNonLinear stay parallel.
                		if(ref.isEmpty() == false) {
                			itemRefs.add(ref);
                			itemRefsNonLinear.add(Boolean.valueOf("no".equals(reader.getAttributeValue("linear"))));
                		}
                		reader.skipElement();
                	}
                }
                else if(elementName.equals("guide")) {
                	while(reader.seekElement("reference", false)) {
                		String type = reader.getAttributeValue("type");
                		if("cover".equals(type))
                			coverIdWhenNoExplicitCover = reader.getAttributeValue("href");
                		reader.skipElement();
                	}
                }
                elementName = reader.skipAndNextName();
            }
            
        	ArrayList list = new ArrayList(itemRefs.size());
        	ArrayList nonLinearList = new ArrayList(1);
        				
        	// Ids missing from the manifest are dropped, and non-linear positions are counted in
        	// the filtered list. For refs a, b (not in the manifest) and c (linear="no"), the list
        	// is [a, c] and the non-linear indexes are [1].
        	for(int i = 0, cnt = itemRefs.size(); i < cnt; i++) {
            	String itemHRef = (String)itemIds.get(itemRefs.get(i));
            	if(itemHRef != null) {
            		// Manifest hrefs are relative to the OPF file; resolving against packagePath
            		// makes them relative to baseDir.
            		list.add(FileUtils.resolveSibling(packagePath, itemHRef));
            		if(((Boolean)itemRefsNonLinear.get(i)).booleanValue())
            			nonLinearList.add(Integer.valueOf(list.size() - 1));
            	}
            }
            	Integer[] lindex = (Integer[]) nonLinearList.toArray(new Integer[nonLinearList.size()]);
            	contentPaths = (String[])(list.toArray(new String[list.size()]));
            	nonLinearIndexes = ArrayUtils.toPrimitive(lindex);
                
            	if(tocId != null) {
            		String tocHRef = (String)itemIds.get(tocId);
            		if(tocHRef != null) {
                		File tocPath = new File(baseDir, FileUtils.resolveSibling(packagePath, tocHRef));
            			// The OPF's directory and the decryptor are passed so the table of
            			// contents can read its file and resolve its hrefs like spine paths.
            			tableOfContents = TableOfContents.parse(tocPath, encryption, new File(packagePath).getParent());
            		}
                }
            // A substring test: guide href "cover.xhtml" matches the first path
            // "OEBPS/cover.xhtml".
            return coverIdWhenNoExplicitCover != null && coverIdWhenNoExplicitCover.isEmpty() == false &&
            		contentPaths.length > 0 &&
            		contentPaths[0].indexOf(coverIdWhenNoExplicitCover) >= 0;
        }
        Log.e("Ralralio", "Error reading package file: "+ packagePath);
		return false;
	}
	
	/**
	 * Finds a cover image path relative to baseDir, or returns null. It tries these sources in
	 * order: meta name="cover" (an image id), the guide's cover reference (an image if it ends in
	 * jpg, jpeg or png), the first non-linear itemref, then the first itemref. Ids are resolved
	 * through the manifest; a page target is searched for its first image.
	 */
	private String findCoverPath(Element packageElement) {
        String coverId = null;
        String coverHref = null;
        boolean imageFile = false;
        Element metadataElement = FileUtils.findChildElement(packageElement, "metadata");
        if(metadataElement != null) {
        	Element meta = findChildByAttribute(metadataElement, "meta", "name", "cover");
        	if(meta != null) {
        		coverId = emptyToNull(meta.getAttribute("content"));
        		imageFile = true;
        	}
        }
        if(coverId == null) {
        	Element guide = FileUtils.findChildElement(packageElement, "guide");
        	if(guide != null) {
        		Element coverRef = findChildByAttribute(guide, "reference", "type", "cover");
            	if(coverRef != null) {
            		coverHref = emptyToNull(coverRef.getAttribute("href"));
            		if(coverHref != null) {
            			String ext = FileUtils.getExtension(coverHref);
            			if(ext.equals("jpg") || ext.equals("png") || ext.equals("jpeg"))
            				imageFile = true;
            		}
            	}
        	}
        }
        if(coverHref == null && coverId == null) {
        	Element spine = FileUtils.findChildElement(packageElement, "spine");
            if(spine != null) {
            	/* Try an itemref with linear = no */
            	Element ref = findChildByAttribute(spine, "itemref", "linear", "no");
            	if(ref != null) {
            		coverId = emptyToNull(ref.getAttribute("idref"));
            	}
            }
        }
        if(coverHref == null && coverId == null) {
        	Element spine = FileUtils.findChildElement(packageElement, "spine");
            if(spine != null) {
            	/* Try first itemref as last resort */
            	Element ref = FileUtils.findChildElement(spine, "itemref");
            	if(ref != null) {
            		coverId = emptyToNull(ref.getAttribute("idref"));
            	}
            }
        }
        // Only ids reach this point; the manifest item with that id supplies the href.
        if(coverHref == null && coverId != null) {
        	Element manifestElement = FileUtils.findChildElement(packageElement, "manifest");
            if(manifestElement != null) {
            	Element item = findChildByAttribute(manifestElement, "item", "id", coverId);
            	if(item != null) {
            		coverHref = emptyToNull(item.getAttribute("href"));
            	}
            }
        }
        if(coverHref != null) {
        	coverHref = FileUtils.resolveSibling(packagePath, coverHref);
        	// A target that is not known to be an image is parsed as XHTML, and the first img src
        	// inside body is used. A parse error or a page without an image yields null.
        	if(imageFile == false) {
        		/* The cover is a page: use its first image */
        		try {
            		XmlReader reader = XmlReader.fromFile(new File(baseDir, coverHref), false, encryption);
                	// containsImage stops with the reader on the img element, so the next line
                	// reads that element's src.
                	if(reader != null && reader.seekElement("html", true) && reader.seekElement("body", false) &&
                			containsImage(reader)) {
                        String imgPath = reader.getAttributeValue("src");
                        if(imgPath.isEmpty() == false)
                        	return FileUtils.resolveSibling(coverHref, imgPath);
                	}
            	}
            	catch(Exception ex) {
            		Log.e("Ralralio", "getCoverImagePath", ex);
            	}
            	coverHref = null;
        	}
        }
		return coverHref;
	}
	
	/**
	 * Returns the first child element of the given type whose attribute equals the value, or null.
	 * It walks the following siblings and matches on the local name, or on the node name when the
	 * parser is not namespace aware.
	 */
	private static Element findChildByAttribute(Element parent, String type, String attrName, String attrValue) {
		Element element = FileUtils.findChildElement(parent, type);
		while(element != null) {
			if(element.getAttribute(attrName).equals(attrValue))
				return element;
			
			Node sib = element.getNextSibling();
			boolean found = false;
			/* Fall back on the node name for non-namespace aware parsers */
			while(sib != null) {
				if(sib.getNodeType() == Node.ELEMENT_NODE) {
					String name = sib.getLocalName();
					if(type.equals(name) || (name == null && type.equals(sib.getNodeName()))) {
						found = true;
						element = (Element)sib;
						break;
					}
				}
				sib = sib.getNextSibling();
			}
			if(found == false)
				element = null;
		}
		return null;
	}

	/**
	 * Converts the cached links of one spine item back to stored strings: position paths become
	 * "@" plus the fragment, id fragments are kept as they are, and other link types become "@". A
	 * missing or empty list is passed as null, which deletes the stored key.
	 */
	private void saveBookmarkState(int index, Long currentTime) {
		if(this.bookmarks != null) {
			ArrayList links = (ArrayList)bookmarks.get(index);
			String[] pageLinks = null;
			if(links != null && links.isEmpty() == false) {
				pageLinks = new String[links.size()];
				for(int i = 0; i < pageLinks.length; i++) {
					Hyperlink link = ((TitledLink)links.get(i)).link;
					if(link instanceof EPUBLink) {
						LinkParts parts = ((EPUBLink)link).getParts();
						if(parts.isPositionPath)
							pageLinks[i] = "@"+ parts.fragment;
						else
							pageLinks[i] = parts.fragment;
					}
					else
						pageLinks[i] = "@";
				}
			}
			storeBookmarks(index, pageLinks, currentTime);
		}
	}

	/**
	 * Base64-decodes and decrypts the access block, raising encryptionFlags at each stage reached:
	 * access present, decrypted, then key found. Any parse exception is logged and leaves the last
	 * value set.
	 */
	private void parseAccessInfo(String encoded) {
		encryptionFlags = 1282;
		if(encoded != null) {
			byte[] accessData = Crypto.decrypt(Base64.decode(encoded, 0));
			if(accessData != null) {
				encryptionFlags = 2306;
				try {
					// The decrypted text is a sequence of sibling elements, so it is wrapped in a
					// single root to parse as one document.
					XmlReader reader = XmlReader.fromString("<access>"+ new String(accessData, "UTF-8") +"</access>", true);
					if(reader != null && reader.seekElement("access", false)) {
						String elementName = reader.nextElementName();
						while(elementName != null) {
							if(elementName.equals("control")) {
								String idref = reader.getAttributeValue("idref");
								if(idref.equals("1")) {
									String serKey = reader.getAttributeValue("p");
									// The key comes from the hex string in the p attribute of the
									// control element whose idref is "1"; it creates the decryptor
									// used by every later file read.
									byte[] key = ValueParser.hexToBytes(serKey);
									encryption = new ResourceDecryptor(key);
									encryptionFlags = 2;
								}
							}
							else if(elementName.equalsIgnoreCase("best_before")) {
								// best_before is parsed as a fourteen-digit UTC timestamp, year
								// first down to seconds.
								SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
								formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
								bestBeforeDate = formatter.parse(reader.readText());
							}
							else if(elementName.equalsIgnoreCase("reminder")) {
								SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
								reminderDate = formatter.parse(reader.readText());
							}
							elementName = reader.skipAndNextName();
						}
					}
				}
				catch(Exception e) {
					Log.wtf("Ralralio", e);
				}
			}
		}
	}

	/**
	 * Depth-first search: for each element it first descends into that element's children, then
	 * skips the element and moves on. On success the reader stays on the img element; false means
	 * the current subtree holds none.
	 */
	private static boolean containsImage(XmlReader reader) {
		String elementName = reader.nextElementName();
		while(elementName != null) {
			if(elementName.equalsIgnoreCase("img"))
				return true;
			if(containsImage(reader))
				return true;
			elementName = reader.skipAndNextName();
		}
		return false;
	}

	/**
	 * Regenerates EPUBcontent.xml from META-INF (encryption.xml, rights.xml, container.xml) and
	 * the OPF metadata, and creates __cover.png if it is absent. Returns true even when no
	 * container.xml exists and nothing is written; returns false only when an exception reaches
	 * the outer handler.
	 */
	public static boolean rebuildContentIndex(File directory) {
		try {
			EpubDocument doc = new EpubDocument(directory, false);
			File metaInf = new File(doc.baseDir, "META-INF");
			File containerFile = new File(metaInf, "container.xml");
			File encryptionFile = new File(metaInf, "encryption.xml");
			File rightsFile = new File(metaInf, "rights.xml");
			String encryptionVersion = null;
			String accessInfo = null;
			
			if(encryptionFile.exists()) {
				// An encryption.xml file on its own yields the flags written as the unknown mode;
				// a readable version-2 access block below overrides them.
				doc.encryptionFlags = 768;
				
				if(rightsFile.exists()) {
					XmlReader reader = XmlReader.fromFile(rightsFile, true, null);
					if(reader != null && reader.seekElement("rights", false)) {
						// Only the first access element with version "2" is used; its text and
						// version are copied into the new index so readContentIndex can parse them
						// again.
						while(reader.seekElement("access", false)) {
							encryptionVersion = reader.getAttributeValue("version");
							if("2".equals(encryptionVersion)) {
								accessInfo = reader.readText();
								break;
							}
							reader.skipElement();
						}
					}
				}
			}
			if(accessInfo != null)
				doc.parseAccessInfo(accessInfo);
			
			if(containerFile.exists()) {
				String packagePath = null;
				
				doc.packagePath = packagePath;
				
				XmlReader reader = XmlReader.fromFile(containerFile, true, null);
				if(reader != null && reader.seekElement("container", false) &&
						reader.seekElement("rootfiles", false) &&
						reader.seekElement("rootfile", false)) {
					// The first rootfile's full-path becomes packagePath; an empty value leaves
					// the OPF unread and no index is written.
					packagePath = emptyToNull(reader.getAttributeValue("full-path"));
					doc.packagePath = packagePath;
					
					if(packagePath != null) {
						org.w3c.dom.Document packageDoc = FileUtils.parseXml(new File(doc.baseDir, packagePath), true, null);
						if(packageDoc != null) {
							Element packageElement = packageDoc.getDocumentElement();
							
							Element metaElement = FileUtils.findChildElement(packageElement, "metadata");
							if(metaElement != null) {
								// A dc-metadata element directly under package replaces metadata,
								// but only when a metadata element also exists.
								Element altMeta = FileUtils.findChildElement(packageElement, "dc-metadata");
								if(altMeta != null)
									metaElement = altMeta;
								
								doc.version = packageElement.getAttribute("version");

								// unique-identifier names the id of the identifier element that
								// holds the book id; without a match, bookId stays null and is
								// written as an empty string.
								String uniqueIdHint = emptyToNull(packageElement.getAttribute("unique-identifier"));

								Element idElem = null;
								if(uniqueIdHint != null) {
									/* Quick search for unique-identifier */
									idElem = findChildByAttribute(metaElement, "identifier", "id", uniqueIdHint);
								}
								if(idElem != null)
									doc.bookId = idElem.getTextContent();
								
								Element articleState = FileUtils.findChildElement(metaElement, "title");
								if(articleState != null)
									doc.title = articleState.getTextContent();
								
								// A creator with role "aut" is preferred; otherwise the first
								// creator is used. Dates follow the same pattern with event
								// "epub-publication".
								articleState = findChildByAttribute(metaElement, "creator", "role", "aut");
								if(articleState == null)
									articleState = FileUtils.findChildElement(metaElement, "creator");
								if(articleState != null)
									doc.author = articleState.getTextContent();
								
								articleState = findChildByAttribute(metaElement, "date", "event", "epub-publication");
								/* No explicit tag, get the first one */
								if(articleState == null)
									articleState = FileUtils.findChildElement(metaElement, "date");
								
								if(articleState != null)
									doc.publishingDate = articleState.getTextContent();
								
								articleState = FileUtils.findChildElement(metaElement, "publisher");
								if(articleState != null)
									doc.publisher = articleState.getTextContent();
								
								articleState = FileUtils.findChildElement(metaElement, "language");
								if(articleState != null)
									doc.language = articleState.getTextContent();
							}
							
							/* Search the cover */
							Element packageXml = packageDoc.getDocumentElement();
							try {
								// The cover file is produced only once; an existing __cover.png is
								// never regenerated here.
								File coverPath = new File(doc.baseDir, "__cover.png");
						        if(coverPath.exists() == false) {
						    		String coverHref = doc.findCoverPath(packageXml);
						    		Bitmap cover = null;
						    		boolean coverSaved = false;
						    		
						    		if(coverHref != null) {
						    			cover = BitmapUtils.decodeFile(new File(doc.baseDir, coverHref).getAbsolutePath());
						    			
						    			if(cover != null) {
											Resources resources = Ralralio.getInstance().getResources();
											int shadowOffset = resources.getDimensionPixelOffset(DimensionResources.lib_cover_sha_offset);
											int shadowSize = resources.getDimensionPixelOffset(DimensionResources.lib_cover_sha_blur);
											int coverSize = resources.getDimensionPixelSize(DimensionResources.lib_big_cover_size);
											int totalBorder = shadowOffset + shadowSize;
											
									        // The square side is the larger image side plus the
									        // border on both sides, capped at coverSize. With
									        // coverSize 300, offset 4 and blur 8 (border 12), a
									        // 200x260 image gives min(300, 284) = 284, and the
									        // shadow is scaled to round(4*284/300) = 4 and
									        // round(8*284/300) = 8.
									        int bitmapSize = Math.min(coverSize,
									        		Math.max(cover.getWidth() + totalBorder*2, cover.getHeight() + totalBorder*2));
									        
						    				Bitmap alt = BitmapUtils.addShadowToSize(cover, bitmapSize, bitmapSize,
							        				Math.round(shadowOffset * (float)bitmapSize / coverSize),
							        				Math.round(shadowSize * (float)bitmapSize / coverSize));
							        		if(alt != null && BitmapUtils.saveAsPng(alt, coverPath) == true)
							        			coverSaved = true;
						    			}
						    		}
						    		
						    		/* No usable cover image: draw title and author */
						    		if(coverSaved == false && doc.title != null && doc.author != null) {
										Resources resources = Ralralio.getInstance().getResources();
										int shadowOffset = resources.getDimensionPixelOffset(DimensionResources.lib_cover_sha_offset);
										int shadowSize = resources.getDimensionPixelOffset(DimensionResources.lib_cover_sha_blur);
										int coverSize = resources.getDimensionPixelSize(DimensionResources.lib_big_cover_size);
										int totalBorder = shadowOffset + shadowSize;
										
										// The page is two-thirds of coverSize wide and the full
										// size tall, each minus the border on both sides;
										// coverSize 300 with border 12 gives 176x276.
										cover = Bitmap.createBitmap(Math.round(coverSize * 2f / 3) - totalBorder*2,
												coverSize - totalBorder*2, Bitmap.Config.ARGB_8888);
										Canvas canvas = new Canvas(cover);
									    Paint pnt = new Paint();
									    pnt.setColor(Color.rgb(251, 240, 218));
									    pnt.setStyle(Paint.Style.FILL_AND_STROKE);
										canvas.drawRect(0, 0, cover.getWidth(), cover.getHeight(), pnt);

							    		TextPaint textPaint = new TextPaint();
							    		textPaint.setAntiAlias(true);
							    		textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
							    		textPaint.setTextSize(26);
										StaticLayout staticLayout = new StaticLayout(doc.title, 0, doc.title.length(),
												textPaint, cover.getWidth() - 40, Layout.Alignment.ALIGN_CENTER, 0, 0, false);

										canvas.save();
										// The title is centred vertically in the top two-thirds;
										// the 20-pixel shift pairs with the layout width of width
										// minus 40 to leave equal side margins.
										canvas.translate(20, Math.round((cover.getHeight() * 2f / 3 - staticLayout.getHeight()) * 0.5f));
										staticLayout.draw(canvas);
								        canvas.restore();
								        
								        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
							    		textPaint.setTextSize(16);
										staticLayout = new StaticLayout(doc.author, 0, doc.author.length(),
												textPaint, cover.getWidth() - 40, Layout.Alignment.ALIGN_CENTER, 0, 0, false);
										
										// Runs after restore, so this shift is measured from the
										// origin; it centres the author in the bottom third.
										canvas.translate(20, Math.round((cover.getHeight() * 1f / 3 - staticLayout.getHeight()) * 0.5f +
												cover.getHeight() * 2f / 3));
										staticLayout.draw(canvas);

										Bitmap alt = BitmapUtils.addShadowToSize(cover, coverSize, coverSize,
							        			shadowOffset, shadowSize);
							        	if(alt != null)
							        		BitmapUtils.saveAsPng(alt, coverPath);
						    		}
								}
							}
							catch(Exception ex) {
								Log.wtf("Ralralio", ex);
							}
							
							/* Save the index file */
							String encryptionMode = NONE;
							// Inverse of the mapping in readContentIndex. 768 = 0x300 has both
							// 0x100 and 0x200 set, so it is written as "unknown". 1282 = 0x502 and
							// 2306 = 0x902 have 0x100 without 0x200, so they are written as
							// "ralralio", as is 2. 0 is written as "none".
							if((doc.encryptionFlags & 0x100) != 0)
								encryptionMode = (doc.encryptionFlags & 0x200) != 0 ? UNKNOWN : RALRALIO_ENC;
							else if((doc.encryptionFlags & 0x02) != 0)
								encryptionMode = RALRALIO_ENC;
							
							BufferedOutputStream writer = null;
							try {
								// Writes the same element and attribute names that
								// readContentIndex reads. Only an "opf" source is written, so a
								// later read returns no archive path.
								writer = new BufferedOutputStream(new FileOutputStream(new File(doc.baseDir, "EPUBcontent.xml")));
								XmlSerializer xs = Xml.newSerializer();
								xs.setOutput(writer, "UTF-8");
								xs.startDocument("UTF-8", true);
								xs.startTag(null, "book").attribute(null, "id", doc.bookId != null ? doc.bookId : EMPTY)
									.attribute(null, "version", doc.version != null ? doc.version : EMPTY)
									.attribute(null, "encryption", encryptionMode)
									.attribute(null, "language", doc.language != null ? doc.language : EMPTY)
									.startTag(null, "title").text(doc.title != null ? doc.title : EMPTY).endTag(null, "title")
									.startTag(null, "author").text(doc.author != null ? doc.author : EMPTY).endTag(null, "author")
									.startTag(null, "publisher").text(doc.publisher != null ? doc.publisher : EMPTY).endTag(null, "publisher")
									.startTag(null, "publishing_date").text(doc.publishingDate != null ? doc.publishingDate : EMPTY).endTag(null, "publishing_date")
									.startTag(null, "sources")
										.startTag(null, "file").attribute(null, "id", "opf").attribute(null, "path", doc.packagePath).endTag(null, "file")
									.endTag(null, "sources");
								// The access block is written only when rights.xml supplied it, so
								// reopening re-derives the flags and key through parseAccessInfo.
								if(accessInfo != null && encryptionVersion != null)
									xs.startTag(null, "access").attribute(null, "version", encryptionVersion).text(accessInfo).endTag(null, "access");
								xs.endTag(null, "book");
								xs.flush();
							}
							catch(IOException ex) {
								Log.wtf("Ralralio", ex);
							}
							finally {
								FileUtils.closeQuietly(writer);
							}
						}
					}
				}
			}

			return true;
		}
		catch(Exception ex) {
			Log.wtf("Ralralio", ex);
		}
		return false;
	}
	
	private static String emptyToNull(String value) {
		return value.isEmpty() ? null : value;
	}

	/**
	 * Records the CipherReference URI of each EncryptedData entry whose EncryptionMethod has the
	 * one supported Algorithm value; entries using any other algorithm are not added. Callers
	 * invoke it only when encryption is non-null.
	 */
	private void readEncryptionXml(File encryptionPath) {

		XmlReader reader = XmlReader.fromFile(encryptionPath, true, null);
		if(reader != null && reader.seekElement("encryption", false)) {
			while(reader.seekElement("EncryptedData", false)) {
				String algorithm = null;
				String encodedId = null;
				
				String elementName = reader.nextElementName();
				while(elementName != null) {
					if(elementName.equals("EncryptionMethod"))
						algorithm = reader.getAttributeValue("Algorithm");
					else if(elementName.equals("CipherData")) {
						if(reader.seekElement("CipherReference", false)) {
							encodedId = reader.getAttributeValue("URI");
							reader.skipElement();
						}
					}
					elementName = reader.skipAndNextName();
				}
				
				if("http://www.reader-vendor.example/enc/epub".equals(algorithm) && encodedId != null && encodedId.isEmpty() == false)
					encryption.encryptedPaths.add(encodedId);
				
				// Leaves the current EncryptedData element so the outer seek finds the next one.
				reader.skipElement();
			}
		}
	}
	
	/**
	 * Stores one chapter's bookmark strings joined by single spaces under "bkmk" plus the index,
	 * with a time under "bmmt" plus the index. With no time given, the current time is used and
	 * "ModifTime" is bumped as well. A given time is stored as it is and "ModifTime" is left
	 * alone. An empty array deletes the key but still records the time.
	 */
	private void storeBookmarks(int pageIndex, String[] values, Long currentTime) {
		if(values == null || values.length <= 0) {
			if(currentTime == null) {
				final long now = System.currentTimeMillis();
				bookPreferences.edit().remove("bkmk" + String.valueOf(pageIndex))
					.putLong("bmmt" + String.valueOf(pageIndex), now)
					.putLong("ModifTime", now)
					.commit();
			}
			else
				bookPreferences.edit().remove("bkmk" + String.valueOf(pageIndex))
					.putLong("bmmt" + String.valueOf(pageIndex), currentTime.longValue())
					.commit();
		}
		else {
			if(currentTime == null) {
				final long now = System.currentTimeMillis();
				bookPreferences.edit().putString("bkmk" + String.valueOf(pageIndex), StringUtils.join(values, ' '))
					.putLong("bmmt" + String.valueOf(pageIndex), now)
					.putLong("ModifTime", now)
					.commit();
			}
			else
				bookPreferences.edit().putString("bkmk" + String.valueOf(pageIndex), StringUtils.join(values, ' '))
					.putLong("bmmt" + String.valueOf(pageIndex), currentTime.longValue())
					.commit();
		}
	}

	/**
	 * Every edit is committed when it is made, so saving only needs to stop background work.
	 */
	@Override
	public void save() {
		close();
	}

	@Override
	public void close() {
		// Cancelling and dropping the cache makes a running resolveLinksRecursive stop at its
		// identity check, and makes the next getPageTitle start a new task.
		if(backgroundTask != null) {
			backgroundTask.cancel(true);
			backgroundTask = null;
			chapterTitleCache = null;
		}
	}

	@Override
	public BookIdentity getIdentity() {
		return null;
	}

	@Override
	public Map getMetadata() {
		return null;
	}
	
	/**
	 * Page numbers are no longer valid, so cached chapter titles, bookmark titles (derived from
	 * pages), the total count and all cumulative starts are dropped.
	 */
	public void resetPagination() {
		close();
		chapterTitleCache = null;
		if(bookmarks != null)
			for(TitledLink tl : getBookmarks())
				tl.title = null;
		lastPage = -1;
		pageStarts.clear();
	}
	
	/**
	 * Recomputes every bookmark title from its link; getBookmarks calls it only once pagination is
	 * complete.
	 */
	final void relinkHyperlinks() {
		if(bookmarks != null)
			for(TitledLink tl : getBookmarks())
				tl.title = getPageTitleForLink(tl.link);
	}

	public int indexOfSpineItem(ChapterPages pageInfo) {
		return ArrayUtils.indexOf(spineItems, pageInfo);
	}
	
	@Override
	public File getDirectory() {
		return baseDir;
	}

	public void setBookmarkModifiedTime(int pageIndex, long date) {
		bookPreferences.edit().putLong("bmmt" + String.valueOf(pageIndex), date)
			.commit();
	}
	
	/**
	 * Stores the annotations as JSON under "txa" plus the index. Clearing a chapter that had
	 * nothing stored does not bump "ModifTime", even when makeDirty is true.
	 */
	public void saveTextAnnotations(int pageIndex, TextAnnotation[] annotations, boolean makeDirty) {
		SharedPreferences.Editor prefsEdit = bookPreferences.edit();
		if(annotations != null && annotations.length > 0)
			prefsEdit.putString("txa" + String.valueOf(pageIndex), TextAnnotation.toJson(annotations));
		else {
			String key = "txa" + String.valueOf(pageIndex);
			if(bookPreferences.contains(key) == false)
				makeDirty = false;
			else
				prefsEdit.remove(key);
		}
		if(makeDirty)
			prefsEdit.putLong("ModifTime", System.currentTimeMillis());
		prefsEdit.commit();
	}
	
	/**
	 * pageLinks uses the stored format: "@" plus a position path, or a bare id. When the cache is
	 * loaded, the chapter's entries are rebuilt and saved through saveBookmarkState; otherwise the
	 * strings are stored directly. pageIndex must be a valid spine index when the cache is loaded.
	 */
	public void setBookmarks(int pageIndex, String[] pageLinks, Long currentTime) {
		if(this.bookmarks != null) {
			String fileName = spineItems[pageIndex].fileName;
			ArrayList links = new ArrayList(pageLinks != null ? pageLinks.length : 0);
			if(pageLinks != null)
				for(String path : pageLinks) {
					EPUBLink link = new EPUBLink(path.startsWith("@") ? EPUBLink.appendFragment(fileName, path.substring(1)) :
						fileName +"#"+ path);
					links.add(new TitledLink(getPageTitleForLink(link), link));
				}
			bookmarks.put(pageIndex, links);
			saveBookmarkState(pageIndex, currentTime);
		}
		else
			storeBookmarks(pageIndex, pageLinks, currentTime);
	}

	@Override
	public void addLink(Hyperlink link) {
		if(link instanceof EPUBLink) {
			if(bookmarks == null)
				/* Initialize the bookmark cache */
				getBookmarks();

			String linkTarget = ((EPUBLink)link).getParts().href;
			for(int i = 0; i < spineItems.length; i++) {
				if(spineItems[i].fileName.equals(linkTarget)) {
					ArrayList links = (ArrayList)bookmarks.get(i);
					if(links == null) {
						links = new ArrayList();
						bookmarks.put(i, links);
					}
					links.add(new TitledLink(getPageTitleForLink(link), link));
					Collections.sort(links, new LinkTitleComparator(this));
					saveBookmarkState(i, null);
					break;
				}
			}
		}
		else
			Log.e("Ralralio", "This is a serious error!");
	}
	
	/**
	 * Walks the contents tree and appends each entry's title to titleCache under the absolute page
	 * its link resolves to. pageLimits is a snapshot of pageStarts: a link into chapter 2, local
	 * page 3, with limits [5, 12] lands on page 15. Returns false on cancellation or on any
	 * unresolved link, which ends the whole walk.
	 */
	boolean resolveLinksRecursive(int[] pageLimits, ContentsEntry entry, SparseArray titleCache, Object cacheKey,
			AsyncTask task) {
		
		if(entry.getLink() != null) {
			if(task.isCancelled())
				return false;
			
			int pageIndex = -1;
			Hyperlink link = entry.getLink();
			ChapterPages[] pages = spineItems;
			if(link instanceof PageLocation)
				pageIndex = ((PageLocation)link).page;
			else if(link instanceof EPUBLink) {
				EPUBLink epubLink = (EPUBLink)link;
				LinkParts parts = epubLink.getParts();
				pageIndex = 0;
				for(int i = 0; i < pages.length; i++) {
					ChapterPages pageInfo = pages[i];
					if(pageInfo.fileName.equals(parts.href)) {
						if(parts.fragment.length() > 0) {
							if(parts.isPositionPath == false)
								parts.fragment = pageInfo.getPagePathForId(parts.fragment);
							
							if(parts.fragment != null) {
								// An unpaginated chapter, such as the cover, maps every fragment
								// to its local page 0.
								int linkPageIndex = pageInfo.noPagination ? 0 : pageInfo.findPageIndex(parts.fragment);
								if(linkPageIndex >= 0)
									pageIndex += linkPageIndex;
							}
						}
						if(i > 0) {
							// A chapter past the snapshot has no known start; -2 makes the check
							// below fail.
							if(i <= pageLimits.length)
								pageIndex += pageLimits[i-1];
							else
								pageIndex = -2;
						}
						break;
					}
				}
			}
			else
				Log.e("Ralralio", "Cannot resolve link: unsupported link type.");

			if(pageIndex < 0)
				return false;
			
			ArrayList titles = (ArrayList)titleCache.get(pageIndex);
			if(titles == null) {
				titles = new ArrayList();
				titleCache.put(pageIndex, titles);
			}
			titles.add(entry.getTitle());
		}
		
		// When close or resetPagination has replaced chapterTitleCache, this cacheKey no longer
		// matches, so children are not visited and the loop stops after the current child.
		if(cacheKey == chapterTitleCache) {
			for(ContentsEntry ce : entry.getChildren()) {
				boolean success = true;
				if(task.isCancelled() == false && resolveLinksRecursive(pageLimits, ce, titleCache, cacheKey, task));
				else
					success = false;
				if(success == false)
					return false;
				if(cacheKey != chapterTitleCache)
					break;
			}
		}
		return true;
	}

	@Override
	public String getBundleId() {
		return bookId;
	}

	@Override
	public void removeBookmark(int page) {
		if(bookmarks == null)
			getBookmarks();

		/* Remove all bookmarks pointing to the given page */
		int pageIndex = ListUtils.findSegmentIndex(pageStarts, page);
		if(pageIndex >= pageStarts.size()) {
			while(pageIndex >= pageStarts.size() && extendPageStarts())
				pageIndex = ListUtils.findSegmentIndex(pageStarts, page);
			// Once the book is fully paginated, a page beyond the last start does not exist, so
			// nothing is removed.
			if(pageIndex >= pageStarts.size() && isInstalled())
				pageIndex = -1;
		}
		// Chapter indexes at or past the spine length are rejected before bookmarks is indexed.
		if(pageIndex >= spineItems.length)
			pageIndex = -1;
		if(pageIndex >= 0) {
			ArrayList links = (ArrayList)bookmarks.get(pageIndex);
			if(links != null) {
				ArrayList toBeRemoved = new ArrayList(1);
	
				for(TitledLink link : (ArrayList<TitledLink>)links)
					if(indexOfLink(link.link) == page)
						toBeRemoved.add(link);
				if(toBeRemoved.isEmpty() == false) {
					links.removeAll(toBeRemoved);
					if(links.isEmpty())
						bookmarks.remove(pageIndex);
					saveBookmarkState(pageIndex, null);
				}
			}
		}
	}

	public void setHighlightModifiedTime(int pageIndex, long date) {
		bookPreferences.edit().putLong("hlmt" + String.valueOf(pageIndex), date)
			.commit();
	}

	/**
	 * With no time given, the set's listener persists the change. With a time, the listener is
	 * detached during the update so it cannot save, and the values plus that time are written here
	 * instead. Out-of-range indexes are ignored.
	 */
	public void setHighlights(int pageIndex, String[] values, Long currentTime) {
		if(pageIndex >= 0 && pageIndex < spineItems.length) {
			HighlightSet itemState = spineItems[pageIndex].state;
			if(currentTime == null)
				itemState.setHighlights(values);
			else {
				HighlightListener backupLsn = itemState.listener;
				itemState.listener = null;
				itemState.setHighlights(values);
				itemState.listener = backupLsn;
				if(values != null && values.length > 0) {
					bookPreferences.edit().putString(SPINE_ITEM_STATE_KEY_PREFIX + String.valueOf(pageIndex), StringUtils.join(values, ' '))
					.putLong("hlmt" + String.valueOf(pageIndex), currentTime.longValue())
					.commit();
				}
				else {
					bookPreferences.edit().remove(SPINE_ITEM_STATE_KEY_PREFIX + String.valueOf(pageIndex))
						.putLong("hlmt" + String.valueOf(pageIndex), currentTime.longValue())
						.commit();
				}
			}
		}
	}
	
	@Override
	public int indexOfLink(Hyperlink link) {
		int page = -1;
		if(link instanceof PageLocation)
			page = ((PageLocation)link).page;
		else if(link instanceof EPUBLink) {
			EPUBLink epubLink = (EPUBLink)link;
			LinkParts parts = epubLink.getParts();
			page = 0;
			for(int i = 0; i < spineItems.length; i++) {
				ChapterPages pageInfo = spineItems[i];
				if(pageInfo.fileName.equals(parts.href)) {
					if(parts.fragment.length() > 0) {
						if(parts.isPositionPath == false)
							parts.fragment = pageInfo.getPagePathForId(parts.fragment);
						
						if(parts.fragment != null) {
							int linkPageIndex = pageInfo.noPagination ? 0 : pageInfo.findPageIndex(parts.fragment);
							if(linkPageIndex >= 0)
								page += linkPageIndex;
						}
					}
					if(i > 0) {
						if(i > pageStarts.size())
							return -1;
						page += ((Integer)pageStarts.get(i-1)).intValue();
					}
					break;
				}
			}
		}
		else
			Log.e("Ralralio", "Cannot resolve link: unsupported link type.");
		return page;
	}

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public String getPageName(int pageIndex) {
		// Page names are one-based: index 0 is shown as "1".
		return Integer.toString(pageIndex + 1);
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getPageTitle(int page) {
		SparseArray titleCache = chapterTitleCache;

		if(titleCache == null && spineItems != null) {
			if(isInstalled()) {
				titleCache = new SparseArray();
				chapterTitleCache = titleCache;
		        
				/* Resolve the chapter titles of each page in the background */
				int[] starts = new int[pageStarts.size()];
				for(int i = 0; i < starts.length; i++)
					starts[i] = ((Integer)pageStarts.get(i)).intValue();
				backgroundTask = Ralralio.executeTask(new PageIndexTask(this), starts, titleCache);
			}
		}

		if(titleCache != null) {
			int[] keys = new int[titleCache.size()];
			for(int i = 0; i < keys.length; i++)
				keys[i] = titleCache.keyAt(i);
			Arrays.sort(keys);
			
			int pos = 0;
			// Binary search over the sorted keys. A key hit while searching returns that page's
			// first title. Otherwise the page falls to keys[pos], and that page's last title is
			// returned. With keys [0, 4, 9] and page 6, the search ends on key 4.
			for(int size = keys.length; size - pos > 1;) {
				int mid = pos + (size - pos) / 2;
				int pageKey = keys[mid];
				if(pageKey == page)
					return (String)((ArrayList)titleCache.get(pageKey)).get(0);
				
				if(page < pageKey)
					size = mid;
				else
					pos = mid;
			}
			if(pos < keys.length) {
				ArrayList titles = (ArrayList)titleCache.get(keys[pos]);
				return (String)titles.get(titles.size() - 1);
			}
		}

		return null;
	}

	@Override
	public Format getFormat() {
		return Format.EPUB;
	}
	
	/**
	 * Returns the raw stored strings for one chapter, split on whitespace, or an empty array.
	 */
	public String[] getBookmarks(int pageIndex) {
		String markers = bookPreferences.getString("bkmk" + String.valueOf(pageIndex), null);
		return markers != null ? StringUtils.split(markers) : ArrayUtils.EMPTY_STRING_ARRAY;
	}
	
	public long getBookmarkModifiedTime(int pageIndex) {
		return bookPreferences.getLong("bmmt" + String.valueOf(pageIndex), 0);
	}
	
	@Override
	public String getAuthor() {
		return author;
	}
	
	/**
	 * Returns the chapter holding an absolute page and the page's offset within it, or null with 0
	 * when the page is unknown. It subtracts the previous chapter's cumulative count: with
	 * pageStarts [5, 12] and page 7 in chapter 1, the local page is 2.
	 */
	public Pair locatePage(int page) {
        if(spineItems != null) {
    		int pageIndex = ListUtils.findSegmentIndex(pageStarts, page);
    		if(pageIndex >= pageStarts.size()) {
    			while(pageIndex >= pageStarts.size() && extendPageStarts())
    				pageIndex = ListUtils.findSegmentIndex(pageStarts, page);
    			if(pageIndex >= pageStarts.size() && isInstalled())
    				return new Pair(null, Integer.valueOf(0));
    		}
    		if(pageIndex < pageStarts.size()) {
    			if(pageIndex > 0)
    				page -= ((Integer)pageStarts.get(pageIndex - 1)).intValue();
    		}
    		else
    			page = 0;
    		if(pageIndex < 0 || pageIndex >= spineItems.length)
    			return new Pair(null, Integer.valueOf(0));
    		ChapterPages pageInfo = spineItems[pageIndex];
    		return new Pair(pageInfo, Integer.valueOf(page));
        }
        return new Pair(null, Integer.valueOf(0));
    }

	@Override
	public String getPublisher() {
		return publisher;
	}
	
	@Override
	public String getPublishingDate() {
		return publishingDate;
	}

	public String[] getHighlights(int pageIndex) {
		return pageIndex >= 0 && pageIndex < spineItems.length ? spineItems[pageIndex].state.getHighlights() : ArrayUtils.EMPTY_STRING_ARRAY;
	}
	
	public long getHighlightModifiedTime(int pageIndex) {
		return bookPreferences.getLong("hlmt" + String.valueOf(pageIndex), 0);
	}

	@Override
	public NameValuePair[] getInfos() {
		return new NameValuePair[0];
	}
	
	@Override
	public int getFlags() {
		return 196759;
	}

	public TextAnnotation[] getTextAnnotations(int pageIndex) {
		String annotat = bookPreferences.getString("txa" + String.valueOf(pageIndex), null);
		return annotat != null ? TextAnnotation.fromJson(annotat) : new TextAnnotation[0];
	}

	@Override
	public int getRevision() {
		// The revision number is the encryption flags value set while reading the index and access
		// data.
		return encryptionFlags;
	}

	@Override
	public Date getExpirationDate() {
		return bestBeforeDate;
	}

	@Override
	public Date getReminderDate() {
		return reminderDate;
	}
	
	@Override
	public boolean isReadOnly() {
		return true;
	}
	
	@Override
	public SharedPreferences getPreferences() {
		return userPreferences;
	}
	
	@Override
	public SharedPreferences getSyncPreferences() {
		return bookPreferences;
	}
	
	@Override
	public boolean isOddPagesRight() {
		// False when there is no spine or the first chapter is an unpaginated cover.
		return spineItems != null && spineItems.length > 0 && spineItems[0].noPagination == false;
	}
	
	@Override
	public boolean isInstalled() {
    	// True once every spine item has a cumulative count in pageStarts.
    	return spineItems != null && pageStarts.size() >= spineItems.length;
    }

	@Override
	public int getPageCount() {
		// The last cumulative count is the total number of pages; the value is cached in lastPage
		// and is -1 until pagination is complete.
		if(lastPage < 0 && isInstalled())
			lastPage = ((Integer)pageStarts.get(pageStarts.size() - 1)).intValue();
		return lastPage;
	}

	@Override
	public String[] getSourcePaths() {
		String[] pageIds;
		if(spineItems != null) {
			pageIds = new String[spineItems.length];
			for(int j = 0; j < spineItems.length; j++)
				pageIds[j] = spineItems[j].fileName;
		}
		else
			pageIds = ArrayUtils.EMPTY_STRING_ARRAY;
		return pageIds;
	}
	
	@Override
	public TableOfContents getOutline() {
		return tableOfContents;
	}

	@Override
	public TitledLink[] getBookmarks() {
		// Loads the bookmark cache on first use. If a legacy "Bookmarks" entry exists, its
		// URI-encoded, whitespace-separated links are moved to per-chapter keys and the old key is
		// removed. Otherwise each chapter's stored strings are parsed. The result follows the
		// SparseArray's ascending key order, which is spine order.
		if(bookmarks == null) {
			bookmarks = new SparseArray(spineItems.length);
			String pageLinks = bookPreferences.getString("Bookmarks", null);
			if(pageLinks != null) {
				/* Update bookmarks from old stored format */
				String[] fileNames = new String[spineItems.length];
				boolean[] touchedItems = new boolean[spineItems.length];
				for(int i = 0; i < spineItems.length; i++) {
					fileNames[i] = spineItems[i].fileName;
					touchedItems[i] = false;
				}
	
				String[] links = StringUtils.split(pageLinks);
				for(int i = 0; i < links.length; i++) {
					// Legacy links whose file is not a linear spine item are discarded during
					// migration.
					String linkText = Uri.decode(links[i]);
					EPUBLink link = new EPUBLink(linkText);
					int pageIdx = ArrayUtils.indexOf(fileNames, link.getParts().href);
					if(pageIdx >= 0) {
						ArrayList list = (ArrayList)bookmarks.get(pageIdx);
						if(list == null) {
							list = new ArrayList();
							bookmarks.put(pageIdx, list);
						}
						list.add(new TitledLink(null, link));
						touchedItems[pageIdx] = true;
					}
				}
				for(int i = 0; i < touchedItems.length; i++)
					if(touchedItems[i])
						saveBookmarkState(i, null);
				bookPreferences.edit().remove("Bookmarks").commit();
			}
			else {
				for(int i = 0; i < spineItems.length; i++) {
					String fileName = spineItems[i].fileName;
					String[] pages = getBookmarks(i);
					if(pages.length > 0) {
						ArrayList links = new ArrayList(pages.length);
						for(String path : pages) {
							String linkPath = path.startsWith("@") ? EPUBLink.appendFragment(fileName, path.substring(1)) :
								fileName +"#"+ path;
							links.add(new TitledLink(null, new EPUBLink(linkPath)));
						}
						bookmarks.put(i, links);
					}
				}
			}
			// Bookmark titles depend on page numbers, so they are filled only once every chapter
			// is paginated; until then they stay null.
			if(isInstalled())
				relinkHyperlinks();
		}
		
		ArrayList links = new ArrayList();
		for(int i = 0, keyCount = bookmarks.size(); i < keyCount; i++) {
			ArrayList chapterLinks = (ArrayList)bookmarks.valueAt(i);
			if(chapterLinks != null)
				links.addAll(chapterLinks);
		}
		return (TitledLink[])links.toArray(new TitledLink[links.size()]);
	}

	/**
	 * Drops the bookmark cache and reloads every chapter's highlights from preferences, attaching
	 * new saving listeners.
	 */
	@Override
	public void reset() {
		bookmarks = null;
		if(spineItems != null)
			initHighlights();
	}

	@Override
	public PageFactory getRenderer() {
		return new EpubPageFactory(this);
	}

	@Override
	public SearchController getSearcher() {
		return new EpubSearchController(this);
	}
	
	@Override
	public int getBackgroundColor() {
		return Ralralio.getInstance().getResources().getColor(ColorResources.book_viewer_background);
	}
}
