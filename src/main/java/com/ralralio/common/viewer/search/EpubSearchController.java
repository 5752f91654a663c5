/*
 * Runs EPUB searches and holds the DOM helpers the text search uses. startSearch and
 * startSearchFromRatio interrupt any running thread, then start a new low-priority thread:
 * EpubTextSearchThread for mode 1 or AnnotationSearchThread for mode 4. The new thread posts to
 * the main handler and reports to the listener set beforehand with setListener. The static helpers
 * find matches, split elements into lines at <br>, test block tags by hash and turn a text offset
 * into a child index path. filterByPage keeps only the results that fall inside a shown HTML page.
 */
package com.ralralio.common.viewer.search;

import android.util.Log;

import com.ralralio.common.Ralralio;
import com.ralralio.common.document.Hyperlink;
import com.ralralio.common.document.epub.EPUBLink;
import com.ralralio.common.document.epub.EpubDocument;
import com.ralralio.common.document.epub.LinkParts;
import com.ralralio.common.viewer.pageview.PageView;
import com.ralralio.common.viewer.pageview.web.HtmlPageView;

import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class EpubSearchController implements SearchController {
    static final String[] BLOCK_TAGS;
    /**
     * Hash codes of BLOCK_TAGS, sorted in the static block; the array length must stay equal to
     * the tag count, here 26.
     */
    static int[] blockTagHashes;
    /**
     * Volatile, so a reader on any thread sees the newest thread reference.
     */
    volatile Thread searchThread;
    SearchListener2 listener;
    EpubDocument document;

    static {
        int i = 0;
        BLOCK_TAGS = new String[]{"p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "dl", "dt", "dd", "ol", "ul", "li", "blockquote", "hr", "pre", "table", "tr", "td", "th", "col", "caption", "thead", "tbody", "tfoot"};
        blockTagHashes = new int[26];
        while (true) {
            if (i >= BLOCK_TAGS.length) {
                break;
            } else {
                blockTagHashes[i] = BLOCK_TAGS[i].hashCode();
                ++i;
            }
        }
        // sorted so tag lookups can use a binary search on the hash codes
        Arrays.sort(blockTagHashes);
    }

    public EpubSearchController(EpubDocument document) {
        this.document = document;
    }

    // Builds a comma separated child index path to the text node holding the given character offset.
    static String findTextPath(Element baseElement, int textOffset, boolean last, String basePath) {
        NodeList childNodes = baseElement.getChildNodes();
        int count = childNodes.getLength();
        // Child indexes count every child, including skipped comments and empty nodes, so paths
        // follow the DOM's own child numbering.
        for (int i = 0; i < count; ++i) {
            Node child = childNodes.item(i);
            if (child.getNodeType() == Node.COMMENT_NODE || child.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) continue;
            String textContent = child.getTextContent();
            if (textContent == null || textContent.length() <= 0) continue;
            // With child texts "abc" and "def", offset 3 gives "1,0" when last is false but stays
            // in the first child as "0,3" when last is true, so a match end lands just after its
            // final character.
            if (textOffset >= textContent.length() && (!last || textOffset != textContent.length())) {
                textOffset -= textContent.length();
                continue;
            }
            // A text node or CDATA section holds the offset itself. Any other child with text is
            // descended into as an element.
            if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                return basePath + String.valueOf(i) + "," + String.valueOf(textOffset);
            }
            String r = EpubSearchController.findTextPath((Element)child, textOffset, last, basePath + String.valueOf(i) + ",");
            if (r == null) {
                Log.e("Ralralio", "Internal error");
                // If the descent fails, the path stops at the child index, without an offset.
                r = basePath + String.valueOf(i);
            }
            return r;
        }
        // Null when the offset lies beyond all of the element's text.
        return null;
    }

    static boolean isBlockTag(String tagName) {
        // Matches by hash code only, so callers must pass the lowercased tag name.
        return Arrays.binarySearch(blockTagHashes, tagName.hashCode()) >= 0;
    }

    // Index of query in text at or after from, or -1. The search threads' case option picks
    // ignoreCase.
    static int indexOf(String text, int from, String query, boolean ignoreCase) {
        // Tries every start position in turn; for example indexOf("abcabc", 1, "abc", false)
        // returns 3, and a negative from counts as 0.
        for (int i = Math.max(from, 0); i + query.length() <= text.length(); ++i)
            if (text.regionMatches(ignoreCase, i, query, 0, query.length()))
                return i;
        return -1;
    }

    // Splits the element's text into lines at <br> children.

    static String[] getTextLines(Element element) {
        int i = 0;
        ArrayList<StringBuilder> lines = new ArrayList<>(1);
        // Starts with one line, so an element with no children yields a single empty string.
        lines.add(new StringBuilder());
        NodeList children = element.getChildNodes();
        int childCount = children.getLength();
        int index = 0;
        while (true) {
            if (index >= childCount) {
                break;
            }
            Node child = children.item(index);
            // Only direct <br> children split lines; a <br> nested deeper adds no break, because
            // its parent's text is joined through getTextContent. For example "a<br/>b<br/>" gives
            // "a", "b" and "".
            if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equalsIgnoreCase("br")) {
                lines.add(new StringBuilder());
            } else if (child.getNodeType() != Node.COMMENT_NODE && child.getNodeType() != Node.PROCESSING_INSTRUCTION_NODE) {
                lines.get(lines.size() - 1).append(child.getTextContent());
            }
            ++index;
        }
        String[] result = new String[lines.size()];
        while (true) {
            if (i >= result.length) {
                break;
            } else {
                result[i] = lines.get(i).toString();
                ++i;
            }
        }
        return result;
    }

    @Override
    public final void setListener(SearchListener2 listener) {
        this.listener = listener;
    }

    @Override
    public final void startSearchFromRatio(String query, int mode, int options, float ratio) {
        // Modes other than 1 and 4 do nothing and leave any running search untouched.
        if (mode == 1) {
            if (this.searchThread != null) {
                // The old thread returns at its next interruption check.
                this.searchThread.interrupt();
            }
            EpubTextSearchThread epubTextSearchThread = new EpubTextSearchThread(Ralralio.getMainHandler(), this.listener, this.document, query, options);
            // Chapter to start from: 12 chapters at ratio 0.5 give 6. Ratio 1.0 gives 12, so no
            // chapter is searched and only the finish notice is posted.
            epubTextSearchThread.startIndex = Math.round((float) epubTextSearchThread.document.spineItems.length * ratio);
            this.searchThread = epubTextSearchThread;
            // The minimum priority keeps searching behind the UI thread.
            this.searchThread.setPriority(Thread.MIN_PRIORITY);
            this.searchThread.start();
        } else if (mode == 4) {
            if (this.searchThread != null) {
                this.searchThread.interrupt();
            }
            AnnotationSearchThread annotationSearchThread = new AnnotationSearchThread(Ralralio.getMainHandler(), this.listener, this.document, query, options);
            annotationSearchThread.startIndex = Math.round((float) annotationSearchThread.document.spineItems.length * ratio);
            this.searchThread = annotationSearchThread;
            this.searchThread.setPriority(Thread.MIN_PRIORITY);
            this.searchThread.start();
        }
    }

    @Override
    public final void startSearch(String query, int mode, int options, int pageIndex) {
        if (mode == 1) {
            if (this.searchThread != null) {
                this.searchThread.interrupt();
            }
            this.searchThread = new EpubTextSearchThread(Ralralio.getMainHandler(), this.listener, this.document, query, options);
            this.searchThread.setPriority(Thread.MIN_PRIORITY);
            this.searchThread.start();
        } else if (mode == 4) {
            if (this.searchThread != null) {
                this.searchThread.interrupt();
            }
            this.searchThread = new AnnotationSearchThread(Ralralio.getMainHandler(), this.listener, this.document, query, options);
            this.searchThread.setPriority(Thread.MIN_PRIORITY);
            this.searchThread.start();
        }
    }

    @Override
    public final boolean isSearching() {
        // True only while a started thread is still running; cancelSearch makes it false at once
        // by dropping the reference.
        return this.searchThread != null && this.searchThread.isAlive();
    }

    @Override
    public final SearchResult[] filterByPage(SearchResult[] searchResults, PageView view) {
        ArrayList<SearchResult> results = new ArrayList<>();
        // Views that are not HtmlPageView get an empty array.
        if (view instanceof HtmlPageView) {
            HtmlPageView pageView = (HtmlPageView)view;
            String pageHref = pageView.getSegment().fileName;
            for (SearchResult result : searchResults) {
                Hyperlink link = result.link;
                if (link instanceof EPUBLink) {
                    LinkParts parts = ((EPUBLink)link).getParts();
                    // A result is kept when its link names this page's file and the page contains
                    // its fragment; results without an EPUBLink are dropped.
                    if (parts.href.equals(pageHref) && pageView.isPageContaining(parts.fragment)) {
                        results.add(result);
                    }
                }
            }
        }
        return results.toArray(new SearchResult[results.size()]);
    }

    @Override
    public final void cancelSearch() {
        if (this.searchThread != null) {
            this.searchThread.interrupt();
        }
        // Clearing the reference means a later start does not interrupt a thread that is already
        // cancelled.
        this.searchThread = null;
    }
}
