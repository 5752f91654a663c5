/*
 * Posted when an annotation search starts from chapter 0; running it calls onSearchStarted on the
 * owner's listener.
 */
package com.ralralio.common.viewer.search;

final class AnnotationStartNotifier implements Runnable {
    final AnnotationSearchThread owner;

    AnnotationStartNotifier(AnnotationSearchThread owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.listener.onSearchStarted();
    }
}
