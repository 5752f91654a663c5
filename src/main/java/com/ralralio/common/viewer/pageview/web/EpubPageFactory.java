/*
 * Produces reflowed HTML page views for an EPUB document and keeps them in line with reader
 * settings, pagination and annotations. Colour scheme and text justification are read from
 * preferences at construction and pushed to each new or active page. Pagination runs through an
 * EpubPaginator whose progress passes through a PaginationCallback, which rebuilds the document's
 * page starts. createAlignedPageView maps a book page to a chapter and local page, and loadSegment
 * starts an asynchronous LoadDataTask whose PageBinder finishes the page once loaded. If the
 * chapter is not known yet, a PageLoadRetry repeats the lookup later.
 */
package com.ralralio.common.viewer.pageview.web;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;
import android.view.ViewGroup;

import com.ralralio.common.Ralralio;
import com.ralralio.common.document.Document;
import com.ralralio.common.document.PageListener;
import com.ralralio.common.document.TextAnnotation;
import com.ralralio.common.document.epub.ChapterPages;
import com.ralralio.common.document.epub.EpubDocument;
import com.ralralio.common.document.epub.EpubPaginator;
import com.ralralio.common.document.epub.ReaderSettings;
import com.ralralio.common.viewer.annotations.TextAnnotView;
import com.ralralio.common.viewer.pageview.PageFactory;
import com.ralralio.common.viewer.pageview.PageView;
import com.ralralio.common.viewer.search.PageSearchProvider;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Logic to create page views for paginated HTML documents
 */
public final class EpubPageFactory implements PageFactory {
    EpubDocument document;
    
    /**
     * Shared by all pages created from here; replaced and pushed to the active pages when the
     * scheme setting changes.
     */
    ColorScheme colorScheme;
    
    boolean textJustified;
    
    /**
     * Created on first startPagination; set back to null by PaginationCallback once pagination
     * reports a change.
     */
    EpubPaginator paginator;
    
    /**
     * Kept so restartPagination can resume with the same wrapped listener.
     */
    PageListener paginationListener;
    
    /**
     * When set, PageBinder runs a page search on every page that finishes loading and highlights
     * the results.
     */
    PageSearchProvider searchHighlighter;
    
