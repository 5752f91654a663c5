/*
 * Drives SimpleWebBrowser under Robolectric. It opens the browser with a VIEW intent and feeds the
 * shadow WebView a two-entry history, so back and forward have somewhere to go. It checks that
 * refresh reloads exactly once. It then registers two activities that can show the page, so that
 * opening it externally must go through a chooser wrapping the current URL.
 */
package com.ralralio.common.viewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.ralralio.common.Ralralio;
import com.ralralio.common.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The reader's web browser: back, forward, refresh, open in another browser. */
@RunWith(RobolectricTestRunner.class)
public class WebBrowserTest {
	static final String URL = "http://127.0.0.1:8080/web";

	@Test
	public void browserNavigatesAndOpensExternally() {
		// setup() takes the activity through create, start and resume, so the WebView has already
		// been given the intent's URL when the first assertion runs.
		SimpleWebBrowser b = Robolectric.buildActivity(SimpleWebBrowser.class, new Intent(Intent.ACTION_VIEW, Uri.parse(URL))).setup().get();
		assertEquals(URL, b.webView.getUrl());
		// the page follows a link (the web engine keeps the history)
		shadowOf(b.webView).pushEntryToHistory(URL);
		// After these two pushes the shadow history's current entry is the second one, so back
		// lands on URL and forward returns to URL + "2".
		shadowOf(b.webView).pushEntryToHistory(URL + "2");
		shadowOf(b).clickMenuItem(ViewIds.mitem_backward);
		assertEquals(URL, b.webView.getUrl());
		shadowOf(b).clickMenuItem(ViewIds.mitem_forward);
		assertEquals(URL + "2", b.webView.getUrl());
		shadowOf(b).clickMenuItem(ViewIds.mitem_refresh);
		assertEquals(1, shadowOf(b.webView).getReloadInvocations());
		// two browsers installed on the device: a chooser is offered
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(URL + "2"));
		// Both entries are registered for an intent carrying URL + "2", the page left open by the
		// forward step; two matches are what the test expects to turn into a chooser.
		for (String pkg : new String[] { "a.browser", "b.browser" }) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = pkg;
			info.activityInfo.name = pkg + ".Main";
			shadowOf(Ralralio.getInstance().getPackageManager()).addResolveInfoForIntent(view, info);
		}
		shadowOf(b).clickMenuItem(ViewIds.mitem_open_chrome);
		Intent chooser = shadowOf(b).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real VIEW intent in EXTRA_INTENT, and its data must be the page
		// now shown, not the URL the activity was started with.
		assertEquals(URL + "2", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
	}
}
