/*
 * Returns the search results that belong to one given page view.
 */
package com.ralralio.common.viewer.search;

import com.ralralio.common.viewer.pageview.PageView;

public interface PageSearchProvider {
    SearchResult[] searchPage(PageView pv);
}
