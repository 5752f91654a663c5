/*
 * Builds the About activity and checks three things: that the version text is the version label
 * followed by the version number, that the screen is dark with light text, and that the powered-by
 * button opens its URL in a view intent.
 */
package com.ralralio.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The About screen: version text on its dark background and the powered-by link. */
@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {
	@Test
	public void showsVersionAndPoweredByOpensItsLink() {
		InfoActivity a = Robolectric.buildActivity(InfoActivity.class).setup().get();
		TextView version = (TextView) a.findViewById(ViewIds.text_version);
		assertEquals(a.getString(StringIds.app_version) + " 1.0.1", version.getText().toString());
		// without a map address the address turns white: the screen is dark and its texts light
		View root = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		// A background luminance below 0.2 counts as dark, and a text luminance above 0.5 counts
		// as light.
		assertTrue(Color.luminance(((ColorDrawable) root.getBackground()).getColor()) < 0.2f);
		assertEquals(Color.WHITE, ((TextView) a.findViewById(ViewIds.button_address)).getCurrentTextColor());
		assertTrue(Color.luminance(version.getCurrentTextColor()) > 0.5f);

		// the device has a browser
		ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
		// A fake browser activity that accepts http view intents is registered, so that the click
		// has an activity to resolve to.
		shadowOf(a.getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		shadowOf(a.getPackageManager()).addIntentFilterForActivity(browser, filter);
		a.findViewById(ViewIds.button_powered_by).performClick();
		// The click must start a view intent whose data is exactly the powered_by_url string
		// resource.
		Intent opened = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(Uri.parse(a.getString(R.string.powered_by_url)), opened.getData());
	}
}
