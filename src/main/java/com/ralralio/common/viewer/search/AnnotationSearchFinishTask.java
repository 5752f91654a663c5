/*
 * Runnable that the annotation search thread posts to its handler to tell its listener the search
 * has finished.
 */
package com.ralralio.common.viewer.search;

final class AnnotationSearchFinishTask implements Runnable {
	final AnnotationSearchThread2 owner;

	AnnotationSearchFinishTask(AnnotationSearchThread2 owner) {
        this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.listener.onSearchFinished();
	}
}
