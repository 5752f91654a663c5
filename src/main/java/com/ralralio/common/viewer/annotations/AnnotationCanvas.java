/*
 * Base view for freehand drawing over pages: it records touch strokes, stores them per page as
 * text drawing commands and replays those commands when it draws. Touch events build a smoothed
 * live path and mark the pages the finger passes over; on lift, flushStroke encodes the stroke
 * through encodeStroke and appends it to each touched page's bytes. onDraw replays every page's
 * bytes through the shared renderer, then draws the live path on top. setTool and setStrokeWidth
 * write to paint, so they need paint to exist first, and they scale the base width by the current
 * zoom.
 */
package com.ralralio.common.viewer.annotations;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.ralralio.common.utility.GraphicAnnotRenderer;

import org.apache.commons.lang3.ArrayUtils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public abstract class AnnotationCanvas extends View {
	/**
	 * One entry per visible page, in page order; every loop here skips null entries.
	 */
	PageAnnotation[] pages;
	GraphicAnnotRenderer renderer;
	Paint paint;
	Path path;
	ScaleGestureDetector scaleDetector;
	RectF clipRect;
	int color;
	float zoom;
	/**
	 * 0 draws normally and 1 clears pixels; it is also written as the first 'p' argument.
	 */
	int eraseMode;
	/**
	 * Unscaled width from the tool tables, multiplied by zoom and rounded whenever it is applied.
	 */
	int strokeWidthBase;

	/**
	 * Current stroke as flat x,y pairs: the down point, then four values per accepted move.
	 */
	float[] points = new float[256];
	int pointCount = 0;
	/**
	 * Last raw touch position, used as the control point of the next quadratic segment.
	 */
	float downX;
	float downY;
	/**
	 * Area changed since the last partial invalidate, in view coordinates.
	 */
	RectF dirtyRect = new RectF();

	public AnnotationCanvas(Context context) {
		super(context);
		// Without this, the view would skip onDraw.
		this.setWillNotDraw(false);
	}

	/**
	 * Each tool picks its width table and colour by ordinal. The Corrector paints opaque white,
	 * while the Eraser sets CLEAR mode so its stroke removes pixels instead. A tool matching no
	 * branch keeps the previous width, colour and mode. Example: base 4 at zoom 1.5 gives a paint
	 * width of 6.
	 */
	public final void setTool(HandDrawToolState toolState) {
		if (toolState.tool == HandDrawToolState.Tool.Marker) {
			strokeWidthBase = HandDrawToolState.strokeSizesSmall[toolState.strokeWidth.ordinal()];
			color = HandDrawToolState.markerColors[toolState.markerColor.ordinal()];
			eraseMode = 0;
		} else if (toolState.tool == HandDrawToolState.Tool.Pencil) {
			strokeWidthBase = HandDrawToolState.strokeSizesTiny[toolState.strokeWidth.ordinal()];
			color = HandDrawToolState.pencilColors[toolState.pencilColor.ordinal()];
			eraseMode = 0;
		} else if (toolState.tool == HandDrawToolState.Tool.Corrector) {
			strokeWidthBase = HandDrawToolState.strokeSizesMedium[toolState.strokeWidth.ordinal()];
			color = 0xFFFFFFFF;
			eraseMode = 0;
		} else if (toolState.tool == HandDrawToolState.Tool.Eraser) {
			strokeWidthBase = HandDrawToolState.strokeSizesLarge[toolState.strokeWidth.ordinal()];
			color = 0xFFFFFFFF;
			eraseMode = 1;
		}
		paint.setStrokeWidth(Math.round(strokeWidthBase * zoom));
		paint.setColor(color);
		paint.setXfermode(eraseMode == 0 ? null : new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final GraphicAnnotRenderer renderer = this.renderer;
		for (PageAnnotation pa : pages) {
			if (pa == null || pa.encoded == null) {
				continue;
			}
			byte[] data = pa.encoded;
			RectF pageRect = pa.bounds;

			// Each page's transform and clip are undone by the restore after its commands, so they
			// do not reach the next page.
			canvas.save(3);
			renderer.path.rewind();

			// each command is one letter followed by its numeric arguments
			for (renderer.reader.position = 0; renderer.reader.position < data.length; ) {
				byte cmd = data[renderer.reader.position++];
				switch (cmd) {
					// A page rect maps the recorded rect onto the page's current bounds, so
					// strokes follow a relayout: recorded 0 0 500 800 drawn into bounds 0 0 1000
					// 1600 is scaled by 2. The restore and save drop any earlier mapping instead
					// of stacking it.
					case 'R': {
						// n is the number of arguments read; a command with fewer arguments than
						// it needs is skipped.
						int n = renderer.reader.readValues(data);
						if (n >= 4) {
							canvas.restore();
							canvas.save(3);
							renderer.sourceRect.set(renderer.reader.values[0], renderer.reader.values[1], renderer.reader.values[2], renderer.reader.values[3]);
							renderer.matrix.setRectToRect(renderer.sourceRect, pageRect, Matrix.ScaleToFit.FILL);
							canvas.concat(renderer.matrix);
							canvas.clipRect(renderer.sourceRect);
						}
						break;
					}
					case 'V': {
						// skip everything up to the next 'V' unless the section is of kind 1
						int n = renderer.reader.readValues(data);
						if (n == 0 || renderer.reader.values[0] == 1) {
							break;
						}
						while (renderer.reader.position < data.length && data[renderer.reader.position] != 'V') {
							renderer.reader.position++;
						}
						break;
					}
					// Arguments are mode, width, alpha, red, green, blue, in the order
					// encodeStroke writes them; mode 1 switches the paint to the renderer's clear
					// mode.
					case 'p': {
						int n = renderer.reader.readValues(data);
						if (n >= 6) {
							renderer.strokePaint.setColor(Color.argb(renderer.reader.values[2], renderer.reader.values[3], renderer.reader.values[4], renderer.reader.values[5]));
							renderer.strokePaint.setStrokeWidth(renderer.reader.values[1]);
							renderer.strokePaint.setXfermode(renderer.reader.values[0] == 1 ? renderer.clearMode : null);
						}
						break;
					}
					case 'm': {
						int n = renderer.reader.readValues(data);
						if (n >= 2) {
							renderer.path.moveTo(renderer.reader.values[0], renderer.reader.values[1]);
						}
						break;
					}
					case 'l': {
						int n = renderer.reader.readValues(data);
						if (n >= 2) {
							renderer.path.lineTo(renderer.reader.values[0], renderer.reader.values[1]);
						}
						break;
					}
					case 'q': {
						int n = renderer.reader.readValues(data);
						if (n >= 4) {
							renderer.path.quadTo(renderer.reader.values[0], renderer.reader.values[1], renderer.reader.values[2], renderer.reader.values[3]);
						}
						break;
					}
					case 'c': {
						int n = renderer.reader.readValues(data);
						if (n >= 6) {
							renderer.path.cubicTo(renderer.reader.values[0], renderer.reader.values[1], renderer.reader.values[2], renderer.reader.values[3], renderer.reader.values[4], renderer.reader.values[5]);
						}
						break;
					}
					// Draws the collected path with the current paint, then starts a new path for
					// the next stroke.
					case 's': {
						int n = renderer.reader.readValues(data);
						canvas.drawPath(renderer.path, renderer.strokePaint);
						renderer.path.rewind();
						break;
					}
					default:
						break;
				}
			}

			canvas.restore();
		}
		// The live stroke is drawn last, clipped to the union of page bounds when that rect
		// exists.
		if (!path.isEmpty()) {
			if (clipRect != null) {
				canvas.save(Canvas.CLIP_SAVE_FLAG);
				canvas.clipRect(clipRect);
			}
			canvas.drawPath(path, paint);
			if (clipRect != null) {
				canvas.restore();
			}
		}
	}

	/**
	 * Appends the finished stroke to every page it touched and marks those pages modified. The
	 * page rect is written only while boundsDirty is set, so later strokes reuse the last mapping.
	 * The same screen-space stroke is stored for each touched page. With fewer than two
	 * coordinates nothing is stored and only the touched flags are reset.
	 */
	private void flushStroke() {
		if (pointCount >= 2) {
			for (PageAnnotation pa : pages) {
				if (pa == null || !pa.touched) {
					continue;
				}
				byte[] encoded = encodeStroke(pa.boundsDirty ? pa.bounds : null);
				if (pa.encoded != null) {
					encoded = ArrayUtils.addAll(pa.encoded, encoded);
				}
				pa.encoded = encoded;
				pa.boundsDirty = false;
				pa.modified = true;
				pa.touched = false;
			}
		} else {
			for (PageAnnotation pa : pages) {
				if (pa != null) {
					pa.touched = false;
				}
			}
		}
		// With pointCount at zero, onTouchEvent ignores moves until the next down.
		pointCount = 0;
	}

	// writes the current stroke as text commands: page rect, paint, path, stroke
	private byte[] encodeStroke(RectF bounds) {
		// Coordinates are rounded to whole pixels. Example with base 4, zoom 1.5 and opaque blue:
		// "p 0 6 255 0 0 255". Any exception yields an empty array, which appends nothing to the
		// page.
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			if (bounds != null) {
				baos.write(new StringBuilder(32)
						.append('R').append(' ')
						.append(Math.round(bounds.left)).append(' ')
						.append(Math.round(bounds.top)).append(' ')
						.append(Math.round(bounds.right)).append(' ')
						.append(Math.round(bounds.bottom)).append('\n')
						.toString().getBytes());
			}

			baos.write(new StringBuilder(48)
					.append('p').append(' ')
					.append(eraseMode).append(' ')
					.append(Math.round(strokeWidthBase * zoom)).append(' ')
					.append(Color.alpha(color)).append(' ')
					.append(Color.red(color)).append(' ')
					.append(Color.green(color)).append(' ')
					.append(Color.blue(color)).append('\n')
					.toString().getBytes());

			// With six or more values, a move to the down point is followed by one 'q' per stored
			// control point and midpoint. Down at (10,10) then a move to (20,30) stores 10 10 15
			// 20, which is written as "m 10 10" and then "q 10 10 15 20".
			if (pointCount >= 6) {
				baos.write(new StringBuilder(16)
						.append('m').append(' ')
						.append(Math.round(points[0])).append(' ')
						.append(Math.round(points[1])).append('\n')
						.toString().getBytes());

				for (int i = 2; i + 4 <= pointCount; i += 4) {
					baos.write(new StringBuilder(32)
							.append('q').append(' ')
							.append(Math.round(points[i + 0])).append(' ')
							.append(Math.round(points[i + 1])).append(' ')
							.append(Math.round(points[i + 2])).append(' ')
							.append(Math.round(points[i + 3])).append('\n')
							.toString().getBytes());
				}
			} else if (pointCount >= 4) {
				baos.write(new StringBuilder(32)
						.append('m').append(' ')
						.append(Math.round(points[0])).append(' ')
						.append(Math.round(points[1])).append('\n')
						.append('l').append(' ')
						.append(Math.round(points[2])).append(' ')
						.append(Math.round(points[3])).append('\n')
						.toString().getBytes());
			} else {
				// A single point becomes a one-pixel line so that a tap leaves a dot: (100.4,
				// 50.6) gives "m 100 51" and "l 101 51".
				baos.write(new StringBuilder(32)
						.append('m').append(' ')
						.append(Math.round(points[0])).append(' ')
						.append(Math.round(points[1])).append('\n')
						.append('l').append(' ')
						.append(Math.round(points[0 + 0] + 1)).append(' ')
						.append(Math.round(points[0 + 1])).append('\n')
						.toString().getBytes());
			}

			// 's' makes the reader stroke the path built so far.
			baos.write("s\n".getBytes());
			return baos.toByteArray();
		} catch (Exception ignored) {
			return ArrayUtils.EMPTY_BYTE_ARRAY;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The scale detector sees every event, so pinch gestures still reach it while drawing.
		if (scaleDetector != null) {
			scaleDetector.onTouchEvent(event);
		}

		float x = event.getX();
		float y = event.getY();

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				this.downX = x;
				this.points[0 + 0] = x;
				this.downY = y;
				this.points[0 + 1] = y;
				this.pointCount = 2;
				path.moveTo(downX, downY);
				dirtyRect.set(downX, downY, downX, downY);

				// Only raw touch points decide which pages receive the stroke; a segment that
				// crosses a page without a point inside it is not stored there.
				for (PageAnnotation pa : pages) {
					if (pa != null && pa.bounds.contains(x, y)) {
						pa.touched = true;
					}
				}
				break;

			case MotionEvent.ACTION_MOVE:
				// Ignores moves after up or cancel, and moves that repeat the last point.
				if (pointCount > 0 && (downX != x || downY != y)) {
					// The buffer doubles before the four new values could overrun it.
					if (pointCount + 4 > points.length) {
						points = Arrays.copyOf(points, points.length * 2);
					}
					// The curve bends at the previous raw point and ends halfway to the current
					// one, which smooths the line.
					float mx = Math.round((downX + x) * 0.5f);
					float my = Math.round((downY + y) * 0.5f);
					points[pointCount++] = downX;
					points[pointCount++] = downY;
					points[pointCount++] = mx;
					points[pointCount++] = my;
					path.quadTo(downX, downY, mx, my);

					for (PageAnnotation pa : pages) {
						if (pa != null && pa.bounds.contains(x, y)) {
							pa.touched = true;
						}
					}
					// Only the new segment, padded by the scaled stroke width, is redrawn; the
					// rect then restarts at the midpoint where the next segment begins.
					dirtyRect.union(downX, downY);
					dirtyRect.union(mx, my);
					float invalidateRadius = (float) Math.ceil(strokeWidthBase * zoom);
					dirtyRect.inset(-invalidateRadius, -invalidateRadius);
					Rect screenRect = new Rect();
					dirtyRect.roundOut(screenRect);
					invalidate(screenRect);
					dirtyRect.set(mx, my, mx, my);

					downX = x;
					downY = y;
				}
				break;

			case MotionEvent.ACTION_UP:
				// After a down, pointCount is at least 2, so a tap is stored as well.
				if (pointCount > 0) {
					flushStroke();
				}
				path.rewind();
				invalidate();
				break;

			case MotionEvent.ACTION_CANCEL:
				// A cancelled stroke is discarded without saving.
				for (PageAnnotation pa : pages) {
					if (pa != null) {
						pa.touched = false;
					}
				}
				pointCount = 0;
				path.rewind();
				invalidate();
				break;
			default:
				break;
		}

		return true;
	}

	/**
	 * Sets the unscaled width; encodeStroke also uses this base for the next stored stroke.
	 */
	public void setStrokeWidth(int width) {
		this.strokeWidthBase = width;
		paint.setStrokeWidth(Math.round(strokeWidthBase * zoom));
	}

	@Override
	public boolean willNotDraw() {
		return false;
	}
}
