/*
 * Loads a book directory whose content.xml describes one or more source PDFs, metadata, folio
 * ranges, hotspots, shortcuts, sections, appearance options and encoded access data, and presents
 * it as one Document with a single run of global page numbers. The constructor runs parseContent,
 * which fills the fields, maps every folio onto global pages through computeFolioStarts and then
 * moves hotspots and shortcuts onto those global pages; after that it opens the preferences and
 * generates a cover image. Source PDFs are opened on first use by loadDocument and cached in
 * documents until close. Bookmarks, drawings and text annotations live in the per-book
 * SharedPreferences under page-numbered keys, with a shared ModifTime stamp. writeContentFile is
 * the static counterpart that writes a content.xml for a single PDF.
 */
package com.ralralio.common.document.ibk;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.Xml;

import com.ralralio.common.BoolResources;
import com.ralralio.common.ColorResources;
import com.ralralio.common.DimensionResources;
import com.ralralio.common.Ralralio;
import com.ralralio.common.StringIds;
import com.ralralio.common.document.BookIdentity;
import com.ralralio.common.document.Document;
import com.ralralio.common.document.Hotspot;
import com.ralralio.common.document.Hyperlink;
import com.ralralio.common.document.NameValuePair;
import com.ralralio.common.document.PageLocation;
import com.ralralio.common.document.TableOfContents;
import com.ralralio.common.document.TextAnnotation;
import com.ralralio.common.document.TitledLink;
import com.ralralio.common.store.PublicationUtils;
import com.ralralio.common.utility.BinaryPredicate;
import com.ralralio.common.utility.BitmapUtils;
import com.ralralio.common.utility.Crypto;
import com.ralralio.common.utility.DocPreferences;
import com.ralralio.common.utility.FileUtils;
import com.ralralio.common.utility.NaturalLessThan;
import com.ralralio.common.utility.Size;
import com.ralralio.common.utility.ValueParser;
import com.ralralio.common.utility.XmlReader;
import com.ralralio.common.viewer.pageview.PageFactory;
import com.ralralio.common.viewer.pageview.gesture.PageViewFactory;
import com.ralralio.common.viewer.search.SearchController;
import com.ralralio.common.viewer.search.SearchManager;
import com.ralralio.pdfengine.PDFDocument;
import com.ralralio.pdfengine.PDFObject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.xmlpull.v1.XmlSerializer;

public final class IBKDocument extends Document
{
    /**
     * Holds content.xml, the source PDFs and the generated __cover.png; every relative path from
     * content.xml is resolved against it.
     */
    public File directory;
	// bitmask of feature flags
	int featureFlags;
	// access level
	int accessLevel;
    /**
     * bookIds stays null unless at least one of the library, edition or publication IDs is
     * non-empty, and getIdentity returns null in that case.
     */
    String title, author,
		publisher, publishingDate, bookId, version,
		bookIds[]; // library_id, edition_id, publication_id
	/**
	 * Both are filled from the access data; bestBefore is parsed in UTC and reminder in the
	 * default time zone of SimpleDateFormat.
	 */
	Date bestBefore, reminder;
	// rendering colors: background, hotspot, visited hotspot, search highlight
	int colors[];
	boolean hotspotsDisabled = false;
	/**
	 * sourcePaths, documents and passwords are parallel arrays indexed by the position of a file
	 * inside the sources element; folio docIndex values index into them.
	 */
	String sourcePaths[] = ArrayUtils.EMPTY_STRING_ARRAY; // paths of the source files
    public PDFDocument documents[] = new PDFDocument[0]; // lazily loaded
	String passwords[] = ArrayUtils.EMPTY_STRING_ARRAY; // one per source, parallel to sourcePaths
	// mapping of pages in physical IBK documents to virtual (global) pages
	PageLabel folios[] = new PageLabel[0]; // should be sorted by startNumber
    NameValuePair infos[] = new NameValuePair[0];
	/**
	 * Keyed by global page, each value an IBKHotspot array; parseContent fills it only when
	 * hotspots are not disabled, and buildPage reads it.
	 */
	SparseArray hotspots = new SparseArray();
	/**
	 * Per global page enabled state; SparseBooleanArray.get returns false for pages that were
	 * never set.
	 */
	SparseBooleanArray hotspotEnabled = new SparseBooleanArray();
	/**
	 * When non-empty, getOutline returns a ManualOutlineNode that holds these entries in front of
	 * the PDF outline.
	 */
	LinkOutlineItem shortcuts[] = new LinkOutlineItem[0];
	/**
	 * Zero-based inclusive page ranges from the sections element; an open end is stored as
	 * Integer.MAX_VALUE.
	 */
	public PageRange sections[] = new PageRange[0];
	/**
	 * forcedOrientation is -1 unless parseAppearance sets 0 for portrait or 1 for landscape.
	 */
	public int maxZoomLevel;
	public int forcedOrientation;
	public Boolean openAtWidth;
	// keys from the access data for embedded files, by path relative to the directory
	Bundle resources;
	/**
	 * Cached PDF outline built by getOutline; close clears it so that it is built again from the
	 * reopened document.
	 */
	NamedOutlineNode outline = null;
	// whether the parity of the page numbers matches the parity of the page indices
	// null until computed
	Boolean oddPagesRight = null;
	/**
	 * Set by show_pdf_bookmarks no; getOutline and getPageTitle then return no PDF data, and
	 * loadDocument skips building the outline map.
	 */
	boolean pdfOutlineHidden = false;
    /**
     * Global page numbers loaded from the Bookmarks preference; addBookmark keeps the array sorted
     * for its own binarySearch and for the one in buildPage.
     */
    public int[] bookmarkPages;
    public SharedPreferences globalPrefs; // for user, library ...
    SharedPreferences bookPrefs; // for document related data annotations, bookmarks...

	/**
	 * Indices into colors; PIX_COLOR holds the visited hotspot color.
	 */
	private static final int BG_COLOR = 0, HS_COLOR = 1, PIX_COLOR = 2, SR_COLOR = 3;

