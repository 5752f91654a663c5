/*
 * Interprets gestures on a page. Taps, double taps and long presses go first to the text
 * annotation views, and any the views do not claim become a tactile tap, a tactile touch or the
 * start of a text selection. Clipped events carry coordinates in the parent's frame and never
 * produce tactile callbacks. Single taps are reported after a delay and are dropped if dragging is
 * set in the meantime.
 */
package com.ralralio.common.viewer.pageview.web;

import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.ralralio.common.Ralralio;
import com.ralralio.common.viewer.annotations.TextAnnotView;
import com.ralralio.common.viewer.navigation.BookNavigator;
import com.ralralio.common.viewer.pageview.PageView.TactileZone;

import java.util.Locale;

final class PageGestureListener extends GestureDetector.SimpleOnGestureListener {
    final HtmlPageView owner;
    /**
     * When true, coordinates are in the parent's frame and tactile callbacks are skipped.
     */
    boolean clipToView;

    public PageGestureListener(HtmlPageView page, boolean clipToView) {
        this.owner = page;
        this.clipToView = clipToView;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent event) {
        // Annotation views get first claim while no full-screen container is shown, or for clipped
        // events. Coordinates are shifted into each view's frame, so x 300 on a view whose left
        // edge is 100 becomes 200.
        if (this.owner.fullscreenContainer == null || this.clipToView) {
            for (TextAnnotView annotView : this.owner.textAnnotViews) {
                if (annotView.handleLongPress(event.getX() - ((float) annotView.getLeft()), event.getY() - ((float) annotView.getTop()))) {
                    return true;
                }
            }
        }
        if (!this.clipToView) {
            Point tap = new Point(Math.round(event.getX()), Math.round(event.getY()));
            TactileZone zone = this.owner.zoneAt(tap.x, tap.y);
            if (this.owner.pageActionListener != null) {
                this.owner.pageActionListener.onTactileTouch(this.owner, this.owner, tap, zone);
            }
        }
        // Always consumed, even when no annotation view or listener handles the event.
        return true;
    }

    @Override
    public final boolean onDown(MotionEvent event) {
        // Clears the flag for the new gesture, so a later delayed single tap fires unless
        // something sets the flag again.
        this.owner.dragging = false;
        return true;
    }

    @Override
    public final void onLongPress(MotionEvent event) {
        if (this.owner.fullscreenContainer == null || this.clipToView) {
            for (TextAnnotView annotView : this.owner.textAnnotViews) {
                if (annotView.beginDrag(event.getX() - ((float) annotView.getLeft()), event.getY() - ((float) annotView.getTop()))) {
                    return;
                }
            }
            // Text selection starts only on Honeycomb and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                float x = event.getX();
                float y = event.getY();
                boolean startSelection;
                if (this.clipToView) {
                    // Only presses inside the page's bounds start a selection, and their
                    // coordinates then become page-local.
                    startSelection = x >= ((float) this.owner.getLeft()) && x < ((float) this.owner.getRight()) && y >= ((float) this.owner.getTop()) && y < ((float) this.owner.getBottom());
                    x -= (float) this.owner.getLeft();
                    y -= (float) this.owner.getTop();
                } else {
                    startSelection = true;
                }
                if (startSelection) {
                    float density = this.owner.getResources().getDisplayMetrics().density;
                    // Script coordinates are density-independent. For example, x 300 at density 2
                    // gives 150, and the selection spans from there 20 units to the right.
                    int endX = Math.round(x / density);
                    int endY = Math.round(y / density);
                    this.owner.runScript(String.format(Locale.US, "UpdateSelection(%d, %d, %d, %d, true)", endX, endY, endX + 20, endY));
                    
                    AppCompatActivity ctx = (AppCompatActivity)this.owner.getContext();
                    SelectionActionCallback callback = new SelectionActionCallback(this.owner);
                    // Stored so that a later single tap, or the action mode's destruction, can end
                    // and clear the selection.
                    this.owner.textSelectionMode = ctx.startSupportActionMode(callback);
                    
                    // Asks the viewer to switch to tool mode; SelectionActionCallback asks for
                    // normal mode again when the selection ends.
                    Intent intent = new Intent("BookViewer.REQUEST_MODE");
                    intent.putExtra("mode", BookNavigator.ViewerMode.GENERIC_TOOL.ordinal());
                    LocalBroadcastManager.getInstance(Ralralio.getInstance()).sendBroadcast(intent);
                }
            }
        }
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent event) {
        if (this.owner.fullscreenContainer == null || this.clipToView) {
            long deltaTime = event.getEventTime() - event.getDownTime();
            for (TextAnnotView annotView : this.owner.textAnnotViews) {
                if (annotView.handleTap(event.getX() - ((float) annotView.getLeft()), event.getY() - ((float) annotView.getTop()))) {
                    return true;
                }
            }
        }
        if (!this.clipToView) {
            // While a selection is active, a tap only closes it and nothing is reported.
            if (this.owner.textSelectionMode != null) {
                this.owner.textSelectionMode.finish();
                this.owner.textSelectionMode = null;
            } else {
                // During the 200 ms delay, a link click from the page script sets dragging and so
                // cancels this tap.
                Ralralio.postOnMainDelayed(new SingleTapRunnable(this, event), 200);
            }
        }
        return true;
    }
}
