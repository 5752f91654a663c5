package com.ralralio.common.viewer.pageview;

import android.app.Activity;
import android.content.Context;

import com.ralralio.common.document.Document;
import com.ralralio.common.document.PageListener;
import com.ralralio.common.viewer.search.PageSearchProvider;

/**
 * Builds page views for one document and owns its pagination, annotation saving and display
 * settings. Pages passed back in are expected to come from the same factory.
 */
public interface PageFactory {
    public Document getDocument(); 
    
    public void setSearchHighlighter(PageSearchProvider searchProvider);
    
    public void saveAnnotations();
    
    public PageView createPageView(Context context, int indexInBook);
    
    /**
     * Start paginating the document, reporting progress to the listener.
     * 
     * @param listener - object to notify
     */
    public void startPagination(PageListener listener);
    
    /**
     * The mode is kept in the document's preferences; EpubPageFactory falls back to 4 in landscape
     * and 2 otherwise when nothing is stored.
     */
    public int getPageMode(boolean isLandscape);

    public void setPageMode(int value);

    /**
     * Page modes offered in landscape, as a bitmask of the mode values: 1 single page, 2 page fit
     * to the screen, 4 two pages side by side.
     */
    public int getSupportedModes();

    public void onDetach();

    public void saveGraphicAnnot(int bookIndex, byte[] rawData);
    
    public void reloadPage(PageView pageView);
    
    /**
     * Stop a running pagination
     */
    public void stopPagination();
    
    /**
     * Restart pagination after it had been stopped.
     * Listener of the last call to startPagination will be used. 
     */
    public void restartPagination();
    
    /**
     * Callers must accept a null result; EpubPageFactory returns null for negative indexes and
     * pages it cannot locate.
     */
    public PageView createAlignedPageView(Context context, int indexInBook, 
            PageView.Alignment align, boolean emptyIfUnable);

    public void updateAnnotations(PageView page, boolean include);

    /**
     * Set the new page size and repaginate the document.
     * 
     * @param width - new page width
     * @param height - new page height
     */
    public void resizePages(Activity context, int width, int height);

    /**
     * Apply a changed viewer setting to the active pages
     * 
     * @param setting setting key
     * @return true if the document must be repaginated
     */
    public boolean onSettingChanged(String setting, PageView[] activePages);

    public boolean supportsContinuousScroll();

    public void onPageRecycled(PageView target);

    /**
     * EpubPageFactory asks for 6 cached page views.
     */
    public int getPageCacheSize();
}
