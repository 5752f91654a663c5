/*
 * Posted when an EPUB text search starts from chapter 0; running it calls onSearchStarted on the
 * owner's listener.
 */
package com.ralralio.common.viewer.search;

final class EpubStartNotifier implements Runnable {
    final EpubTextSearchThread owner;

    EpubStartNotifier(EpubTextSearchThread owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.listener.onSearchStarted();
    }
}
