/*
 * Forwards document load progress to the viewer: range updates become a percentage, and completion
 * shows 100 then restores the position with the stored page factory and redraw flag.
 */
package com.ralralio.common.viewer;

import com.ralralio.common.document.PageListener;
import com.ralralio.common.viewer.pageview.PageFactory;

final class PageLoadCallback implements PageListener
{
	final BookViewer viewer;
	final PageFactory pageView;
	final boolean forceRedraw;
	
	PageLoadCallback(
		final BookViewer viewer,
		final PageFactory pageView,
		final boolean forceRedraw)
	{
		this.viewer=viewer;
		this.pageView=pageView;
		this.forceRedraw=forceRedraw;
	}
	
	
	@Override
	public final void onChanged()
	{
		if(null!=this.viewer.document)
		{
			this.viewer.showProgress(100);
			this.viewer.restorePosition(pageView,forceRedraw);
		}
	}

	
	@Override
	public final void onRangeChanged(
		final int position,
		final int total)
	{
		if(null!=this.viewer.document)
		{
			// Example: position 3 of 8 gives 300/8 = 37.5, shown as 38.
			this.viewer.showProgress(Math.round((float)(position*100)/total));
		}				
	}
}
