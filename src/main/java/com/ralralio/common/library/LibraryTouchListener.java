/*
 * Watches touches on the view it is attached to. Three or more touch-downs, each less than 1000 ms
 * after the previous one, open the server picker. A press held for 3000 ms without lifting runs
 * CommandDialogRunnable. pendingRunnable is shared with that runnable, which clears it once it has
 * run.
 */
package com.ralralio.common.library;

import android.view.MotionEvent;
import android.view.View;

import com.ralralio.common.Ralralio;
import com.ralralio.common.utility.ServerDialogs;

final class LibraryTouchListener implements View.OnTouchListener {
	final LibraryFragment fragment;
	Runnable pendingRunnable;
	int tapCount;
	long lastTapTime;

	LibraryTouchListener(final LibraryFragment aFragment) {
		fragment = aFragment;
		pendingRunnable = null;
		tapCount = 0;
		lastTapTime = 0;
	}

	@Override
	public final boolean onTouch(final View view, final MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			{
				final long currentTapTime = event.getDownTime();
				// Example: downs at 0, 600 and 1400 ms give counts 1, 2 and 3, since each gap is
				// under 1000. A down 1000 ms or more after the last one resets the count to 1.
				if (currentTapTime - lastTapTime < 1000) {
					++tapCount;
				} else {
					tapCount = 1;
				}
				lastTapTime = currentTapTime;

				// Cancelling any earlier pending runnable first keeps at most one command dialog
				// queued.
				if (pendingRunnable != null) {
					Ralralio.cancelOnMainThread(pendingRunnable);
				}

				if (tapCount >= 3) {
					fragment.adapter.dismissPopover();
					ServerDialogs.showServerPicker(fragment.getActivity(), true);
					// Resetting to 0 makes the next quick tap count as 1, so a fourth quick tap
					// does not reopen the picker.
					tapCount = 0;
				} else {
					pendingRunnable = new CommandDialogRunnable(this, view);
					Ralralio.postOnMainDelayed(pendingRunnable, 3000);
				}
				break;
			}

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			{
				// Lifting or cancelling before 3000 ms prevents the command dialog.
				if (pendingRunnable != null) {
					Ralralio.cancelOnMainThread(pendingRunnable);
					pendingRunnable = null;
				}
				break;
			}
		default:
			break;
		}

		// performClick runs for every event, including moves. Returning true keeps the rest of the
		// gesture coming to this listener.
		view.performClick();
		return true;
	}

}