    /**
     * Defaults must be in place before parseContent overrides them from content.xml, and bookId
     * must be parsed before the preferences can be opened.
     */
    public IBKDocument(File dir) throws IOException
	{
		directory = dir;

		// initialize (sequential) data to default
		accessLevel = 0;
		// 0x300FF sets bits 0x1 through 0x80 plus 0x10000 and 0x20000: outline, search, both
		// annotation kinds, bookmarks, preview, ruler, text search and annotation search start on,
		// together with bit 0x20; web, article and terminology search start off.
		featureFlags = 0x300FF;
		final Ralralio ralralio = Ralralio.getInstance();
		if (ralralio.getResources().getBoolean(BoolResources.share_document))
		{
			featureFlags |= 0x100; // sharing
		}
		// Hotspot and visited colors both start as red with alpha 26 of 255; the search highlight
		// starts at alpha 128.
		colors = new int[] { ralralio.getResources().getColor(ColorResources.book_viewer_background),
			Color.argb(26, 255, 0, 0), Color.argb(26, 255, 0, 0), Color.argb(128, 229, 229, 25) };
		maxZoomLevel = 4;
		forcedOrientation = -1;
		resources = new Bundle();
		openAtWidth = false;

		// Returns the thumbnail path from content.xml, or null when there is no thumbnail element.
		final String coverPath = parseContent();
		String bId = bookId;
		// An empty or missing id falls back to a fixed preference name, so all such books share
		// one set of preferences.
		if(bId == null || bId.isEmpty())
			bId = "bidon";

		globalPrefs = DocPreferences.openDocPrefs(bId);
		bookPrefs = DocPreferences.openDocDataPrefs(bId);
        // StringUtils.split splits on whitespace; an entry that does not parse becomes page 0.
        final String bmsStr = bookPrefs.getString("Bookmarks", "");
        final String bms[] = StringUtils.split(bmsStr);
        bookmarkPages = new int[bms.length];
        for(int i=0; i<bms.length; ++i)
            bookmarkPages[i] = ValueParser.parseIntOrDefault(bms[i], 0);

		// With one page or none, outline (0x1) and bookmarks (0x10) are switched off.
		if(getPageCount() <= 1)
			featureFlags &= ~0x11;

        // Cover generation never makes construction fail: any exception is only logged, and an
        // existing __cover.png is left as is.
        try {
            File cover = new File(directory, "__cover.png");

            if (!cover.exists()) {
                if (coverPath != null) {
                    File src = new File(directory, coverPath);
                    Bitmap full = BitmapUtils.decodeFile(src.getAbsolutePath());
                    if (full != null) {
                        final Resources res = ralralio.getResources();
                        final int so = res.getDimensionPixelOffset(DimensionResources.lib_cover_sha_offset), sb = res.getDimensionPixelOffset(DimensionResources.lib_cover_sha_blur);
                        final int coverSize = res.getDimensionPixelSize(DimensionResources.lib_big_cover_size);
                        // The square side fits the image plus its shadow margin on both sides,
                        // capped at coverSize; coverSize 300, offset 4, blur 6 and a 200x260 image
                        // give max(220, 280) = 280, and the shadow is scaled to round(4*280/300) =
                        // 4 and round(6*280/300) = 6.
                        final int size = Math.min(coverSize, Math.max(full.getWidth() + (so + sb) * 2, full.getHeight() + (so + sb) * 2));
                        Bitmap thumb = BitmapUtils.addShadowToSize(full, size, size, Math.round((float) so * size / coverSize), Math.round((float) sb * size / coverSize));
                        // Returning here ends the constructor and skips the first-page fallback;
                        // the cover block is its last step.
                        if (thumb != null && BitmapUtils.saveAsPng(thumb, cover))
                            return;
                    }
                }
                // no usable thumbnail: render the first page instead
                final PageWithHotspots page = buildPage(0);
                if (page != null) {
                    final Resources res = ralralio.getResources();
                    final int so = res.getDimensionPixelOffset(DimensionResources.lib_cover_sha_offset), sb = res.getDimensionPixelOffset(DimensionResources.lib_cover_sha_blur);
                    final int coverSize = res.getDimensionPixelSize(DimensionResources.lib_big_cover_size);
                    // The page is fitted into a two-thirds-wide box inside the shadow margin; with
                    // coverSize 300, offset 4 and blur 6 that is 200 - 20 = 180 by 300 - 20 = 280
                    // pixels, and the result is then padded to a coverSize square.
                    final int maxWidth = Math.round((float) coverSize * 2.0f / 3.0f) - (so + sb) * 2, maxHeight = coverSize - (so + sb) * 2;
                    final RectF r = page.getCropRect();
                    final Size size = BitmapUtils.computeFitSize(r.width(), r.height(), maxWidth, maxHeight);
                    Bitmap full = page.render(size.width, size.height);
                    Bitmap thumb = BitmapUtils.addShadowToSize(full, coverSize, coverSize, so, sb);
                    if (thumb != null)
                        BitmapUtils.saveAsPng(thumb, cover);
                }
            }
        } catch (Exception e) {
            Log.wtf("Ralralio", e);
		}
	}

