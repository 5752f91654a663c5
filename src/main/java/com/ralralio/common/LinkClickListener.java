/*
 * On click, opens its url through the activity's chooser with a view intent; the intent is only
 * started when Uri.parse returns non-null.
 */
package com.ralralio.common;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class LinkClickListener implements View.OnClickListener {

	final InfoActivity activity;
	final String url;


	LinkClickListener(InfoActivity activity, String url) {
		this.activity = activity;
		this.url = url;
	}


	@Override
    public final void onClick(View v) {
		final Uri uri = Uri.parse(url);
		if (uri != null) {
			activity.startActivityWithChooser(new Intent(Intent.ACTION_VIEW, uri), null);
		}
	}
}
