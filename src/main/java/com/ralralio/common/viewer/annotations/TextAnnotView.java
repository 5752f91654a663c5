/*
 * Shows one text annotation as a speech balloon on a page, with a tail pointing to an anchor spot
 * and links that can be tapped. applyBounds turns the annotation's page-fraction bounds and
 * position into pixels. relayout then sizes this view to hold the balloon and the anchor, moves
 * both into its own coordinates and rebuilds the paths that onDraw paints. beginDrag picks a drag
 * mode; onTouchEvent then moves the box, anchor or size on each ACTION_MOVE, and on ACTION_UP
 * writes the result back into the annotation as page fractions. beginEdit and endEdit swap the
 * read-only text views for the edit fields and back, and endEdit copies the edited text into the
 * model and re-adds link spans.
 */
package com.ralralio.common.viewer.annotations;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.text.Layout;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralralio.common.DimensionResources;
import com.ralralio.common.Ralralio;
import com.ralralio.common.LayoutIds;
import com.ralralio.common.ViewIds;
import com.ralralio.common.document.TextAnnotation;
import com.ralralio.common.document.TextAnnotation;
import com.ralralio.common.utility.GeometryUtils;
import com.ralralio.common.utility.UrlIntents;
import com.ralralio.common.utility.ViewAnimationUtils;
import com.ralralio.common.viewer.pageview.PageView;

/**
 * balloonBounds and anchorX/anchorY change frames: they are in parent coordinates right after
 * being rebuilt from the model, and in this view's own coordinates after relayout.
 */
public final class TextAnnotView extends RelativeLayout
{
	/**
	 * The model: its bounds and posX/posY are fractions of the page size, which is why every read
	 * multiplies by pageBounds and every write-back divides by it.
	 */
	TextAnnotation annotation;
	PageView pageView;
	/**
	 * The page rectangle in parent pixels, as last passed to applyBounds; it is the reference for
	 * every fraction-to-pixel conversion.
	 */
	RectF pageBounds = new RectF();

	/**
	 * Pixel rectangle of the text box; rebuilt from annotation.bounds by applyBounds, setEditMode
	 * and each ACTION_MOVE, then shifted into local coordinates by relayout.
	 */
	RectF balloonBounds = new RectF();
	public View balloonView; // The actual Android view that we contain.
	public boolean editing = false; // true while the balloon is being edited.

	/**
	 * fitToVisibleRect centres a box of at most maxWidth by maxHeight inside this rectangle.
	 */
	Rect visibleRect = new Rect(); // Visible area the balloon is fitted into.
	/**
	 * Set from SystemClock.uptimeMillis by the link span's onClick.
	 */
	long lastClickTime = 0; // Time of the last link click.

	/**
	 * Gets events from onTouchEvent only while the balloon is expanded.
	 */
	ScaleGestureDetector scaleDetector; // For resizing gestures.
	
	// Graphics.
	Paint paint = new Paint();
	/**
	 * Rounded box outline, inset by one pixel; rebuilt by relayout, then filled and stroked by
	 * onDraw.
	 */
	Path bubblePath = new Path();
	Path tailFillPath = new Path();		// Path for the filled section of the tail.
	Path tailOutlinePath = new Path();	// Outline path for the tail.
	Path closeIconPath = new Path();		// Path for the "close" button icon.

	// Animations.
	Runnable delayedTask; // Stores flashing task.
	/**
	 * startBlink sets this to 1, so the first frame after it has a red outline.
	 */
	int blinkCount; // Blink state; odd values draw the outline in red.
	
	/**
	 * Zero means no drag; beginDrag sets it and ACTION_UP or ACTION_CANCEL resets it. Several
	 * tests compare it with 0 directly, so NotInteracting must stay 0.
	 */
	int dragMode;   // One of DragModes below.
	boolean modified; // Has the annotation changed?
	boolean actionModeActive; // Are we in text selection mode?
	/**
	 * Held in parent coordinates (getLeft() plus the local x) so drag deltas stay correct while
	 * relayout moves this view under the finger.
	 */
	float touchStartX, touchStartY;  // Start coords of gesture.
	android.support.v7.view.ActionMode.Callback actionMode;
	boolean keyboardVisible = false;

	private static final int NotInteracting = 0;
	private static final int DragInterior = 1;
	private static final int DragAnchor = 2;
	private static final int DragResize = 3;