	/**
	 * Reads content.xml in one pass over the children of book and keeps cross-references such as
	 * source IDs and folio indices in temporaries, which are resolved once every element has been
	 * seen, so sources, content, access and shortcuts can come in any order. Throws IOException
	 * when the file cannot be read or has no book element.
	 */
	private String parseContent() throws IOException
	{
        final XmlReader xr = XmlReader.fromFile(new File(directory, "content.xml"), false, null);
		if(xr == null || !xr.seekElement("book", false))
			throw new IOException("content.xml has invalid format");
		bookId = xr.getAttributeValue("id");
		version = xr.getAttributeValue("version");

		// Child elements library_id, edition_id and publication_id read later in the loop override
		// these attributes.
		String libId = xr.getAttributeValue("library_id");
		String eId = xr.getAttributeValue("edition_id");
		String pubId = xr.getAttributeValue("publication_id");
		// preliminary data is stored in temporary structures,
		// the final structures are built at the very end
		String coverPath = null;
		String temp_sources[] = null;
		String temp_access = null;
		// t_foliosSec[i] gives the source ID of folios[i]
		ArrayList<String> t_foliosSec = null;
		// hotspots are stored in temporary arrays, keyed by folio index,
		// and reorganized by page later
		SparseArray t_hotspots = new SparseArray();
		SparseBooleanArray t_hotspotEnabled = new SparseBooleanArray();
		ArrayList<PageLinkEntry> t_shortcuts = new ArrayList<PageLinkEntry>();

		for(String tag = xr.nextElementName(); tag != null; tag = xr.skipAndNextName())
		{
			if(tag.equals("title"))
			{
				title = xr.readText();
			}
			else if(tag.equals("author"))
			{
				author = xr.readText();
			}
			else if(tag.equals("publisher"))
			{
				publisher = xr.readText();
			}
			else if(tag.equals("publishing_date"))
			{
				publishingDate = xr.readText();
			}
			else if(tag.equals("thumbnail"))
			{
				coverPath = xr.readText();
			}
			else if(tag.equals("info"))
			{
				final String id = xr.getAttributeValue("name");
				String value = xr.readText();
				// A value that contains something shaped like an HTML tag is reduced to plain
				// text; any other value is kept verbatim.
				if(value.matches(".*\\<[^>]+>.*"))
					value = Html.fromHtml(value).toString();
				infos = ArrayUtils.add(infos, new NameValuePair(id, value));
			}
			else if(tag.equals("sources"))
			{
				// Each sources element replaces sourcePaths, documents and passwords, so only the
				// last one counts; documents and passwords are sized here so that loadDocument and
				// parseAccess can index them by source position.
				ArrayList<String> sourceIds = new ArrayList<String>(1);
				ArrayList<String> srcs = new ArrayList<String>(1);
				while(xr.seekElement("file", false))
				{
					sourceIds.add(xr.getAttributeValue("id"));
					srcs.add(xr.getAttributeValue("path"));
					xr.skipElement();
				}
				temp_sources = sourceIds.toArray(new String[sourceIds.size()]);
				sourcePaths = srcs.toArray(new String[srcs.size()]);
                documents = new PDFDocument[sourcePaths.length];
				passwords = new String[sourcePaths.length];
            }
			else if(tag.equals("access"))
			{
				temp_access = xr.readText();
			}
			else if(tag.equals("content"))
			{
				if(!xr.getAttributeValue("auto_generated").equals("yes"))
				{
					ArrayList<PageLabel> foliosArrList = new ArrayList<PageLabel>();
					// t_foliosSec grows in step with foliosArrList, so entry i holds the source ID
					// of folio i.
					t_foliosSec = new ArrayList<String>();
					for(String tag2 = xr.nextElementName(); tag2 != null; tag2 = xr.skipAndNextName())
					{
						if(tag2.equals("folio_range"))
						{
							PageLabel folio = new PageLabel();
							// do not include invalid data
							boolean valid = false;
							String source = xr.getAttributeValue("source");
							folio.prefix = xr.getAttributeValue("prefix");
							folio.postfix = xr.getAttributeValue("postfix");
							final String start = xr.getAttributeValue("start");
							if(!start.isEmpty())
								folio.labelStart = Math.max(1, ValueParser.parseIntOrDefault(start, 0));
							final String numbering = xr.getAttributeValue("numbering");
							if(!numbering.isEmpty())
								folio.style = numbering.charAt(0);

							final String pages = xr.getAttributeValue("pages");
							if(!pages.isEmpty())
							{
								// Format: <START_IN_PDF>-<STOP_IN_PDF>, one-based
								// a missing start means the first page, a missing stop the last page
								final String ops[] = StringUtils.splitPreserveAllTokens(pages, '-');
								if(ops.length == 2)
								{
									folio.startPage = 0;
									folio.pageCount = -1;
									if(!ops[0].isEmpty())
										folio.startPage = Math.max(1, ValueParser.parseIntOrDefault(ops[0], 0)) - 1;
									if(!ops[1].isEmpty())
									{
										int value = ValueParser.parseIntOrDefault(ops[1], 0);
										// The stop is one-based and startPage is zero-based, so
										// their difference is the count: 3-7 gives startPage 2 and
										// 7 - 2 = 5 pages, 9-3 gives 0 pages, and an open stop
										// leaves -1 for computeFolioStarts to fill in.
										folio.pageCount = value < folio.startPage ? 0 : value - folio.startPage;
									}
									valid = true;
								}
								else
								{
									Log.w("Ralralio", "Invalid format of pages: " + pages + ". It should be <number>-<number>");
								}
							}
							// A folio_range without a usable pages attribute is dropped together
							// with its source entry, which keeps both lists aligned.
							if(valid)
							{
								foliosArrList.add(folio);
								t_foliosSec.add(source);
							}
						}
						else if(tag2.equals("folio"))
						{
							PageLabel folio = new PageLabel();
							// A folio covers exactly one physical page and keeps its whole label
							// in prefix; a page below 1 or a non-numeric page drops it along with
							// its hotspots.
							String source = xr.getAttributeValue("source");
							folio.prefix = xr.getAttributeValue("name");
							folio.style = 0; // the name is the whole label
							int physPage = ValueParser.parseIntOrDefault(xr.getAttributeValue("page"), 0);
							// do not create invalid related entries
							if(physPage > 0)
							{
								folio.startPage = physPage - 1;
								folio.pageCount = 1;
								foliosArrList.add(folio);
								t_foliosSec.add(source);
								// Width and height default to 1 and are handed to
								// IBKHotspot.parseHotspots together with the folio index.
								float widthContent = 1f;
								float heightContent = 1f;
								String widthStr = xr.getAttributeValue("width");
								String heightStr = xr.getAttributeValue("height");
								if (!widthStr.isEmpty())
									widthContent = ValueParser.parseFloatOrZero(widthStr);
								if (!heightStr.isEmpty())
									heightContent = ValueParser.parseFloatOrZero(heightStr);
								if(xr.seekElement("hotspots", false))
								{
									// Hotspots are keyed by folio index here, because global page
									// numbers are only known once computeFolioStarts has run.
									IBKHotspot.parseHotspots(xr, foliosArrList.size()-1, widthContent, heightContent, directory, t_hotspots, t_hotspotEnabled);
									xr.skipElement();
								}
							}
						}
					}
					folios = new PageLabel[foliosArrList.size()];
					foliosArrList.toArray(folios);
				}
			}
			else if(tag.equals("shortcuts"))
			{
				while(xr.seekElement("shortcut", false))
				{
					try
					{
						// PageLinkEntry only holds data temporarily here: destName is the source
						// ID and pageNumber the zero-based page inside it; a non-numeric page
						// drops the shortcut.
						PageLinkEntry shortcut = new PageLinkEntry(this);
						shortcut.pageName = xr.getAttributeValue("title");
						shortcut.destName = xr.getAttributeValue("source");
						shortcut.pageNumber = Integer.parseInt(xr.getAttributeValue("page")) - 1; // page in IBK document number is one-based
						t_shortcuts.add(shortcut);
					}
					catch(NumberFormatException e)
					{
						// invalid shortcut
					}
					xr.skipElement();
				}
			}
			else if(tag.equals("sections"))
			{
				ArrayList<PageRange> sectList = new ArrayList<PageRange>();
				while(xr.seekElement("section", false))
				{
					try
					{
						// This local folios array hides the field. 3-7 gives startPage 2 and
						// endPage 6, 3- gives endPage Integer.MAX_VALUE, and an empty start leaves
						// startPage at the PageRange default.
						final String folios[] = StringUtils.splitPreserveAllTokens(xr.getAttributeValue("folios"), '-');
						if(folios.length == 2)
						{
							PageRange r = new PageRange();
							if(folios[0].length() > 0)
								r.startPage = Math.max(1, Integer.parseInt(folios[0])) - 1;
							r.endPage = folios[1].length() > 0 ? Integer.parseInt(folios[1]) - 1 : Integer.MAX_VALUE;
							r.label = xr.getAttributeValue("name");
							sectList.add(r);
						}
					}
					catch(NumberFormatException e)
					{
						// invalid section
					}
					xr.skipElement();
				}
				sections = new PageRange[sectList.size()];
				sectList.toArray(sections);
			}
			else if(tag.equals("appearance"))
			{
				parseAppearance(xr);
			}
			else if(tag.equals("library_id"))
			{
				libId = xr.readText().trim();
			}
			else if(tag.equals("publication_id"))
			{
				pubId = xr.readText().trim();
			}
			else if(tag.equals("edition_id"))
			{
				eId = xr.readText().trim();
			}
		}
		// bookIds is built only when at least one ID is non-empty, in library, edition,
		// publication order.
		if(!libId.isEmpty() || !eId.isEmpty() || !pubId.isEmpty())
			bookIds = ArrayUtils.toArray(libId, eId, pubId);
		// parse temp_access
		if(temp_access != null)
		{
			// The raw-file fallback runs only when secretLevel is positive and the element text
			// trims to empty.
			if(Ralralio.getInstance().secretLevel > 0)
			{
				temp_access = temp_access.trim();
				// first try loading the access info by removing newline and whitespace characters
				if(temp_access.isEmpty())
				{
					// fall back to reading the raw element content from the file
					String str = new String(FileUtils.readFileBytes(new File(directory, "content.xml")));
					int operandPos = str.indexOf("<access ");
					if(operandPos >= 0)
					{
						// Takes the text between the end of the first access start tag and the
						// next closing tag, without going through the XML reader.
						int beginContentPos = str.indexOf('>', operandPos) + 1;
						int endContentPos = str.indexOf("</access>", beginContentPos);
						if(endContentPos > beginContentPos)
							temp_access = str.substring(beginContentPos, endContentPos);
					}
				}
			}
			// Runs after the loop, so the source IDs and the passwords array are already known
			// whichever element came first.
			parseAccess(temp_access, temp_sources);
		}
		// build folios if necessary
		if(folios.length > 0)
		{
			// Each folio's source ID is resolved to its position in sources; an unknown ID gives
			// 0, the first source.
			for(int i=0; i<folios.length; ++i)
			{
                int index = ArrayUtils.indexOf(temp_sources, t_foliosSec.get(i));
				folios[i].docIndex = Math.max(0, index);
			}
		}
		else
			folios = buildFoliosFromPdfs();
		// compute start pages
        computeFolioStarts();
		// build shortcuts from page links
		if(!t_shortcuts.isEmpty())
		{
			// Shortcut pages are turned into global pages, which needs the startNumber values set
			// by computeFolioStarts; an unknown source or a page outside every folio gives -1.
			shortcuts = new LinkOutlineItem[t_shortcuts.size()];
			for(int i=0; i<shortcuts.length; ++i)
			{
                final PageLinkEntry shp = t_shortcuts.get(i);
                final int index = ArrayUtils.indexOf(temp_sources, shp.destName);
                shortcuts[i] = new LinkOutlineItem(shp.pageName, new PageLocation(toGlobalPage(index, shp.pageNumber)));
			}
		}
		// With hotspots disabled nothing is copied, so buildPage gets null hotspot arrays and
		// every page reads as not enabled.
		if(!hotspotsDisabled)
		{
			Map metadata = getMetadata();
			// from t_hotspot to hotspots
			for(int i=0, s=t_hotspots.size(); i<s; ++i)
			{
				IBKHotspot hotspots[] = (IBKHotspot[])t_hotspots.valueAt(i);
				// include the images if needed
				for(int j=0; j<hotspots.length; ++j)
				{
					final IBKHotspot h = hotspots[j];
					// Overlay bytes are looked up by the overlay's file path among the access
					// keys, which getMetadata keys by absolute path; an overlay without a match
					// keeps its own data.
					final byte overlay[] = (byte[])metadata.get(h.overlay != null ? h.overlay.filePath : null);
					if(overlay != null && h.overlay != null)
						h.overlay.overlayData = overlay;
				}
				// The hotspots of folio k go to folios[k].startNumber, the only page of that
				// single-page folio.
				this.hotspots.put(folios[t_hotspots.keyAt(i)].startNumber, hotspots);
			}
			// from t_hotspotEnabled to hotspotEnabled
			for(int i=0, s=t_hotspotEnabled.size(); i<s; ++i)
				hotspotEnabled.put(folios[t_hotspotEnabled.keyAt(i)].startNumber, t_hotspotEnabled.valueAt(i));
		}
		return coverPath;
	}

