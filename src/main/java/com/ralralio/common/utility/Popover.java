/*
 * Popover is a PopupWindow whose content is inflated from one of two layouts, chosen by arrow
 * position. Each instance records itself in a static weak map, keyed by the popover, with the
 * identity hash of the context that created it. dismissAll uses that map to close every popover
 * made from one context, and garbage-collected popovers drop out of the map on their own.
 */
package com.ralralio.common.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.ralralio.common.LayoutIds;

import java.util.WeakHashMap;

/**
 * Popover window.
 *
 */
public final class Popover extends PopupWindow {
	
	/** arrow location */
	public PopoverArrowPosition arrowPosition;
	
	/** Keeps track of hash codes of the owning contexts */
	static WeakHashMap anchors = new WeakHashMap();
		
	/**
	 * Dismiss all tracked popovers that were created using the given context.
	 */
	public static void dismissAll(Context context) {
		int ctx = System.identityHashCode(context);
		for (Object o: anchors.keySet()) {
			// Matching is on the identity hash of the exact context object, not on equals.
			if ((Integer)anchors.get((Popover)o) == ctx) {
				((Popover)o).dismiss();
			}
		}
	}
	
	/**
	 * Constructor
	 */
	public Popover(Context context, PopoverArrowPosition arrowPosition) {
		super(context);

		// Register owner
		anchors.put(this, System.identityHashCode(context));
		
		this.arrowPosition = arrowPosition;
		
		// Create popover
		setBackgroundDrawable(new BitmapDrawable(context.getResources(), (Bitmap) null));
		setFocusable(true);
		setAnimationStyle(-1);
		// RIGHT selects the right-arrow layout; TOP, and any other value, selects the top-arrow
		// layout.
		setContentView((arrowPosition == PopoverArrowPosition.RIGHT) ?
				LayoutInflater.from(context).inflate(LayoutIds.popover_layout_right, null) :
					LayoutInflater.from(context).inflate(LayoutIds.popover_layout_top, null));
		setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		
	}
	
}
