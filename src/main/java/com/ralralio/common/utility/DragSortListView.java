/*
 * Lets rows be reordered by dragging. onInterceptTouchEvent claims a gesture on ACTION_DOWN when
 * startDrag finds the touch on a visible drag_handle of an item row and copies that row into a
 * bitmap. From then on onTouchEvent follows the finger and scrolls near the edges, and
 * dispatchDraw paints the bitmap over the children. On release the drop row is clamped to item
 * rows and reported without headers. A non-null dragBitmap marks a drag in progress, and stopDrag
 * clears it on release or cancel.
 */
package com.ralralio.common.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.ralralio.common.ViewIds;

/**
 * ListView whose rows can be dragged to a new place by their drag_handle view while dragging is
 * enabled. A picture of the row follows the finger; on release the drop listener gets the old and
 * the new position.
 */
public class DragSortListView extends ListView {

	private DragDropCallback dropListener;
	private boolean dragEnabled;
	/**
	 * List position of the dragged row, headers included; INVALID_POSITION when no drag runs.
	 */
	private int dragFrom = INVALID_POSITION;
	private Bitmap dragBitmap;
	/**
	 * Distance from the row's top to the touch point, so the picture keeps its grip under the
	 * finger: touched 20 px below the top with the finger at y 300, the picture is drawn at 280.
	 */
	private int dragOffset;
	private int dragY;
	private final Paint dragPaint = new Paint();

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Alpha 180 of 255 lets the rows beneath show through the dragged picture.
		dragPaint.setAlpha(180);
	}

	public void setDropListener(DragDropCallback listener) {
		dropListener = listener;
	}

	public void setDragEnabled(boolean enabled) {
		dragEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true sends the rest of the gesture to onTouchEvent instead of the children or
		// normal list scrolling.
		if (dragEnabled && ev.getAction() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragBitmap == null) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				dragY = (int) ev.getY();
				// scrolls when the row is held near the top or bottom edge
				int edge = getHeight() / 8;
				// Example: a height of 800 gives an edge band of 100 px and a scroll of 25 px for
				// each move event inside it.
				if (dragY < edge) {
					smoothScrollBy(-edge / 4, 0);
				} else if (dragY > getHeight() - edge) {
					smoothScrollBy(edge / 4, 0);
				}
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				// Probing at the list's horizontal middle makes the finger's x irrelevant.
				int to = pointToPosition(getWidth() / 2, (int) ev.getY());
				int headers = getHeaderViewsCount();
				if (to == INVALID_POSITION) {
					// Above the top snaps to the first item row; any other miss goes to the last
					// row before the footers.
					to = ev.getY() < 0 ? headers : getCount() - getFooterViewsCount() - 1;
				}
				// Clamps drops on header or footer rows into the item range: with 2 headers, 10
				// items and no footers the range is 2 to 11.
				to = Math.min(Math.max(to, headers), getCount() - getFooterViewsCount() - 1);
				// Saved because stopDrag resets dragFrom.
				int from = dragFrom;
				stopDrag();
				if (dropListener != null && to != from) {
					dropListener.drop(from - headers, to - headers);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				stopDrag();
				break;
		}
		return true;
	}

	/** Starts a drag when (x, y) falls on the visible drag handle of an item row. */
	private boolean startDrag(int x, int y) {
		int position = pointToPosition(x, y);
		// Also rejects INVALID_POSITION, which is below any header count.
		if (position < getHeaderViewsCount() || position >= getCount() - getFooterViewsCount()) {
			return false;
		}
		View row = getChildAt(position - getFirstVisiblePosition());
		View handle = row.findViewById(ViewIds.drag_handle);
		if (handle == null || handle.getVisibility() != View.VISIBLE) {
			return false;
		}
		Rect hit = new Rect();
		handle.getHitRect(hit);
		// getHitRect gives the handle's bounds in its parent's coordinates; adding each ancestor's
		// offset up to the row turns them into row coordinates.
		View parent = (View) handle.getParent();
		while (parent != row) {
			hit.offset(parent.getLeft(), parent.getTop());
			parent = (View) parent.getParent();
		}
		// The touch point is shifted into the same row coordinates before testing.
		if (!hit.contains(x - row.getLeft(), y - row.getTop())) {
			return false;
		}
		dragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(dragBitmap));
		dragFrom = position;
		dragOffset = y - row.getTop();
		dragY = y;
		invalidate();
		return true;
	}

	private void stopDrag() {
		if (dragBitmap != null) {
			// Recycling frees the bitmap's pixel memory at once instead of waiting for collection.
			dragBitmap.recycle();
			dragBitmap = null;
		}
		dragFrom = INVALID_POSITION;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (dragBitmap != null) {
			// Drawn after the children so it lies on top, at the left edge and at the finger minus
			// the grip offset.
			canvas.drawBitmap(dragBitmap, 0, dragY - dragOffset, dragPaint);
		}
	}
}
