/*
 * Handles a click by opening the powered-by address from the string resources as a view intent,
 * through the activity's chooser.
 */
package com.ralralio.common;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the powered-by site through the activity's chooser, like LinkClickListener.
 */
final class PoweredByClickListener implements View.OnClickListener {

	final InfoActivity activity;


	PoweredByClickListener(InfoActivity activity) {
		this.activity = activity;
	}


	@Override
    public final void onClick(View v) {
		// Read and parsed again on every click rather than stored.
		final Uri uri = Uri.parse(activity.getString(R.string.powered_by_url));
		activity.startActivityWithChooser(new Intent(Intent.ACTION_VIEW, uri), null);
	}
}
