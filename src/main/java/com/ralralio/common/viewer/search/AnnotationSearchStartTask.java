/*
 * Runnable that the annotation search thread posts to its handler to tell its listener the search
 * has begun.
 */
package com.ralralio.common.viewer.search;

final class AnnotationSearchStartTask implements Runnable {
	final AnnotationSearchThread2 owner;

	AnnotationSearchStartTask(AnnotationSearchThread2 owner) {
        this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.listener.onSearchStarted();
	}
}
