package com.ralralio.common.store;

import java.util.Comparator;
import java.util.Map;

/**
 * Sorts by author, ignoring case. A missing author on either side counts as equal, so those items
 * keep their relative order.
 */
final class AuthorComparator implements Comparator<Map> {

    final StoreFragment2 fragment;

    AuthorComparator(StoreFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public final int compare(Map lhs, Map rhs) {
        String author1 = (String)lhs.get("author");
        String author2 = (String)rhs.get("author");
        return (author1 != null && author2 != null ? author1.compareToIgnoreCase(author2) : 0);
    }

}
