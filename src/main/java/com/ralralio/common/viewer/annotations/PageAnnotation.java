/*
 * Per-page drawing state: the page, its book index, encoded commands, screen bounds and flags.
 */
package com.ralralio.common.viewer.annotations;

import android.graphics.RectF;

public final class PageAnnotation {
	Object page;
	int pageIndex;
	byte[] encoded;
	RectF bounds;
	boolean boundsDirty;
	boolean touched;
	boolean modified;

	protected PageAnnotation() {
	}
}