	/**
	 * Create a text balloon view according to given properties.
	 */
	@SuppressLint("NewApi")
	public TextAnnotView (Context context, TextAnnotation annot, final PageView pageView)
	{
		super(context);
		// A ViewGroup skips onDraw by default; without this the balloon, tail and icon would never
		// be painted.
		setWillNotDraw(false);

		this.annotation = annot;
		this.pageView = pageView;

		normalTextSize = context.getResources().getDimension(DimensionResources.normal_text);
		smallTextSize = context.getResources().getDimension(DimensionResources.small_text);
		density = context.getResources().getDisplayMetrics().density;

		// Sizes are given in dp and scaled by display density; at density 2.0, for example,
		// cornerRadius is 30 px and closeSize is 60 px.
		cornerRadius = 15 * density;
		tailHalfWidth = 15 * density;
		collapsedTailHalfWidth = 10 * density;
		maxWidth = 400 * density;
		maxHeight = 400 * density;
		hitRadius = 15 * density;
		minWidth = 80 * density;
		minHeight = 60 * density;
		bottomPadding = 8 * density;
		closeSize = hitRadius * 2;

		// One blocker is shared by both read-only text views.
		LongClickBlocker longClickBlocker = new LongClickBlocker(this);

		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated without attaching so it can be added below with layout params that relayout
		// later changes.
		balloonView = inflater.inflate(LayoutIds.text_balloon, this, false);

		// Add text views (regular and editable ones) for both title and body.
		TextView titleView = (TextView) balloonView.findViewById(ViewIds.title);
		// The title shows annot.text and the body shows annot.note, each in a read-only view and
		// an edit field.
		titleView.setText(annot.text);
		titleView.setLinksClickable(true);
		// LinkMovementMethod is what lets taps reach the link spans that linkifyText installs.
		titleView.setMovementMethod(LinkMovementMethod.getInstance()); 
		titleView.setOnLongClickListener(longClickBlocker);
		linkifyText(titleView);

		TextView titleEditView = (TextView) balloonView.findViewById(ViewIds.title_edit);
		titleEditView.setText(annot.text);
		// Edit fields stay hidden until beginEdit shows them.
		titleEditView.setVisibility(View.GONE);

		TextView bodyView = (TextView) balloonView.findViewById(ViewIds.body);
		bodyView.setText(annot.note);
		bodyView.setLinksClickable(true);
		bodyView.setMovementMethod(LinkMovementMethod.getInstance()); 
		bodyView.setOnLongClickListener(longClickBlocker);
		linkifyText(bodyView);
		
		TextView bodyEditView = (TextView) balloonView.findViewById(ViewIds.body_edit);
		bodyEditView.setText(annot.note);
		bodyEditView.setVisibility(View.GONE);

		View separator = balloonView.findViewById(ViewIds.separator);
		// editing is still false here, so the collapsed or expanded layout depends only on
		// annotation.visible.
		updateVisibility(titleView, bodyView, separator);
		separator.setBackgroundColor(UrlIntents.contrastColor(this.annotation.color));

		// We use MIN_VALUE so that the views won't show after length we set manually.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.bottomMargin = Integer.MIN_VALUE;
		lp.rightMargin = Integer.MIN_VALUE;
		addView(balloonView, lp);

		// Outlines are 2 px wide; onDraw switches to a hairline for the icon and restores this
		// width afterwards.
		paint.setStrokeWidth(2);
		paint.setAntiAlias(true);

		// Icon of three parallel diagonal strokes in a closeSize square. With a = 5 and closeSize
		// = 30 they run (25,5)-(5,25), (25,10)-(10,25) and (25,15)-(15,25), getting shorter toward
		// the bottom-right corner.
		float a = 5 * density;
		closeIconPath.moveTo(closeSize - a, a);
		closeIconPath.lineTo(a, closeSize - a);
		closeIconPath.moveTo(closeSize - a, a * 2);
		closeIconPath.lineTo(a * 2, closeSize - a);
		closeIconPath.moveTo(closeSize - a, a * 3);
		closeIconPath.lineTo(a * 3, closeSize - a);

		// Need to set preliminary width and height, since we can paint to our whole view.
		// We resize later as needed.
		lp = new RelativeLayout.LayoutParams(0, 0);
		lp.bottomMargin = Integer.MIN_VALUE;
		lp.rightMargin = Integer.MIN_VALUE;
		setLayoutParams(lp);

		scaleDetector = new ScaleGestureDetector(context, new ResizeGestureListener(this));

		// The same layoutListener field is what detachLayoutListener removes, so that call must
		// run when the view is discarded.
		getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

		// Starts at the 0.85 resting alpha; beginDrag raises it to 1.0, and endEdit and the end of
		// a drag return it to 0.85.
		ViewAnimationUtils.fadeTo(this, 0.85f, 0);
	}

	/**
	 * Size the box to its text, widening it until the text fits in two lines.
	 */
	private void fitBoxToText(TextView titleView, TextView bodyView)
	{
		// Tries up to three widths in order and keeps the first where the text takes at most two
		// lines. With minWidth 160 and a page 1200 wide, the widths are 160, 230 (midpoint) and
		// 300 (a quarter page).
		final int kMaxLineCount = 2;
		final int kDefaultWidth = Math.round(minWidth);
		final int kMaxWidth25 = Math.round(pageBounds.width() * 0.25f);
		// On a page narrower than four times minWidth, the quarter-page width is below the
		// default, so later widths shrink instead of grow.
		final int kMaxWidth50 = kDefaultWidth + (kMaxWidth25 - kDefaultWidth) / 2;

		// Only one view is measured: the title if it has text, otherwise the body.
		TextView textView = (titleView.getText().length() != 0) ? titleView : bodyView;
		if (textView.getText().length() > 0) {
			int maxWidths[] = new int[] { kDefaultWidth, kMaxWidth50, kMaxWidth25 };
			StaticLayout layout = null; int width = 0;
			// If no width gives two lines, the loop ends with the last width and that layout's
			// taller height.
			for (int i=0; i < maxWidths.length; ++i) {
				width = maxWidths[i];
				layout = new StaticLayout(
					textView.getText(),	textView.getPaint(),
					width, Layout.Alignment.ALIGN_NORMAL,
					1.0f, // spacingmult.
					0,	// spacingadd.
					false	// includepad.
					);
				if (layout.getLineCount() <= kMaxLineCount) break; 
			}
			// Keeps left and top and resets right and bottom, so the box grows right and down from
			// its current corner.
			balloonBounds.right = balloonBounds.left + width + balloonView.getPaddingLeft() + balloonView.getPaddingRight();
			balloonBounds.bottom = balloonBounds.top + layout.getHeight() + balloonView.getPaddingTop() + balloonView.getPaddingBottom() + bottomPadding;
		}
		else {
			// No text at all gives the minimum box.
			balloonBounds.right = balloonBounds.left + minWidth;
			balloonBounds.bottom = balloonBounds.top + minHeight;
		}
	}

