/*
 * Posted when an EPUB text search completes without interruption; running it calls
 * onSearchFinished on the owner's listener.
 */
package com.ralralio.common.viewer.search;

final class EpubFinishNotifier implements Runnable {
    final EpubTextSearchThread owner;

    EpubFinishNotifier(EpubTextSearchThread owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.listener.onSearchFinished();
    }
}
