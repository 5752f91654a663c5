package com.ralralio.common.utility;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;

/**
 * State for drawing the stored hand drawing commands that AnnotationCanvas writes, one per line:
 * a letter (R rect, V section, p paint, m move, l line, q quad, c cubic, s stroke) followed by
 * integers separated by spaces. AnnotationCanvas.onDraw walks the bytes with reader.
 */
public final class GraphicAnnotRenderer {

	public final Path path = new Path();
	public final Matrix matrix = new Matrix();
	public final RectF sourceRect = new RectF();
	public final Paint strokePaint = new Paint();
	public final Xfermode clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
	public final ValueReader reader = new ValueReader();

	public GraphicAnnotRenderer() {
		setupStrokePaint(strokePaint);
	}

	/**
	 * Smooth round strokes, as both the live stroke and the stored ones are drawn.
	 */
	public static void setupStrokePaint(final Paint paint) {
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
	}

	/**
	 * Reads the integer arguments of one command from position up to the end of its line.
	 */
	public static final class ValueReader {
		public int position;
		public final int[] values = new int[6];

		/**
		 * Parses the integers (an optional minus sign, then digits) after position into values,
		 * skipping spaces, and leaves position after the line's '\n' (or at the end of data). Extra
		 * values beyond the array's length are read but not kept. Returns how many were read.
		 */
		public int readValues(final byte[] data) {
			int count = 0;
			while (position < data.length && data[position] != '\n') {
				final byte b = data[position];
				if (b == '-' || (b >= '0' && b <= '9')) {
					final boolean negative = b == '-';
					if (negative)
						position++;
					int value = 0;
					while (position < data.length && data[position] >= '0' && data[position] <= '9')
						value = value * 10 + (data[position++] - '0');
					if (count < values.length)
						values[count] = negative ? -value : value;
					count++;
				} else {
					position++;
				}
			}
			if (position < data.length)
				position++;
			return count;
		}
	}
}
