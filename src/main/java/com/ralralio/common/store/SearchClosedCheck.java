package com.ralralio.common.store;

/** Identifies whether the search view is closed. */
final class SearchClosedCheck implements ReadyCheck {
	final StoreFragment fragment;
	
	SearchClosedCheck(StoreFragment fragment) { this.fragment = fragment; }
	
	/**
	 * The pager delegate counts as ready only while no search view is open.
	 */
	@Override public final boolean isReady() { return fragment.searchView == null; }
}
