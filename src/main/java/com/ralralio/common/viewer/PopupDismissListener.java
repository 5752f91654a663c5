/*
 * Calls the viewer's scheduleHide whenever the popup window it is attached to is dismissed.
 */
package com.ralralio.common.viewer;

import android.widget.PopupWindow;

final class PopupDismissListener implements PopupWindow.OnDismissListener
{
	final BookViewer viewer;
	
	PopupDismissListener(
		final BookViewer viewer)
	{
		this.viewer = viewer;
	}
	
	@Override
	public final void onDismiss()
	{
		this.viewer.scheduleHide();
	}
}
