package com.ralralio.common.store;

import java.util.Comparator;
import java.util.Map;

/**
 * Sorts by title, ignoring case. Items without a title sort after titled ones and keep their
 * relative order among themselves.
 */
final class TitleComparator implements Comparator<Map> {

    final StoreFragment2 fragment;

    TitleComparator(StoreFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public final int compare(Map lhs, Map rhs) {
        String title1 = (String)lhs.get("title");
        String title2 = (String)rhs.get("title");
        return (title1 == null ? (title2 == null ? 0 : 1) : title2 == null ? -1 : title1.compareToIgnoreCase(title2));
    }

}
