/*
 * Notified when a run of pages changes, or when the pages change as a whole.
 */
package com.ralralio.common.document;

public interface PageListener {
	void onRangeChanged(int first, int count);
	void onChanged();
}
