/*
 * Single-method callback that is handed a PageContainer through onPageViewReady.
 */
package com.ralralio.common.viewer.pageview.gesture;

public interface PageViewCallback {
    void onPageViewReady(PageContainer view);
}