	/**
	 * Creates folios from the page labels of each source document, or one folio per document without page labels.
	 */
	private PageLabel[] buildFoliosFromPdfs()
	{
		ArrayList<PageLabel> list = new ArrayList<PageLabel>();
		for(int i=0; i<documents.length; ++i)
		{
			final PDFDocument doc = loadDocument(i);
			if(doc == null)
				continue;
			final PDFObject catalog = doc.loadCatalog();
			final PDFObject pageLabels = catalog.dictEntry("PageLabels");
			// pcount is the last page index, not the count, as collectPageLabels expects. A PDF
			// that fails to open gets no folio, so its pages are absent from the global sequence.
			if(pageLabels.type == 6) // dictionary
				collectPageLabels(list, pageLabels, i, PDFDocument.pageCount(doc.nativeHandle) - 1);
			else
			{
				final PageLabel pageLabel = new PageLabel();
				pageLabel.docIndex = i; // doc index
				pageLabel.startPage = 0; // start page
				pageLabel.pageCount = PDFDocument.pageCount(doc.nativeHandle); // page count
				list.add(pageLabel);
			}
		}
		return list.toArray(new PageLabel[list.size()]);
	}

    /**
     * Gives open-ended folios the rest of their PDF and assigns contiguous global starts in array
     * order: folios of 4 and 6 pages get startNumber 0 and 4. Needs docIndex set and documents
     * sized beforehand.
     */
    private void computeFolioStarts() {
        for(int i=0; i<folios.length; ++i)
        {
            PageLabel f = folios[i];
            if(f.pageCount < 0)
            {
                PDFDocument doc = loadDocument(f.docIndex);
                if(doc != null)
                    f.pageCount = Math.max(0, PDFDocument.pageCount(doc.nativeHandle) - f.startPage);
            }
            if(i == 0)
                f.startNumber = 0;
            else
                f.startNumber = folios[i-1].startNumber + folios[i-1].pageCount;
        }
    }

	/**
	 * Later elements overwrite earlier ones, so the last setting in document order wins. The tool
	 * element and the standalone outline, bookmarks and search elements switch the same feature
	 * bits.
	 */
	private void parseAppearance(XmlReader xr)
	{
		for(String tag = xr.nextElementName(); tag != null; tag = xr.skipAndNextName())
		{
			if(tag.equals("tool"))
			{
				String toolName = xr.getAttributeValue("name");
				if(toolName.equals("outline"))
				{
					while(xr.seekElement("property", false))
					{
						// Only an explicit enabled no clears a bit; any other value leaves it as
						// it was.
						if(xr.getAttributeValue("name").equals("enabled") && xr.getAttributeValue("value").equals("no"))
							featureFlags &= ~0x1; // outline
						xr.skipElement();
					}
				}
				else if(toolName.equals("bookmark"))
				{
					while(xr.seekElement("property", false))
					{
						if(xr.getAttributeValue("name").equals("enabled") && xr.getAttributeValue("value").equals("no"))
							featureFlags &= ~0x10; // bookmarks
						xr.skipElement();
					}
				}
				else if(toolName.equals("ruler"))
				{
					while(xr.seekElement("property", false))
					{
						if(xr.getAttributeValue("name").equals("enabled") && xr.getAttributeValue("value").equals("no"))
							featureFlags &= ~0x80; // ruler
						xr.skipElement();
					}
				}
				else if(toolName.equals("annotation"))
				{
					while(xr.seekElement("property", false))
					{
						String propName = xr.getAttributeValue("name");
						if(propName.equals("enabled"))
						{
							// enabled no clears both annotation bits at once, while text_annot and
							// graphic_annot clear one bit each.
							if(xr.getAttributeValue("value").equals("no"))
							{
								featureFlags &= ~0x4; // text annotations
								featureFlags &= ~0x8; // graphic annotations
							}
						}
						else if(propName.equals("text_annot"))
						{
							if(xr.getAttributeValue("value").equals("no"))
								featureFlags &= ~0x4;
						}
						else if(propName.equals("graphic_annot"))
						{
							if(xr.getAttributeValue("value").equals("no"))
								featureFlags &= ~0x8;
						}
						xr.skipElement();
					}
				}
				else if(toolName.equals("search"))
				{
					while(xr.seekElement("property", false))
					{
						String propName = xr.getAttributeValue("name");
						if(propName.equals("enabled"))
						{
							if(xr.getAttributeValue("value").equals("no"))
								featureFlags &= ~0x2; // search
						}
						else if(propName.equals("text_search"))
						{
							if(xr.getAttributeValue("value").equals("no"))
								featureFlags &= ~0x10000; // text search
						}
						else if(propName.equals("google_search"))
						{
							// Web, article and terminology search are off by default and only an
							// explicit yes turns them on, the reverse of the other search options.
							if(xr.getAttributeValue("value").equals("yes"))
								featureFlags |= 0x40000; // web search
						}
						else if(propName.equals("article_search"))
						{
							if(xr.getAttributeValue("value").equals("yes"))
								featureFlags |= 0x80000; // article search
						}
						else if(propName.equals("terminology_search"))
						{
							if(xr.getAttributeValue("value").equals("yes"))
								featureFlags |= 0x100000; // terminology search
						}
						else if(propName.equals("annot_search"))
						{
							if(xr.getAttributeValue("value").equals("no"))
								featureFlags &= ~0x20000; // annotation search
						}
						xr.skipElement();
					}
				}
			}
			else if(tag.equals("hotspots"))
			{
				String tag2 = xr.nextElementName();
				String hsColorStr = null, hsvColorStr = null;
				// Opacity is a percentage turned into alpha as opacity * 255 / 100, so the default
				// 25 gives 63; it is used only when a color is given.
				int hsColorOpacity = 25;
				while(tag2 != null)
				{
					if(tag2.equals("color"))
					{
						hsColorStr = xr.readText();
					}
					else if(tag2.equals("color_visited"))
					{
						hsvColorStr = xr.readText();
					}
					else if(tag2.equals("opacity"))
					{
						hsColorOpacity = ValueParser.parseIntOrDefault(xr.readText(), hsColorOpacity);
					}
					else if(tag2.equals("enabled"))
					{
						// Hotspots are disabled only by the text no; any other text enables them
						// again.
						hotspotsDisabled = xr.readText().equals("no");
					}
					tag2 = xr.skipAndNextName();
				}
				if(hsColorStr != null)
				{
					colors[HS_COLOR] = ValueParser.parseColor(hsColorStr, hsColorOpacity * 255 / 100, colors[HS_COLOR]);
					// colors[HS_COLOR] is updated first, so the new hotspot color serves as the
					// default for the visited color, and a missing color_visited copies it.
					colors[PIX_COLOR] = hsvColorStr != null ? ValueParser.parseColor(hsvColorStr, hsColorOpacity * 255 / 100, colors[HS_COLOR]) : colors[HS_COLOR];
				}
			}
			else if(tag.equals("outline"))
			{
				for(String tag2 = xr.nextElementName(); tag2 != null; tag2 = xr.skipAndNextName())
				{
					if(tag2.equals("enabled"))
					{
						if(xr.readText().equals("no"))
							featureFlags &= ~0x1;
					}
					else if(tag2.equals("show_pdf_bookmarks"))
					{
						if(xr.readText().equals("no"))
							pdfOutlineHidden = true;
					}
				}
			}
			else if(tag.equals("bookmarks"))
			{
				for(String tag2 = xr.nextElementName(); tag2 != null; tag2 = xr.skipAndNextName())
				{
					if(tag2.equals("enabled"))
					{
						if(xr.readText().equals("no"))
							featureFlags &= ~0x10;
					}
				}
			}
			else if(tag.equals("rendering"))
			{
				for(String tag2 = xr.nextElementName(); tag2 != null; tag2 = xr.skipAndNextName())
				{
					if(tag2.equals("preview"))
					{
						String v = xr.readText();
						// Preview is the one flag that this element can both set and clear.
						if(v.equals("yes"))
							featureFlags |= 0x40; // preview
						else if(v.equals("no"))
							featureFlags &= ~0x40;
					}
				}
			}
			else if(tag.equals("search"))
			{
				for(String tag2 = xr.nextElementName(); tag2 != null; tag2 = xr.skipAndNextName())
				{
					if(tag2.equals("enabled"))
					{
						if(xr.readText().equals("no"))
							featureFlags &= ~0x2;
					}
					else if(tag2.equals("text_search"))
					{
						if(xr.readText().equals("no"))
							featureFlags &= ~0x10000;
					}
					else if(tag2.equals("google_search"))
					{
						if(xr.readText().equals("yes"))
							featureFlags |= 0x40000;
					}
					else if(tag2.equals("article_search"))
					{
						if(xr.readText().equals("yes"))
							featureFlags |= 0x80000;
					}
					else if(tag2.equals("terminology_search"))
					{
						if(xr.readText().equals("yes"))
							featureFlags |= 0x100000;
					}
					else if(tag2.equals("annot_search"))
					{
						if(xr.readText().equals("no"))
							featureFlags &= ~0x20000;
					}
				}
			}
			else if(tag.equals("customization"))
			{
				String tag2 = xr.nextElementName();
				String hsColorStr = null;
				// The search highlight opacity defaults to 30 percent, alpha 30 * 255 / 100 = 76.
				int hsColorOpacity = 30;
				while(tag2 != null)
				{
					if(tag2.equals("background_color"))
					{
						// The background color is always fully opaque.
						colors[BG_COLOR] = ValueParser.parseColor(xr.readText(), 255, colors[BG_COLOR]);
					}
					else if(tag2.equals("search_highlight_color"))
					{
						hsColorStr = xr.readText();
					}
					else if(tag2.equals("search_highlight_opacity"))
					{
						hsColorOpacity = ValueParser.parseIntOrDefault(xr.readText(), hsColorOpacity);
					}
					else if(tag2.equals("max_zoom_level"))
					{
						// A non-numeric zoom level keeps the current value.
						maxZoomLevel = ValueParser.parseIntOrDefault(xr.readText(), maxZoomLevel);
					}
					tag2 = xr.skipAndNextName();
				}
				if(hsColorStr != null)
				{
					colors[SR_COLOR] = ValueParser.parseColor(hsColorStr, hsColorOpacity * 255 / 100, colors[SR_COLOR]);
				}
			}
			else if(tag.equals("orientation"))
			{
				for(String tag2 = xr.nextElementName(); tag2 != null; tag2 = xr.skipAndNextName())
				{
					if(tag2.equals("force"))
					{
						String content = xr.readText().trim();
						// Any value other than portrait or landscape leaves forcedOrientation
						// unchanged.
						if(content.equals("portrait"))
							forcedOrientation = 0;
						else if(content.equals("landscape"))
							forcedOrientation = 1;
					}
				}
			}
			else if (tag.equals("on_open"))
			{
				if(xr.seekElement("page_fit", false))
				{
					// openAtWidth becomes true only for the text width; any other page_fit value
					// sets it to false.
					openAtWidth = xr.readText().equals("width");
					xr.skipElement();
				}
			}
		}
	}

