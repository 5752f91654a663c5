package com.ralralio.common.store;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class StoreCategoryPager extends ViewPager
{
	/**
	 * When set, the delegate replaces ViewPager's own scroll test.
	 */
	ReadyCheck delegate;

	
	public StoreCategoryPager(Context context)
	{
		super(context);
	}

	
	public StoreCategoryPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	
	/** From ViewPager class: canScroll(View v, boolean checkV, int dx, int x, int y) to
	 *  filter scroll requests.
	  */	 
	@Override
	protected final boolean canScroll(View v, boolean checkV, int dx, int x, int y)
	{
		boolean scroll;
		
		if(delegate != null)
			scroll = !delegate.isReady();
		else
			scroll = super.canScroll(v, checkV, dx, x, y);
		
		return scroll;
	}
	
	
	/** Set a delegate whose isReady() method is invoked to determine if scrolling of the view pager 
	 *  is currently allowed.
	  */
	public void setDelegate(ReadyCheck d)
	{
		delegate = d;
	}
}
