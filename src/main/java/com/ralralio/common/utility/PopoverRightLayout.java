package com.ralralio.common.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralralio.common.ViewIds;

public class PopoverRightLayout extends LinearLayout {

	int arrowOffset = 0;
	
	/**
	 * Constructor
	 */
	public PopoverRightLayout(Context context) {
		super(context);
	}

	/**
	 * Constructor
	 */
	public PopoverRightLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/* (non-Javadoc)
	 * @see android.view.ViewGroup#onLayout(boolean, int, int, int, int)
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		// Compute location of the arrow.
		// We need to offset it on the top by half of the height
		int loc[] = { 0, 0 };
		getLocationOnScreen(loc);
		
		View view = (View)findViewById(ViewIds.popover_arrow);
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
		// arrowOffset is a screen y; e.g. offset 500, arrow height 40, view top 200 gives margin
		// 280, centering the arrow on it.
		int offset = arrowOffset - params.height / 2 - loc[1];
		// Keeps the arrow's bottom at least 13 px above this layout's bottom.
		if (params.height + offset > getHeight() - 13) {
			offset = getHeight() - 13 - params.height;
		}
		// Set after super.onLayout, so the margin applies when the arrow is next laid out.
		params.topMargin = offset;
		
	}
	
	/**
	 * Setup layout.
	 * @param offset The y position of the arrow on screen.
	 */
	public void setupLayout(int offset) {
		// Must be set before layout; onLayout reads it as a screen y.
		arrowOffset = offset;
	}	

}
