package com.ralralio.common.utility;

import java.util.List;

public final class ListUtils {

	/**
	 * Index of the segment holding value, where ends holds each segment's exclusive end in
	 * ascending order: the first index whose end is greater than value, or ends.size() past the
	 * last. Example: ends [3, 8, 10] give 1 for 5 and for 3, and 3 for 10.
	 */
	public static int findSegmentIndex(final List<Integer> ends, final int value) {
		int low = 0, high = ends.size();
		while (low < high) {
			final int mid = (low + high) >>> 1;
			if (ends.get(mid).intValue() > value)
				high = mid;
			else
				low = mid + 1;
		}
		return low;
	}
}
