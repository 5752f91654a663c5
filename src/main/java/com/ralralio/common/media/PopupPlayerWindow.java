package com.ralralio.common.media;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.PopupWindow;

import com.ralralio.common.document.PlayableLink;

/**
 * Plays a link's media in a popup window of the link's size (dp) placed by the link's gravity.
 * Closing the player dismisses the window, and dismissing the window releases the player; a touch
 * outside the window dismisses it.
 */
public final class PopupPlayerWindow extends PopupWindow implements CloseListener, PopupWindow.OnDismissListener {

	public final int gravity;
	final MediaView playerView;

	private PopupPlayerWindow(MediaView playerView, int width, int height, int gravity) {
		super(playerView, width, height);
		this.playerView = playerView;
		this.gravity = gravity;
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setOutsideTouchable(true);
		setOnDismissListener(this);
		playerView.setOnCompletionListener(this);
	}

	/**
	 * Returns null when the link gives no size or no player handles its media; the caller then
	 * plays it in a player activity.
	 */
	public static PopupPlayerWindow create(Activity activity, String bundleId, PlayableLink link, UriDecrypter decrypter) {
		if (link.getWidth() <= 0 || link.getHeight() <= 0) {
			return null;
		}
		MediaView view = MediaPlayerFactory.create(activity, bundleId, link, decrypter);
		if (view == null) {
			return null;
		}
		float density = activity.getResources().getDisplayMetrics().density;
		PopupPlayerWindow window = new PopupPlayerWindow(view, Math.round(link.getWidth() * density),
				Math.round(link.getHeight() * density), link.getGravity());
		view.start();
		return window;
	}

	@Override
	public void onClose(MediaView owner) {
		dismiss();
	}

	@Override
	public void onDismiss() {
		playerView.setOnCompletionListener(null);
		playerView.release();
	}
}