	/**
	 * Decodes the access text as Base64, decrypts it with Crypto and parses it as XML control
	 * entries that supply per-source PDF passwords and per-path keys for embedded files, plus
	 * expiry and reminder dates. accessLevel is 1282 if nothing could be decoded, 2306 if decoding
	 * worked but parsing threw, and 2 once parsing completes.
	 */
	private void parseAccess(String access, String sourceIds[])
	{
		accessLevel = 1282;
		byte lData[] = null;
		if(access != null)
		{
			try {
				lData = Crypto.decrypt(Base64.decode(access, Base64.DEFAULT));
			} catch(Exception e) {
				// it's probably not encrypted
				if(Ralralio.getInstance().secretLevel > 0)
					lData = access.getBytes();
			}
		}
		if(lData != null)
		{
			accessLevel = 2306;
			try {
				// The decoded bytes are wrapped in an access element so that a sequence of sibling
				// entries parses as one document.
				final XmlReader xr = XmlReader.fromString("<access>" + new String(lData, "UTF-8") + "</access>", false);
				if(xr != null && xr.seekElement("access", false))
				{
					for(String tag = xr.nextElementName(); tag != null; tag = xr.skipAndNextName())
					{
						if(tag.equals("control"))
						{
							String id = xr.getAttributeValue("idref");
							// A control with idref sets the password of the matching source, and
							// an unknown idref is ignored; a control without idref stores its
							// hex-decoded p value in resources under its path.
							if(!id.isEmpty())
							{
								int index = ArrayUtils.indexOf(sourceIds, id);
								if(index >= 0)
									passwords[index] = xr.getAttributeValue("p");
							}
							else
							{
								String path = xr.getAttributeValue("path");
								if(!path.isEmpty())
								{
									resources.putByteArray(path, ValueParser.hexToBytes(xr.getAttributeValue("p")));
								}
							}
						}
						else if(tag.equals("best_before"))
						{
							final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
							sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
							// Timestamps are 14 digits, year down to seconds; only best_before has
							// its time zone set to UTC.
							bestBefore = sdf.parse(xr.readText());
						}
						else if(tag.equals("reminder"))
						{
							final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
							reminder = sdf.parse(xr.readText());
						}
					}
				}
				// Reached only when no entry threw; after an exception the entries already read
				// are kept but accessLevel stays 2306.
				accessLevel = 2;
			} catch(Exception e) {
				Log.wtf("Ralralio", e);
			}
		}
	}

	/**
	 * Walks a PDF page-label number tree. Nums holds pairs of zero-based start page and label
	 * dictionary. Each label runs up to the next start, and the last one up to pcount, the last
	 * page index covered. Example: Nums [0 a 4 b] with pcount 9 gives 4 and 6 pages. Kids are
	 * walked recursively, and each label then runs up to the next label's start across kids.
	 */
	private static void collectPageLabels(ArrayList<PageLabel> pageLabels, PDFObject pagelabelTree, int doc, int pcount)
	{
		final PDFObject nums = pagelabelTree.dictEntry("Nums");
		if(nums.type == 5) { // array
			final int count = nums.count();
			PageLabel last = null;
			// i stops before a trailing unpaired element, so a Nums array of odd length ignores
			// its last entry.
			for(int i=0; i<count-1; i+=2) {
				final PageLabel pageLabel = new PageLabel();
				pageLabel.docIndex = doc;

				pageLabel.startPage = nums.elementAt(i).asInt();
				// A label's count is set only once the next label's start has been read.
				if(last != null) last.pageCount = pageLabel.startPage - last.startPage;

				final PDFObject dict = nums.elementAt(i+1);
				final PDFObject prefix = dict.dictEntry("P");
				if(prefix.type == 4)
					pageLabel.prefix = prefix.toString();
				final PDFObject s = dict.dictEntry("S");
				// A missing S entry gives style 0.
				pageLabel.style = s.type == 4 ? s.toString().charAt(0) : 0;
				final PDFObject startNumber = dict.dictEntry("St");
				if(startNumber.type == 2) // integer
					pageLabel.labelStart = startNumber.asInt();

				pageLabels.add(pageLabel);
				last = pageLabel;
			}
			if(last != null) last.pageCount = pcount - last.startPage + 1;
		} else {
			final PDFObject kids = pagelabelTree.dictEntry("Kids");
			if(kids.type == 5) {
				final int first = pageLabels.size();
				final int count = kids.count();
				for(int i=0; i<count; i++)
					collectPageLabels(pageLabels, kids.elementAt(i), doc, pcount);
				// After all kids, counts are rewritten so that each label ends where the next one
				// begins, even when that next label came from another kid; the last label keeps
				// the count set in its leaf.
				for(int i=first; i<pageLabels.size()-1; i++)
					pageLabels.get(i).pageCount = pageLabels.get(i+1).startPage - pageLabels.get(i).startPage;
			}
		}
	}

