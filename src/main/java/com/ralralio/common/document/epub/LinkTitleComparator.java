/*
 * Sorts bookmarks by title with untitled ones first, then breaks title ties by the page the
 * document finds for each link.
 */
package com.ralralio.common.document.epub;

import com.ralralio.common.document.TitledLink;

import java.util.Comparator;

/**
 * Orders bookmarks by title, untitled ones first; equal titles by their page in the document.
 */
final class LinkTitleComparator implements Comparator {
    final EpubDocument document;

    LinkTitleComparator(EpubDocument document) {
        this.document = document;
    }

    @Override
    public final int compare(Object left, Object right) {
        TitledLink link1 = (TitledLink) left;
        TitledLink link2 = (TitledLink) right;
        int result;
        // Two null titles compare equal, and one null title sorts before any titled link.
        if (link1.title == null || link2.title == null)
            result = link1.title == link2.title ? 0 : (link1.title == null ? -1 : 1);
        else
            result = link1.title.compareTo(link2.title);
        if (result == 0) {
            // Pages are looked up only on a tie: equal titles on pages 3 and 7 give -1.
            int page1 = document.indexOfLink(link1.link);
            int page2 = document.indexOfLink(link2.link);
            result = page1 < page2 ? -1 : (page1 == page2 ? 0 : 1);
        }
        return result;
    }
}
