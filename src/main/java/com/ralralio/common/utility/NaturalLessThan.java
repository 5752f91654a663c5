/*
 * Tests item < key by the item's natural ordering; item must be Comparable, or the cast throws.
 */
package com.ralralio.common.utility;

public final class NaturalLessThan implements BinaryPredicate {

	@Override
	public final boolean test(final Object item, final Object key) {
		@SuppressWarnings("unchecked")
		final
		Comparable<Object> c = (Comparable<Object>)item;
		return c.compareTo(key) < 0;
	}

}
