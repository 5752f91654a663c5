package com.ralralio.common.store;

import java.util.Comparator;
import java.util.Map;

/**
 * Sorts by author, ignoring case. A missing author counts as an empty one, so those items sort
 * first and keep their relative order.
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
        return (author1 != null ? author1 : "").compareToIgnoreCase(author2 != null ? author2 : "");
    }

}
