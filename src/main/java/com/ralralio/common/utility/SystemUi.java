/*
 * Helpers for measuring the screen and system bars and for choosing a system UI controller by
 * platform version. Bar heights come from the framework's own dimension resources, looked up by
 * name. On-screen navigation is inferred from the platform version and the absence of a permanent
 * menu key. createUiController picks the KitKat immersive controller or the legacy one. The
 * screen-size helpers read the real display size where available; otherwise they fall back to the
 * visible frame, or to metrics plus bar heights.
 */
package com.ralralio.common.utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;

public final class SystemUi {

	/**
	 * This public variant detects on-screen navigation itself, while KitKatSystemUiController
	 * passes its own measured flag to computeNavigationBarHeight.
	 */
	public static int getNavigationBarHeight(final Activity activity, final int orientation) {
		return computeNavigationBarHeight(activity, orientation, hasOnScreenNavigation(activity));
	}

	static int computeNavigationBarHeight(final Activity activity, final int orientation, final boolean hasNavigation) {
		int result = 0;
		if(hasNavigation) {
			final Resources res = activity.getResources();
			int resourceId = 0;
			if(orientation == Configuration.ORIENTATION_PORTRAIT) {
				resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
			}
			else if(isLargeScreen(activity)) {
				resourceId = res.getIdentifier("navigation_bar_height_landscape", "dimen", "android");
			}
			// getIdentifier returns 0 when the resource name is absent, so the result stays 0.
			if(resourceId > 0) { 
				result = res.getDimensionPixelSize(resourceId);
			}
		}
		return result;
	}

	/**
	 * Returns the status bar height from the framework dimension resource, or 0 if that resource
	 * is absent.
	 */
	public static int getStatusBarHeight(final Resources res) {
		int result = 0;
		final int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
		if(resourceId > 0) { 
			result = res.getDimensionPixelSize(resourceId);
		}
		return result;
	}

	@SuppressLint("NewApi")
	public static SystemUiController createUiController(final Activity activity, final NavigationVisibilityListener listener, final boolean hidePresentation) {
		SystemUiController result;
		// Immersive control needs KitKat; on older versions, or when hidePresentation is false,
		// the legacy controller is used.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hidePresentation) {
			final View decorView = activity.getWindow().getDecorView();
			final Rect visibleDisplayRegion = new Rect();
			decorView.getWindowVisibleDisplayFrame(visibleDisplayRegion);
			final Point screenRealSize = new Point();
			activity.getWindowManager().getDefaultDisplay().getRealSize(screenRealSize);
			// A navigation bar is assumed when more than 40 pixels of the real screen lie below
			// the visible frame. For example, real height 1920 and visible bottom 1776 give 144,
			// so true.
			final boolean hasNavigationBar = screenRealSize.y - visibleDisplayRegion.bottom > 40;
			// The layout flags are applied up front, so content already sits under the bars before
			// any hide call. The flags are distinct bits, so + gives the same result as |.
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE + View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION + View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			final KitKatSystemUiController c = new KitKatSystemUiController(activity, decorView, listener, hasNavigationBar);
			// Without a listener the controller is never registered, so navigationHidden is never
			// reset when the bars reappear.
			if(listener != null) {
				decorView.setOnSystemUiVisibilityChangeListener(c);
			}
			result = c;
		}
		else {
			Window win = activity.getWindow();
			result = new LegacySystemUiController(win);
		}
		return result;
	}

	@SuppressLint("NewApi")
	public static void getRealScreenSize(final Activity a, final Point out) {
		// Below KitKat the visible frame is used, which excludes the system bars, so the size can
		// be smaller than the physical screen.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			a.getWindowManager().getDefaultDisplay().getRealSize(out);
		}
		else {
			final Rect r = new Rect();
			a.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
			out.x = r.width();
			out.y = r.height();
		}
	}

	@SuppressLint("NewApi")
	public static void setSystemUiFlags(final View view, final int flags) {
		// setSystemUiVisibility exists only from Honeycomb, so this is a no-op on older versions.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			view.setSystemUiVisibility(flags);
		}
	}

	@SuppressLint("NewApi")
	private static boolean hasOnScreenNavigation(final Activity activity) {
		// Pre-Honeycomb versions count as having no on-screen navigation and Honeycomb as always
		// having it. Later versions have it when there is no permanent menu key.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			return false;
		}
		else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return true;
		}
	    final boolean hasMenuKey = ViewConfiguration.get(activity).hasPermanentMenuKey();
		return !hasMenuKey;
	}

	public static int getNavigationBarHeightIfSmall(final Activity activity, final int orientation) {
		// Covers the case computeNavigationBarHeight leaves at 0: landscape on a small screen.
		// getFullScreenSize adds this value to the width.
		if(hasOnScreenNavigation(activity) && orientation != Configuration.ORIENTATION_PORTRAIT && !isLargeScreen(activity)) {
			final Resources res = activity.getResources();
			final int resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
			if(resourceId > 0) {
				return res.getDimensionPixelSize(resourceId);
			}
		}
		return 0;
	}

	@SuppressLint("NewApi")
	public static void getFullScreenSize(final Activity activity, final Point out) {
		// From Jelly Bean MR1 the real size is read directly. Earlier, the bar height is added
		// back to the metrics, and at most one of the two added terms is nonzero for a given
		// orientation and screen.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			activity.getWindowManager().getDefaultDisplay().getRealSize(out);
		}
		else {
		    final DisplayMetrics metrics = new DisplayMetrics();
		    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			final Resources r = activity.getResources();
			final Configuration config = r.getConfiguration();
		    final int orient = config.orientation;
		    out.x = metrics.widthPixels + SystemUi.getNavigationBarHeightIfSmall(activity, orient);
		    out.y = metrics.heightPixels + SystemUi.getNavigationBarHeight(activity, orient);
		}
	}

	@SuppressLint("NewApi")
	private static boolean isLargeScreen(final Activity activity) {
		final DisplayMetrics metrics = new DisplayMetrics();
		// Real metrics, which include the system bars, exist from Jelly Bean MR1; earlier versions
		// use plain metrics.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		}
		else {
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		}
		// Large means the short edge is at least 550 dp. For example, 1200x1920 px at density 2.0
		// is 600 dp, so large.
		final float minPhysicalEdge = 550;
		final boolean isLargeScreen = Math.min(metrics.widthPixels / metrics.density, metrics.heightPixels / metrics.density) >= minPhysicalEdge;
		return isLargeScreen;		
	}

}
