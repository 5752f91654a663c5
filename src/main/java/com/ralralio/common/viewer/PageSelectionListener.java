/*
 * Updates the viewer's page indicator to the gallery position as items are selected; clearing the
 * selection leaves the indicator unchanged.
 */
package com.ralralio.common.viewer;

import android.view.View;
import android.widget.AdapterView;

final class PageSelectionListener implements
		AdapterView.OnItemSelectedListener {
	final BookViewer viewer;
	
	PageSelectionListener(final BookViewer viewer) {
		this.viewer = viewer;
	}

	@Override public final void onItemSelected(final AdapterView collection,
			final View view, final int position, final long id) {
		this.viewer.updatePageIndicator(position);
	}

	@Override public final void onNothingSelected(final AdapterView collection) {
	}
}
