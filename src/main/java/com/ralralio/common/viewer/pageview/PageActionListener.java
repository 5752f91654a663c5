package com.ralralio.common.viewer.pageview;

import android.graphics.Point;
import android.view.View;

import com.ralralio.common.document.Hyperlink;

/**
 * Provides methods invoked when gestures are performed on a PageView
 */
public interface PageActionListener {

    /**
     * Length class of a tactile tap, passed to onTactileTap together with the finger position and
     * the zone that was hit.
     */
    public static enum TapDuration {
        SHORT, LONG, EXTRA_LONG
    }

    /**
     * Called when a single tap occurs on a page-view
     */
    public void onPageClick(PageView page, View target);
    
    /**
     * Called when a hyperlink is tapped
     * 
     * @param page page-view containing the link
     * @param link link that was tapped
     */
    public void onLinkClick(PageView page, Hyperlink link);
    
    /**
     * Tap signaled by the tactile view
     */
    public void onTactileTap(PageView page, View target, Point finger, 
            PageView.TactileZone zone, TapDuration duration);
    
    /**
     * Finger touched a tactile zone
     */
    public boolean onTactileTouch(PageView page, View target, Point finger, PageView.TactileZone zone);
}
