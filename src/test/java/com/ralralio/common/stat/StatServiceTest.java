/*
 * Drives the book viewer under Robolectric with the app's StatService bound, and checks the stat
 * messages the test server records as a reader opens a book, turns a page, closes it and opens a
 * second book. book writes a two-page PDF and its content.xml into the library directory, and
 * pager finds the viewer's ViewPager for the page turn. waitForEvents advances the main looper
 * until the expected number of stat messages has arrived and returns them as strings. Each later
 * call rebuilds the whole list from the server's record, so the expected lists grow from one call
 * to the next.
 */
package com.ralralio.common.stat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.ralralio.common.Ralralio;
import com.ralralio.common.store.StoreTestBase;
import com.ralralio.common.utility.FileUtils;
import com.ralralio.common.viewer.BookViewer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Reading statistics: the reader's open and page events reach the stat server (the stand-in on 8080). */
public class StatServiceTest extends StoreTestBase {
	@Test
	public void readingTwoBooksSendsEventsOfTwoSessions() throws Exception {
		Ralralio app = Ralralio.getInstance();
		// Robolectric binds services only to binders it is given: hand it the app's StatService
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StatService.class),
				Robolectric.setupService(StatService.class).onBind(new Intent().putExtra("url", StatService.getStatUrl(app))));
		// setup() takes the viewer through create, start and resume. The edition is written with
		// XML entities, and the expected createSessionID message at the end shows it decoded as
		// Salt & <Pepper>.
		ActivityController<BookViewer> c = Robolectric.buildActivity(BookViewer.class, app.createViewerIntent(book("statbook", "Salt &amp; &lt;Pepper&gt;"))).setup();
		waitForEvents(2); // the session, then page 1 shown for 2 s
		// Pager index 1 is the second page, and the events report it as page 2.
		pager(c.get().getWindow().getDecorView()).setCurrentItem(1);
		waitForEvents(4); // time on page 1, page 2 shown
		// Pausing and stopping the viewer, without destroying it, makes it report the time on its
		// last page.
		c.pause().stop();
		waitForEvents(5); // closing reports the time on page 2
		// another book opens a new session, whose id its events carry
		Robolectric.buildActivity(BookViewer.class, app.createViewerIntent(book("statbook2", "Other"))).setup();
		// Each string is the message, then eventid, page and sessionid. Each page of the first
		// book gives an event 2 and then an event 3, and the second book's event carries session 2
		// and starts again at page 1.
		assertEquals(Arrays.asList("createSessionID lib1 Salt & <Pepper> pub1", "sendStatEvent 2 1 1", "sendStatEvent 3 1 1",
				"sendStatEvent 2 2 1", "sendStatEvent 3 2 1", "createSessionID lib1 Other pub1", "sendStatEvent 2 1 2"), waitForEvents(7));
	}

	/** A two-page PDF book in the library, with its publication's identity. */
	static File book(String name, String edition) throws Exception {
		// The book's folder takes its name, and content.xml points the book's one source at
		// doc.pdf in the same folder.
		File dir = new File(FileUtils.getLibraryDir(), name);
		write(new File(dir, "content.xml"), "<book id=\"" + name + "\"><title>T</title><library_id>lib1</library_id><edition_id>" + edition + "</edition_id>"
				+ "<publication_id>pub1</publication_id><sources><file id=\"s\" path=\"doc.pdf\"/></sources></book>");
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		// Objects 1 to 4 are the catalog, a page tree with two kids, and two pages that inherit
		// the 200x300 MediaBox; with no content streams, both pages are blank.
		String[] objs = { "<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R 4 0 R]/Count 2/MediaBox[0 0 200 300]>>", "<</Type/Page/Parent 2 0 R>>", "<</Type/Page/Parent 2 0 R>>" };
		StringBuilder xref = new StringBuilder("xref\n0 5\n0000000000 65535 f \n");
		for (int i = 0; i < objs.length; i++) {
			// Each xref entry is the 10-digit byte offset of its object, taken as the buffer
			// length before the object is appended. The first object follows the 9-byte header, so
			// its entry is 0000000009 00000 n. Every entry is 20 bytes, and character counts equal
			// byte offsets only because the text is ASCII.
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
		}
		// startxref is the final pdf length, which is where the xref table begins. Size 5 counts
		// the free entry 0 plus the four objects.
		write(new File(dir, "doc.pdf"), pdf + xref.toString() + "trailer\n<</Size 5/Root 1 0 R>>\nstartxref\n" + pdf.length() + "\n%%EOF\n");
		return dir;
	}

	/**
	 * Polls up to 300 times. Each round advances the main looper 100 ms of simulated time and
	 * sleeps 10 ms of real time, then rebuilds the list from scratch while holding the recorded
	 * list's lock. The loop stops once count events are seen, and the exact assertion means extra
	 * events also fail. createSessionID becomes its clientid, groupid and pubid; other messages
	 * become message, eventid, page and sessionid.
	 */
	List<String> waitForEvents(int count) throws InterruptedException {
		List<Map<String, String>> recorded = server.events;
		List<String> events = new ArrayList<>();
		for (int i = 0; i < 300 && events.size() < count; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
			events.clear();
			synchronized (recorded) {
				for (Map<String, String> e : recorded)
					if ("stat".equals(e.get("endpoint")))
						events.add(e.get("message").equals("createSessionID") ? "createSessionID " + e.get("clientid") + " " + e.get("groupid") + " " + e.get("pubid")
								: e.get("message") + " " + e.get("eventid") + " " + e.get("page") + " " + e.get("sessionid"));
			}
		}
		assertEquals(count, events.size());
		return events;
	}

	/**
	 * Searches depth-first in child order and returns the first ViewPager found, or null when the
	 * tree has none.
	 */
	static ViewPager pager(View view) {
		if (view instanceof ViewPager)
			return (ViewPager) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (pager(((ViewGroup) view).getChildAt(i)) != null)
				return pager(((ViewGroup) view).getChildAt(i));
		return null;
	}

	/**
	 * Creates any missing parent directories, then overwrites the file with the text encoded as
	 * UTF-8.
	 */
	static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes("UTF-8"));
		}
	}
}
