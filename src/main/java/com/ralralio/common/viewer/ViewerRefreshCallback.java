/*
 * Listener that ends the viewer's text annotation when an annotation edit reports it has finished.
 */
package com.ralralio.common.viewer;

import com.ralralio.common.viewer.annotations.EditFinishedListener;

final class ViewerRefreshCallback implements EditFinishedListener
{
	final BookViewer viewer;
	
	ViewerRefreshCallback(
		final BookViewer viewer)
	{
		this.viewer = viewer;
	}

	@Override
	public final void onEditFinished()
	{
		this.viewer.endTextAnnotation();
	}
}
