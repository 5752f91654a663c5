package com.ralralio.common.utility;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds a header of a HeaderGridView and measures it across the grid's whole width, not one
 * column.
 */
public final class HeaderViewContainer extends FrameLayout {

	final HeaderGridView grid;

	public HeaderViewContainer(HeaderGridView grid, Context context) {
		super(context);
		this.grid = grid;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = grid.getMeasuredWidth() - grid.getPaddingLeft() - grid.getPaddingRight();
		super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.getMode(widthMeasureSpec)), heightMeasureSpec);
	}
}
