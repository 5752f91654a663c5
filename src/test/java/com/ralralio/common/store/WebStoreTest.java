/*
 * Checks the home screen's store web pages against the local StoreServer. On the home tab, the
 * store page loads and its in-page commands download and open a book. The drawer's About entry
 * loads the about page, which the server answers. Each test builds HSLActivity and polls until the
 * fragment's WebView has loaded the expected URL.
 */
package com.ralralio.common.store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.widget.ListView;

import com.ralralio.common.HSLActivity;
import com.ralralio.common.R;
import com.ralralio.common.library.BookItem;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The web store home tab (StoreWebFragment) and its page commands, and the About page, against the stand-in. */
public class WebStoreTest extends StoreTestBase {
	@Test
	public void homePageLoadsAndItsCommandsGetAndOpenABook() throws Exception {
		logInDemo();
		buyFree("bk1");
		HSLActivity home = Robolectric.buildActivity(HSLActivity.class).setup().get();
		StoreWebFragment web = (StoreWebFragment) home.getSupportFragmentManager().findFragmentByTag("home");
		waitFor(() -> web.webView != null && (server.getUrl() + "/home?store=ralralio").equals(shadowOf(web.webView).getLastLoadedUrl()));

		// the page's commands, as its links send them
		web.bridge.shouldOverrideUrlLoading(web.webView, "dmsg:{\"method\":\"donwloadbundle\",\"params\":[\"ralralio.alice\"]}");
		// The command only asks for a download; installDownload runs the library service on the
		// started download intent so that the book reaches the library.
		installDownload();
		BookItem book = libraryBook("ralralio.alice");
		web.bridge.shouldOverrideUrlLoading(web.webView, "dmsg:{\"method\":\"openbook\",\"params\":[\"ralralio.alice\"]}");
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		// The openbook command starts an activity whose data is the URI of the installed file.
		assertEquals(Uri.fromFile(book.location), shadowOf(home).getNextStartedActivity().getData());
	}

	@Test
	public void drawerAboutShowsTheAboutPage() throws Exception {
		HSLActivity home = Robolectric.buildActivity(HSLActivity.class).setup().get();
		((ListView) home.findViewById(R.id.left_drawer)).performItemClick(null, 4, 0); // home, store, library, purchases, about
		String url = server.getUrl() + "/about";
		waitFor(() -> {
			AboutFragment about = (AboutFragment) home.getSupportFragmentManager().findFragmentByTag("about");
			return about != null && about.webView != null && url.equals(shadowOf(about.webView).getLastLoadedUrl());
		});
		// Besides checking the WebView's URL, the about page is fetched directly to confirm the
		// server answers it with HTTP 200.
		assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
	}
}
