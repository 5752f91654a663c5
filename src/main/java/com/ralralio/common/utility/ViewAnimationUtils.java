package com.ralralio.common.utility;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;

/**
 * Alpha fades of views, the soft keyboard, and the WebView settings the app's pages need.
 */
public final class ViewAnimationUtils {

	static final int FADE_DURATION = 300;

	public static boolean isShowing(final View view) {
		return view.getVisibility() == View.VISIBLE && view.getAlpha() > 0f;
	}

	public static boolean isHidden(final View view) {
		return !isShowing(view);
	}

	public static void fadeTo(final View view, final float alpha) {
		fadeTo(view, alpha, FADE_DURATION);
	}

	/**
	 * Animates from the current alpha to the given one; a fade already running is replaced. A fade
	 * to a visible alpha makes the view visible; a fade to 0 leaves it invisible, so it takes no taps.
	 */
	public static void fadeTo(final View view, final float alpha, final int duration) {
		view.animate().cancel(); // drops a pending fade's end action too
		if (alpha > 0f)
			view.setVisibility(View.VISIBLE);
		ViewPropertyAnimator animator = view.animate().alpha(alpha).setStartDelay(0).setDuration(duration);
		if (alpha <= 0f)
			animator.withEndAction(() -> view.setVisibility(View.INVISIBLE));
	}

	/**
	 * Shows the view from transparent up to the given alpha.
	 */
	public static void fadeIn(final View view, final float alpha, final int duration) {
		view.animate().cancel();
		view.setAlpha(0f);
		view.setVisibility(View.VISIBLE);
		fadeTo(view, alpha, duration);
	}

	/**
	 * Sets the alpha at once, stopping any fade.
	 */
	public static void setAlpha(final View view, final float alpha) {
		view.animate().cancel();
		view.setAlpha(alpha);
	}

	public static void cancelFade(final View view) {
		view.animate().cancel();
	}

	public static void animateProgress(final View progressView, final float alpha) {
		animateProgress(progressView, alpha, 0);
	}

	/**
	 * Fades a progress view after the given delay, e.g. out a second after a search finished.
	 */
	public static void animateProgress(final View progressView, final float alpha, final int delay) {
		progressView.animate().alpha(alpha).setStartDelay(delay).setDuration(FADE_DURATION);
	}

	public static void hideKeyboard(final View view) {
		final InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Gives the view the focus and opens the keyboard on it.
	 */
	public static void focusView(final View view) {
		view.requestFocus();
		final InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Scripts (the pages call the app's JavaScript bridges), DOM storage, local files, pages laid
	 * out at their own width, and media that start without a tap.
	 */
	public static void configureWebSettings(final WebSettings settings) {
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			settings.setMediaPlaybackRequiresUserGesture(false);
	}
}
