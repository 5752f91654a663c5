/*
 * Told when a page's web content finishes loading or fails to load.
 */
package com.ralralio.common.viewer.pageview.web;

public interface PageLoadListener {
    void onPageReady(HtmlPageView page);
    void onPageError(HtmlPageView page);
}
