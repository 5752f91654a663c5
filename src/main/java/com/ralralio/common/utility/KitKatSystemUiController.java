/*
 * Controls immersive full-screen mode on KitKat and later through decor view visibility flags.
 * setNavigationHidden records the requested state and applies either the full immersive flag set
 * or only the layout flags. When it is registered as the decor view's listener,
 * onSystemUiVisibilityChange notices the system bringing the bars back and tells the listener.
 * Both methods share the navigationHidden flag, so each hide yields at most one notification.
 */
package com.ralralio.common.utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;

@SuppressLint("NewApi")
final class KitKatSystemUiController implements View.OnSystemUiVisibilityChangeListener, SystemUiController {

	/**
	 * Measured once by the caller, this flag decides whether getNavigationBarHeight reports any
	 * height.
	 */
	boolean hasNavigationBar;
	
	Activity activity;
	
	View decorView;
	
	NavigationVisibilityListener listener;
	
	boolean navigationHidden;
	
	KitKatSystemUiController(final Activity activity, final View decorView, final NavigationVisibilityListener listener, final boolean hasNavigationBar) {
		this.activity = activity;
		this.decorView = decorView;
		this.listener = listener;
		this.navigationHidden = false;
		this.hasNavigationBar = hasNavigationBar;
	}

	@Override
	public final int getNavigationBarHeight() {
		return SystemUi.computeNavigationBarHeight(activity, activity.getResources().getConfiguration().orientation, hasNavigationBar);
	}

	@Override
	public final void setNavigationHidden(final boolean hidden) {
		navigationHidden = hidden;
		if(hidden) {
			decorView.setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
		else {
			// When showing, the layout flags stay set, so content remains laid out behind the
			// bars.
			decorView.setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
	}

	@Override
	public final void onSystemUiVisibilityChange(final int visibility) {
		// This reacts only when the system has cleared FULLSCREEN while navigation was marked
		// hidden. The flag is reset before the callback, so a setNavigationHidden(true) made
		// inside the callback is not overwritten.
		if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 && navigationHidden) {
			navigationHidden = false;
			if(listener != null) {
				listener.onNavigationVisibilityChanged(true);
			}
		}
	}

}
