/*
 * Runnable that the text search thread posts to tell its listener the search began.
 */
package com.ralralio.common.viewer.search;

final class TextSearchStartTask implements Runnable {
	final TextSearchThread owner;

	TextSearchStartTask(TextSearchThread owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.listener.onSearchStarted();
	}
}
