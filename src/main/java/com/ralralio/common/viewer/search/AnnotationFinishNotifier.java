/*
 * Posted when an annotation search completes without interruption; running it calls
 * onSearchFinished on the owner thread's listener.
 */
package com.ralralio.common.viewer.search;

final class AnnotationFinishNotifier implements Runnable {
    final AnnotationSearchThread owner;

    AnnotationFinishNotifier(AnnotationSearchThread owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.listener.onSearchFinished();
    }
}
