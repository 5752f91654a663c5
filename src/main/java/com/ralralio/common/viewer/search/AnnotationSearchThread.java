/*
 * Searches the text and notes of the text annotations in an EPUB document, chapter by chapter, on
 * a background thread. run posts a start notice, then works through each chapter from startIndex.
 * For each chapter it gathers matches with searchText and posts them with a progress fraction
 * through the handler; when the loop ends it posts a finish notice. An interruption check comes
 * before each of these posts. The option bits choose case-insensitive matching, whole-word
 * matching and query normalization, and the constructor normalizes the query once.
 */
package com.ralralio.common.viewer.search;

import android.os.Handler;

import com.ralralio.common.document.TextAnnotation;
import com.ralralio.common.document.epub.ChapterPages;
import com.ralralio.common.document.epub.EPUBLink;
import com.ralralio.common.document.epub.EpubDocument;
import com.ralralio.common.utility.TextUtility;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.UUID;

final class AnnotationSearchThread extends Thread {
    /**
     * Index of the first chapter to search; the controller may set it before start, and only a
     * search that starts from 0 posts the start notice.
     */
    int startIndex = 0;
    /**
     * Each thread has its own instance, since it is reset with setText for every match.
     */
    BreakIterator sentenceBreaker = BreakIterator.getSentenceInstance();
    Handler handler;
    SearchListener2 listener;
    EpubDocument document;
    String query;
    int queryLength;
    boolean ignoreCase;
    int options;

    public AnnotationSearchThread(Handler handler, SearchListener2 listener, EpubDocument document, String query, int options) {
        this.handler = handler;
        this.listener = listener;
        this.document = document;
        this.options = options;
        this.startIndex = 0;
        // option bit 1 makes the match case-sensitive, bit 4 skips text normalization
        this.ignoreCase = (options & 1) == 0;
        if ((options & 4) == 0) {
            query = TextUtility.normalize(query);
        }
        this.query = query;
        this.queryLength = this.query.length();
    }

    private void searchText(String text, String path, String cfi, UUID uuid, ArrayList<TextAnnotSearchResult> output) {
        String orig_text = text;
        if ((this.options & 4) == 0) {
            text = TextUtility.normalize(text);
        }
        int match = EpubSearchController.indexOf(text, 0, this.query, this.ignoreCase);
        while (match >= 0) {
            // whole-word option: skip matches not bounded by separators
            if ((this.options & 2) != 0) {
                do {
                    boolean this_is_word_start = match == 0 || TextUtility.isWordBreak(text.charAt(match - 1));
                    boolean this_is_word_end = match + this.queryLength == text.length() || TextUtility.isWordBreak(text.charAt(match + this.queryLength));
                    if (this_is_word_start && this_is_word_end) break;
                    // A rejected match resumes at its end, so an occurrence overlapping it is
                    // never tried; for example, a 3-character query rejected at 3 resumes at 6.
                    int next = match + this.queryLength;
                    match = EpubSearchController.indexOf(text, next, this.query, this.ignoreCase);

                } while (match >= 0);
            }
            if (match >= 0) {
                TextAnnotSearchResult result = new TextAnnotSearchResult();
                // Type 4 marks annotation results, the same number as the controller's mode 4.
                result.resultType = 4;
                result.uuid = uuid;
                result.link = EPUBLink.of(path, cfi);
                this.sentenceBreaker.setText(orig_text);
                // preceding gives -1 when the match begins the text, so it is clamped to 0; the
                // snippet is the sentence around the match.
                int sent_start = Math.max(this.sentenceBreaker.preceding(match), 0);
                int sent_end = this.sentenceBreaker.following(match);
                result.text = orig_text.substring(sent_start, sent_end);
                output.add(result);
                int next = match + this.queryLength;
                match = EpubSearchController.indexOf(text, next, this.query, this.ignoreCase);

            }
        }
    }


    @Override
    public final void run() {
        int i;
        ChapterPages[] chapters = this.document.spineItems;
        int chapterCount = chapters.length;
        if (this.startIndex == 0 && this.listener != null) {
            this.handler.post(new AnnotationStartNotifier(this));
        }
        for (i = this.startIndex; i < chapterCount; ++i) {
            if (this.isInterrupted()) {
                return;
            }
            TextAnnotation[] annotations = this.document.getTextAnnotations(i);
            // Chapters without annotations post neither results nor progress.
            if (annotations.length <= 0) continue;
            ArrayList<TextAnnotSearchResult> results = new ArrayList<>();
            for (TextAnnotation annotation : annotations) {
                String text = annotation.text;
                if (!text.isEmpty()) {
                    this.searchText(text, chapters[i].fileName, annotation.location, annotation.uuid, results);
                }
                // A query found in both the text and the note gives two separate results with the
                // same uuid.
                String note = annotation.note;
                if (note.isEmpty()) continue;
                this.searchText(note, chapters[i].fileName, annotation.location, annotation.uuid, results);
            }
            if (this.isInterrupted()) {
                return;
            }
            if (this.listener == null) continue;
            // Progress is chapters done over the total: chapter index 4 of 10 reports 5/10 = 0.5.
            this.handler.post(new SearchResultsTask(this.listener, (float)(i + 1) / (float)chapterCount, results.toArray(new SearchResult[results.size()])));
        }
        // Not posted once the thread is interrupted, so a cancelled search never reports that it
        // finished.
        if (this.listener != null && !this.isInterrupted()) {
            this.handler.post(new AnnotationFinishNotifier(this));
        }
    }
}