	/**
	 * Update visibility of title and body.
	 * If balloon is collapsed, show only the title, or only the body when the title is empty.
	 */
	private void updateVisibility(TextView titleView, TextView bodyView, View separator)
	{
		// Collapsed means neither editing nor expanded; in that state only one text line is shown.
		if( !editing && !annotation.visible )
		{
			// Body-only is chosen just when the title is empty and the body is not; two empty
			// texts still show the (empty) title.
			if( titleView.getText().length() <= 0 && bodyView.getText().length() != 0 )
			{
				// When box is closed, if there is a body text, 
				// we show body text only.
				titleView.setVisibility(View.GONE);
				separator.setVisibility(View.GONE);
				bodyView.setVisibility(View.VISIBLE);
			}
			else
			{
				titleView.setVisibility(View.VISIBLE);
				separator.setVisibility(View.GONE);
				bodyView.setVisibility(View.GONE);
			}
		}
		else
		{
			// Expanded or editing: title, separator and body are all shown.
			titleView.setVisibility(View.VISIBLE);
			separator.setVisibility(View.VISIBLE);
			bodyView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Refresh the separator color and redraw the balloon.
	 */
	public final void refreshSeparator()
	{
		balloonView.findViewById(ViewIds.separator).setBackgroundColor(UrlIntents.contrastColor(annotation.color));
		invalidate();
	}

	/**
	 * Scale the box to parent dimensions and position it.
	 */
	public final void applyBounds(RectF parentDimensions)
	{
		// Text sizes follow the page zoom. The edit fields are sized while editing and the
		// read-only views otherwise, matching what is visible.
		float zoom = pageView.getCurrentZoom();
		TextView titleView = (TextView) balloonView.findViewById( (editing) ? ViewIds.title_edit : ViewIds.title );
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize * zoom);
		TextView bodyView = (TextView) balloonView.findViewById(  (editing) ? ViewIds.body_edit : ViewIds.body );
		bodyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize * zoom);

		pageBounds.set(parentDimensions);
		// Fractions become pixels; e.g. a page 1000 wide at left 50 with posX 0.2 gives anchorX
		// 200, then 250 after adding the page left below.
		anchorX = pageBounds.width() * annotation.posX;
		anchorY = pageBounds.height() * annotation.posY;

		// The stored bounds are page fractions; scaling by the page size and offsetting by its
		// corner puts them in parent pixels.
		balloonBounds.set(annotation.bounds);
		GeometryUtils.scaleRect(balloonBounds, pageBounds.width(), pageBounds.height());
		balloonBounds.offset(pageBounds.left, pageBounds.top);
		anchorX += pageBounds.left;
		anchorY += pageBounds.top;

		// If visibility was explicitly set, don't adjust size.
		if (!annotation.visible) {
			fitBoxToText(titleView, bodyView);
		}

		// relayout moves balloonBounds and the anchor into this view's own coordinates.
		relayout();
	}

	final void linkifyText(TextView tv)
	{
		CharSequence text = tv.getText();
		SpannableString ss = new SpannableString(text);
		// Linkify puts a URLSpan on each web address, phone number, email and map address it
		// finds.
		Linkify.addLinks(ss,
			Linkify.WEB_URLS 	
			| Linkify.PHONE_NUMBERS
			| Linkify.EMAIL_ADDRESSES
			| Linkify.MAP_ADDRESSES
			);

		URLSpan[] links = ss.getSpans(0, ss.length(), URLSpan.class);
		if( links.length > 0 ) {
			// The extra newline goes only into the displayed text. endEdit copies the annotation's
			// text from the edit fields, so the newline never reaches the model.
			if( ss.getSpanEnd(links[links.length-1]) == text.length() )
			{
				// Handle the case where the last link ends the text.
				ss = new SpannableString(text + "\n");
				Linkify.addLinks(ss,
					Linkify.WEB_URLS 	
					| Linkify.PHONE_NUMBERS
					| Linkify.EMAIL_ADDRESSES
					| Linkify.MAP_ADDRESSES
					);
				links = ss.getSpans(0, ss.length(), URLSpan.class);
			}
			links = ss.getSpans(0, ss.length(), URLSpan.class);
			// Each URLSpan is swapped for the custom span over the same range with the same flags.
			// Its onClick sends the link to an intent chooser, the media player or the in-app
			// browser.
			for (URLSpan link : links) {
				int start = ss.getSpanStart(link);
				int end = ss.getSpanEnd(link);
				int flags = ss.getSpanFlags(link);
				ss.removeSpan(link);
				ss.setSpan(new TextAnnotView$MyClickableSpan(this, link.getURL()), start, end, flags);
			}
			// Text without any link is left as it was set.
			tv.setText(ss);
		}
	}

