/*
 * Handles clicks on a spread that lacks one of its two pages. A tap on the blank side goes to
 * every listener registered on the adapter as a short OUTSIDE_PAGE tap, with no sender page and
 * coordinates (0, 0).
 */
package com.ralralio.common.viewer.navigation;

import android.graphics.Point;
import android.view.View;

import com.ralralio.common.viewer.pageview.PageActionListener;
import com.ralralio.common.viewer.pageview.PageActionListener.TapDuration;
import com.ralralio.common.viewer.pageview.PageView.TactileZone;

import java.util.Iterator;

final class OutsideTapListener implements View.OnClickListener {
	
	final PageViewPagerAdapter2 owner;
	
	OutsideTapListener(PageViewPagerAdapter2 owner){ 
		this.owner = owner;
	}

	@Override
	public final void onClick(View stack) {
		Point coordinates = new Point(0, 0);
		// The adapter's live listener list is read on each click, so listeners added after this
		// object was created also get the tap.
		Iterator iterator = this.owner.listeners.iterator();
		while (iterator.hasNext()){
			((PageActionListener)iterator.next()).onTactileTap(null, stack, coordinates, TactileZone.OUTSIDE_PAGE, TapDuration.SHORT);
		}
	}
}
