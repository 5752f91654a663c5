/*
 * Holds one pager position. Each page view whose overlay attached gets the same touch event before
 * the children do, and returning false leaves normal dispatch to the children unchanged.
 */
package com.ralralio.common.viewer.navigation;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.ralralio.common.viewer.pageview.PageView;

final class PageContainerLayout extends RelativeLayout {

	PageView[] pageViews = new PageView[0]; //page views that get a copy of intercepted touch events

	public PageContainerLayout(Context context) {
		super(context);
	}
	
	@Override
	public final boolean onInterceptTouchEvent(MotionEvent event) {
		PageView[] views = pageViews;
		for (PageView view : views){
			view.handleTouch(event);
		}
		return false;
	}
		
}
