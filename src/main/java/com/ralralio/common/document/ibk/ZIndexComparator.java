/*
 * Sorts IBKHotspot objects by descending zIndex, so the highest layer comes first; equal values
 * compare as 0.
 */
package com.ralralio.common.document.ibk;

import java.util.Comparator;

final class ZIndexComparator implements Comparator {
    @Override
    public final int compare(Object left, Object right) {
        IBKHotspot link1 = (IBKHotspot) left;
        IBKHotspot link2 = (IBKHotspot) right;
        return link1.zIndex == link2.zIndex ? 0 : link1.zIndex < link2.zIndex ? 1 : -1;
    }
}