    public EpubPageFactory(EpubDocument epubFile) {
        document = epubFile;
        colorScheme = ColorScheme.getSelected();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance());
        textJustified = prefs.getBoolean("TextJustify.epub.viewer", false);
    }
    
    @Override
    public int getPageMode(boolean originalLandScape) {
        // Both orientations share one stored key and differ only in the default: 4 (two pages) for
        // landscape, 2 (fit to screen) otherwise.
        if (originalLandScape) {
            return document.userPreferences.getInt("LandPageMode.book", 4);
        } else {
            return document.userPreferences.getInt("LandPageMode.book", 2);
        }
    }

    @Override
    public void setPageMode(int value) {
        document.userPreferences
                .edit()
                .putInt("LandPageMode.book", value)
                .commit();
    }

    /**
     * Reflowed pages always fill the screen, so single page (1) would show the same as fit (2).
     */
    @Override
    public int getSupportedModes() {
        return 2 | 4;
    }

    @Override
    public void saveGraphicAnnot(int bookIndex, byte[] rawData) {
        
    }

    @Override
    public Document getDocument() {
        return document;
    }

    @Override
    public  void saveAnnotations() {
        // Removes the per-chapter keys "txa0" to "txaN-1", one per spine item. The modification
        // time is stamped only if at least one of those keys existed; for example, if only "txa2"
        // was present, all keys are still removed and ModifTime is updated once.
        if (document.spineItems != null) {
            SharedPreferences.Editor edit = document.bookPreferences.edit();
            boolean anySegment = false;

            for (int i = 0; i < document.spineItems.length; ++i) {
                String key = "txa" + String.valueOf(i);
                if (anySegment || document.bookPreferences.contains(key)) {
                    anySegment = true;
                }
                edit.remove(key);
            }
            
            if (anySegment) {
                edit.putLong("ModifTime", System.currentTimeMillis());
            }
            
            edit.commit();
         }
    }
    
    @Override
    public PageView createPageView(Context context, int indexInBook) {
        return null;
    }
    
    @Override
    public void resizePages(Activity context, int width, int height) {
        // Only the stored viewport size changes here; pages laid out at the old size stay as they
        // are until pagination is run again.
        document.resourceCache.viewportWidth = width;
        document.resourceCache.viewportHeight = height;
        document.resetPagination();
    }
    
    @Override
    public void startPagination(PageListener listener) {
        // An existing paginator is reused, but the listener is wrapped again on every call, so the
        // latest caller receives the progress.
        if (paginator == null) {
            paginator = new EpubPaginator();    
        }
        
        paginationListener = new PaginationCallback(this, listener);
        paginator.paginate(document.spineItems, paginationListener);
    }
    
    @Override
    public PageView createAlignedPageView(Context context, int indexInBook, PageView.Alignment align, boolean emptyIfUnable) {
        HtmlPageView targetPage = null;
        // Returns null for a negative index or when the index cannot be mapped to a chapter.
        if (indexInBook >= 0) {
            Pair<ChapterPages, Integer> location = document.locatePage(indexInBook);
            if (location.first != null) {
                targetPage = new HtmlPageView(context, document.getBackgroundColor());
                // The view is sized to the pagination viewport in device pixels, so each page view
                // shows exactly one paginated column.
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(document.resourceCache.viewportWidth, 
                        document.resourceCache.viewportHeight);
                targetPage.setLayoutParams(params);
                targetPage.setIndexInBook(indexInBook);
                // Page numbers are offset by 1 when the first page is paired, and by 0 otherwise.
                targetPage.setPageNumberingOffset(document.isOddPagesRight() ? 1 : 0);
                targetPage.setAlignment(align);
                targetPage.setColorScheme(colorScheme);
                targetPage.setTextJustified(textJustified);
                // Content loads asynchronously, so the returned view is empty until PageBinder
                // finishes it.
                loadSegment(targetPage, location.first, location.second);   
            }
        }

        return targetPage;
    }

    @Override
    public void updateAnnotations(PageView page, boolean forceSave) {
        // Assumes every page came from this factory; any other PageView type fails the cast.
        HtmlPageView targetPage = (HtmlPageView) page;
        ChapterPages segment = targetPage.getSegment();
        
        // Merge the stored annotations of the segment with the page's annotation views
        int spineIndex = document.indexOfSpineItem(segment);

        // A page whose chapter is not in the spine causes no merge and no save.
        if (spineIndex >= 0) {
            ArrayList<TextAnnotation> list = new ArrayList<>();
            boolean modified = false;

            // Drop annotations removed from this page
            TextAnnotation[] oldList = document.getTextAnnotations(spineIndex);
            // Step 1: keep the stored annotations of the chapter, except those whose ids the page
            // recorded as removed. Dropping any of them counts as a change.
            for (TextAnnotation aged : oldList) {
                if (org.apache.commons.lang3.ArrayUtils.indexOf(targetPage.removedAnnotIds, aged.uuid) >= 0) {
                    modified = true;
                } else {
                    list.add(aged);
                }
            }
            
            for (TextAnnotView view : targetPage.textAnnotViews) {
                UUID annotID = view.getTextAnnot().uuid;
                
                // consumeModified is called on every view, not only until the first change is
                // found, so each view's flag is read on every merge.
                if (view.consumeModified()) {
                    modified = true;
                }

                boolean matched = false;
                // Step 2: an annotation whose uuid is already in the list replaces that entry in
                // place, keeping its position. One that is not found is appended and counts as a
                // change. For example, stored A,B,C with B removed and views A,D give A,C,D.
                for (int i = 0; i < list.size(); ++i) {
                    if (annotID.equals(list.get(i).uuid)) {
                        matched = true;
                        list.set(i, view.getTextAnnot());
                        break;
                    }
                }

                if (matched == false) {
                    list.add(view.getTextAnnot());
                    modified = true;
                }
            }
            
            // With nothing changed and forceSave false, storage is left untouched.
            if (modified || forceSave) {
                TextAnnotation[] newSegment = new TextAnnotation[list.size()];
                document.saveTextAnnotations(spineIndex, list.toArray(newSegment), true);
            }
        }
    }

    /**
     * Load a page of the segment into the page view, or retry later if the
     * segment is not available yet.
     */
    void loadSegment(HtmlPageView targetPage, ChapterPages segment, int pageIndex) {
        if (segment != null) {
            PageBinder callback = new PageBinder(this);
            // Clears state left by any earlier load, since page views are reused: the cached link
            // and the loaded and link-valid flags are reset, and the web view stops loading before
            // the new segment and binder are set.
            targetPage.cachedPageLink = null;
            targetPage.pageLoaded = false;
            targetPage.pageLinkValid = false;
            targetPage.webView.stopLoading();
            targetPage.segment = segment;
            targetPage.loadTask = callback;
            targetPage.localPageIndex = pageIndex;

            // An unpaginated chapter always shows as one page at index 0, whatever index was asked
            // for.
            if (targetPage.segment.noPagination) {
                targetPage.localPageIndex = 0;
            }

            String bgColor, fgColor, linkColor;

            bgColor = targetPage.toRgbString(targetPage.colorScheme.backgroundColor);
            fgColor = targetPage.toRgbString(targetPage.colorScheme.textColor);
            linkColor = targetPage.toRgbString(targetPage.colorScheme.linkColor);

            // The colours come from the page's own scheme, not the factory's, and are inlined as
            // CSS together with the page script tag. The nb_invisible rule makes text in that
            // class transparent.
            String cssStyle = HtmlPageView.scriptTag
                    + "<style type=\"text/css\">\n.nb_invisible, .nb_invisible a {color:transparent !important;}\n"
                    + " body {background-color:" + bgColor + "; color:" + fgColor + ";}"
                    + " th, td, span {border-color:" + fgColor + " !important;}"
                    + " span.chapterHeader, span.chapterHeader span {background-color:" + bgColor
                            + " !important;}"
                    + " a {color:" + linkColor + ";}\n" + "</style>";
            String startup;
            String jsStyle;
            float density = targetPage.getResources().getDisplayMetrics().density;
            // Viewport size in CSS pixels
            ReaderSettings settings = 
                    targetPage.segment.settings;
            // Converts device pixels to CSS pixels. With a 1080-pixel viewport at density 3.0 this
            // gives 360, so local page 2 is reached with margin-left:-720px, shifting the columns
            // left by two page widths.
            int viewPortWidth = Math.round(settings.viewportWidth / density);
            int viewPortHeight = Math.round(settings.viewportHeight / density);

            if (!targetPage.segment.noPagination) {
                jsStyle = "margin-left:" + String.valueOf(-viewPortWidth * targetPage.localPageIndex) + "px;";
                startup = "InitForDisplay()";
            } else {
                targetPage.localPageIndex = 0;
                String backgroundColor = HtmlPageView.toRgbString(targetPage.backgroundColor);
                // ShowFullScreen receives the CSS viewport size and the page's background colour as
                // rgb(), wrapped in single quotes.
                startup = "InitForDisplay()"
                        + "; ShowFullScreen(" + viewPortWidth + ", " + viewPortHeight+ ", '" + backgroundColor + "')";
                jsStyle = null;
            }
            
            // The body onload handler runs the startup script once the HTML is loaded; the task
            // itself runs through Ralralio.executeTask.
            LoadDataTask loader = new LoadDataTask(targetPage, cssStyle, jsStyle, "onload=\"" + startup + "\"");

            Ralralio.executeTask(loader, new Void[0]);
        } else {
            Log.d("Ralralio", "Cound not find segment, delay page loading");
            // PageLoadRetry looks the page up again after 500 ms and calls back into this method,
            // so retries repeat every 500 ms until the chapter can be found.
            Ralralio.postOnMainDelayed(new PageLoadRetry(this, targetPage), 500L);
        }
    }

    @Override
    public void setSearchHighlighter(PageSearchProvider searchProvider) {
        this.searchHighlighter = searchProvider;
    }

    @Override
    public boolean onSettingChanged(String setting, PageView[] activePages) {
        boolean requestRestart = false;
        // Colour and justification are applied in place to the active pages and return false. The
        // layout settings listed below reload the resource cache and reset pagination, then return
        // true. Any other key does nothing and returns false.
        if (setting.equals("ColorScheme.epub.viewer")) {
            colorScheme = ColorScheme.getSelected();
            for (PageView selectedView : activePages) {
                HtmlPageView targetPage = (HtmlPageView) selectedView;
                targetPage.setColorScheme(colorScheme);
            }
        } else if (setting.equals("TextJustify.epub.viewer")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance());
            textJustified = prefs.getBoolean("TextJustify.epub.viewer", true);
            for (PageView selectedView : activePages) {
                HtmlPageView targetPage = (HtmlPageView) selectedView;
                targetPage.setTextJustified(textJustified);
            }
        } else if (setting.equals("FontSize.epub.viewer") || 
                setting.equals("FontFace.epub.viewer") ||
                setting.equals("AutoHyphenate.epub.viewer") || 
                setting.equals("AvoidSingle.epub.viewer") ||
                setting.equals("KeepWithNext.epub.viewer") ||
                setting.equals("PageMargin.epub.viewer") ||
                setting.equals("LineSpacing.epub.viewer")) {
            document.resourceCache.loadFromPreferences();
            document.resetPagination();
            requestRestart = true;
        }
        
        return requestRestart;
    }

    @Override
    public void reloadPage(PageView pageView) {
        HtmlPageView targetPage = (HtmlPageView) pageView;
        // Annotation edits on the page are merged into the document before its content is rendered
        // again; a save happens only if something changed.
        updateAnnotations(pageView, false);
        targetPage.refreshContent();
    }

    @Override
    public void onDetach() {
        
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
        return 6;
    }

    @Override
    public void stopPagination() {
        // Stopping keeps the paginator and its listener so restartPagination can resume with them.
        if (paginator != null) {
            paginator.stop();
        }
    }

    @Override
    public void restartPagination() {
        // Does nothing if the paginator is null, which includes after PaginationCallback has
        // handled a change and cleared it.
        if (paginator != null && document != null) {
            paginator.paginate(document.spineItems, paginationListener);
        }        
    }
}