	/**
	 * Expands or collapses the balloon; showBalloon becomes annotation.visible, and is stored and
	 * timestamped as a change.
	 */
	final void setEditMode(boolean showBalloon)
	{
		annotation.visible = showBalloon;
		markModified();
		updateTextVisibility();

		// Change the dimensions of the box to either fit to screen,
		// or to match the desired size of box.
		balloonBounds.set(annotation.bounds);
		GeometryUtils.scaleRect(balloonBounds, pageBounds.width(), pageBounds.height());
		balloonBounds.offset(pageBounds.left, pageBounds.top);
		RectF oldBounds = new RectF(balloonBounds);
		if (!annotation.visible) {
			TextView titleView = (TextView) balloonView.findViewById(  editing ? ViewIds.title_edit : ViewIds.title );
			TextView bodyView = (TextView) balloonView.findViewById(  editing ? ViewIds.body_edit : ViewIds.body );
			// fitBoxToText keeps left and top, so any shift measured below comes only from
			// clampToPage.
			fitBoxToText(titleView, bodyView);
		}
		clampToPage();

		// Only a position change is written back, as a page fraction: a clamp of -40 px on a page
		// 1000 wide moves bounds by -0.04.
		float dx = balloonBounds.left - oldBounds.left;
		float dy = balloonBounds.top - oldBounds.top;
		if (Math.abs(dx) > 0.001f || Math.abs(dy) > 0.001f) {
			// Box position changed, feedback bounds to document.
			RectF newBounds = new RectF(annotation.bounds);
			newBounds.offset(dx / pageBounds.width(), dy / pageBounds.height());
			annotation.setBounds(newBounds);
		}

		// Re-runs the full conversion and relayout from the updated model.
		applyBounds(pageBounds);
	}

	/**
	 * Check whether text view contains point (x,y).
	 */
	public final boolean containsPoint(float x, float y)
	{
		// Hit if inside the box or within hitRadius of the anchor. After relayout both are in this
		// view's coordinates, so x and y must be too.
		return balloonBounds.contains(x, y) || 
			Math.sqrt( (anchorX - x) * (anchorX - x) + (anchorY - y) * (anchorY - y) ) <= hitRadius;
	}

	/**
	 * Switch the balloon to its editable text fields.
	 */
	public final void beginEdit(boolean editTitle)
	{
		// The read-only views are hidden and the edit fields shown.
		balloonView.findViewById(ViewIds.title).setVisibility(View.GONE);
		TextView titleView = (TextView) balloonView.findViewById(ViewIds.title_edit);
		titleView.setVisibility(View.VISIBLE);

		balloonView.findViewById(ViewIds.body).setVisibility(View.GONE);
		TextView bodyView = (TextView) balloonView.findViewById(ViewIds.body_edit);
		bodyView.setVisibility(View.VISIBLE);

		// editing is set before anything else reads it, so later applyBounds and
		// updateTextVisibility calls pick the edit fields.
		editing = true;
		// Page scrolling stays blocked until endEdit releases it.
		pageView.setBlockScroll(true);

		// Finish starting the edit on the main thread.
		Ralralio.postOnMainThread(new BeginEditRunnable(this, editTitle, titleView, bodyView));
	}

	/**
	 * Commit the edit: mark the note modified, hide the keyboard, copy the edited text into the
	 * annotation and swap the edit fields for linkified read-only ones.
	 */
	public final void endEdit()
	{
		markModified();

		TextView titleEdit = (TextView) balloonView.findViewById(ViewIds.title_edit);
		TextView bodyEdit = (TextView) balloonView.findViewById(ViewIds.body_edit);
		TextView titleText = (TextView) balloonView.findViewById(ViewIds.title);
		TextView bodyText = (TextView) balloonView.findViewById(ViewIds.body);

		((InputMethodManager) getContext().getSystemService("input_method")).hideSoftInputFromWindow(titleEdit.getWindowToken(), 0);

		// The model takes its text from the edit fields, not from the linkified read-only views.
		annotation.text = titleEdit.getText().toString();
		annotation.note = bodyEdit.getText().toString();

		titleText.setText(titleEdit.getText());
		linkifyText(titleText);
		titleEdit.setVisibility(View.GONE);
		titleText.setVisibility(View.VISIBLE);

		bodyText.setText(bodyEdit.getText());
		linkifyText(bodyText);
		bodyEdit.setVisibility(View.GONE);
		bodyText.setVisibility(View.VISIBLE);

		editing = false;
		keyboardVisible = false;

		// getUrls reads the spans that linkifyText just installed. A balloon with links gets the
		// WEB icon, and handleTap then stops toggling it on tap.
		boolean hasLinks = titleText.getUrls().length > 0 || bodyText.getUrls().length > 0;
		annotation.icon = hasLinks ? TextAnnotation.Icon.WEB : TextAnnotation.Icon.TEXT;

		// editing is already false, so updateTextVisibility and applyBounds pick the read-only
		// views. relayout then shrinks this view from full-parent size back to balloon plus
		// anchor.
		pageView.setBlockScroll(false);
		updateTextVisibility();
		applyBounds(pageBounds);

		ViewAnimationUtils.fadeTo(this, 0.85f);
	}

