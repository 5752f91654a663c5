package com.ralralio.common.document.epub;

import com.ralralio.common.utility.FileUtils;

import java.util.Locale;
import java.util.UUID;

/**
 * Paginates the chapters that have no stored page starts for the current settings, one at a time
 * in a hidden WebView, and stores each result in the chapter's preferences. Progress goes to the
 * listener as (chapters done, chapter count), and onChanged follows the last chapter.
 */
public final class EpubPaginator implements PageListener {
    /**
     * CDATA markers keep '<' and '&' in the script from being parsed as markup in XHTML pages.
     */
    static String scriptTag =
        "<script type=\"text/javascript\">\n//<![CDATA[\n" +
            FileUtils.readAssetText("nbeed") +
            "\n//]]></script>";

    ChapterPages[] chapters;
    com.ralralio.common.document.PageListener listener;
    PaginationJob job;
    // Identifies the current run; results of a stopped run are ignored.
    UUID runId;

    /**
     * The key covers the file and every setting that changes the layout.
     */
    public static String getPaginationKey(String fileName, ReaderSettings settings) {
        return String.format(Locale.US, "Pages.%s.%dx%d.%s.%.1f.%.2f.%d.%b", fileName,
            settings.viewportWidth, settings.viewportHeight, settings.fontFace, settings.fontSize,
            settings.lineSpacing, settings.pageMargin, settings.autoHyphenate);
    }

    public final void paginate(ChapterPages[] items, com.ralralio.common.document.PageListener pageListener) {
        stop();
        chapters = items;
        listener = pageListener;
        runId = UUID.randomUUID();
        paginateFrom(0);
    }

    private void paginateFrom(int first) {
        for (int i = first; i < chapters.length; i++) {
            listener.onRangeChanged(i, chapters.length);
            if (chapters[i].getPageCount() < 0) {
                job = new PaginationJob(this, chapters[i], i, runId);
                job.start();
                return;
            }
        }
        job = null;
        onComplete();
    }

    @Override
    public final void onItemChanged(int index, UUID id) {
        if (id.equals(runId))
            paginateFrom(index + 1);
    }

    @Override
    public final void onComplete() {
        runId = null;
        listener.onChanged();
    }

    /**
     * Drops the running chapter; a later paginate call starts again with the chapters still
     * lacking page starts.
     */
    public final void stop() {
        runId = null;
        if (job != null) {
            job.cancel();
            job = null;
        }
    }
}
