package com.ralralio.common.viewer.pageview.web;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.ralralio.common.document.Document;
import com.ralralio.common.document.PageListener;
import com.ralralio.common.media.ExternalPlayableUrl;
import com.ralralio.common.media.MediaPlayerFactory;
import com.ralralio.common.viewer.pageview.PageFactory;
import com.ralralio.common.viewer.pageview.PageView;
import com.ralralio.common.viewer.search.PageSearchProvider;

import java.io.File;

/**
 * Logic to create the page view of an HTML book: its index file shown whole on its one page, by
 * the media web player that links the scripts injected into the book to the viewer.
 */
public final class HtmlBookPageFactory implements PageFactory {
    final Document document;

    final File indexFile;

    public HtmlBookPageFactory(Document document, File indexFile) {
        this.document = document;
        this.indexFile = indexFile;
    }

    @Override
    public Document getDocument() {
        return document;
    }

    @Override
    public void setSearchHighlighter(PageSearchProvider searchProvider) {
    }

    @Override
    public void saveAnnotations() {
    }

    @Override
    public PageView createPageView(Context context, int indexInBook) {
        return createAlignedPageView(context, indexInBook, PageView.Alignment.CENTER, false);
    }

    /**
     * The book is not paginated: its one page is ready at once.
     */
    @Override
    public void startPagination(PageListener listener) {
        listener.onChanged();
    }

    @Override
    public int getPageMode(boolean isLandscape) {
        return 2;
    }

    @Override
    public void setPageMode(int value) {
    }

    /**
     * The page always fits the screen.
     */
    @Override
    public int getSupportedModes() {
        return 2;
    }

    @Override
    public void onDetach() {
    }

    @Override
    public void saveGraphicAnnot(int bookIndex, byte[] rawData) {
    }

    @Override
    public void reloadPage(PageView pageView) {
        pageView.reload();
    }

    @Override
    public void stopPagination() {
    }

    @Override
    public void restartPagination() {
    }

    /**
     * The page's scripts keep their local storage under the book's bundle id.
     */
    @Override
    public PageView createAlignedPageView(Context context, int indexInBook, PageView.Alignment align, boolean emptyIfUnable) {
        if (indexInBook != 0) {
            return null;
        }
        ExternalPlayableUrl page = new ExternalPlayableUrl(Uri.fromFile(indexFile).toString());
        return new HtmlBookPageView(context, MediaPlayerFactory.create(context, document.getBundleId(), page, null));
    }

    @Override
    public void updateAnnotations(PageView page, boolean include) {
    }

    @Override
    public void resizePages(Activity context, int width, int height) {
    }

    @Override
    public boolean onSettingChanged(String setting, PageView[] activePages) {
        return false;
    }

    @Override
    public boolean supportsContinuousScroll() {
        return false;
    }

    @Override
    public void onPageRecycled(PageView target) {
    }

    @Override
    public int getPageCacheSize() {
        return 1;
    }
}
