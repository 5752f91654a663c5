/*
 * Concrete drawing overlay that takes over the stored annotations of the visible pages and follows
 * their layout changes.
 */
package com.ralralio.common.viewer.annotations;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.ScaleGestureDetector;

import com.ralralio.common.utility.GraphicAnnotRenderer;
import com.ralralio.common.viewer.pageview.PageView;
import com.ralralio.common.viewer.pageview.gesture.PageContainer;
import com.ralralio.common.viewer.pageview.gesture.PageViewCallback;

public final class HandDrawOverlay extends AnnotationCanvas implements PageViewCallback {

	HandDrawOverlay(Context context, PageView[] pages, ScaleGestureDetector scaleDetector, float currentZoom) {
		super(context);

		// Entries keep the index of their page, so a null page leaves a null slot.
		PageAnnotation[] initializedPages = new PageAnnotation[pages.length];
		for (int i = 0; i < pages.length; i++) {
			PageView page = pages[i];
			if (page == null) {
				continue;
			}
			PageAnnotation pa = new PageAnnotation();
			initializedPages[i] = pa;
			pa.page = page;
			pa.pageIndex = page.getIndexInBook();
			pa.bounds = page.getPageRectOnScreen();
			pa.boundsDirty = true;
			pa.touched = false;
			pa.modified = false;
			// The page's stored bytes move into the overlay, and the page's own copy is cleared.
			pa.encoded = page.getGraphicAnnot();
			page.setGraphicAnnot(null);
		}
		this.scaleDetector = scaleDetector;
		this.zoom = currentZoom;
		this.pages = initializedPages;

		this.paint = new Paint();
		GraphicAnnotRenderer.setupStrokePaint(paint);
		this.path = new Path();
		this.renderer = new GraphicAnnotRenderer();

		// clipRect stays null when there are no pages, and onDraw then draws the live stroke
		// unclipped.
		if (this.pages.length > 0) {
			clipRect = new RectF();
			for (int i = 0; i < this.pages.length; i++) {
				if (this.pages[i] != null) {
					clipRect.union(this.pages[i].bounds);
				}
			}
		}
	}

	@Override
	public final void onPageViewReady(PageContainer container) {
		zoom = container.getCurrentZoom();
		paint.setStrokeWidth(Math.round(strokeWidthBase * zoom));

		if (clipRect != null) {
			clipRect.setEmpty();
		}
		for (PageAnnotation pa : pages) {
			if (pa != null) {
				pa.bounds = ((PageView) pa.page).getPageRectOnScreen();
				pa.boundsDirty = true;
				clipRect.union(pa.bounds);
			}
		}

		pointCount = 0;
		path.rewind();
		invalidate();
	}
}
