package com.ralralio.common.store;

import java.util.Comparator;
import java.util.Map;

/**
 * Sorts by title, ignoring case. A missing title on either side counts as equal, so those items
 * keep their relative order.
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
        return (title1 != null && title2 != null ? title1.compareToIgnoreCase(title2) : 0);
    }

}