	/**
	 * Return and reset the "has been modified" flag.
	 */
	public final boolean consumeModified() {
		// Read-and-clear: a caller polling this sees each batch of changes once.
		boolean oldModified = modified;
		modified = false;
		return oldModified;
	}

	/**
	 * Handle a tap event.
	 */
	public final boolean handleTap(float x, float y)
	{
		// Only the box counts here, not the anchor circle.
		if( balloonBounds.contains(x, y) )
		{
			if( !editing )
			{
				// WEB balloons post AutoHideRunnable instead of toggling, so a tap on a link does
				// not also collapse the box.
				if (this.annotation.icon == TextAnnotation.Icon.WEB) {
					Ralralio.postOnMainThread(new AutoHideRunnable(this));
				} else {
					// Toggle the balloon when you tap on it.
					setEditMode(!annotation.visible);
				}
			}
			// Hits are always consumed; misses are consumed only while editing, keeping taps
			// elsewhere from reaching the page during an edit.
			return true;
		}
		else
			return editing;
	}

	/**
	 * Detach the view layout listener.
	 */
	public final void detachLayoutListener()
	{
		this.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
	}

	/**
	 * Handle a long click process.
	 */
	public final boolean handleLongPress(float x, float y)
	{
		if( balloonBounds.contains(x, y) )
		{
			if( !editing )
			{
				View titleView = balloonView.findViewById(ViewIds.title);
				boolean editTitle = false;
				// editTitle is true only when the point lies within the title view's left, top,
				// right and bottom.
				if (x >= titleView.getLeft() && x <= titleView.getRight() && y >= titleView.getTop() && y <= titleView.getBottom()) {
					editTitle = true;
				}
				beginEdit(editTitle);
				// The page's listener, if one is set, is told which annotation view was pressed.
				if (pageView.getPageActionListener() != null) {
					pageView.getPageActionListener().onPageClick(pageView, this);
				}
			}
			return true;
		}
		else
			return editing;
	}

	/**
	 * Update visibilities of title and body.
	 */
	final void updateTextVisibility()
	{
		// Picks the edit fields while editing and the read-only views otherwise.
		TextView titleView = (TextView)balloonView.findViewById( editing ? ViewIds.title_edit : ViewIds.title );
		TextView bodyView = (TextView)balloonView.findViewById( editing ? ViewIds.body_edit : ViewIds.body );
		updateVisibility(titleView, bodyView, balloonView.findViewById(ViewIds.separator));
	}

	/**
	 * Start dragging the balloon.
	 * @return True if dragging started, false otherwise (it does not start if you hit empty area).
	 */
	public final boolean beginDrag(float x, float y)
	{
		// Already editing or dragging: report success without changing the mode.
		if( editing || dragMode != 0 )
			return true;

		// Priority order is resize handle, box interior, then anchor. The handle is the
		// bottom-right closeSize square, half-open: with right 300, bottom 200 and closeSize 30 it
		// covers x in [270,300) and y in [170,200). It exists only while expanded.
		if( annotation.visible && x >= balloonBounds.right - closeSize && x < balloonBounds.right &&
			y >= balloonBounds.bottom - closeSize && y < balloonBounds.bottom )
			dragMode = DragResize;
		else if( balloonBounds.contains(x, y) )
			dragMode = DragInterior;
		else if( Math.sqrt((anchorX - x) * (anchorX - x) + (anchorY - y) * (anchorY - y)) <= hitRadius )
			dragMode = DragAnchor;
		
		if( dragMode != 0 )
		{
			// Blocks page scrolling, raises this view above its siblings and makes it fully opaque
			// for the drag.
			pageView.setBlockScroll(true);
			bringToFront();
			ViewAnimationUtils.fadeTo(this, 1.0f, 100);
			return true;
		}
		else
			return false;
	}

	public final void markModified()
	{
		modified = true;
		// Wall-clock time, unlike the uptime clock used for lastClickTime.
		annotation.modifiedTime = System.currentTimeMillis(); 
	}

	/**
	 * Make sure that part of the balloon stays on the page.
	 */
	final void clampToPage()
	{
		// Keeps at least closeSize of the box over the page on each axis: with page right 1000 and
		// closeSize 30, a box at left 990 is moved 20 px left. Both rectangles must be in parent
		// coordinates, so callers run this before relayout shifts the box.
		if( balloonBounds.left > pageBounds.right - closeSize )
			balloonBounds.offset(pageBounds.right - closeSize - balloonBounds.left, 0);
		else if( balloonBounds.right < pageBounds.left + closeSize )
			balloonBounds.offset(pageBounds.left + closeSize - balloonBounds.right, 0);

		if( balloonBounds.top > pageBounds.bottom - closeSize )
			balloonBounds.offset(0, pageBounds.bottom - closeSize - balloonBounds.top);
		else if( balloonBounds.bottom < pageBounds.top + closeSize )
			balloonBounds.offset(0, pageBounds.top + closeSize - balloonBounds.bottom);
	}

