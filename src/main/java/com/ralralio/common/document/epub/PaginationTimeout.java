package com.ralralio.common.document.epub;

final class PaginationTimeout implements Runnable {
    final PaginationTask task;

    PaginationTimeout(final PaginationTask ptask) {
        this.task = ptask;
    }

    @Override
    public final void run() {

        // Acts only if this is still the loader's current request and it has no answer yet. A
        // newer request makes this timeout a no-op.
        if (task.requestId == task.loader.index && !task.loader.finishedFlag.get()) {
            task.loader.finishedFlag.set(true);
            task.loader.finishedFlag = null;
            task.loader.webView.loadUrl("about:blank");
            task.loader.webView = null;

            // A timeout while already loading reports failure. Otherwise it restarts once.
            if (task.loader.loading) {
                // Failed
                task.loader.onPaginationResult(null);
            } else {
                task.loader.loading = true;
                task.loader.start();
            }
        }
    }
}
