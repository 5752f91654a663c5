/*
 * Seek bar listener that keeps the viewer's auto-hide from firing mid-drag: touch start cancels
 * the auto-hide task on the main thread, and release schedules the hide again.
 */
package com.ralralio.common.viewer;

import android.widget.SeekBar;

import com.ralralio.common.Ralralio;

final class ProgressSeekBarListener implements SeekBar.OnSeekBarChangeListener
{
	final BookViewer viewer;
	
	ProgressSeekBarListener(
		final BookViewer viewer)
	{
		this.viewer = viewer;
	}
	@Override
	public final void onProgressChanged(
			SeekBar seekBar,
			int progress,
			boolean fromUser)
	{
		// Programmatic progress updates are ignored; only user drags move the page indicator.
		if(fromUser)
		{
			this.viewer.updatePageIndicator(progress);
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar)
	{
		Ralralio.cancelOnMainThread(this.viewer.autoHideTask);
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar)
	{
		this.viewer.scheduleHide();
	}
}
