/*
 * Finds the pages whose article text matches a query across every PDF part of a document, and
 * reports them as one batch labelled by section. run posts a start callback and an empty batch at
 * progress 0.1, then runs the native article search part by part. It maps each part's local page
 * numbers to document pages, builds the results, and posts them at progress 1.0 followed by
 * finish. Interruption is checked only once, after all parts have been searched.
 */
package com.ralralio.common.viewer.search;

import android.os.Handler;

import com.ralralio.common.document.PageLocation;
import com.ralralio.common.document.ibk.IBKDocument;
import com.ralralio.common.document.ibk.PageRange;
import com.ralralio.pdfengine.PDFDocument;

import org.apache.commons.lang3.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

final class ArticleSearchThread extends Thread {
	Handler handler;
	SearchListener2 listener;
	IBKDocument document;
	String query;
	/**
	 * Page being viewed; results in the section that contains it are moved to the top of the list.
	 */
	int currentPage;
	
	public ArticleSearchThread(Handler handler, SearchListener2 listener, IBKDocument document, String query, int currentPage) {
		this.handler = handler;
		this.listener = listener;
		this.document = document;
		this.query = query;
		this.currentPage = currentPage;
	}
	
	@Override
	public final void run() {
		// params ready, call back search started
		if (listener != null) {
			handler.post(new ArticleSearchStartTask(this));
			
			// An empty batch at progress 0.1 lets the listener show activity before the native
			// searches run, since they post nothing until all of them finish.
			SearchResultsTask resultsTask = new SearchResultsTask(this.listener, 0.1f, new SearchResult[0]);
			handler.post(resultsTask);
		}
		
		// search each PDF part and convert its page numbers to document pages
		int[] articlePages = ArrayUtils.EMPTY_INT_ARRAY;
		for (int partIndex = 0; partIndex < this.document.documents.length; partIndex++) {
			PDFDocument pdfDocument = this.document.loadDocument(partIndex);
			// A part that fails to load is skipped and adds no pages.
			if (pdfDocument != null) {
				int[] partPages = PDFDocument.searchArticle(pdfDocument.nativeHandle, this.query);
				if (partPages != null && partPages.length > 0) {
					// Rewrites the native array in place, from part-local to document page
					// numbers, before appending it to the running total.
					for (int i = 0; i < partPages.length; i++)
						partPages[i] = this.document.toGlobalPage(partIndex, partPages[i]);

					articlePages = ArrayUtils.addAll(articlePages, partPages);
				}
			}
		}
		
		// if interrupted or no listener, bail out
		if (this.listener == null || super.isInterrupted())
			return;
		
		// if found results, build result objects
		PageRange[] sections = this.document.sections;
		List<SearchResult> searchResults = new ArrayList<SearchResult>();
		for (int i = 0; i < articlePages.length; i++) {
			int pageIndex = articlePages[i];
			if (sections.length > 0) {
				// Only the first section containing the page yields a result; when sections exist,
				// a page outside all of them yields none.
				for (PageRange section : sections) {
					if (pageIndex >= section.startPage && pageIndex <= section.endPage) {
						// Each insertion at 0 pushes earlier current-section hits down, so those
						// hits come out reversed: with sections 0-9 and 10-19, currentPage 12 and
						// pages 3, 15, 17, the order is 17, 15, 3.
						SearchResult searchResult = new SearchResult();
						searchResult.resultType = 2;
						searchResult.text = section.label;
						searchResult.link = new PageLocation(pageIndex);
						
						// if the article containing the current page, insert at top
						if (this.currentPage >= section.startPage && this.currentPage <= section.endPage)
							searchResults.add(0, searchResult);
						else
							searchResults.add(searchResult);
						
						break;
					}
				}
			}
			else {
				// Without sections, every matched page becomes a result with empty text, in search
				// order.
				SearchResult searchResult = new SearchResult();
				searchResult.resultType = 2;
				searchResult.text = "";
				searchResult.link = new PageLocation(pageIndex);
				searchResults.add(searchResult);
			}
		}
		
		// Progress is 1.0 because all pages arrive in this single batch.
		SearchResultsTask resultsTask = new SearchResultsTask(this.listener, 1.0f, searchResults.toArray(new SearchResult[searchResults.size()]));
		handler.post(resultsTask);
		
		// call back search finished
		handler.post(new ArticleSearchFinishTask(this));
	}
}
