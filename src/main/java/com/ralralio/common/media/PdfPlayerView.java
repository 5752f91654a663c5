/*
 * Shows the first page of a PDF for a playable link. start shows the spinner and launches
 * PdfLoadTask. It does nothing if a document is already set or a load is running. The task calls
 * loadDocument on the main thread, which opens page 0 in a HotspotSurfaceView placed beneath the
 * other children, schedules the close button to hide, and reports a size hint. Any failure shows
 * an error toast and releases. release frees the page view, the document and any temp file before
 * the base release. A GestureDetector, created only together with the close button, toggles that
 * button on single taps.
 */
package com.ralralio.common.media;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ralralio.common.DrawableIds;
import com.ralralio.common.Ralralio;
import com.ralralio.common.StringIds;
import com.ralralio.common.document.PlayableLink;
import com.ralralio.common.document.ibk.PageWithHotspots;
import com.ralralio.common.utility.BitmapUtils;
import com.ralralio.common.viewer.pageview.gesture.HotspotSurfaceView;
import com.ralralio.pdfengine.PDFDocument;

import java.io.File;

public final class PdfPlayerView extends MediaView {

	/**
	 * Visible only while PdfLoadTask runs; start also uses this as its load-in-progress check.
	 */
	ProgressBar loadingSpinner;
	/**
	 * Set only after page 0 has opened; this view owns it and closes it in release.
	 */
	PDFDocument document;
	HotspotSurfaceView pageView;
	/**
	 * Set by PdfLoadTask only for URIs whose scheme is not "file".
	 */
	File tempFile;

	/**
	 * A shared instance, so TapListener can post and cancel the same Runnable.
	 */
	Runnable hideControlsTask = new HideControlsTask(this);
	/**
	 * Stays null when there is no close button, and then taps are not tracked.
	 */
	GestureDetector gestureDetector;

	PdfPlayerView(Context context, PlayableLink hotspot, UriDecrypter decrypter, boolean fullscreen) {
		super(context, hotspot, decrypter);

		loadingSpinner = new ProgressBar(context);
		FrameLayout.LayoutParams lp;
		lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		loadingSpinner.setVisibility(View.GONE);
		addView(loadingSpinner, lp);

		// Add close button at the top right corner
		if (!fullscreen && hotspot.hasCloseButton()) {
			ImageButton button = new ImageButton(context);
			button.setBackgroundResource(DrawableIds.background_imagebutton_oval);
			button.setImageResource(DrawableIds.ic_navigation_close);
			lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.TOP | Gravity.RIGHT;
			addView(button, lp);
			button.setOnClickListener(new CloseClickListener2(this));
			closeButton = button;

			// Set up gesture detector
			gestureDetector = new GestureDetector(context, new TapListener(this));
		}
	}

	@Override
	public final void start() {
		// Prevents a second load, whether one is still running or a document is already loaded.
		if (document != null || loadingSpinner.getVisibility() == View.VISIBLE) {
			return;
		}
		loadingSpinner.setVisibility(View.VISIBLE);
		Uri uri = (decrypter != null) ? decrypter.resolve(hotspot.getUri()) : hotspot.getUri();
		Ralralio.executeTask(new PdfLoadTask(this), new Uri[]{uri});
	}

	/**
	 * Receives the loaded document, or null. It keeps the document only if page 0 opens; otherwise
	 * it closes it here.
	 */
	final void loadDocument(PDFDocument document) {
		// Show view
		if (document != null) {
			// Page holder passed to openPage for page index 0.
			PageWithHotspots page = new PageWithHotspots(0, Color.WHITE, null, 0, 0, false, false);
			if (document.openPage(0, page)) {
				this.document = document;
				pageView = new HotspotSurfaceView(getContext(), null, page, false, 4);
				// Layers the page surface above other surface views in the window while keeping it
				// below the window's normal views, such as the close button.
				pageView.setZOrderMediaOverlay(true);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				// Index 0 puts the page beneath the spinner and close button so that they stay on
				// top.
				addView(pageView, 0, lp);

				// Hide close button after a delay
				if (closeButton != null) {
					Ralralio.postOnMainDelayed(hideControlsTask, 3000);
				}

				// Size the view based on PDF size and a 600dp maximum side
				RectF crop = page.getCropRect();
				if (sizeHintListener != null) {
					float density = getResources().getDisplayMetrics().density;
					float maxdp = 600;
					// The crop size is fitted within density times 600 px on each side, which is
					// 1200 px at density 2.
					float[] size = BitmapUtils.computeFitSizeFloats(
							crop.width(), crop.height(),
							density * maxdp, density * maxdp);
					sizeHintListener.onSizeHint(Math.round(size[0]), Math.round(size[1]));
				}

				// Finished
				return;
			} else {
				// The document was never stored, so it must be closed here or it would be leaked.
				document.close();
			}
		}

		// Exit on failure
		Context context = getContext();
		if (context != null) {
			Toast.makeText(context, context.getString(StringIds.error_loading_document),
					Toast.LENGTH_SHORT).show();
		}
		release();
	}

	@Override
	public final void release() {
		// Each field is cleared after it is freed, so a repeated release skips it.
		if (pageView != null) {
			removeView(pageView);
			pageView = null;
		}
		if (document != null) {
			document.close();
			document = null;
		}
		if (tempFile != null) {
			// Only remote and content PDFs set tempFile. Local files are never deleted.
			tempFile.delete();
		}
		// The base release runs last, after this view's own resources have been freed.
		super.release();
	}

	@Override
	public final boolean onInterceptTouchEvent(MotionEvent ev) {
		if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		if (gestureDetector != null) {
			// Gestures are watched here rather than in onTouchEvent, so taps are seen even when a
			// child handles them.
			gestureDetector.onTouchEvent(ev);
		}
		// Never intercepts, so children keep receiving touches.
		return false;
	}
}
