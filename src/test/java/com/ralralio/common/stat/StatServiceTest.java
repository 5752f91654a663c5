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
import com.ralralio.common.utility.FileUtils2;
import com.ralralio.common.viewer.BookViewer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Reading statistics: the reader's open and page events reach the stat server (the stand-in on 8080). */
@RunWith(RobolectricTestRunner.class)
public class StatServiceTest {
	@Test
	@SuppressWarnings("unchecked")
	public void openingABookAndTurningPagesSendsEvents() throws Exception {
		// The stand-in runs outside Robolectric's sandbox, as the real server runs outside the app
		// (inside it Hessian would meet two copies of its own classes).
		ClassLoader host = ClassLoader.getSystemClassLoader();
		Thread.currentThread().setContextClassLoader(host);
		Class<?> type = Class.forName("com.ralralio.stub.StoreServer", true, host);
		Object server = type.getConstructor(File.class).newInstance(new File("stubs/store/data"));
		type.getMethod("start", int.class).invoke(server, 8080);
		List<Map<String, String>> recorded = (List<Map<String, String>>) type.getField("events").get(server);
		try {
			Ralralio app = Ralralio.getInstance();
			// Robolectric binds services only to binders it is given: hand it the app's StatService
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StatService.class),
					Robolectric.setupService(StatService.class).onBind(new Intent().putExtra("url", StatService.getStatUrl(app))));
			File dir = new File(FileUtils2.getLibraryDir(), "statbook");
			write(new File(dir, "content.xml"), "<book id=\"statbook\"><title>T</title><library_id>lib1</library_id><edition_id>Salt &amp; &lt;Pepper&gt;</edition_id>"
					+ "<publication_id>pub1</publication_id><sources><file id=\"s\" path=\"doc.pdf\"/></sources></book>");
			StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
			String[] objs = { "<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R 4 0 R]/Count 2/MediaBox[0 0 200 300]>>", "<</Type/Page/Parent 2 0 R>>", "<</Type/Page/Parent 2 0 R>>" };
			StringBuilder xref = new StringBuilder("xref\n0 5\n0000000000 65535 f \n");
			for (int i = 0; i < objs.length; i++) {
				xref.append(String.format("%010d 00000 n \n", pdf.length()));
				pdf.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
			}
			write(new File(dir, "doc.pdf"), pdf + xref.toString() + "trailer\n<</Size 5/Root 1 0 R>>\nstartxref\n" + pdf.length() + "\n%%EOF\n");

			ActivityController<BookViewer> c = Robolectric.buildActivity(BookViewer.class, app.createViewerIntent(dir)).setup();
			waitForEvents(recorded, 2); // the session, then page 1 shown for 2 s
			pager(c.get().getWindow().getDecorView()).setCurrentItem(1);
			waitForEvents(recorded, 4); // time on page 1, page 2 shown
			c.pause().stop();
			List<String> events = waitForEvents(recorded, 5); // closing reports the time on page 2
			assertEquals("createSessionID lib1 Salt & <Pepper> pub1", events.get(0));
			assertEquals("sendStatEvent 2 1", events.get(1));
			assertEquals("sendStatEvent 3 1", events.get(2));
			assertEquals("sendStatEvent 2 2", events.get(3));
			assertEquals("sendStatEvent 3 2", events.get(4));
		} finally {
			type.getMethod("stop").invoke(server);
		}
	}

	static List<String> waitForEvents(List<Map<String, String>> recorded, int count) throws InterruptedException {
		List<String> events = new ArrayList<>();
		for (int i = 0; i < 300 && events.size() < count; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
			events.clear();
			synchronized (recorded) {
				for (Map<String, String> e : recorded)
					if ("stat".equals(e.get("endpoint")))
						events.add(e.get("message").equals("createSessionID") ? "createSessionID " + e.get("clientid") + " " + e.get("groupid") + " " + e.get("pubid")
								: e.get("message") + " " + e.get("eventid") + " " + e.get("page"));
			}
		}
		assertEquals(count, events.size());
		return events;
	}

	static ViewPager pager(View view) {
		if (view instanceof ViewPager)
			return (ViewPager) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (pager(((ViewGroup) view).getChildAt(i)) != null)
				return pager(((ViewGroup) view).getChildAt(i));
		return null;
	}

	static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes("UTF-8"));
		}
	}
}
