package com.ralralio.common.library;

import com.ralralio.common.utility.DragDropCallback;

/**
 * Hands the drag's from and to positions to DataProvider unchanged.
 */
final class DragDropListener implements DragDropCallback {
	final LibraryFragment fragment;

	DragDropListener(final LibraryFragment aFragment) {
		fragment = aFragment;
	}

	@Override
	public final void drop(final int from, final int to) {
		DataProvider.executeIntPairTask(from, to);
	}
}
