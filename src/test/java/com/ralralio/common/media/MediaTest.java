/*
 * Exercises the media players that reader hotspots open, plus the local media server and its file
 * source. open builds an IBK book whose single page has video, image and web hotspots, writes the
 * clip and picture they name, and registers the clip with ShadowMediaPlayer before opening the
 * book in BookViewer. tap turns fractions of the page into screen points inside the page view's
 * rectangle, and touch sends a down/up pair there. Other tests create players through
 * MediaPlayerFactory, or start DecrypterService, register a file under a handle and fetch the
 * resolved URL over HTTP. Each started DecrypterService is destroyed in a finally block.
 */
package com.ralralio.common.media;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.ralralio.common.Ralralio;
import com.ralralio.common.ViewIds;
import com.ralralio.common.document.PlayableLink;
import com.ralralio.common.utility.FileUtils;
import com.ralralio.common.utility.LocalFileContentProvider;
import com.ralralio.common.utility.ViewAnimationUtils;
import com.ralralio.common.viewer.BookViewer;
import com.ralralio.common.viewer.ReaderBooks;
import com.ralralio.common.viewer.pageview.PageView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Media from an installed IBK book: on its page a video hotspot (upper left), an image link shown in a
 * popup (lower right) and a web page hotspot (lower left).
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
	/**
	 * Coordinates are x1 y1 x2 y2 on the 612 by 792 page, with y counted up from the bottom. The
	 * video's 396-792 band is the top half, so a tap at fractions 0.25, 0.25 from the top left
	 * hits it.
	 */
	static final String HOTSPOTS = "<content><folio source=\"s\" name=\"one\" page=\"1\" width=\"612\" height=\"792\"><hotspots>"
			+ "<hotspot coordinates=\"0 396 306 792\" type=\"video\" path=\"clip.mp4\"><media_options><loop>1</loop></media_options></hotspot>"
			+ "<hotspot coordinates=\"306 0 612 396\" type=\"image\" path=\"pic.png\"><url_options><popup width=\"80\" height=\"60\"/></url_options></hotspot>"
			+ "<hotspot coordinates=\"0 0 306 396\" type=\"web\" path=\"http://127.0.0.1:8080/media/show.html\"/>"
			+ "</hotspots></folio></content>";

	BookViewer open() throws Exception {
		File book = ReaderBooks.ibk("mediabook", HOTSPOTS, "one");
		// The file only needs to exist; playback comes from the media info registered below.
		Files.writeString(new File(book, "clip.mp4").toPath(), "not really a video");
		ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", new File(book, "pic.png"));
		// Robolectric's MediaPlayer plays only the sources it is told about
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Ralralio.getInstance(), LocalFileContentProvider.getUri(new File(book, "clip.mp4").getPath())),
				new ShadowMediaPlayer.MediaInfo(3000, 10));
		// Hands back the opened viewer for the tests to tap on.
		return ReaderBooks.open(book).get();
	}

	/** Taps the first page at a point given in fractions of the page and returns the page view. */
	static ViewGroup tap(BookViewer v, float fx, float fy) {
		// The first PageView found depth-first in the window.
		PageView pv = find(v.getWindow().getDecorView(), PageView.class); // the book's one page
		RectF r = pv.getPageRectOnScreen();
		// For example, fx 0.25 gives the left edge plus a quarter of the page width on screen.
		touch((View) pv, r.left + fx * r.width(), r.top + fy * r.height());
		return (ViewGroup) pv;
	}

	/** A tap at a point of the view. */
	static void touch(View view, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// The release is 500 ms after the press at the same point. The idle afterwards runs the
		// handlers the tap posted.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first search that checks the view itself first and returns null when nothing matches.
	 */
	static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	VideoPlayerView playVideo(BookViewer v) {
		// A tap at the upper-left quarter starts the video hotspot inside the page view.
		VideoPlayerView video = find(tap(v, 0.25f, 0.25f), VideoPlayerView.class);
		assertNotNull(video);
		// Robolectric creates no display surface: the holder's callback is told of it as the platform would
		for (SurfaceHolder.Callback callback : shadowOf(video.surface).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(video.surface.getHolder());
		// Playback starts only once the surface exists, so the test waits for isPlaying after
		// reporting it.
		ReaderBooks.waitFor(video::isPlaying);
		return video;
	}

	@Test
	public void videoHotspotPlaysInThePage() throws Exception {
		VideoPlayerView video = playVideo(open());
		// The seek bar's maximum is the 3000 ms duration given to ShadowMediaPlayer.
		assertEquals(3000, video.seekBar.getMax());
		video.playPauseSwitcher.findViewById(ViewIds.button_pause).performClick();
		assertFalse(video.isPlaying());
		video.playPauseSwitcher.findViewById(ViewIds.button_play).performClick();
		// the hotspot's loop count of 1 plays the clip once more, then the player leaves the page
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		assertTrue(video.isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		assertNull(video.getParent());
	}

	@Test
	public void startedVideoShowsItsControlsWhichATapHidesAndATapWhereTheCloseButtonWasBringsBack() throws Exception {
		BookViewer v = open();
		VideoPlayerView video = playVideo(v);
		// Lets the controls finish showing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(ViewAnimationUtils.isShowing(video.controlPanel));
		assertTrue(video.controlPanel.getWidth() > 0);
		// A tap on the playing video hides its controls.
		tap(v, 0.25f, 0.25f);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertFalse(ViewAnimationUtils.isShowing(video.controlPanel));
		View close = video.closeButton;
		// The point is the close button's centre in the parent's coordinates: the video's offset
		// plus the button's offset inside it.
		touch((View) video.getParent(), video.getLeft() + close.getLeft() + close.getWidth() / 2f, video.getTop() + close.getTop() + close.getHeight() / 2f);
		// That touch brings the close button back without stopping playback.
		assertTrue(ViewAnimationUtils.isShowing(close) && video.isPlaying());
	}

	@Test
	public void fullscreenButtonOpensFSPlayerActivity() throws Exception {
		BookViewer v = open();
		VideoPlayerView video = playVideo(v);
		video.controlPanel.findViewById(ViewIds.button_fullscreen).performClick();
		// The fullscreen button asks the viewer to start FSPlayerActivity, whose intent is then
		// used to build the activity.
		Intent started = shadowOf(v).getNextStartedActivity();
		assertEquals(FSPlayerActivity.class.getName(), started.getComponent().getClassName());
		FSPlayerActivity player = Robolectric.buildActivity(FSPlayerActivity.class, started).setup().get();
		VideoPlayerView full = find(player.getWindow().getDecorView(), VideoPlayerView.class);
		// The fullscreen player shows the same hotspot and hides its own fullscreen button.
		assertEquals(video.hotspot.getUri(), full.hotspot.getUri());
		assertEquals(View.GONE, full.controlPanel.findViewById(ViewIds.button_fullscreen).getVisibility());
	}

	@Test
	public void imageLinkOpensImagePlayerInAPopup() throws Exception {
		BookViewer v = open();
		tap(v, 0.75f, 0.75f);
		// The popup is the latest one the shadow application recorded.
		PopupPlayerWindow popup = (PopupPlayerWindow) shadowOf(Ralralio.getInstance()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertNotNull(((ImagePlayerView) popup.getContentView()).imageView.getDrawable());
	}

	@Test
	public void imageHotspotServedOverHttpShowsInImagePlayer() throws Exception {
		File pic = new File(FileUtils.getLibraryDir(), "httpimage/pic.png");
		pic.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", pic);
		DecrypterService service = Robolectric.setupService(DecrypterService.class);
		try {
			// the book's file on the app's media server, as the reader registers it
			service.pathRedirects.put(pic.getPath(), "h1");
			// Handle "h1" maps the path to an entry with no key; resolve turns the file Uri into
			// the server URL used as the hotspot path.
			service.pathCache.put("h1", new MediaEntry(pic.getParent(), pic.getPath(), null));
			BookViewer v = ReaderBooks.open(ReaderBooks.ibk("httpimage", "<content><folio source=\"s\" name=\"one\" page=\"1\" width=\"612\" height=\"792\"><hotspots>"
					+ "<hotspot coordinates=\"0 0 612 792\" type=\"image\" path=\"" + service.resolve(Uri.fromFile(pic))
					+ "\"><url_options><popup width=\"80\" height=\"60\"/></url_options></hotspot></hotspots></folio></content>", "one")).get();
			tap(v, 0.5f, 0.5f);
			ImagePlayerView image = (ImagePlayerView) shadowOf(Ralralio.getInstance()).getLatestPopupWindow().getContentView();
			// The image arrives over HTTP asynchronously, so the test waits for the drawable.
			ReaderBooks.waitFor(() -> image.imageView.getDrawable() != null);
		} finally {
			service.onDestroy();
		}
	}

	/** Opens a book whose page is one sound hotspot shown in a popup of no given size. */
	static BookViewer openSound() throws Exception {
		File book = ReaderBooks.ibk("soundbook", "<content><folio source=\"s\" name=\"one\" page=\"1\" width=\"612\" height=\"792\"><hotspots>"
				+ "<hotspot coordinates=\"0 0 612 792\" type=\"audio\" path=\"a.mp3\"><url_options><popup/></url_options></hotspot></hotspots></folio></content>", "one");
		return ReaderBooks.open(book).get();
	}

	@Test
	public void soundInFSPlayerActivityOffersNoFullscreen() throws Exception {
		BookViewer v = openSound();
		tap(v, 0.5f, 0.5f);
		// With a bare popup, the sound is played in FSPlayerActivity.
		Intent started = shadowOf(v).getNextStartedActivity();
		assertEquals(FSPlayerActivity.class.getName(), started.getComponent().getClassName());
		FSPlayerActivity player = Robolectric.buildActivity(FSPlayerActivity.class, started).setup().get();
		AudioPlayerView audio = find(player.getWindow().getDecorView(), AudioPlayerView.class);
		assertEquals(View.GONE, audio.controlPanel.findViewById(ViewIds.button_fullscreen).getVisibility());
	}

	@Test
	public void popupLessVideoStartsPlayerActivityInAWindowOnALargeScreen() throws Exception {
		// The large-screen qualifier makes a bare-popup video open PlayerActivity instead.
		RuntimeEnvironment.setQualifiers("+large");
		BookViewer v = ReaderBooks.open(ReaderBooks.ibk("popupvideo", "<content><folio source=\"s\" name=\"one\" page=\"1\" width=\"612\" height=\"792\"><hotspots>"
				+ "<hotspot coordinates=\"0 0 612 792\" type=\"video\" path=\"a.mp4\"><url_options><popup/></url_options></hotspot></hotspots></folio></content>", "one")).get();
		tap(v, 0.5f, 0.5f);
		Intent started = shadowOf(v).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
		View window = Robolectric.buildActivity(PlayerActivity.class, started).setup().get().getWindow().getDecorView();
		shadowOf(Looper.getMainLooper()).idle();
		// A width above 0 and below the viewer's shows the player in a window, not full screen.
		assertTrue(window.getWidth() > 0 && window.getWidth() < v.getWindow().getDecorView().getWidth());
	}

	@Test
	public void webMediaLinkOpensGenericPlayer() throws Exception {
		GenericPlayerView web = find(tap(open(), 0.25f, 0.75f), GenericPlayerView.class);
		assertEquals("http://127.0.0.1:8080/media/show.html", shadowOf(web.webView).getLastLoadedUrl());
		// the page's "ralralioStorage" keeps its items with the book, for the next player on it
		((LocalStorage) shadowOf(web.webView).getJavascriptInterface("ralralioStorage")).setItem("seen", "yes");
		assertEquals("yes", new LocalStorage("mediabook").getItem("seen"));
	}

	/**
	 * Appends "status length range", with "null" for a missing header. The body is read only for
	 * statuses below 400, so a 416 returns "".
	 */
	static String get(Uri uri, String range, StringBuilder headers) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(uri.toString()).openConnection();
		if (range != null)
			c.setRequestProperty("Range", range);
		headers.append(c.getResponseCode()).append(' ').append(c.getHeaderField("Content-Length")).append(' ').append(c.getHeaderField("Content-Range"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (c.getResponseCode() < 400)
			try (InputStream in = c.getInputStream()) {
				in.transferTo(out);
			}
		return out.toString("UTF-8");
	}

	@Test
	public void mediaServerServesBookFileWithRanges() throws Exception {
		File file = new File(ReaderBooks.ibk("served", "", "one"), "clip.mp4");
		Files.writeString(file.toPath(), "0123456789");
		DecrypterService service = Robolectric.setupService(DecrypterService.class);
		try {
			// registered as the reader's DecrypterServiceConnection registers a book's entry, here without a key
			service.pathRedirects.put(file.getPath(), "h1");
			service.pathCache.put("h1", new MediaEntry(file.getParent(), file.getPath(), null));
			Uri uri = service.resolve(Uri.fromFile(file));
			// The URL is the server port, then the handle, then the file's own path.
			assertEquals("http://127.0.0.1:" + service.server.getListeningPort() + "/h1" + file.getPath(), uri.toString());

			StringBuilder head = new StringBuilder();
			assertEquals("0123456789", get(uri, null, head));
			// Ten bytes and no Content-Range header for a request without Range.
			assertEquals("200 10 null", head.toString());
			assertEquals("234", get(uri, "bytes=2-4", head = new StringBuilder()));
			// The range 2-4 is inclusive: 3 bytes, "234".
			assertEquals("206 3 bytes 2-4/10", head.toString());
			// the rules the server's range parsing rests on: clamped end, suffix range, unsatisfiable start
			assertEquals("89", get(uri, "bytes=8-20", head = new StringBuilder()));
			// The end 20 is clamped to the last byte, 9, of the 10-byte file, giving "89".
			assertEquals("206 2 bytes 8-9/10", head.toString());
			assertEquals("789", get(uri, "bytes=-3", head = new StringBuilder()));
			// The suffix range -3 means the last 3 bytes, 7 to 9.
			assertEquals("206 3 bytes 7-9/10", head.toString());
			get(uri, "bytes=10-", head = new StringBuilder());
			assertEquals("416 0 bytes */10", head.toString());
		} finally {
			service.onDestroy();
		}
	}

	@Test
	public void plainFileSourceReadsOnThroughItsRange() throws Exception {
		File file = new File(Ralralio.getInstance().getFilesDir(), "plain.bin");
		Files.writeString(file.toPath(), "abcdefgh");
		PlainFileSource source = new PlainFileSource(new RandomAccessFile(file, "r"));
		// The range covers the five bytes "bcdef", indices 1 to 5.
		source.setRange(1, 5);
		byte[] buffer = new byte[3];
		assertEquals(3, source.read(buffer, 3));
		assertEquals("bcd", new String(buffer));
		assertEquals(2, source.remaining());
		// A read near the end of the range returns fewer bytes than asked: 2 of 3.
		assertEquals(2, source.read(buffer, 3));
		assertEquals("ef", new String(buffer, 0, 2));
		assertEquals(0, source.remaining());
		source.close();
	}

	@Test
	public void factoryPicksThePlayerByExtension() throws Exception {
		File dir = ReaderBooks.ibk("kinds", "", "one");
		// File name to expected player class; the factory picks by extension.
		String[][] cases = { { "a.mp4", "VideoPlayerView" }, { "a.mp3", "AudioPlayerView" }, { "a.jpg", "ImagePlayerView" },
				{ "doc.pdf", "PdfPlayerView" }, { "a.html", "GenericPlayerView" } };
		for (String[] c : cases) {
			PlayableLink link = new ExternalPlayableUrl(Uri.fromFile(new File(dir, c[0])).toString());
			assertEquals(c[1], MediaPlayerFactory.create(Ralralio.getInstance(), "kinds", link, null).getClass().getSimpleName());
		}
		// An http .html link is not supported, while an .mp3 at the same host is.
		assertFalse(MediaPlayerFactory.isSupported("http://127.0.0.1:8080/page.html"));
		assertTrue(MediaPlayerFactory.isSupported("http://127.0.0.1:8080/clip.mp3"));
	}

	@Test
	public void audioAndPdfPlayersNeedNoSurface() throws Exception {
		File dir = ReaderBooks.ibk("kinds", "", "one");
		Uri sound = Uri.fromFile(new File(dir, "a.mp3"));
		// Only the audio needs registered media info; it plays with no surface at all.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Ralralio.getInstance(), LocalFileContentProvider.getUri(sound.getPath())),
				new ShadowMediaPlayer.MediaInfo(2000, 10));
		AudioPlayerView audio = (AudioPlayerView) MediaPlayerFactory.create(Ralralio.getInstance(), "kinds", new ExternalPlayableUrl(sound.toString()), null);
		audio.start();
		ReaderBooks.waitFor(audio::isPlaying);
		PdfPlayerView pdf = (PdfPlayerView) MediaPlayerFactory.create(Ralralio.getInstance(), "kinds",
				new ExternalPlayableUrl(Uri.fromFile(new File(dir, "doc.pdf")).toString()), null);
		pdf.start();
		ReaderBooks.waitFor(() -> pdf.pageView != null);
		// The PDF player's page view is added as its first child.
		assertEquals(0, pdf.indexOfChild(pdf.pageView));
	}
}
