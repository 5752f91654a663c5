/*
 * Runnable that jumps the viewer to one page; it first clears the viewer's pending link task, and
 * does nothing more without page navigation.
 */
package com.ralralio.common.viewer;

final class PageSelectTask implements Runnable
{
	final BookViewer viewer;
	final int pageIndex;
	
	PageSelectTask(
		final BookViewer viewer, 
		final int pageIndex)
	{
		this.viewer = viewer;
		this.pageIndex = pageIndex;
	}
	
	@Override
	public final void run()
	{
		this.viewer.pendingLinkTask = null;
		
		if(null!=this.viewer.pageNavigation)
		{
			this.viewer.pageNavigation.goToPage(this.pageIndex);
		}
	}
}
