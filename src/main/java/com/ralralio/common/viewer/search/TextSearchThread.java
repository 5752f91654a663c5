/*
 * Runs the native text search page by page on a background thread and posts each page's matches,
 * as highlight groups, to a Handler. run builds each page from resumePage onward and turns the
 * native output into IBKTextSearchResult objects with result type 1. It posts one batch for each
 * page it builds, with progress (pageIndex + 1) / pageCount. Start is reported only when the scan
 * begins at page 0, and finish only when the thread was not interrupted.
 */
package com.ralralio.common.viewer.search;

import android.graphics.RectF;
import android.os.Handler;

import com.ralralio.common.document.ibk.IBKDocument;
import com.ralralio.pdfengine.HighlightGroup;
import com.ralralio.pdfengine.PDFPage;

final class TextSearchThread extends Thread {
	Handler handler;
	SearchListener2 listener;
	IBKDocument document;
	String query;
	/**
	 * Passed unchanged to the native search, which reads the bits itself.
	 */
	int flags;
	int resumePage;
	
	public TextSearchThread(Handler handler, SearchListener2 listener, IBKDocument document, String query, int flags) {
		this.handler = handler;
		this.listener = listener;
		this.document = document;
		this.query = query;
		this.flags = flags;
		this.resumePage = 0;
	}
	
	@Override
	public final void run() {
		int pageCount = this.document.getPageCount();
		
		// params ready, call back search started
		if (this.resumePage == 0 && this.listener != null)
			this.handler.post(new TextSearchStartTask(this));
		
		// search pages from the resume page to the end
		for (int pageIndex = this.resumePage; pageIndex < pageCount; pageIndex++) {
			if (super.isInterrupted())
				return;
			
			PDFPage page = this.document.buildPage(pageIndex);
			// A page that fails to build is skipped, and no progress is posted for it.
			if (page != null) {
				// the native search fills in the matched strings, the rect count per match and the rect coordinates
				Object[] output = new Object[3];
				int matchCount = PDFPage.searchText(page.nativePtr, this.query, this.flags, output);
				HighlightGroup[] groups = new HighlightGroup[matchCount];
				if (matchCount > 0) {
					String[] texts = (String[]) output[0];
					int[] rectCounts = (int[]) output[1];
					float[] coords = (float[]) output[2];
					// coordIndex runs across all matches because the native coordinates form one
					// flat array with four floats per rect; e.g. a first match with two rects uses
					// entries 0 to 7, and the second match starts at 8.
					int coordIndex = 0;
					for (int i = 0; i < matchCount; i++) {
						HighlightGroup group = new HighlightGroup();
						groups[i] = group;
						group.name = texts[i];

						group.rects = new RectF[rectCounts[i]];
						// The four floats are read as left, a vertical value, right and another
						// vertical value, and each vertical value is subtracted from 1; e.g. 0.1,
						// 0.2, 0.4, 0.3 becomes RectF(0.1, 0.7, 0.4, 0.8).
						for (int rectIndex = 0; rectIndex < rectCounts[i]; rectIndex++) {
							// flip the vertical axis of the normalized coordinates
							group.rects[rectIndex] = new RectF(coords[coordIndex + 0], 1.0f - coords[coordIndex + 3], coords[coordIndex + 2], 1.0f - coords[coordIndex + 1]);
							coordIndex += 4;
						}
					}
				}
				if (super.isInterrupted())
					return;
				
				// A page with no matches still posts an empty batch, which advances the listener's
				// progress.
				IBKTextSearchResult[] pageResults = new IBKTextSearchResult[groups.length];
				for (int i = 0; i < groups.length; i++) {
					IBKTextSearchResult result = new IBKTextSearchResult(pageIndex, groups[i]);
					result.resultType = 1;
					pageResults[i] = result;
				}
				
				if (this.listener != null) {
					float progress = (float)(pageIndex + 1) / pageCount;
					SearchResultsTask task = new SearchResultsTask(this.listener, progress, pageResults);
					this.handler.post(task);
				}
			}
		}
		
		// call back search finished
		if (this.listener != null && !super.isInterrupted()) {
			this.handler.post(new TextSearchFinishTask(this));
		}
	}
}
