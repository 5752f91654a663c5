/*
 * Renders JPEG page thumbnails for IBK books into a "__thumb" folder inside the book directory,
 * one file per page named by its zero-padded index. generateThumbs starts the service only when
 * the ".ThumbDone" marker is missing. The handler skips pages that already have a file, so an
 * interrupted run resumes where it stopped, and it writes the marker only after every page is
 * saved. Progress goes out as local broadcasts limited to about one per second, plus a final one
 * on completion; clearThumbs removes the folder and markers so generation starts over.
 */
package com.ralralio.common.library;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.Log;

import com.ralralio.common.Ralralio;
import com.ralralio.common.document.Document;
import com.ralralio.common.document.DocumentFactory;
import com.ralralio.common.document.ibk.IBKDocument;
import com.ralralio.common.document.ibk.PageWithHotspots;
import com.ralralio.common.utility.BitmapUtils;
import com.ralralio.common.utility.FileUtils;
import com.ralralio.common.utility.Size;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

public class ThumbnailService extends IntentService {
    public ThumbnailService() {
        super("ThumbnailService");
    }

    /**
     * The marker is checked here to avoid starting the service, and again in the handler because
     * an earlier queued request may have finished in the meantime.
     */
    public static void generateThumbs(File bookPath) {
        File marker = new File(bookPath, ".ThumbDone");
        if (!marker.exists()) {
            Intent intent = new Intent(Ralralio.getInstance(), ThumbnailService.class);
            intent.setAction("ThumbnailService.GENERATE_THUMBS");
            intent.putExtra("bookPath", bookPath);
            Ralralio.getInstance().startService(intent);
        }
    }

    /**
     * Null-safe. It also removes a ".ThumbRunning" marker.
     */
    public static void clearThumbs(File bookPath) {
        if (bookPath != null) {
            File thumbDir = new File(bookPath, "__thumb");
            FileUtils.deleteRecursively(thumbDir);
            new File(bookPath, ".ThumbDone").delete();
            new File(bookPath, ".ThumbRunning").delete();
        }
    }

    /**
     * Page numbers are zero-based; page 7 maps to page_00007.jpg. Locale.US keeps the digits
     * ASCII.
     */
    public static File getThumbFile(File bookPath, int pageNum) {
        File thumbDir = new File(bookPath, "__thumb");
        return pageThumbFile(thumbDir, pageNum);
    }

    private static File pageThumbFile(File thumbDir, int pageNum) {
        return new File(thumbDir, String.format(Locale.US, "page_%05d.jpg", pageNum));
    }

    /**
     * Uptime in milliseconds of the last broadcast; it is reset at the start of each run.
     */
    long lastNotifyTime = 0;

    private void sendThumbUpdated(String bundleId, boolean allDone) {
        long now = SystemClock.uptimeMillis();
        // Intermediate updates go out only when more than 1000 ms of uptime has passed since the
        // last one, while allDone always sends. With the reset at 0 and pages done at 400 and
        // 1200, only 1200 broadcasts.
        if (allDone || Math.abs(now - lastNotifyTime) > 1000) {
            Intent intent = new Intent("ThumbnailService.THUMB_UPDATED");
            intent.putExtra("bundleid", bundleId);
            android.support.v4.content.LocalBroadcastManager.getInstance(Ralralio.getInstance()).sendBroadcast(intent);
            lastNotifyTime = now;
        }
    }

    /**
     * Writes at JPEG quality 50. Any exception is logged and reported as false, and the stream is
     * closed in finally.
     */
    private static boolean saveBitmap(Bitmap bitmap, File file) {
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(file));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
            return true;
        } catch (Exception e) {
            Log.wtf("Ralralio", e);
            return false;
        } finally {
            FileUtils.closeQuietly(out);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();

        if (action.equals("ThumbnailService.GENERATE_THUMBS")) {
            File bookPath = (File)intent.getSerializableExtra("bookPath");
            if (bookPath == null)
                return;
            File marker = new File(bookPath, ".ThumbDone");
            if (marker.exists())
                return;
            Document doc = DocumentFactory.openDocument(bookPath);
            if (doc == null)
                return;
            // The document is saved and closed in finally on every return after it opens,
            // including the non-IBK case.
            try {
                if (doc.getFormat() != Document.Format.IBK)
                    return;
                IBKDocument ibkDoc = (IBKDocument)doc;

                File thumbDir = new File(bookPath, "__thumb");
                try {
                    // mkdir fails when the folder already exists, so it is an error only if the
                    // folder is still absent.
                    if (!thumbDir.mkdir() && !thumbDir.exists()) {
                        Log.e("Ralralio", "Cannot create folder for thumbnails");
                        return;
                    }
                    lastNotifyTime = SystemClock.uptimeMillis();
                    int nbPages = ibkDoc.getPageCount();
                    for (int i = 0; i < nbPages; i++) {
                        File thumbFile = pageThumbFile(thumbDir, i);
                        if (thumbFile.exists())
                            continue;
                        PageWithHotspots page = ibkDoc.buildPage(i);
                        // A missing page or a failed save stops the run without the marker, so a
                        // later request resumes at this page.
                        if (page == null)
                            return;
                        RectF bounds = page.getCropRect();
                        // The target size comes from the page's crop rectangle fitted against a
                        // 288 by 384 bound.
                        Size targetSize = BitmapUtils.computeFitSize(bounds.width(), bounds.height(), 288, 384);
                        Bitmap thumb = page.render(targetSize.width, targetSize.height);
                        boolean saved = false;
                        if (thumb != null) {
                            saved = saveBitmap(thumb, thumbFile);
                            // Recycled right after saving so each page's pixels are freed before
                            // the next page renders.
                            thumb.recycle();
                        }
                        if (!saved)
                            return;
                        sendThumbUpdated(doc.getBundleId(), false);
                    }
                    // Reached only when the loop finished without an early return.
                    marker.createNewFile();
                    sendThumbUpdated(doc.getBundleId(), true);
                } catch (IOException e) {
                    Log.wtf("Ralralio", e);
                }
            } finally {
                doc.save();
                doc.close();
            }
        }
    }
}
