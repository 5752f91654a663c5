/*
 * Swaps menu views inside the nearest ViewAnimator ancestor and wires menu close buttons to
 * CloseClickListener. A menu is built by reflection from a MenuViewFactory class.
 */
package com.ralralio.common.viewer.navigation;

import android.content.Context;
import android.view.View;
import android.view.ViewParent;
import android.widget.ViewAnimator;

import com.ralralio.common.AnimationIds;
import com.ralralio.common.ViewIds;

public final class NavigationHelper  {
	/** Replaces the displayed menu with the one created by the given factory class. */
	static void switchToMenu(final BookNavigator navigator, View activatedFrom, Class menuFactory) {
		ViewAnimator frame = NavigationHelper.findAnimator(activatedFrom);
		if (frame != null) {
			try {
				// The factory class needs a public constructor taking a Context; if it lacks one,
				// getConstructor throws and the catch leaves the current menu shown.
				MenuViewFactory factory = (MenuViewFactory) menuFactory.getConstructor(Context.class).newInstance(navigator.getActivity());
				View linked = factory.createView(navigator, frame);
				frame.setInAnimation(navigator.getActivity(), AnimationIds.slide_right_in);
				frame.setOutAnimation(navigator.getActivity(), AnimationIds.slide_right_out);
				frame.addView(linked);
				// Example: with only the old menu as child 0, the new view becomes child 1 and is
				// shown; removing child 0 then leaves just the new menu.
				frame.setDisplayedChild(frame.getChildCount() - 1);
				frame.removeViewAt(0);
			} catch (Exception reflectionFailed) {
			}
		}
	}

	static ViewAnimator findAnimator(View start) {
		ViewParent frame;
		// Walks up the parents and returns null if no ancestor is a ViewAnimator.
		for (frame = start.getParent(); frame != null && !(frame instanceof ViewAnimator); frame = frame.getParent()) {
		}
		return (ViewAnimator) frame;
	}
	
	static void bindCloseButton(BookNavigator navigator, View contentView) {
		// The inflated layout must contain a view with this id.
		View closeButton = contentView.findViewById(ViewIds.button_close);
		closeButton.setOnClickListener(new CloseClickListener(navigator));
	}
	
}
