package com.ralralio.common.document.epub;

import android.os.AsyncTask;
import android.util.SparseArray;

/**
 * Fills the chapter title cache off the UI thread: parameters are the page limits (a snapshot of
 * pageStarts) and the cache. When the walk finishes while the cache is still the document's, the
 * bookmark titles are resolved again from it.
 */
final class PageIndexTask extends AsyncTask {
    final EpubDocument document;

    PageIndexTask(EpubDocument document) {
        this.document = document;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        int[] pageLimits = (int[]) params[0];
        SparseArray titleCache = (SparseArray) params[1];
        boolean done = document.tableOfContents != null &&
            document.resolveLinksRecursive(pageLimits, document.tableOfContents, titleCache, titleCache, this);
        return done && titleCache == document.chapterTitleCache ? Boolean.TRUE : Boolean.FALSE;
    }

    @Override
    protected final void onPostExecute(Object result) {
        if (((Boolean) result).booleanValue())
            document.relinkHyperlinks();
    }
}
