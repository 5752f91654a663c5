package com.ralralio.common.utility;

import android.graphics.PointF;
import android.graphics.RectF;

public final class GeometryUtils {

	/**
	 * Scales the rectangle's coordinates in place, e.g. page fractions into pixels.
	 */
	public static void scaleRect(final RectF rect, final float sx, final float sy) {
		rect.left *= sx;
		rect.right *= sx;
		rect.top *= sy;
		rect.bottom *= sy;
	}

	/**
	 * Whether segment (x1,y1)-(x2,y2) crosses segment (x3,y3)-(x4,y4); if so the crossing point is
	 * stored in out. Parallel segments never cross.
	 */
	public static boolean segmentIntersection(final float x1, final float y1, final float x2, final float y2,
			final float x3, final float y3, final float x4, final float y4, final PointF out) {
		final float d = (x2 - x1) * (y4 - y3) - (y2 - y1) * (x4 - x3);
		if (d == 0f)
			return false;
		final float t = ((x3 - x1) * (y4 - y3) - (y3 - y1) * (x4 - x3)) / d;
		final float u = ((x3 - x1) * (y2 - y1) - (y3 - y1) * (x2 - x1)) / d;
		if (t < 0f || t > 1f || u < 0f || u > 1f)
			return false;
		out.set(x1 + t * (x2 - x1), y1 + t * (y2 - y1));
		return true;
	}
}
