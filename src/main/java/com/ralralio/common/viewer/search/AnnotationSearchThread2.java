/*
 * Searches the text and the note of every text annotation, page by page, for a query on a
 * background thread, and posts callbacks to a Handler. run walks the pages from resumePage to the
 * end and calls findMatches for each non-empty text and note. It posts one batch of results for
 * each page that has annotations. The flag bits read in the constructor (case, whole word,
 * normalization) shape every match in findMatches. Interrupting the thread stops it between pages,
 * and it then posts no finish callback.
 */
package com.ralralio.common.viewer.search;

import android.os.Handler;

import com.ralralio.common.document.PageLocation;
import com.ralralio.common.document.TextAnnotation;
import com.ralralio.common.document.ibk.IBKDocument;
import com.ralralio.common.utility.TextUtility;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.UUID;

final class AnnotationSearchThread2 extends Thread {
	/**
	 * Each thread owns its own sentence iterator and resets it with setText before every match,
	 * because a BreakIterator keeps position state.
	 */
	BreakIterator sentenceIterator = BreakIterator.getSentenceInstance();
	Handler handler;
	SearchListener2 listener;
	IBKDocument document;
	boolean ignoreCase;
	String query;
	int queryLength;
	int flags;
	/**
	 * First page index that run scans; SearchManager sets it from a ratio before start, and any
	 * nonzero value suppresses the start callback.
	 */
	int resumePage;
	
	public AnnotationSearchThread2(Handler handler, SearchListener2 listener, IBKDocument document, String query, int flags) {
		this.handler = handler;
		this.listener = listener;
		this.document = document;
		this.flags = flags;
		this.resumePage = 0;
		// flag bit 1 makes the match case-sensitive
		ignoreCase = (flags & 1) == 0;
		// normalize the query unless flag bit 4 is set
		if ((flags & 4) == 0)
			query = TextUtility.normalize(query);
		this.query = query;
		// Cached so findMatches can step past a match and check the character just after it; when
		// normalization applies, this is the length of the normalized query.
		queryLength = this.query.length();
	}
	
	/**
	 * Appends a TextAnnotSearchResult for each occurrence of query in text, tagged with the page
	 * and the annotation's uuid. Matching runs on the normalized copy when bit 4 is clear, but the
	 * result snippet is cut from the original text at the same index.
	 */
	private void findMatches(String text, int pageIndex, UUID id, ArrayList<SearchResult> searchResults) {
		String cleanText = text;
		if ((flags & 4) == 0)
			cleanText = TextUtility.normalize(cleanText);
		
		// search for term in each string, adding a SearchResult if any matches
		int searchIndex = EpubSearchController.indexOf(cleanText, 0, query, ignoreCase);
		while(searchIndex >= 0) {
			// if whole word search, see if match is the whole word
			if (((flags & 2) != 0)
				&& ((((searchIndex != 0) && (!TextUtility.isWordBreak(cleanText.charAt(searchIndex - 1)))) || (((searchIndex + queryLength) != cleanText.length()) && (!TextUtility.isWordBreak(cleanText.charAt(searchIndex + queryLength))))))) {
				// With bit 2 set, when the first candidate is not bounded by word breaks, the
				// search keeps going from just past each candidate until one is bounded on both
				// sides or none is left; e.g. a match at 3 with queryLength 3 resumes the search
				// at 6.
				for (;;) {
					boolean validWord = true;
					if ((searchIndex != 0) && (!TextUtility.isWordBreak(cleanText.charAt(searchIndex - 1))))
						validWord = false;
					else if (((searchIndex + queryLength) != cleanText.length()) && (!TextUtility.isWordBreak(cleanText.charAt(searchIndex + queryLength))))
						validWord = false;
					
					if (validWord)
						break;
					
					int startIndex = searchIndex + queryLength; // startIndex >= 0
					searchIndex = EpubSearchController.indexOf(cleanText, startIndex, query, ignoreCase);

					if (searchIndex < 0)
						break;
				}
			}
			
			// searchIndex is negative here only when the whole-word loop ran out of candidates,
			// and that also ends the outer while.
			if (searchIndex >= 0) {
				TextAnnotSearchResult searchResult = new TextAnnotSearchResult();
				searchResult.resultType = 4;
				searchResult.uuid = id;
				searchResult.link = new PageLocation(pageIndex);
				// use the sentence around the match as the result text
				sentenceIterator.setText(text);
				// preceding returns BreakIterator.DONE (-1) when no boundary lies before the
				// index, so the start is clamped to 0 and the snippet begins at the start of the
				// text.
				searchResult.text = text.substring(Math.max(sentenceIterator.preceding(searchIndex), 0), sentenceIterator.following(searchIndex));
				searchResults.add(searchResult);
				
				// move search start to after this occurrence
				int startIndex = searchIndex + queryLength;
				// Searching from just past the match means a match starting inside the previous
				// one is never found; e.g. query "aa" in "aaa" yields only index 0.
				searchIndex = EpubSearchController.indexOf(cleanText, startIndex, query, ignoreCase);

			}
		}
	}
	
	@Override
	public final void run() {
		// Read once; both the loop bound and the progress denominator use this count.
		int pageCount = this.document.getPageCount();
		
		// params ready, call back search started
		if (this.resumePage == 0 && this.listener != null)
			this.handler.post(new AnnotationSearchStartTask(this));
		
		// search pages from the resume page to the end
		for (int pageIndex = this.resumePage; pageIndex < pageCount; pageIndex++) {
			// Checked before each page, so an interrupt from SearchManager stops the scan with no
			// further posts; isInterrupted does not clear the flag, so the final check still sees
			// it.
			if (super.isInterrupted())
				return;
			
			// get page info
			TextAnnotation[] annots = this.document.getTextAnnotations(pageIndex);
			if (annots.length > 0) {
				ArrayList<SearchResult> searchResults = new ArrayList<SearchResult>();
				
				for (TextAnnotation annot : annots) {
					String text = annot.text;
					// annot.text and annot.note are dereferenced directly, so every annotation the
					// document returns must have a non-null text and note.
					if (!text.isEmpty())
						findMatches(text, pageIndex, annot.uuid, searchResults);
					
					String note = annot.note;
					if (!note.isEmpty())
						findMatches(note, pageIndex, annot.uuid, searchResults);
				}
				
				if (super.isInterrupted())
					return;
				
				// A page with annotations posts a batch even when it found nothing, so the
				// listener still sees progress advance; a page without annotations posts nothing.
				// Progress is (pageIndex + 1) / pageCount, e.g. index 4 of 10 pages gives 0.5.
				if (this.listener != null) {
					float progress = (float)(pageIndex + 1) / pageCount;
					SearchResultsTask task = new SearchResultsTask(this.listener, progress, searchResults.toArray(new SearchResult[searchResults.size()]));
					this.handler.post(task);
				}
			}
		}
		
		// call back search finished
		if (this.listener != null && !super.isInterrupted()) {
			// Only a search that reached the last page without interruption reports finished.
			this.handler.post(new AnnotationSearchFinishTask(this));
		}
	}
}
