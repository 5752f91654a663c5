/*
 * Builds a page's HTML off the main thread, then loads it into the page's web view on the main
 * thread. The segment's file URI is the base URL, so relative references in the markup resolve
 * against that file.
 */
package com.ralralio.common.viewer.pageview.web;

import android.net.Uri;
import android.os.AsyncTask;

final class LoadDataTask extends AsyncTask<Void, Void, String> {
    final HtmlPageView owner;
    final String resourcePath;
    final String fragment;
    final String options;

    LoadDataTask(HtmlPageView page, String path, String fragmentPath, String cssOptions) {
        this.owner = page;
        this.resourcePath = path;
        this.fragment = fragmentPath;
        this.options = cssOptions;
    }

    @Override
    protected final String doInBackground(Void... params) {
        return this.owner.segment.buildPageHtml(this.resourcePath, this.fragment, this.options);
    }

    @Override
    protected final void onPostExecute(String html) {
        // Skipped when the web view has been released or no HTML was built.
        if (this.owner.webView != null && html != null) {
            String baseUrl = Uri.fromFile(this.owner.segment.getFile()).toString();
            this.owner.webView.loadDataWithBaseURL(baseUrl, html, "application/xhtml+xml", null, null);
        }
    }
}
