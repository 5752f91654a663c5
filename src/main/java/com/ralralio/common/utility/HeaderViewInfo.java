package com.ralralio.common.utility;

import android.view.View;
import android.view.ViewGroup;

/**
 * A header of a HeaderGridView: the view, the full-width container it sits in, the item data
 * reported for it, and whether it can be selected.
 */
public final class HeaderViewInfo {
	public View view;
	public ViewGroup container;
	public Object data;
	public boolean selectable;

	public HeaderViewInfo(byte unused) {
	}
}