	/**
	 * Creates content.xml for a single PDF when none exists yet and returns true when the file
	 * exists afterwards. Metadata comes from bookData first and missing values from the PDF Info
	 * dictionary; folios come from the PDF page labels, written in the form parseContent reads
	 * back. A failed PDF open returns false before any file is created, and a failed write deletes
	 * the partial file.
	 */
	public static boolean writeContentFile(File directory, Map bookData, String sourceId)
	{
		final File contentFile = new File(directory, "content.xml");
		boolean success = false;
		if(contentFile.exists())
			success = true;
		else {
            String bidIn = (String) bookData.get("bundleid");
            // Without a bundleid, each generated file gets a fresh random 32-character
            // alphanumeric id.
            String bid = bidIn == null ? org.apache.commons.lang3.RandomStringUtils.randomAlphanumeric(32) : bidIn;
            String title = (String) bookData.get("title");
			String author = (String) bookData.get("author");
			String date = PublicationUtils.getPublishedDate(bookData, false);
			String description = (String) bookData.get("description");

			PDFDocument doc = null;
			try {
				doc = new PDFDocument(0, new File(directory, sourceId), null);
			} catch(IOException e) {
				Log.wtf("Ralralio", e);
				return false;
			}

			// collect meta data
			if(title == null || author == null || date == null) {
				final PDFObject info = new PDFObject(PDFDocument.getInfo(doc.nativeHandle));
				if(title == null) title = info.dictEntry("Title").toString();
				if(author == null) author = info.dictEntry("Author").toString();
				// a PDF date starts with D:, then YYYY, then MM, then DD
				if(date == null) {
					date = info.dictEntry("CreationDate").toString();
					// Only the leading digits are kept: eight or more become YYYY-MM-DD, six or
					// seven YYYY-MM, and fewer just the first four characters; a date without the
					// D: prefix is copied unchanged.
					if(date.startsWith("D:")) {
						date = date.substring(2).trim();
						if(date.length() >= 8)
							date = date.substring(0,4) + "-" + date.substring(4,6) + "-" + date.substring(6,8);
						else if(date.length() >= 6)
							date = date.substring(0,4) + "-" + date.substring(4,6);
						else
							date = StringUtils.left(date, 4);
					}
				}
			}

			// folios
            final ArrayList<PageLabel> pageLabels = new ArrayList<PageLabel>();
            final PDFObject catalog = doc.loadCatalog();
            final PDFObject labelTree = catalog.dictEntry("PageLabels");
            if(labelTree.type == 6)
                collectPageLabels(pageLabels, labelTree, 0, PDFDocument.pageCount(doc.nativeHandle) - 1);
            else {
                final PageLabel pageLabel = new PageLabel();
                pageLabel.docIndex = 0; // doc index
                pageLabel.startPage = 0; // start page
                pageLabel.pageCount = PDFDocument.pageCount(doc.nativeHandle); // page count
                pageLabels.add(pageLabel);
            }
            final PageLabel pageLabelArray[] = new PageLabel[pageLabels.size()];
            pageLabels.toArray(pageLabelArray);
            doc.close();

			// write xml file
			BufferedOutputStream out = null;
			try {
				out = new BufferedOutputStream(new FileOutputStream(contentFile));
				final XmlSerializer serializer = Xml.newSerializer();
				serializer.setOutput(out, "UTF-8");
				serializer.startDocument("UTF-8", true);

				// The single source is always given id f1, and every folio refers to it.
				String srcId = "f1";
				serializer.startTag(null, "book");
				serializer.attribute(null, "id", bid);
				{
					serializer.startTag(null, "title");
					serializer.text(title);
					serializer.endTag(null, "title");

					serializer.startTag(null, "author");
					serializer.text(author);
					serializer.endTag(null, "author");

					if(date != null) {
						serializer.startTag(null, "publishing_date");
						serializer.text(date);
						serializer.endTag(null, "publishing_date");
					}

					serializer.startTag(null, "sources");
					serializer.startTag(null, "file");
					serializer.attribute(null, "id", srcId);
					serializer.attribute(null, "path", sourceId);
					serializer.endTag(null, "file");
					serializer.endTag(null, "sources");

					if(description != null) {
						serializer.startTag(null, "info");
						serializer.attribute(null, "name", "Description");
						serializer.text(description);
						serializer.endTag(null, "info");
					}

					serializer.startTag(null, "content");
					for(int j=0; j<pageLabelArray.length; ++j)
					{
						PageLabel pl = pageLabelArray[j];
						// Single-page labels become folio elements carrying the fully formatted
						// label. Startpage 4 with pageCount 6 becomes a folio_range with pages
						// 5-10, which parseContent reads back as startPage 4 and 10 - 4 = 6 pages.
						// Labels with no pages are not written.
						if(pl.pageCount == 1)
						{
							serializer.startTag(null, "folio");
							serializer.attribute(null, "source", srcId);
							serializer.attribute(null, "name", pl.prefix + PageLabel.format(pl.style, pl.labelStart) + pl.postfix);
							serializer.attribute(null, "page", String.valueOf(pl.startPage+1));
							serializer.endTag(null, "folio");
						}
						else if(pl.pageCount > 1)
						{
							serializer.startTag(null, "folio_range");
							serializer.attribute(null, "source", srcId);
							serializer.attribute(null, "prefix", pl.prefix);
							serializer.attribute(null, "postfix", pl.postfix);
							serializer.attribute(null, "start", String.valueOf(pl.labelStart));
							if(pl.style != 0)
								serializer.attribute(null, "numbering", String.valueOf(pl.style));
							serializer.attribute(null, "pages", String.valueOf(pl.startPage+1) + "-" + String.valueOf(pl.pageCount + pl.startPage));
							serializer.endTag(null, "folio_range");
						}
					}
					serializer.endTag(null, "content");
				}
				serializer.endTag(null, "book");
				serializer.endDocument();
				serializer.flush();
				success = true;
			} catch(IOException e) {
				Log.e("Ralralio", "File write error", e);
				success = false;
			} finally {
				FileUtils.closeQuietly(out);
				// Deleting on failure means a later call tries again instead of finding an
				// incomplete file and returning true.
				if(!success)
					contentFile.delete();
			}
		}
		return success;
	}

	// returns global page ID
	public final int toGlobalPage(int fileNo, int innerPageNo)
	{
		// A linear scan, so it does not depend on folio order: a folio of doc 1 with startPage 2,
		// 5 pages and startNumber 10 maps inner page 4 to 10 + 4 - 2 = 12. A negative file number
		// or a page outside every folio gives -1.
		if(fileNo >= 0)
		{
			for(int i=0; i<folios.length; ++i)
			{
				final PageLabel f = folios[i];
				if(f.docIndex == fileNo && innerPageNo >= f.startPage && innerPageNo < f.startPage + f.pageCount)
					return f.startNumber + innerPageNo - f.startPage;
			}
		}
		return -1;
	}

	/**
	 * Binary search over folios with a probe that carries only startNumber: the loop narrows begin
	 * to the first index where NaturalLessThan tests the probe as less than the folio, and the
	 * folio before begin is the candidate.
	 */
	private PageLabel findFolio(int page)
	{
		if(folios.length > 0)
		{
            final PageLabel pl = new PageLabel();
            pl.startNumber = page;
			PageLabel arr[] = this.folios;
            // binary search the page
            int begin = 0, end = arr.length, mid;
            BinaryPredicate pred = new NaturalLessThan();
            while(end > begin)
            {
                mid = (begin + end) / 2;
                if(pred.test(pl, arr[mid]))
                    end = mid;
                else
                    begin = mid + 1;
            }
            PageLabel result;
            // the page cannot be found, unless its in the last element
            if(begin == folios.length)
            {
                result = folios[folios.length-1];
                if(page >= result.startNumber + result.pageCount)
                    result = null;
            }
            else if(begin == 0)
                result = null;
            else
                result = folios[begin-1];
            return result;
		}
		return null;
	}

	@Override
	public final void close() {
        // close all documents
        for(int i=0; i<documents.length; ++i) {
            // Each slot is set to null, so a later loadDocument reopens the file.
            if (documents[i] != null) {
                documents[i].close();
                documents[i] = null;
            }
        }
		outline = null;
	}
	/**
	 * Nothing to write here: every setter for bookmarks, drawings and annotations commits its
	 * preferences at once.
	 */
	@Override
	public final void save() {}

	public final void initSearchIndex()
	{
		// Opens any source that is not open yet; sources that fail to open are skipped.
		for(int i=0; i<documents.length; ++i) {
			final PDFDocument doc = loadDocument(i);
			if(doc != null)
				PDFDocument.initArticleSearch(doc.nativeHandle);
		}
	}

