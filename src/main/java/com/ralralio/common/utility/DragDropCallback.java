package com.ralralio.common.utility;

/**
 * Told by DragSortListView where a dragged row was dropped; positions count adapter items, not
 * header views.
 */
public interface DragDropCallback {
	void drop(int from, int to);
}
