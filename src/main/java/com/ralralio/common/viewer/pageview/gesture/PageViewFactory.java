/*
 * Builds PageContainer views for an IBK document, either as a single aligned page or as a spread
 * of page _index and _index + 1. Each view gets its drawings, search highlights and text
 * annotations. resizePages must run before views are created, because it sets the layout size and
 * the inputs to the landscape scale factor. The factory also stores the page mode in the
 * document's preferences, pushes viewer setting changes to live containers, and writes edited text
 * annotations back to the document.
 */
package com.ralralio.common.viewer.pageview.gesture;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.ralralio.common.Ralralio;
import com.ralralio.common.document.Document;
import com.ralralio.common.document.PageListener;
import com.ralralio.common.document.TextAnnotation;
import com.ralralio.common.document.ibk.IBKDocument;
import com.ralralio.common.document.ibk.PageWithHotspots;
import com.ralralio.common.utility.BitmapUtils;
import com.ralralio.common.utility.SystemUi;
import com.ralralio.common.viewer.annotations.TextAnnotView;
import com.ralralio.common.viewer.pageview.PageFactory;
import com.ralralio.common.viewer.pageview.PageView;
import com.ralralio.common.viewer.search.PageSearchProvider;
import com.ralralio.pdfengine.PDFSurfaceView;

import java.util.ArrayList;
import java.util.Iterator;

public final class PageViewFactory implements PageFactory {
    IBKDocument document;
    /**
     * Layout size for every created view, set by resizePages and also used by computeScaleFactor.
     */
    int viewWidth;
    int viewHeight;
    /**
     * Zero from KitKat on; older releases use the measured status bar height.
     */
    int statusBarHeight;
    int screenWidth;
    int screenHeight;
    int toolbarHeight;
    /**
     * Stays 0 until resizePages runs, so before that computeScaleFactor returns 1.
     */
    int orientation = 0;
    /**
     * When set, each newly created view is searched and highlighted as it is built.
     */
    PageSearchProvider searchHighlighter;

    public PageViewFactory(IBKDocument _doc) {
        this.document = _doc;
    }

    @Override
    public final int getPageMode(boolean _3d) {
        // Without a stored value, mode 2 is used, or mode 4 when _3d is true and the book has more
        // than one page.
        byte defaultPgMode = 2;
        if(_3d && this.document.getPageCount() > 1) {
            defaultPgMode = 4;
        }

        return this.document.globalPrefs.getInt("LandPageMode.book", defaultPgMode);
    }

    @Override
    public final void setPageMode(int _mode) {
        // commit writes synchronously, so the new mode is stored before this returns.
        this.document.globalPrefs.edit().putInt("LandPageMode.book", _mode).commit();
    }

    /**
     * Two pages side by side only when the book has more than one page, as in getPageMode.
     */
    @Override
    public final int getSupportedModes() {
        return this.document.getPageCount() > 1 ? 7 : 3;
    }

    @Override
    public final Document getDocument() {
        return this.document;
    }

    @Override
    public final PageView createPageView(Context _ctx, int _index) {
        // Returns null only when neither page exists; near the end of the book the second page can
        // be null.
        PageContainer v = null;
        PageWithHotspots p0 = this.document.buildPage(_index);
        PageWithHotspots p1 = this.document.buildPage(_index + 1);
        if(p0 != null || p1 != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance());
            boolean linkPrioritized = prefs.getBoolean("PrioritizeLink.viewer", false);
            // The scale factor uses the second page's size when it exists, otherwise the first
            // page's.
            float pageScale = this.computeScaleFactor(p1 != null?p1.getPageRect():p0.getPageRect());
            v = new PageContainer(_ctx, document.directory, p0, p1, pageScale, document.maxZoomLevel, linkPrioritized);
            // The boolean selects the slot: true for the first page's drawing, false for the
            // second's.
            v.setGraphicAnnots(true, this.document.getDrawing(_index));
            v.setGraphicAnnots(false, this.document.getDrawing(_index + 1));
            v.setLayoutParams(new ViewGroup.LayoutParams(this.viewWidth, this.viewHeight));
            if(this.searchHighlighter != null) {
                v.clearSearchHighlights();
                // The view's earlier results are cleared, then each non-null neighbour page is
                // searched and its hits are added.
                PageView[] neighbours = v.getNeighbourPages();
                int neighbourCount = neighbours.length;

                for(int nindex = 0; nindex < neighbourCount; ++nindex) {
                    PageView neighbour;
                    if((neighbour = neighbours[nindex]) != null) {
                        v.highlightSearchResults(this.searchHighlighter.searchPage(neighbour));
                    }
                }
            }

            TextAnnotView[] firstViews;
            TextAnnotation[] annotations;
            int bindex;
            // A missing page gets a null annotation array instead of an empty one.
            if(p0 != null) {
                annotations = this.document.getTextAnnotations(_index);
                firstViews = new TextAnnotView[annotations.length];

                for(bindex = 0; bindex < annotations.length; ++bindex) {
                    firstViews[bindex] = new TextAnnotView(_ctx, annotations[bindex], v);
                }
            } else {
                firstViews = null;
            }

            TextAnnotView[] secondViews = null;
            if(p1 != null) {
                annotations = this.document.getTextAnnotations(_index + 1);
                secondViews = new TextAnnotView[annotations.length];

                for(bindex = 0; bindex < annotations.length; ++bindex) {
                    secondViews[bindex] = new TextAnnotView(_ctx, annotations[bindex], v);
                }
            }

            v.setAnnotations(firstViews, secondViews);
        }

