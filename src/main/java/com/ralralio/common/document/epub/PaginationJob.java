package com.ralralio.common.document.epub;

import android.net.Uri;
import android.webkit.WebView;

import com.ralralio.common.Ralralio;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Paginates one chapter: PaginationTask loads its page HTML into webView, whose script answers
 * through the "ralralio" bridge with the page starts ("0;3;7,2"). A load that times out is
 * retried once (loading marks the retry), then reported as failed. index numbers the loads, and
 * finishedFlag is set once a load has its answer or is given up.
 */
final class PaginationJob {
    final PageListener listener;
    final ChapterPages chapter;
    final int itemIndex;
    final UUID runId;
    WebView webView;
    Runnable onDone;
    int index;
    AtomicBoolean finishedFlag;
    boolean loading;

    PaginationJob(PageListener listener, ChapterPages chapter, int itemIndex, UUID runId) {
        this.listener = listener;
        this.chapter = chapter;
        this.itemIndex = itemIndex;
        this.runId = runId;
    }

    final void start() {
        ++index;
        finishedFlag = new AtomicBoolean(false);
        webView = new WebView(Ralralio.getInstance());
        webView.getSettings().setJavaScriptEnabled(true);
        // Never shown: it is given the page size so the columns lay out as on screen.
        webView.layout(0, 0, chapter.settings.viewportWidth, chapter.settings.viewportHeight);
        webView.addJavascriptInterface(new PaginationBridge(this, finishedFlag), "ralralio");
        // The script works in CSS pixels, the settings hold device pixels.
        float density = Ralralio.getInstance().getResources().getDisplayMetrics().density;
        Ralralio.executeTask(new PaginationTask(this, Math.round(chapter.settings.viewportWidth / density),
            Math.round(chapter.settings.viewportHeight / density), chapter.getPageCount(),
            Uri.fromFile(chapter.getFile()).toString(), index), new ChapterPages[] { chapter });
    }

    /**
     * On the main thread. A null result is a failed chapter, which keeps no page starts.
     */
    final void onPaginationResult(String result) {
        cancel();
        if (result != null)
            chapter.preferences.edit().putString(EpubPaginator.getPaginationKey(chapter.fileName, chapter.settings), result).commit();
        listener.onItemChanged(itemIndex, runId);
    }

    final void cancel() {
        if (finishedFlag != null)
            finishedFlag.set(true);
        if (onDone != null) {
            Ralralio.cancelOnMainThread(onDone);
            onDone = null;
        }
        if (webView != null)
            webView.loadUrl("about:blank");
    }
}