    @Override
    public final File getDirectory() { return directory; }

    @Override
    public final Document.Format getFormat() { return Document.Format.IBK; }

    @Override
    public final String getBundleId() { return bookId; }

    @Override
	public final PageFactory getRenderer() { return new PageViewFactory(this); }

    @Override
	public final SearchController getSearcher() { return new SearchManager(this); }

	@Override
	public final BookIdentity getIdentity()
	{
		// Copies the library, edition and publication IDs, in that order, into bundleId, title and
		// author; returns null when content.xml gave none.
		BookIdentity id = null;
		if(bookIds != null)
		{
			id = new BookIdentity();
			// IBK IDs --> global ids
			id.bundleId = bookIds[0];
			id.title = bookIds[1];
			id.author = bookIds[2];
		}
		return id;
	}
	@Override
	public final Map getMetadata()
	{
		// Builds a new map on each call, keying each byte array by the directory's absolute path
		// plus the relative path from the access data.
		Map m = new HashMap(resources.size());
		final String prefix = directory.getAbsolutePath() + File.separator;
		for(String k : resources.keySet())
		{
			byte[] bytes = resources.getByteArray(k);
			m.put(prefix + k, bytes);
		}
		return m;
	}
	@Override
	public final int getFlags() { return featureFlags; }
	@Override
    public final String getTitle() { return title; }
    @Override
	public final String getAuthor() { return author; }
    @Override
	public final String getVersion() { return version; }
    @Override
	public final String getPublisher() { return publisher; }
    @Override
	public final String getPublishingDate() { return publishingDate; }
	@Override
	public final NameValuePair[] getInfos() { return infos; }
	@Override
    public final int getBackgroundColor() {
		return colors[BG_COLOR];
    }
	@Override
	public final int getRevision() { return accessLevel; }
	@Override
	public final Date getExpirationDate() { return bestBefore; }
	@Override
	public final Date getReminderDate() { return reminder; }
	@Override
	public final SharedPreferences getPreferences() { return globalPrefs; }

	@Override
	public final SharedPreferences getSyncPreferences() { return bookPrefs; }

	@Override
	public final boolean isReadOnly() { return false; }
	@Override
	public final boolean isInstalled() { return true; }
	@Override
	public final void removeBookmark(int page)
	{
		// Passes no time, so the current time is stored and ModifTime is stamped.
		this.removeBookmarkWithTime(page, null);
	}
	@Override
	public final int getPageCount()
	{
		// Depends on contiguous folios: the end of the last folio is the total, and it is zero
		// without folios.
		int count = 0;
		if(folios.length > 0)
		{
			final PageLabel last = folios[folios.length - 1];
			count = last.startNumber + last.pageCount;
		}
		return count;
	}
	@Override
    public final String getPageName(int pageId)
    {
        // The label number is offset by the page's distance into its folio: with startNumber 10
        // and labelStart 1, page 12 is named format(style, 3) between prefix and postfix. A page
        // outside every folio gets an empty string.
        final PageLabel f = findFolio(pageId);
        String retval = "";
        if(f != null)
            retval = f.prefix + PageLabel.format(f.style, f.labelStart + pageId - f.startNumber) + f.postfix;
        return retval;
    }
	@Override
	public final String[] getSourcePaths()
	{
		return sourcePaths;
	}

	@Override
	public final TableOfContents getOutline()
	{
		// Uses the first source whose catalog has an Outlines dictionary; if none has one, outline
		// stays null and the scan runs again on the next call.
		if (outline == null && !pdfOutlineHidden) {
			for(int i=0; i<documents.length; ++i) {
				final PDFDocument doc = loadDocument(i);
				if (doc != null) {
					final PDFObject catalog = doc.loadCatalog();
					final PDFObject outlines = catalog.dictEntry("Outlines");
					if(outlines.type == 6) {
						final String docTitle = shortcuts.length > 0 ? Ralralio.getInstance().getString(StringIds.content) : title;
						outline = new NamedOutlineNode(doc, docTitle, outlines);
						break;
					}
				}
			}
		}
		// With shortcuts, a new ManualOutlineNode titled with the book title is built on each
		// call, holding the shortcuts and the PDF outline under a localized heading.
		return shortcuts.length > 0 ? new ManualOutlineNode(title, shortcuts, outline) : outline;
	}

    @Override
	public final String getPageTitle(int pageId)
	{
		// Asks the source PDF for the outline entry covering the page; a hidden PDF outline, an
		// unmapped page or an empty answer gives null.
		String retval = null;
		if(!pdfOutlineHidden) {
			final PageLabel f = findFolio(pageId);
			if(f != null) {
				final PDFDocument doc = loadDocument(f.docIndex);
				if(doc != null) {
					final int inFilePageNo = f.startPage + pageId - f.startNumber;
					final String str = PDFDocument.getPageOutline(doc.nativeHandle, inFilePageNo);
					if(!str.isEmpty())
						retval = str;
				}
			}
		}
		return retval;
	}
	@Override
	public final TitledLink[] getBookmarks()
	{
		// Titles come from getPageTitle and may be null.
		final TitledLink[] bookmarks = new TitledLink[bookmarkPages.length];
        for(int i=0; i<bookmarkPages.length; ++i) {
            final int pg = bookmarkPages[i];
			bookmarks[i] = new TitledLink(getPageTitle(pg), new PageLocation(pg));
        }
		return bookmarks;
	}

	@Override
	public final int indexOfLink(Hyperlink lnk)
	{
		// Any other link type resolves to page 0.
		int pg = 0;
		if(lnk instanceof PageLocation)
			pg = ((PageLocation)lnk).page;
		else if(lnk instanceof Hotspot) {
			pg = ((Hotspot)lnk).resolvePage(this);
		}
		return pg;
	}

	public final byte[] getDrawing(int pageId)
    {
        // Drawings are stored as strings under gra plus the page number, converted with the
        // platform default charset both ways.
        byte[] retval = null;
        String dr = bookPrefs.getString("gra"+String.valueOf(pageId), null);
        if(dr != null) {
            retval = dr.getBytes();
        }
        return retval;
    }
	public final void setDrawing(int pageId, byte[] drawing, Long mtime)
	{
        // A null drawing removes the entry. An explicit mtime is stored as given and leaves
        // ModifTime alone; without one, both the page time and ModifTime get the current time.
        final SharedPreferences.Editor spe = bookPrefs.edit();
        if(drawing != null)
            spe.putString("gra"+String.valueOf(pageId), new String(drawing));
        else
            spe.remove("gra"+String.valueOf(pageId));
        if(mtime != null)
            spe.putLong("grmt"+String.valueOf(pageId), mtime);
        else {
            mtime = System.currentTimeMillis();
            spe.putLong("grmt"+String.valueOf(pageId), mtime).putLong("ModifTime", mtime);
        }
        spe.commit();
	}

	@Override
	public final void reset() {
        // Rereads bookmarkPages from the Bookmarks preference, parsed the same way as in the
        // constructor.
        final String bmsStr = bookPrefs.getString("Bookmarks", "");
        final String bms[] = StringUtils.split(bmsStr);
        bookmarkPages = new int[bms.length];
        for(int i=0; i<bms.length; ++i)
            bookmarkPages[i] = ValueParser.parseIntOrDefault(bms[i], 0);
    }
	@Override
    public final void addLink(Hyperlink lnk) {
		// Bookmarks the page that indexOfLink resolves the link to.
		addBookmark(this.indexOfLink(lnk), null);
	}

	public final long getDrawingModifTime(int page)
	{
		return bookPrefs.getLong("grmt"+String.valueOf(page), 0);
	}

	public final void setDrawingModifTime(int page, long mtime)
	{
		bookPrefs.edit().putLong("grmt"+String.valueOf(page), mtime).commit();
	}

	public final long getBookmarkModifTime(int page)
	{
		return bookPrefs.getLong("bmmt"+String.valueOf(page), 0);
	}

