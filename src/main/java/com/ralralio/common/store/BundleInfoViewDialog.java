/*
 * Behaves like BundleInfoViewActivity, but on large screens running Honeycomb or later the window
 * is fitted to a square. resizeWindow takes the visible display frame, removes the navigation bar
 * sizes, and sets both window sides to the smaller dimension that remains. onStart sizes the
 * window once, and onConfigurationChanged waits for the next layout pass before sizing it again.
 */
package com.ralralio.common.store;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

import com.ralralio.common.BoolResources;
import com.ralralio.common.utility.SystemUi;

/**
 * BundleInfoViewActivity shown as a square window on large screens.
 */
public class BundleInfoViewDialog extends BundleInfoViewActivity {
    @Override
    public final void onDownloadStarted(String bundleId) {
        setResult(Activity.RESULT_OK);
        finish();
    }

    static void resizeWindow(Activity activity) {
        // Set the window to the largest possible square size within the screen
        Rect decorRect = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(decorRect);
        int orientation = activity.getResources().getConfiguration().orientation;
        // For example, a 1280 by 800 frame with a 48-pixel bottom bar and no right inset becomes
        // 1280 by 752, so the window is set to 752 by 752.
        decorRect.bottom -= SystemUi.getNavigationBarHeight(activity, orientation);
        decorRect.right -= SystemUi.getNavigationBarHeightIfSmall(activity, orientation);
        int size = Math.min(decorRect.width(), decorRect.height());
        activity.getWindow().setLayout(size, size);
    }

    @Override
    public void onBackPressed() {
        // Back only finishes, so no result is set and the caller gets RESULT_CANCELED.
        finish();
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Size to a square after startup and on rotation
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB
            && getResources().getBoolean(BoolResources.large_screen_profile)) {
            final View decor = getWindow().getDecorView();
            ViewTreeObserver observer = decor.getViewTreeObserver();
            // The listener runs after the next global layout, once the decor view has its size in
            // the new orientation.
            observer.addOnGlobalLayoutListener(new LayoutCompletionListener(this, observer));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB && getResources().getBoolean(BoolResources.large_screen_profile))
            resizeWindow(this);
    }
}
