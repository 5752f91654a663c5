package com.ralralio.common.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.ralralio.common.Ralralio;
import com.ralralio.common.document.epub.ChapterPages;
import com.ralralio.common.document.epub.EpubDocument;
import com.ralralio.common.document.epub.EpubPaginator;
import com.ralralio.common.stat.StatService;
import com.ralralio.common.utility.FileUtils;
import com.ralralio.common.viewer.pageview.PageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Installed books made by the reader tests, and the reader opened on them with the app's viewer intent. */
public final class ReaderBooks {
	/** An IBK book in the library: content.xml naming doc.pdf, one page per word; extra adds content.xml elements (appearance, sections). */
	public static File ibk(String id, String extra, String... words) throws Exception {
		File dir = new File(FileUtils.getLibraryDir(), id);
		dir.mkdirs();
		write(new File(dir, "content.xml"), "<book id=\"" + id + "\"><title>T</title><sources><file id=\"s\" path=\"doc.pdf\"/></sources>" + extra + "</book>");
		List<String> objs = new ArrayList<>();
		StringBuilder kids = new StringBuilder();
		objs.add("<</Type/Catalog/Pages 2 0 R>>");
		objs.add(null);
		objs.add("<</Type/Font/Subtype/Type1/BaseFont/Helvetica/Encoding/WinAnsiEncoding>>");
		for (String word : words) {
			String text = "BT /F1 24 Tf 72 700 Td (" + word + ") Tj ET";
			objs.add("<</Length " + text.length() + ">>stream\n" + text + "\nendstream");
			kids.append(objs.size() + 1).append(" 0 R ");
			objs.add("<</Type/Page/Parent 2 0 R/MediaBox[0 0 612 792]/Resources<</Font<</F1 3 0 R>>>>/Contents " + (objs.size()) + " 0 R>>");
		}
		objs.set(1, "<</Type/Pages/Count " + words.length + "/Kids[" + kids + "]>>");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StringBuilder xref = new StringBuilder("xref\n0 " + (objs.size() + 1) + "\n0000000000 65535 f \n");
		out.write("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
		for (int i = 0; i < objs.size(); i++) {
			xref.append(String.format("%010d 00000 n \n", out.size()));
			out.write(((i + 1) + " 0 obj\n" + objs.get(i) + "\nendobj\n").getBytes(StandardCharsets.ISO_8859_1));
		}
		int start = out.size();
		out.write((xref + "trailer\n<</Size " + (objs.size() + 1) + "/Root 1 0 R>>\nstartxref\n" + start + "\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1));
		try (FileOutputStream f = new FileOutputStream(new File(dir, "doc.pdf"))) {
			out.writeTo(f);
		}
		return dir;
	}

	/** An unpacked EPUB book in the library with one chapter. */
	public static File epub(String id, String chapterBody) throws Exception {
		File dir = new File(FileUtils.getLibraryDir(), id);
		write(new File(dir, "EPUBcontent.xml"), "<book id=\"" + id + "\"><title>E</title><sources><file id=\"opf\" path=\"content.opf\"/></sources></book>");
		write(new File(dir, "mimetype"), "application/epub+zip");
		write(new File(dir, "content.opf"), "<package><manifest><item id=\"c1\" href=\"ch1.xhtml\"/></manifest><spine><itemref idref=\"c1\"/></spine></package>");
		write(new File(dir, "ch1.xhtml"), "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>C</title></head><body>" + chapterBody + "</body></html>");
		return dir;
	}

	static ActivityController<BookViewer> start(File book) {
		// the reader binds the statistics service; Robolectric hands over the binder of the real one
		shadowOf(Ralralio.getInstance()).setComponentNameAndServiceForBindService(new ComponentName(Ralralio.getInstance(), StatService.class),
				Robolectric.setupService(StatService.class).onBind(new Intent()));
		return Robolectric.buildActivity(BookViewer.class, Ralralio.getInstance().createViewerIntent(book)).setup();
	}

	/**
	 * Starts the reader on an EPUB book whose chapter was paginated on an earlier open. Pagination runs a script in a
	 * WebView, which Robolectric does not run: the first open leaves the one-page result stored as the script's answer
	 * would, under the chapter's key for this screen, and the book is opened again.
	 */
	public static ActivityController<? extends BookViewer> openEpub(File book) {
		ActivityController<BookViewer> first = start(book);
		waitFor(() -> first.get().document != null);
		for (ChapterPages chapter : ((EpubDocument) first.get().document).spineItems)
			chapter.preferences.edit().putString(EpubPaginator.getPaginationKey(chapter.fileName, chapter.settings), "").commit();
		first.pause().stop().destroy();
		return open(book);
	}

	static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream f = new FileOutputStream(file)) {
			f.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Starts the reader as the app does and waits until the book is open. */
	public static ActivityController<? extends BookViewer> open(File book) {
		ActivityController<BookViewer> controller = start(book);
		waitFor(() -> controller.get().initialized);
		for (PageView page : controller.get().pageNavigation.getAdjacentPages())
			showSurfaces(page.getView());
		return controller;
	}

	/** Robolectric creates no display surface: its holder callbacks are made as the platform makes them, at the view's size. */
	static void showSurfaces(View view) {
		if (view instanceof SurfaceView)
			for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
				callback.surfaceCreated(((SurfaceView) view).getHolder());
				callback.surfaceChanged(((SurfaceView) view).getHolder(), PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
			}
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				showSurfaces(((ViewGroup) view).getChildAt(i));
	}

	/** Runs main-looper work until the condition holds (background tasks post their results there). */
	public static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(40);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		if (!condition.getAsBoolean())
			throw new AssertionError("timed out");
	}
}
