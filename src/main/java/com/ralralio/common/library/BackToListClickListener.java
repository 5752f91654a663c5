/*
 * Returns the details popover's view animator to its first child, the book info list, sliding to
 * the right, mirroring the slide-left that BookDetailsItemClickListener uses to move forward.
 * Nothing happens when the adapter holds no animator.
 */
package com.ralralio.common.library;

import android.content.Context;
import android.view.View;

import com.ralralio.common.AnimationIds;

final class BackToListClickListener implements View.OnClickListener {
	final LibraryCursorAdapter owner;
	final Context context;

	BackToListClickListener(final LibraryCursorAdapter aOwner, final Context aContext) {
		owner = aOwner;
		context = aContext;
	}

	@Override
	public final void onClick(final View v) {
		if (owner.animator != null) {
			owner.animator.setInAnimation(context, AnimationIds.slide_right_in);
			owner.animator.setOutAnimation(context, AnimationIds.slide_right_out);
			owner.animator.setDisplayedChild(0);			
		}
	}	
}
