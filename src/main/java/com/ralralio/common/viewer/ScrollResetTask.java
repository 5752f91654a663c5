/*
 * Runnable that marks the viewer's labels stale and makes the page and outline labels fully
 * transparent by setting their alpha to 0.
 */
package com.ralralio.common.viewer;

import com.ralralio.common.utility.ViewAnimationUtils;

final class ScrollResetTask implements Runnable
{
	final BookViewer viewer;
	
	ScrollResetTask(
		final BookViewer viewer)
	{
		this.viewer = viewer;
	}
	
	@Override
	public final void run()
	{
		this.viewer.labelsStale = true;		
		ViewAnimationUtils.setAlpha(this.viewer.pageLabel,0);		
		ViewAnimationUtils.setAlpha(this.viewer.outlineLabel,0);
	}
}