	public final void removeKeysWithPrefix(String keyPrefix)
	{
		// Removes the prefix plus page number for each page from 0 to getPageCount - 1, so keys
		// past the current page count remain; ModifTime is stamped only if at least one key
		// existed.
		SharedPreferences.Editor spe = bookPrefs.edit();
		int count = getPageCount();
		boolean changed = false;
		for(int i=0; i<count; i++)
		{
			String key = keyPrefix + String.valueOf(i);
			changed = changed || bookPrefs.contains(key);
			spe.remove(key);
		}
		if(changed)
			spe.putLong("ModifTime", System.currentTimeMillis());
		spe.commit();
	}

	public final TextAnnotation[] getTextAnnotations(int page)
	{
		// Returns an empty array, not null, when nothing is stored for the page.
		TextAnnotation annot[] = null;
		String a = bookPrefs.getString("txa"+String.valueOf(page), null);
		if(a != null)
			annot = TextAnnotation.fromJson(a);
		else
			annot = new TextAnnotation[0];
		return annot;
	}

	public final void setTextAnnotations(int page, TextAnnotation annots[], boolean updateModifTime)
	{
		SharedPreferences.Editor spe = bookPrefs.edit();
		// Null or empty annotations delete the stored JSON; when there is nothing to delete,
		// ModifTime is left alone even if updateModifTime was requested.
		if(annots != null && annots.length > 0) {
			spe.putString("txa" + String.valueOf(page), TextAnnotation.toJson(annots));
		} else {
			// only remove an existing element
			String key = "txa" + String.valueOf(page);
			if(bookPrefs.contains(key))
				spe.remove(key);
			else
				updateModifTime = false;
		}
		if(updateModifTime) {
			spe.putLong("ModifTime", System.currentTimeMillis());
		}
		spe.commit();
	}

	public final void addBookmark(int pg, Long optTime)
	{
		// An already bookmarked page changes nothing, not even the times. Otherwise the page is
		// added, the array is sorted again because binarySearch here and in buildPage needs sorted
		// order, and the whole list is written back; times are handled as in setDrawing.
		if(Arrays.binarySearch(bookmarkPages, pg) < 0)
		{
            bookmarkPages = ArrayUtils.add(bookmarkPages, pg);
			Arrays.sort(bookmarkPages);

            SharedPreferences.Editor spe = bookPrefs.edit();
            spe.putString("Bookmarks", ValueParser.joinInts(bookmarkPages));
            if(optTime != null)
                spe.putLong("bmmt"+String.valueOf(pg), optTime);
            else {
                long mtime = System.currentTimeMillis();
                spe.putLong("bmmt"+String.valueOf(pg), mtime).putLong("ModifTime", mtime);
            }
            spe.commit();
		}
	}
	public final void setBookmarkModifTime(int page, long modifTime) {
		bookPrefs.edit().putLong("bmmt"+String.valueOf(page), modifTime).commit();
	}
	public final void removeBookmarkWithTime(int pg, Long optTime)
	{
        // Unlike addBookmark, it writes the list and the time even when the page was not
        // bookmarked; removeElement drops only the first occurrence.
        bookmarkPages = ArrayUtils.removeElement(bookmarkPages, pg);
        SharedPreferences.Editor spe = bookPrefs.edit();
        spe.putString("Bookmarks", ValueParser.joinInts(bookmarkPages));
        if(optTime != null)
            spe.putLong("bmmt"+String.valueOf(pg), optTime);
        else {
            long mtime = System.currentTimeMillis();
            spe.putLong("bmmt"+String.valueOf(pg), mtime).putLong("ModifTime", mtime);
        }
        spe.commit();
	}

	// opens the source PDF on first use
	public final PDFDocument loadDocument(int index)
	{
        // An out-of-range index returns null. A failed open is logged and leaves the slot null, so
        // the next call tries again; the outline map is built right after opening unless the PDF
        // outline is hidden.
        PDFDocument retval = null;
		if(index >= 0 && index < documents.length) {
			if(documents[index] == null) {
				try {
					documents[index] = new PDFDocument(index, new File(directory, sourcePaths[index]), passwords[index]);
					if (!pdfOutlineHidden)
						PDFDocument.buildOutlineMap(documents[index].nativeHandle);
				} catch(IOException e) {
					Log.wtf("Ralralio", e);
				}
			}
			retval = documents[index];
		}
		return retval;
	}

	// rendering engine
	public final PageWithHotspots buildPage(int pageId) {
		// Maps the global page to its folio and to the page inside the source PDF: with
		// startNumber 10 and startPage 2, global page 12 opens PDF page 2 + 2 = 4. Returns null
		// when no folio covers the page, the PDF does not open or openPage fails.
		final PageWithHotspots retval;
		final PageLabel f = findFolio(pageId);
		if(f != null) {
			final PDFDocument doc = loadDocument(f.docIndex);
			if(doc != null) {
				final int inFilePageNo = pageId - f.startNumber; // should be always positive
				final PageWithHotspots page = new PageWithHotspots(pageId, colors[BG_COLOR],
                        (Hotspot[])hotspots.get(pageId),
						colors[HS_COLOR], colors[SR_COLOR], hotspotEnabled.get(pageId),
						Arrays.binarySearch(bookmarkPages, pageId) >= 0);
				if(doc.openPage(f.startPage + inFilePageNo, page))
					retval = page;
				else
					retval = null;
			} else
				retval = null;
		} else
			retval = null;
		return retval;
	}

	/**
	 * Takes the parity from the first page whose name gives a number, trying purely numeric names
	 * first, then Roman numerals, then the first run of digits that begins with a non-zero digit;
	 * true means the number and the zero-based index have the same parity. The result is cached,
	 * and false is used when no name gives a number.
	 */
	@Override
	public final boolean isOddPagesRight()
	{
		// calculate only once
		if(oddPagesRight == null)
		{
			final int pc = getPageCount();
			final String pageNames[] = new String[pc];

			for(int i=0; i<pc; ++i)
			{
				pageNames[i] = getPageName(i);
				// check for purely numeric names
				if(StringUtils.isNumeric(pageNames[i]))
				{
					// Index 2 named 3 gives 1 == 0, so false.
					oddPagesRight = Integer.parseInt(pageNames[i]) % 2 == i % 2;
					break;
				}
			}
			// check for roman numerals
			if(oddPagesRight == null) {
				for(int i=0; i<pc; ++i) {
					final String pn = pageNames[i];
					final int L = pn.length();
					final int nums[] = new int[L];
					int number = 0;
					boolean roman = true;
					for(int j=0; j<L; ++j) {
						final char ch = pn.charAt(j);
						final int val;
						switch(ch) {
						case 'M': case 'm': val = 1000; break;
						case 'D': case 'd': val = 500; break;
						case 'C': case 'c': val = 100; break;
						case 'L': case 'l': val = 50; break;
						case 'X': case 'x': val = 10; break;
						case 'V': case 'v': val = 5; break;
						case 'I': case 'i': val = 1; break;
						// Any other character rejects the name; setting j to L ends the scan.
						default: roman = false; j = L;
							continue;
						}
						nums[j] = val;
					}
					if(roman) {
						// A subtractive pair consumes both characters: xiv is 10, then 1 before 5
						// gives -1 + 5, so 14 in total.
						for(int j=0; j<L; ++j) {
							if(j + 1 < L && nums[j] < nums[j+1])
							{
								// smaller number passed by bigger number
								// which means that the smaller number must be subtracted from the bigger one
								number -= nums[j];
								++j;
							}
							number += nums[j];
						}
					}
					// Empty or non-Roman names leave number at 0 and are skipped.
					if(number > 0)
					{
						oddPagesRight = number % 2 == i % 2;
						break;
					}
				}
			}
			if(oddPagesRight == null) {
				for(int i=0; i<pc; ++i)
				{
					// Searching for 1 to 9 skips leading zeros: A-012b gives the substring 12b,
					// cut at its first non-digit to 12.
					int pos = StringUtils.indexOfAny(pageNames[i], "123456789");
					if(pos >= 0)
					{
						String substr = pageNames[i].substring(pos);
						int maxEndpos = StringUtils.indexOfAnyBut(substr, "0123456789");
						int number = Integer.parseInt(maxEndpos > 0 ? substr.substring(0, maxEndpos) : substr);
						oddPagesRight = number % 2 == i % 2;
						break;
					}
				}
			}
			if(oddPagesRight == null)
			{
				// no reference
				oddPagesRight = false;
			}
		}
		return oddPagesRight;
	}
}
