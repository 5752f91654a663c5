/*
 * Searches the text of an HTML file on its own thread and reports back through the given handler:
 * first a start notice, then every hit in one batch, then a finish notice. The query is prepared
 * once in the constructor, and each line of the file's visible text is prepared the same way and
 * then scanned for every match. Every result points to page 0, because the book has only one page.
 */
package com.ralralio.common.viewer.search;

import android.os.Handler;
import android.text.Html;

import com.ralralio.common.document.PageLocation;
import com.ralralio.common.utility.FileUtils;
import com.ralralio.common.utility.TextUtility;

import java.io.File;
import java.nio.charset.Charset;
import java.text.BreakIterator;
import java.util.ArrayList;

/**
 * Searches the text of an HTML file, without its tags, scripts and styles, line by line. Each hit
 * gives the sentence that holds it. The options are those of the EPUB text search: bit 1 matches
 * case, bit 2 whole words only, bit 4 keeps accents.
 */
final class HtmlTextSearchThread extends Thread {
    final Handler handler;
    final SearchListener2 listener;
    final File file;
    final String query;
    final int options;

    HtmlTextSearchThread(Handler handler, SearchListener2 listener, File file, String query, int options) {
        this.handler = handler;
        this.listener = listener;
        this.file = file;
        // When bit 4 is clear the query loses its accents here, and each line loses its accents in
        // run(), so that both sides compare in the same form.
        this.query = (options & 4) == 0 ? TextUtility.normalize(query) : query;
        this.options = options;
    }

    @Override
    public final void run() {
        // This start notice is posted even if the search is interrupted later; the results and the
        // finish notice are not.
        this.handler.post(new HtmlSearchNotifier(this.listener, false));
        String html = new String(FileUtils.readFileBytes(this.file), Charset.forName("UTF-8"));
        // Drops each script or style element up to its matching closing tag, case-insensitively
        // and across line breaks, before the markup is turned into text. For example,
        // "<SCRIPT>x</script>" disappears entirely, so script code never shows up as a hit.
        String content = Html.fromHtml(html.replaceAll("(?is)<(script|style)\\b.*?</\\1\\s*>", "")).toString();
        boolean ignoreCase = (this.options & 1) == 0;
        BreakIterator sentences = BreakIterator.getSentenceInstance();
        ArrayList<SearchResult> results = new ArrayList<>();
        for (String line : content.split("\n")) {
            String text = (this.options & 4) == 0 ? TextUtility.normalize(line) : line;
            int end;
            // The loop ends once the search returns a negative index. Each next search starts at
            // the end of the previous match, so matches never overlap.
            for (int at = EpubSearchController.indexOf(text, 0, this.query, ignoreCase); at >= 0; at = EpubSearchController.indexOf(text, end, this.query, ignoreCase)) {
                // Whole-word example: with the query "cat" in "concat cat", the match at 3 follows
                // 'n' and is skipped; the match at 7 follows a space and ends at the line's end,
                // so it is kept.
                end = at + this.query.length();
                // whole-word option: skip matches not bounded by separators
                if ((this.options & 2) != 0 && ((at > 0 && !TextUtility.isWordBreak(text.charAt(at - 1)))
                        || (end < text.length() && !TextUtility.isWordBreak(text.charAt(end))))) {
                    continue;
                }
                SearchResult result = new SearchResult();
                result.link = new PageLocation(0);
                sentences.setText(line);
                // preceding returns DONE (-1) when no sentence boundary comes before the match, so
                // the start is clamped to 0. following returns the boundary after the match, which
                // gives the whole sentence.
                result.text = line.substring(Math.max(sentences.preceding(at), 0), sentences.following(at));
                results.add(result);
            }
        }
        // A cancelled search posts nothing more, so the listener never gets results or a finish
        // notice from it.
        if (!isInterrupted()) {
            this.handler.post(new SearchResultsTask(this.listener, 1f, results.toArray(new SearchResult[results.size()])));
            this.handler.post(new HtmlSearchNotifier(this.listener, true));
        }
    }
}
