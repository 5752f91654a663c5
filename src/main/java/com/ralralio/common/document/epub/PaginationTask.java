/*
 * Builds a chapter's HTML on a background thread with an onload call to _NbPaginate(width, height,
 * pageCount). Back on the main thread it loads that HTML into the loader's WebView and schedules a
 * PaginationTimeout after 5000 ms. Null HTML is reported at once through onPaginationResult(null).
 * Only the first chapter passed in is used.
 */
package com.ralralio.common.document.epub;

import android.os.AsyncTask;

import com.ralralio.common.Ralralio;

import java.util.Locale;

final class PaginationTask extends AsyncTask {
    final int width;
    final int height;
    final int pageCount;
    final String baseUrl;
    final int requestId;
    final PaginationJob loader;

    PaginationTask(final PaginationJob aLoader, final int aWidth, final int aHeight, final int aPageCount, final String aHeader, final int aRequestId) {
        super();
        this.loader = aLoader;
        this.width = aWidth;
        this.height = aHeight;
        this.pageCount = aPageCount;
        this.baseUrl = aHeader;
        this.requestId = aRequestId;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        ChapterPages[] chapters = (ChapterPages[])params;;
        // Example: width 540, height 900 and pageCount 3 produce onload="_NbPaginate(540, 900,
        // 3)".
        String body = String.format(Locale.US, "onload=\"_NbPaginate(%1$d, %2$d, %3$d)\"", width, height, pageCount);
        String html = chapters[0].buildPageHtml(EpubPaginator.scriptTag, null, body);
        return html;
    }

    @Override
    protected final void onPostExecute(Object result) {
        String html = (String)result;
        if (html != null) {
            loader.webView.loadDataWithBaseURL(baseUrl, html, "application/xhtml+xml", null, null);
            // The timeout keeps this task's requestId, so a newer request on the loader makes it
            // do nothing.
            loader.onDone = new PaginationTimeout(this);
            Ralralio.postOnMainDelayed(loader.onDone, 5000L);
        } else {
            loader.onPaginationResult(null);
        }
    }
}
