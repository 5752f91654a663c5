package com.ralralio.common.document.epub;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.ralralio.common.Ralralio;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The "ralralio" object of a pagination WebView. The script's first answer for its load is handed
 * to the job on the main thread; answers after a timeout or a newer load are dropped. Script
 * errors are logged.
 */
final class PaginationBridge implements Runnable {
    final PaginationJob job;
    final AtomicBoolean finishedFlag;
    String result;

    PaginationBridge(PaginationJob job, AtomicBoolean finishedFlag) {
        this.job = job;
        this.finishedFlag = finishedFlag;
    }

    @JavascriptInterface
    public final void setResult(String id, String value) {
        if (!finishedFlag.getAndSet(true)) {
            result = value;
            Ralralio.postOnMainThread(this);
        }
    }

    @JavascriptInterface
    public final void writeLog(String message) {
        Log.d("Ralralio", message);
    }

    @Override
    public final void run() {
        job.onPaginationResult(result);
    }
}
