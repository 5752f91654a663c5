/*
 * Pager adapter bound to the viewer that reports zero pages and never matches a view to a page
 * object.
 */
package com.ralralio.common.viewer;

import android.support.v4.view.PagerAdapter;
import android.view.View;

final class PageViewAdapter extends PagerAdapter
{
	final BookViewer viewer;
	
	PageViewAdapter(
		final BookViewer viewer)
	{
		this.viewer = viewer;
	}

	@Override
	public final boolean isViewFromObject(final View view, final Object obj)
	{
		return false;
	}
	
	@Override
	public final int getCount()
	{
		return 0;
	}

}
