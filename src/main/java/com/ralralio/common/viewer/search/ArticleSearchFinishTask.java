/*
 * Runnable that the article search thread posts to its handler to tell its listener the search
 * ended.
 */
package com.ralralio.common.viewer.search;

final class ArticleSearchFinishTask implements Runnable {
	final ArticleSearchThread owner;

	ArticleSearchFinishTask(ArticleSearchThread owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.listener.onSearchFinished();
	}
}