        return v;
    }

    @Override
    public final PageView createAlignedPageView(Context _ctx, int _index, PageView.Alignment _align, boolean _fill) {
        PageContainer v = null;
        PageWithHotspots page;
        if((page = this.document.buildPage(_index)) != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance());
            boolean linkPrioritized = prefs.getBoolean("PrioritizeLink.viewer", false);
            // The page fills the width when the caller asks for it or when the document is set to
            // open at width.
            boolean fillWidth = _fill || this.document.openAtWidth;
            float pageScale = this.computeScaleFactor(page.getPageRect());
            v = new PageContainer(_ctx, document.directory, page, fillWidth, pageScale, document.maxZoomLevel, linkPrioritized);
            v.setGraphicAnnot(this.document.getDrawing(_index));
            v.setLayoutParams(new ViewGroup.LayoutParams(this.viewWidth, this.viewHeight));
            if(this.searchHighlighter != null) {
                v.clearSearchHighlights();
                v.highlightSearchResults(this.searchHighlighter.searchPage(v));
            }

            TextAnnotation[] annotations = this.document.getTextAnnotations(_index);
            // Annotations are attached only when the page has some, and the second-page slot is
            // always null.
            if(annotations.length > 0) {
                TextAnnotView[] views = new TextAnnotView[annotations.length];

                for(int aindex = 0; aindex < annotations.length; ++aindex) {
                    views[aindex] = new TextAnnotView(_ctx, annotations[aindex], v);
                }

                v.setAnnotations(views, null);
            }
        }

        return v;
    }

    @Override
    public final void startPagination(PageListener _pl) {
    }

    @Override
    public final void stopPagination() {
    }

    @Override
    public final void restartPagination() {
    }

    @Override
    public final void saveGraphicAnnot(int _index, byte[] _pathData) {
        // The drawing is stored with a null Long for the last argument.
        this.document.setDrawing(_index, _pathData, (Long)null);
    }

    @Override
    public final void resizePages(Activity _act, int _width, int _height) {
        this.viewWidth = _width;
        this.viewHeight = _height;
        this.orientation = _act.getResources().getConfiguration().orientation;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.statusBarHeight = 0;
        } else {
            this.statusBarHeight = SystemUi.getStatusBarHeight(_act.getResources());
        }

        Point screenSize = new Point();
        SystemUi.getFullScreenSize(_act, screenSize);
        this.screenWidth = screenSize.x;
        this.screenHeight = screenSize.y;
        // The navigation bar height is always measured for portrait, whatever the current
        // orientation.
        this.toolbarHeight = SystemUi.getNavigationBarHeight(_act, Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    public final void reloadPage(PageView _v) {
        // Annotations are saved without forcing, so only edited ones are written before the
        // content is refreshed.
        this.updateAnnotations(_v, false);
        _v.refreshContent();
    }

    @Override
    public final void onPageRecycled(PageView _v) {
        // A recycled view is given the stored drawing of whatever page it now shows.
        _v.setGraphicAnnot(this.document.getDrawing(_v.getIndexInBook()));
    }

    @Override
    public final boolean supportsContinuousScroll() {
        return true;
    }

    @Override
    public final int getPageCacheSize() {
        // Seven views are cached when the book has more than one page, three for a one-page book.
        return this.document.getPageCount() > 1?7:3;
    }

    @Override
    public final void setSearchHighlighter(PageSearchProvider _ps) {
        this.searchHighlighter = _ps;
    }

    /**
     * Only in landscape does the page get a factor other than 1. The factor
     * compares its fit in the current view with its fit in the full screen with sides swapped and
     * minus the status and navigation bars.
     */
    private float computeScaleFactor(RectF _pageRect) {
        float pg = 1.0F;
        if(this.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The page is fitted into the full screen with width and height swapped, minus the
            // status and navigation bars. It is also fitted into the current view, and the factor
            // is the ratio of the first entries of the two fits.
            float[] pages = BitmapUtils.computeFitSizeFloats(_pageRect.width(), _pageRect.height(), (float)this.screenHeight, (float)(this.screenWidth - this.statusBarHeight - this.toolbarHeight));
            float[] window = BitmapUtils.computeFitSizeFloats(_pageRect.width(), _pageRect.height(), (float)this.viewWidth, (float)this.viewHeight);
            pg = window[0] / pages[0];
        }

        return pg;
    }

    @Override
    public final void onDetach() {
        this.document.removeKeysWithPrefix("gra");
    }

    @Override
    public final void saveAnnotations() {
        this.document.removeKeysWithPrefix("txa");
    }

    /**
     * Writes one page's text annotations back to the document, but only when needed.
     */
    private void attachTextAnnots(int _pageIndex, TextAnnotView[] _views, boolean _force) {
        if(_views != null && _views.length > 0) {
            TextAnnotation[] annots = new TextAnnotation[_views.length];
            int modified = 0;

            for(int index = 0; index < _views.length; ++index) {
                annots[index] = _views[index].getTextAnnot();
                // consumeModified comes first in the condition, so every view's modified flag is
                // consumed even after an earlier view has already set modified.
                if(_views[index].consumeModified() || modified != 0) {
                    modified = 1;
                }
            }

            // The document is rewritten only when some view changed or the caller forces it.
            if(modified != 0 || _force) {
                this.document.setTextAnnotations(_pageIndex, annots, true);
            }
        } else if(_force || this.document.getTextAnnotations(_pageIndex).length > 0) {
            this.document.setTextAnnotations(_pageIndex, (TextAnnotation[])null, true);
        }

    }

    @Override
    public final void updateAnnotations(PageView _v, boolean _force) {
        PageWithHotspots[] pages;
        // One side of a spread saves the annotation array of its own side. Any other view must be
        // a PageContainer, or the casts below fail.
        if(_v instanceof SpreadSidePageView) {
            SpreadSidePageView side = (SpreadSidePageView)_v;
            this.attachTextAnnots(side.getIndexInBook(), side.isFirstPage?side.spread.firstAnnots:side.spread.secondAnnots, _force);
        } else {
            boolean multiPage = ((PageContainer)_v).pages.length > 1;
            if(!multiPage) {
                this.attachTextAnnots(_v.getIndexInBook(), ((PageContainer)_v).firstAnnots, _force);
            } else {
                // For a spread, each non-null page saves its annotations under its own book index.
                pages = ((PageContainer)_v).getPages();
                if(pages.length > 0 && pages[0] != null) {
                    this.attachTextAnnots(pages[0].index, ((PageContainer)_v).firstAnnots, _force);
                }

                if(pages.length > 1 && pages[1] != null) {
                    this.attachTextAnnots(pages[1].index, ((PageContainer)_v).secondAnnots, _force);
                }
            }
        }

    }

    @Override
    public final boolean onSettingChanged(String _key, PageView[] _container) {
        boolean consumed = false;
        PageContainer container;
        // Collects the PageContainers among the views, either the views themselves or the
        // container a view wraps, and sends the new hotspot display mode to each one's engine. A
        // missing preference gives mode 0 here.
        if(_key.equals("HotspotDisplay.viewer")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance());
            int display = prefs.getInt("HotspotDisplay.viewer", 0);
            ArrayList containers = new ArrayList();
            PageView[] views = _container;
            int count = _container.length;

            int index;
            ViewGroup inner;
            for(index = 0; index < count; ++index) {
                PageView pageView = views[index];
                if(pageView instanceof PageContainer && !containers.contains(pageView)) {
                    containers.add((PageContainer)pageView);
                } else {
                    inner = pageView.getView();
                    if(inner instanceof PageContainer && !containers.contains(pageView)) {
                        containers.add((PageContainer)inner);
                    }
                }
            }

            Iterator iterator = containers.iterator();

            while(iterator.hasNext()) {
                container = (PageContainer)iterator.next();
                PDFSurfaceView.setHotspotDisplay(container.surface.contextHandle, display);
            }
        } else if(_key.equals("PrioritizeLink.viewer")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance());
            boolean prioritized = prefs.getBoolean("PrioritizeLink.viewer", false);
            ArrayList containers = new ArrayList();
            PageView[] views = _container;
            int count = _container.length;

            int index;
            ViewGroup inner;
            for(index = 0; index < count; ++index) {
                PageView pageView = views[index];
                if(pageView instanceof PageContainer) {
                    containers.add((PageContainer)pageView);
                } else {
                    inner = pageView.getView();
                    if(inner instanceof PageContainer && !containers.contains(pageView)) {
                        containers.add((PageContainer)inner);
                    }
                }
            }

            Iterator iterator = containers.iterator();

            while(iterator.hasNext()) {
                container = (PageContainer)iterator.next();
                container.setLinkPrioritized(prioritized);
            }
        }

        // consumed is never set to true, so both branches return false.
        return consumed;
    }
}
