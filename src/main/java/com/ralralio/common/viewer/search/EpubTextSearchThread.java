/*
 * Searches the body text of each EPUB chapter on a background thread. run parses each chapter from
 * startIndex, finds its body and calls searchElement. searchElement descends into block-level
 * children and searches elements that have none line by line. Each match becomes an
 * EPUBTextSearchResult whose start and end are child-index paths from findTextPath. run then
 * prefixes these paths with the chapter file, builds the link from the start, and posts the
 * chapter's results with a progress fraction. Start and finish notices bracket the search, and
 * interruption is checked before each post.
 */
package com.ralralio.common.viewer.search;

import android.os.Handler;
import android.util.Log;

import com.ralralio.common.document.epub.ChapterPages;
import com.ralralio.common.document.epub.EPUBLink;
import com.ralralio.common.document.epub.EpubDocument;
import com.ralralio.common.utility.FileUtils;
import com.ralralio.common.utility.TextUtility;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class EpubTextSearchThread extends Thread {
    /**
     * First chapter to search, set by the controller before start; only a search from 0 posts the
     * start notice.
     */
    int startIndex = 0;
    BreakIterator sentenceBreaker = BreakIterator.getSentenceInstance();
    Handler handler;
    SearchListener2 listener;
    int options;
    EpubDocument document;
    String query;
    int queryLength;
    boolean ignoreCase;

    public EpubTextSearchThread(Handler handler, SearchListener2 listener, EpubDocument document, String query, int options) {
        this.handler = handler;
        this.listener = listener;
        this.document = document;
        this.options = options;
        // option bit 1 makes the match case-sensitive, bit 4 skips text normalization
        this.ignoreCase = (options & 1) == 0;
        if ((options & 4) == 0) {
            query = TextUtility.normalize(query);
        }
        this.query = query;
        this.queryLength = this.query.length();
    }

    private void searchElement(Element element, String path, ArrayList<EPUBTextSearchResult> results) {
        NodeList children = element.getChildNodes();
        int childCount = children.getLength();
        boolean hasBlockChildren = false;
        for (int i = 0; i < childCount; ++i) {
            Node child = children.item(i);
            // Tag names are lowercased because isBlockTag compares hash codes of lowercase names.
            if (child.getNodeType() != Node.ELEMENT_NODE || !EpubSearchController.isBlockTag(child.getNodeName().toLowerCase(Locale.getDefault()))) continue;
            hasBlockChildren = true;
            this.searchElement((Element)child, path + String.valueOf(i) + ",", results);
        }
        // An element with block children is searched only through those children; text lying
        // directly in it beside them is not searched.
        if (!hasBlockChildren) {
            String[] lines = EpubSearchController.getTextLines(element);
            // Sum of the earlier line lengths; since <br> adds no text, this maps a line offset to
            // an element offset, e.g. match 0 in the line after "Hello" becomes 5.
            int stringOffset = 0;
            for (String line : lines) {
                String text = (this.options & 4) == 0 ? TextUtility.normalize(line) : line;
                int matchIndex = EpubSearchController.indexOf(text, 0, this.query, this.ignoreCase);
                nextMatch : while (matchIndex >= 0) {
                    // whole-word option: skip matches not bounded by separators
                    if ((this.options & 2) != 0) {
                        int queryEnd;
                        int queryStart;
                        while (true) {
                            // queryStart is 1 when the match starts the line or follows a word
                            // break, else 0; queryEnd tests the character after the match the same
                            // way.
                            queryStart = matchIndex != 0 && !TextUtility.isWordBreak(text.charAt(matchIndex - 1)) ? 0 : 1;
                            queryEnd = (matchIndex + this.queryLength == text.length() || TextUtility.isWordBreak(text.charAt(matchIndex + this.queryLength))) ? 1 : 0;
                            if (queryStart == 1 && queryEnd == 1) break;
                            int nextIndex = matchIndex + this.queryLength;
                            matchIndex = EpubSearchController.indexOf(text, nextIndex, this.query, this.ignoreCase);
                            // No further match: the continue re-tests the outer condition, which
                            // is now false, and the line ends.
                            if (matchIndex < 0) continue nextMatch;
                        }
                    }
                    if (matchIndex < 0) continue;
                    String pathPrefix = EpubSearchController.findTextPath(element, matchIndex + stringOffset, false, path);
                    // The start uses last=false and the end uses last=true, so the end path points
                    // just after the final matched character, inside that character's own text
                    // node.
                    String pathSuffix = EpubSearchController.findTextPath(element, matchIndex + this.queryLength + stringOffset, true, path);
                    if (pathPrefix == null || pathSuffix == null) {
                        Log.e("Ralralio", "Internal error 2");
                    } else {
                        EPUBTextSearchResult result = new EPUBTextSearchResult();
                        result.resultType = 1;
                        result.prefix = pathPrefix;
                        result.suffix = pathSuffix;
                        this.sentenceBreaker.setText(line);
                        // The snippet is the sentence of this line around the match; preceding
                        // returns -1 at the line start, which is clamped to 0.
                        int sentenceStart = Math.max(this.sentenceBreaker.preceding(matchIndex), 0);
                        int sentenceEnd = this.sentenceBreaker.following(matchIndex);
                        result.text = line.substring(sentenceStart, sentenceEnd);
                        results.add(result);
                    }
                    int nextIndex = matchIndex + this.queryLength;
                    matchIndex = EpubSearchController.indexOf(text, nextIndex, this.query, this.ignoreCase);
                }
                stringOffset += line.length();

            }
        }
    }

    @Override
    public final void run() {
        int i;
        ArrayList<EPUBTextSearchResult> results;
        ChapterPages[] chapters = this.document.spineItems;
        int chapterCount = chapters.length;
        if (this.startIndex == 0 && this.listener != null) {
            this.handler.post(new EpubStartNotifier(this));
        }
        for (i = this.startIndex; i < chapterCount; ++i) {
            ChapterPages chapter = chapters[i];
            String chapterPath = chapter.fileName;
            Document document = FileUtils.parseXml(chapter.getFile(), false, chapter.decoder);
            // An unparsable chapter is skipped without posting any progress.
            if (document == null) continue;
            Element body = FileUtils.findChildElement(document.getDocumentElement(), "body");
            if (body == null) {
                // Tries the uppercase name when no lowercase body child exists.
                body = FileUtils.findChildElement(document.getDocumentElement(), "BODY");
            }
            results = new ArrayList<>();
            // A chapter without a body still posts an empty result list together with its
            // progress.
            if (body != null) {
                try {
                    this.searchElement(body, "", results);
                }
                catch (Exception e) {
                    Log.wtf("Ralralio", e);
                }
                if (this.isInterrupted()) {
                    return;
                }
                for (EPUBTextSearchResult result : results) {
                    result.path = chapter.fileName;
                    // prefix and suffix become full locations in the chapter file, and the link is
                    // built from the start location.
                    result.prefix = EPUBLink.appendFragment(chapterPath, result.prefix);
                    result.suffix = EPUBLink.appendFragment(chapterPath, result.suffix);
                    result.link = new EPUBLink(result.prefix);
                }
            }
            if (this.isInterrupted()) {
                return;
            }
            if (this.listener == null) continue;
            // Chapter index 2 of 8 reports 3/8 = 0.375.
            float progress = (float)(i + 1) / (float)chapterCount;
            this.handler.post(new SearchResultsTask(this.listener, progress, results.toArray(new EPUBTextSearchResult[results.size()])));
        }
        if (this.listener != null && !this.isInterrupted()) {
            this.handler.post(new EpubFinishNotifier(this));
        }
    }
}
