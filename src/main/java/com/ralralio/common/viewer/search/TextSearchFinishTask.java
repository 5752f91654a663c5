/*
 * Runnable that the text search thread posts to tell its listener the search ended.
 */
package com.ralralio.common.viewer.search;

final class TextSearchFinishTask implements Runnable {
	final TextSearchThread owner;

	TextSearchFinishTask(TextSearchThread owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.listener.onSearchFinished();
	}
}
