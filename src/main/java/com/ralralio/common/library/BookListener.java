package com.ralralio.common.library;

/**
 * Receives the result of LoadBookTask on the main thread.
 */
public interface BookListener {

	/**
	 * Called with the loaded book, or null if there is no such resource.
	 * 
	 * @param book the book, or null
	 */
	void onBookLoaded(BookItem book);

}
