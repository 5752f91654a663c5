/*
 * Completes an HtmlPageView after LoadDataTask has loaded its HTML, reading the document through
 * the EpubPageFactory that created the binder. onPageReady sets the bookmark flag, applies
 * highlights and the selection index, runs any search highlighting, and attaches balloons for the
 * chapter's annotations that fall on the shown page. These steps work from the page's segment and
 * local page index, which loadSegment sets before loading begins.
 */
package com.ralralio.common.viewer.pageview.web;

import android.util.Log;

import com.ralralio.common.document.TextAnnotation;
import com.ralralio.common.document.TitledLink;
import com.ralralio.common.document.epub.ChapterPages;
import com.ralralio.common.document.epub.EPUBLink;
import com.ralralio.common.document.epub.EpubDocument;
import com.ralralio.common.document.epub.LinkParts;
import com.ralralio.common.viewer.annotations.TextAnnotView;
import com.ralralio.common.viewer.search.SearchResult;

import java.util.ArrayList;

/**
 * Completes a page view once its HTML content has been loaded
 */
final class PageBinder implements PageLoadListener {
    EpubPageFactory owner;
    
    PageBinder(EpubPageFactory source) {
        owner = source;
    }
    
    @Override
    public void onPageReady(HtmlPageView view) {
        //////////////////////////////////////////////////////////
        // Fetch bookmark status
        //////////////////////////////////////////////////////////
        
        EpubPageFactory target = owner;
        EpubDocument document = target.document;
        int spineIndex = document.indexOfSpineItem(view.getSegment());
        // Bookmarks are loaded lazily; getBookmarks is expected to fill document.bookmarks.
        if (document.bookmarks == null) {
            document.getBookmarks();
        }
        
        ArrayList<TitledLink> segmentMarks = (ArrayList<TitledLink>) document.bookmarks.get(spineIndex);
        if (segmentMarks == null) {
            segmentMarks = new ArrayList<>();
        }
        
        boolean bookmarked = false;
        
        // Only EPUBLink bookmarks count. A bookmark marks this page when its href names this
        // chapter's file and its fragment lies on the page; the first match ends the search.
        for (TitledLink mark: segmentMarks) {
            if (mark.link instanceof EPUBLink) {
                LinkParts parts = ((EPUBLink) mark.link).getParts();
                if (parts.href.equals(view.getSegment().fileName)) {
                    if (view.isPageContaining(parts.fragment)) {
                        bookmarked = true;
                        break;
                    }
                }
            }
        }
        
        view.setBookmarked(bookmarked);

        /////////////////////////////////////////////////////
        // Highlights
        /////////////////////////////////////////////////////

        view.applyHighlights();
        
        int selectIndex = document.getPageCount();

        if (selectIndex >= 0) {
            view.setSelectionIndex(selectIndex);
        }

        //////////////////////////////////////
        // Search results
        //////////////////////////////////////
        if (target.searchHighlighter != null) {
            view.clearSearchHighlights();
            SearchResult[] results = target.searchHighlighter.searchPage(view);
            view.highlightSearchResults(results);
        }

        ///////////////////////////////////////
        // Display annotations located on this page
        //////////////////////////////////////
        
        view.removeAnnotViews();
        
        ChapterPages segment = view.getSegment();
        spineIndex = document.indexOfSpineItem(segment);
        TextAnnotation[] otherAnnots = document.getTextAnnotations(spineIndex);
        
        if (otherAnnots.length > 0) {
            boolean[] takenAnnot = new boolean[otherAnnots.length];
            int pageIndex = view.getLocalPageIndex();
            int takenCount = 0;
            // The first pass counts the annotations whose location maps to this local page, so the
            // balloon array can be sized exactly. For example, annotations on pages 0, 2 and 2,
            // shown on page 2, give two balloons.
            for (int i = 0; i < otherAnnots.length; ++i) {
                int targetIndex = segment.findPageIndex(otherAnnots[i].location);
                if (targetIndex == pageIndex) {
                    takenAnnot[i] = true;
                    ++takenCount;
                }
            }

            // If no annotation falls on this page, setTextBalloons is not called and the page
            // keeps no balloons.
            if (takenCount > 0) {
                TextAnnotView[] annotBalloons = new TextAnnotView[takenCount];
                int insIndex = 0;
                for (int i = 0; i < otherAnnots.length; ++i) {
                    if (takenAnnot[i]) {
                        annotBalloons[insIndex] = new TextAnnotView(view.getContext(), otherAnnots[i], view);
                        ++insIndex;
                    }
                }

                view.setTextBalloons(annotBalloons);
            }
        }
    }

    @Override
    public void onPageError(HtmlPageView view) {
        // A load failure is only logged; the page is left as it is.
        Log.d("Ralralio", "Error loading view id_" + String.valueOf(view.getId()) + " with segment " 
                + view.getSegment().fileName);
    }
}
