/*
 * Compares items by the "_oorder_" index that showResults stamps on each item just before sorting,
 * so the sorted array keeps the order in which it arrived. If either index is missing, the two
 * items compare as equal.
 */
package com.ralralio.common.store;

import java.util.Comparator;
import java.util.Map;

final class OrderComparator implements Comparator<Map> {

    final StoreFragment2 fragment;

    OrderComparator(StoreFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public final int compare(Map lhs, Map rhs) {
        Integer order1 = (Integer)lhs.get("_oorder_");
        Integer order2 = (Integer)rhs.get("_oorder_");
        return (order1 != null && order2 != null ? order1.compareTo(order2) : 0);
    }

}