	/**
	 * Lay out contents on the page.
	 */
	final void relayout()
	{
		// doc starts as the box in parent coordinates.
		RectF doc = new RectF(balloonBounds);

		// Re-compute the location and size of this view,
		// so that it contains all annotation elements.
		if( editing )
		{
			// While editing, this view fills its parent, so parent and local coordinates are the
			// same and the box is not shifted.
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.leftMargin = 0;
			lp.topMargin = 0;
			setLayoutParams(lp);
		}
		else
		{
			// The anchor's hit circle is added so the anchor can still be touched inside this
			// view. Example: box (100,200)-(300,320), anchor (80,400) and hitRadius 30 give doc
			// (50,200)-(300,430).
			doc.union(anchorX - hitRadius, anchorY - hitRadius, anchorX + hitRadius, anchorY + hitRadius);
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
			lp.width = Math.round(doc.width());
			lp.height = Math.round(doc.height());
			lp.leftMargin = Math.round(doc.left);
			lp.topMargin = Math.round(doc.top);
			setLayoutParams(lp);

			// Continuing the example, the view becomes 250x230 at margin (50,200), the box becomes
			// (50,0)-(250,120) and the anchor becomes (30,200).
			balloonBounds.offset(-doc.left, -doc.top);
			anchorX -= doc.left;
			anchorY -= doc.top;
		}

		// Move inner text box view.
		ViewGroup.MarginLayoutParams tbp = (ViewGroup.MarginLayoutParams) balloonView.getLayoutParams();
		// The inflated content is placed exactly over the box.
		tbp.width = Math.round(balloonBounds.width());
		tbp.height = Math.round(balloonBounds.height());
		tbp.leftMargin = Math.round(balloonBounds.left);
		tbp.topMargin = Math.round(balloonBounds.top);
		balloonView.setLayoutParams(tbp);

		// rewind clears the paths while keeping their storage; each relayout builds them again
		// from scratch.
		bubblePath.rewind();
		tailFillPath.rewind();
		tailOutlinePath.rewind();

		RectF box = new RectF(balloonBounds);
		// The one-pixel inset keeps the 2 px outline, which is centred on the path, inside the
		// box.
		box.inset(1.0f, 1.0f);
		bubblePath.addRoundRect(new RectF(box), cornerRadius, cornerRadius, Path.Direction.CW);
		// A collapsed balloon gets a narrower tail.
		float hextent = annotation.visible ? tailHalfWidth : collapsedTailHalfWidth;
		float vextent = hextent;
		// Build the tail of the balloon anchoring it to its position.
		if( !editing && !balloonBounds.contains(anchorX, anchorY) )
		{
			float cx = balloonBounds.centerX(), cy = balloonBounds.centerY();
			PointF intersect = new PointF();
			if( GeometryUtils.segmentIntersection(cx, cy, anchorX, anchorY,
				balloonBounds.left, balloonBounds.top, balloonBounds.left, balloonBounds.bottom,
				intersect) ||
				GeometryUtils.segmentIntersection(cx, cy, anchorX, anchorY,
					balloonBounds.right, balloonBounds.top, balloonBounds.right, balloonBounds.bottom,
					intersect))
			{
				// The tail base is kept vextent + cornerRadius away from each end of the edge, so
				// it never lands on a rounded corner.
				intersect.y = Math.min(Math.max(intersect.y, balloonBounds.top + vextent + cornerRadius),
					balloonBounds.bottom - vextent - cornerRadius);
				float dx = intersect.x - anchorX, dy1 = intersect.y - vextent - anchorY, dy2 = intersect.y + vextent - anchorY;
				float l1 = (float) Math.sqrt(dx * dx + dy1 * dy1), l2 = (float) Math.sqrt(dx * dx + dy2 * dy2);
				float p = 6;
				// Each base point is pushed 6 px away from the anchor, into the box, so the fill
				// overlaps the box and covers its outline where the tail joins.
				tailFillPath.moveTo(intersect.x + p * dx / l1, intersect.y - vextent + p * dy1 / l1);
				tailFillPath.lineTo(anchorX, anchorY);
				tailFillPath.lineTo(intersect.x + p * dx / l2, intersect.y + vextent + p * dy2 / l2);
				tailFillPath.close();
				// The outline base points are pushed only 2 px, and the path is left open, so no
				// line is drawn across the tail's base.
				tailOutlinePath.moveTo(intersect.x + 2 * dx / l1, intersect.y - vextent + 2 * dy1 / l1);
				tailOutlinePath.lineTo(anchorX, anchorY);
				tailOutlinePath.lineTo(intersect.x + 2 * dx / l2, intersect.y + vextent + 2 * dy2 / l2);
			}
			else if( GeometryUtils.segmentIntersection(cx, cy, anchorX, anchorY,
				balloonBounds.left, balloonBounds.top, balloonBounds.right, balloonBounds.top,
				intersect) ||
				GeometryUtils.segmentIntersection(cx, cy, anchorX, anchorY,
					balloonBounds.left, balloonBounds.bottom, balloonBounds.right, balloonBounds.bottom,
					intersect))
			{
				// Same clamping as for the side edges, applied along x for the top and bottom
				// edges.
				intersect.x = Math.min(Math.max(intersect.x, balloonBounds.left + hextent + cornerRadius),
					balloonBounds.right - hextent - cornerRadius);

				float dx1 = intersect.x - hextent - anchorX, dx2 = intersect.x + hextent - anchorX, dy = intersect.y - anchorY;
				float l1 = (float) Math.sqrt(dx1 * dx1 + dy * dy), l2 = (float) Math.sqrt(dx2 * dx2 + dy * dy);
				float p = 6;
				tailFillPath.moveTo(intersect.x - hextent + p * dx1 / l1, intersect.y + p * dy / l1);
				tailFillPath.lineTo(anchorX, anchorY);
				tailFillPath.lineTo(intersect.x + hextent + p * dx2 / l2, intersect.y + p * dy / l2);

				tailOutlinePath.moveTo(intersect.x - hextent + 2 * dx1 / l1, intersect.y + 2 * dy / l1);
				tailOutlinePath.lineTo(anchorX, anchorY);
				tailOutlinePath.lineTo(intersect.x + hextent + 2 * dx2 / l2, intersect.y + 2 * dy / l2);
			}
		}

		invalidate();
		// On versions before Honeycomb the parent is invalidated too, since this view's position
		// and size may just have changed.
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && getParent() != null )
			((ViewGroup)getParent()).invalidate();
	}

	public final PageView getPageView() { return pageView; }
	public final TextAnnotation getTextAnnot() { return annotation; }
	public final void startBlink() {
		// An odd count draws the outline red on the next frame. The FlashRunnable is posted to run
		// 500 ms later and kept in delayedTask.
		blinkCount = 1;
		invalidate();
    	delayedTask = new FlashRunnable(this);
	    Ralralio.postOnMainDelayed(delayedTask, 500);
	}
	final void fitToVisibleRect() {
		// Capped by maxWidth and maxHeight and centred: a 1000x600 rectangle with both caps at 800
		// gives an 800x600 box with dx 100 and dy 0.
		float newWidth = Math.min(maxWidth, visibleRect.width());
		float newHeight = Math.min(maxHeight, visibleRect.height());
		float dx = (visibleRect.width() - newWidth) * 0.5f;
		float dy = (visibleRect.height() - newHeight) * 0.5f;
		balloonBounds.set(visibleRect.left + dx, visibleRect.top + dy, visibleRect.right - dx, visibleRect.bottom - dy);
		relayout();
	}

    // Inherited protected methods, declared final for speed.
	/**
	 * Draw the balloon.
	 */
	@Override
	protected final void onDraw(Canvas c)
	{
		// Paint order matters: the tail fill goes over the box outline, hiding it where the tail
		// joins, and the tail outline is drawn last.
		super.onDraw(c);

		int contrast = UrlIntents.contrastColor(this.annotation.color);
		paint.setColor(this.annotation.color);
		paint.setStyle(Paint.Style.FILL);
		c.drawPath(bubblePath, paint);
		// Even blinkCount draws the contrast colour, odd draws red.
		paint.setColor(blinkCount % 2 == 0 ? contrast : Color.RED);
		paint.setStyle(Paint.Style.STROKE);
		c.drawPath(bubblePath, paint);

		if( !editing )
		{
			paint.setColor(this.annotation.color);
			paint.setStyle(Paint.Style.FILL);
			c.drawPath(tailFillPath, paint);
			paint.setColor(blinkCount % 2 == 0 ? contrast : Color.RED);
			paint.setStyle(Paint.Style.STROKE);
			c.drawPath(tailOutlinePath, paint);

			if( annotation.visible )
			{
				// The icon is drawn in the bottom-right closeSize square, the same area beginDrag
				// treats as the resize handle.
				c.save(Canvas.MATRIX_SAVE_FLAG);
				c.translate(balloonBounds.right - closeSize, balloonBounds.bottom - closeSize);
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(contrast);
				// A stroke width of 0 is a one-pixel hairline; the width is then set back to 2 for
				// the next outlines.
				paint.setStrokeWidth(0);
				c.drawPath(closeIconPath, paint);
				paint.setStrokeWidth(2);
				c.restore();
			}
		}
	}

	/**
	 * Intercept touch events.
	 */
	@Override
	public final boolean onInterceptTouchEvent(MotionEvent event)
	{
		// While dragging, events are taken from the child views. touchStart is recorded in parent
		// coordinates from the event that is intercepted.
		if( dragMode != 0 )
		{
			touchStartX = getLeft() + event.getX();
			touchStartY = getTop() + event.getY();
			// An intercepted ACTION_UP is not delivered to this view's onTouchEvent, so it is
			// passed on here to finish the drag and write the result back.
			if( (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP )
				onTouchEvent(event);
			return true;
		}
		else
			return false;
	}

	/**
	 * Handle touch events (dragging and resizing, as well as interior text view handling).
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public final boolean onTouchEvent(MotionEvent event)
	{
		// All events are consumed while editing, and none of them moves the box.
		if (editing) return true; // Prevent events from wreaking havoc.
		float x = event.getX(), y = event.getY();

		switch( event.getAction() & MotionEvent.ACTION_MASK )
		{
			case MotionEvent.ACTION_DOWN:

				// Only drag if the balloon or its anchor is hit.
				if( balloonBounds.contains(x, y) ||
					Math.sqrt( (anchorX - x) * (anchorX - x) + (anchorY - y) * (anchorY - y) ) <= hitRadius )
				{
					touchStartX = getLeft() + x;
					touchStartY = getTop() + y;
				}
				else
					return false;
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Only at the end of a drag is the model updated; during ACTION_MOVE it is left
				// unchanged.
				if( dragMode != 0 )
				{
					if (dragMode == DragInterior) {
						RectF newBounds = new RectF(annotation.bounds);
						// The new left fraction is (local left + getLeft() - page left) / page
						// width. For example, (50 + 350 - 100) / 1000 gives 0.3. The top is set
						// the same way and the size is kept.
						newBounds.offset((balloonBounds.left + getLeft() - pageBounds.left) / pageBounds.width() - newBounds.left,
							(balloonBounds.top + getTop() - pageBounds.top) / pageBounds.height() - newBounds.top);
						annotation.setBounds(newBounds);
					}
					else if( dragMode == DragResize )
					{
						RectF newBounds = new RectF(annotation.bounds);
						// right and bottom are moved so the fractional size equals pixel size /
						// page size.
						newBounds.right += balloonBounds.width() / pageBounds.width() - newBounds.width();
						newBounds.bottom += balloonBounds.height() / pageBounds.height() - newBounds.height();
						annotation.setBounds(newBounds);
					}
					else if( dragMode == DragAnchor )
					{
						// The finger's total movement since touchStart is turned into a page
						// fraction and added to the stored anchor position.
						float dx = x + getLeft() - touchStartX;
						float dy = y + getTop() - touchStartY;

						float newX = annotation.posX + dx / pageBounds.width();
						float newY = annotation.posY + dy / pageBounds.height();

						annotation.setPosition(newX, newY);
						// applyBounds runs at once only when anchorAnnotation returns true.
						if (pageView.anchorAnnotation(this, new ApplyBoundsRunnable(this)))
							applyBounds(pageBounds);
					}

					markModified();
					dragMode = NotInteracting;
					pageView.setBlockScroll(false);
					ViewAnimationUtils.fadeTo(this, 0.85f);
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if( dragMode != 0 )
				{
					// The delta is measured in parent coordinates, so moving this view during the
					// drag does not change it.
					float dx = x + getLeft() - touchStartX;
					float dy = y + getTop() - touchStartY;

					// The box is rebuilt from the unchanged model on each move, so the full delta
					// since touchStart applies once instead of piling up. The current pixel size
					// is saved first.
					float wd = balloonBounds.width(), ht = balloonBounds.height();
					balloonBounds.set(annotation.bounds);
					GeometryUtils.scaleRect(balloonBounds, pageBounds.width(), pageBounds.height());
					balloonBounds.offset(pageBounds.left, pageBounds.top);

					// Except when resizing, the box keeps its on-screen size, which can differ
					// from the model when fitBoxToText sized a collapsed box.
					if (dragMode != DragResize) {
						balloonBounds.right = balloonBounds.left + wd;
						balloonBounds.bottom = balloonBounds.top + ht;
					}

					anchorX = pageBounds.left + pageBounds.width() * annotation.posX;
					anchorY = pageBounds.top + pageBounds.height() * annotation.posY;

					if( dragMode == DragInterior )
					{
						balloonBounds.offset(dx, dy);
						clampToPage();
					}
					else if( dragMode == DragAnchor )
					{
						// The dragged anchor is kept inside the page rectangle.
						anchorX = Math.max(pageBounds.left, Math.min(anchorX + dx, pageBounds.right));
						anchorY = Math.max(pageBounds.top, Math.min(anchorY + dy, pageBounds.bottom));
					}
					else if( dragMode == DragResize )
					{
						// Resizing moves only the right and bottom edges, and each is held to at
						// least minWidth and minHeight.
						balloonBounds.right += dx;
						if( balloonBounds.width() < minWidth )
							balloonBounds.right = balloonBounds.left + minWidth;
						balloonBounds.bottom += dy;
						if( balloonBounds.height() < minHeight )
							balloonBounds.bottom = balloonBounds.top + minHeight;
					}

					relayout();
				}
				break;
			default:
				break;
		}

		// Pinch resizing is only possible while expanded; the event is consumed either way.
		if( annotation.visible )
			scaleDetector.onTouchEvent(event);
		return true;
	}

	/* Wraps the action mode callback of child views, and notes when one of
	 * the edit fields starts an action mode.
	 */
	@SuppressLint("NewApi")
	@Override
	public final ActionMode startActionModeForChild(View originalView, ActionMode.Callback callback)
	{
		// actionModeActive is set only for the two edit fields, but every child's callback is
		// wrapped.
		if( balloonView != null && (originalView == balloonView.findViewById(ViewIds.title_edit) ||
			originalView == balloonView.findViewById(ViewIds.body_edit)) )
		{
			actionModeActive = true;
		}

		return super.startActionModeForChild(originalView, new ActionModeCallbackWrapper(this, callback));
	}

	// Variables for sizes in pixels.
	final float normalTextSize;
	final float smallTextSize;
	final float density;
	final float cornerRadius;
	final float tailHalfWidth;
	final float collapsedTailHalfWidth;
	final float maxWidth;
	final float maxHeight;
	final float hitRadius;
	final float minWidth;
	final float minHeight;
	final float bottomPadding;
	final float closeSize;
	// Current x and y position of the balloon's "anchor", the place
	// on the document to which the text is anchored.
	float anchorX, anchorY;

	/**
	 * Kept in a field so detachLayoutListener can remove the same instance the constructor
	 * registered.
	 */
	ViewTreeObserver.OnGlobalLayoutListener layoutListener = new KeyboardVisibilityListener(this);
}
