/*
 * Once pages are on screen, resumes each adjacent page that is visible and stops loading the
 * others; while none are visible it reposts itself to the main thread every 500 ms, and it ends
 * silently without page navigation.
 */
package com.ralralio.common.viewer;

import org.apache.commons.lang3.ArrayUtils;

import com.ralralio.common.Ralralio;
import com.ralralio.common.viewer.pageview.PageView;

final class PageViewRefreshTask implements Runnable
{
	final BookViewer viewer;
	
	PageViewRefreshTask(
		final BookViewer viewer)
	{
		this.viewer = viewer;
	}
	
	@Override
	public final void run()
	{
		if(null!=this.viewer.pageNavigation)
		{
			final PageView[] pageViews=this.viewer.pageNavigation.getVisiblePages(true);
			
			if(pageViews.length>0)
			{
				for(final PageView pvX:this.viewer.pageNavigation.getAdjacentPages())
				{
					if(ArrayUtils.indexOf(pageViews,pvX)>=0)
					{
						pvX.onResume();
					}
					else
					{
						pvX.stopLoading();
					}
				}
			}
			else
			{
				// If page views are not established yet, wait
				// until they are
				Ralralio.postOnMainDelayed(this,500);
			}
		}
	}
}
