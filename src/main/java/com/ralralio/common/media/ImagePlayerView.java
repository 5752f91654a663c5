/*
 * Displays one image for a playable link, read from a local file, a content URI or any other
 * location, with an optional close button that hides itself. start resolves the URI through the
 * decrypter, if there is one. It decodes file and content images on the calling thread and hands
 * other schemes to ImageLoadTask. Every path ends in setImageBitmap, which either shows the
 * bitmap, schedules the close button to fade after 3 seconds and reports the size, or shows an
 * error toast and releases. Touches toggle the close button and stop ancestors from taking over
 * gestures.
 */
package com.ralralio.common.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ralralio.common.DrawableIds;
import com.ralralio.common.Ralralio;
import com.ralralio.common.StringIds;
import com.ralralio.common.document.PlayableLink;
import com.ralralio.common.utility.BitmapUtils;
import com.ralralio.common.utility.FileUtils;
import com.ralralio.common.utility.ViewAnimationUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;

public final class ImagePlayerView extends MediaView {

	ImageView imageView;
	/**
	 * Visible only while ImageLoadTask fetches an image for a scheme other than file or content.
	 */
	ProgressBar loadingSpinner;

	/**
	 * A single instance, so the same Runnable can be both posted and cancelled.
	 */
	Runnable hideControlsTask = new HideControlsTask(this);

	ImagePlayerView(Context context, PlayableLink hotspot, UriDecrypter decrypter,
					boolean fullscreen) {
		super(context, hotspot, decrypter);

		imageView = new ImageView(context);
		FrameLayout.LayoutParams lp;
		lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// The image fills the whole frame and is added first, so the spinner and close button draw
		// on top of it.
		addView(imageView, lp);

		loadingSpinner = new ProgressBar(context);
		lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		// Stays hidden until start takes the background-load path.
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
			button.setOnClickListener(new ImageCloseClickListener(this));
			closeButton = button;
		}
	}

	@Override
	public final void start() {
		Uri uri = hotspot.getUri();
		if (decrypter != null) {
			uri = decrypter.resolve(uri);
		}
		String scheme = uri.getScheme();
		if (scheme.equals("file")) {
			// Local files are decoded synchronously on the calling thread.
			setImageBitmap(BitmapUtils.decodeFile(uri.getPath()));
		} else if (scheme.equals("content")) {
			InputStream stream = null;
			try {
				stream = getContext().getContentResolver().openInputStream(uri);
				setImageBitmap(BitmapUtils.decodeStream(stream));
			} catch (FileNotFoundException e) {
				setImageBitmap(null);
			} finally {
				FileUtils.closeQuietly(stream);
			}
		} else {
			// Any other scheme is loaded in the background, and the spinner stays visible until
			// ImageLoadTask's onPostExecute hides it.
			loadingSpinner.setVisibility(View.VISIBLE);
			Ralralio.executeTask(new ImageLoadTask(this), new Uri[]{uri});
		}
	}

	@Override
	public final boolean onInterceptTouchEvent(MotionEvent ev) {
		// Masking removes the pointer-index bits before the action is compared.
		if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
			// On the first touch, ancestors are asked not to intercept the rest of the gesture.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		// Returning false lets children such as the close button still receive their events.
		return false;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent e) {
		// The close button is toggled only when the finger lifts, and only if a close button
		// exists.
		if (closeButton != null && (e.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
			// A hidden button fades in and is scheduled to hide again after 3 seconds.
			if (ViewAnimationUtils.isHidden(closeButton)) {
				ViewAnimationUtils.fadeTo(closeButton, 1f, 200);
				Ralralio.postOnMainDelayed(hideControlsTask, 3000);
			} else {
				// The pending hide is cancelled first so that a stale delayed hide cannot fire
				// later; then the button is hidden at once.
				Ralralio.cancelOnMainThread(hideControlsTask);
				hideControlsTask.run();
			}
		}
		// Consuming every event keeps touches from reaching the views beneath this one.
		return true;
	}

	/**
	 * Shared end point for all load paths: a null bitmap counts as a failure.
	 */
	final void setImageBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			if (closeButton != null) {
				// Schedules the first automatic hide of the close button once the image is
				// visible.
				Ralralio.postOnMainDelayed(hideControlsTask, 3000);
			}
			if (sizeHintListener != null) {
				// Posted, so the size listener runs on the main thread after the current call has
				// returned.
				Ralralio.postOnMainThread(new ImageSizeRunnable(this, bitmap));
			}
		} else {
			Context context = getContext();
			// The toast is shown only if a context is available; release happens either way.
			if (context != null) {
				Toast.makeText(context, context.getString(StringIds.error_loading_image),
						Toast.LENGTH_SHORT).show();
			}
			release();
		}
	}
}
