/*
 * Loads book and bundle covers through a disk cache whose entries count as fresh for one day, and
 * downloads a cover on a miss. Callers start a CoverTask or a ShadowedCoverTask through the async
 * entry points. Those tasks build a hashed key from the params. loadCover then reads a fresh cache
 * entry or calls downloadCover, which writes the image into the cache and decodes it back from
 * there. The cache and the per-thread digest are static state shared with ShadowedCoverTask, which
 * also writes its own entries into coverCache.
 */
package com.ralralio.common.store;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.util.Log;

import com.ralralio.common.Ralralio;
import com.ralralio.common.utility.BitmapUtils;
import com.ralralio.common.utility.CacheEditor;
import com.ralralio.common.utility.CacheSnapshot;
import com.ralralio.common.utility.DiskCache;
import com.ralralio.common.utility.FileUtils;
import com.ralralio.common.utility.ValueParser;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Map;

public final class CoverLoader {
    /**
     * One cache directory under the app cache dir, shared by every cover task and by
     * ShadowedCoverTask's shadowed entries.
     */
    static DiskCache coverCache = DiskCache.open(new File(Ralralio.getInstance().getCacheDir(), "_storecover"));
    /**
     * Gives each thread its own digest, since a MessageDigest carries state between calls and must
     * not be used by two threads at once.
     */
    static ThreadLocal digestHolder = new DigestThreadLocal();

    /**
     * Takes ownership of entry and closes it on every path. It decodes the first stream through
     * its file descriptor, scaled to the bounds, and an IOException yields null.
     */
    static Bitmap loadBitmapFromEntry(CacheSnapshot entry, int maxWidth, int maxHeight) {
        try {
            Bitmap b = BitmapUtils.decodeScaledDescriptor(entry.inputs[0].getFD(), maxWidth, maxHeight);
            return b;
        } catch (IOException e) {
            return null;
        } finally {
            FileUtils.closeQuietly(entry);
        }
    }

    /**
     * Cancellation is checked after the cache lookup, so a cancelled task neither decodes nor
     * downloads, and a hit's entry is still closed. Any exception, including a failed download, is
     * logged and turned into null.
     */
    static Bitmap loadCover(Map params, int maxWidth, int maxHeight, String key, AsyncTask task) {
        try {
            CacheSnapshot entry = getCacheEntry(key);
            if (entry != null) {
                if (task.isCancelled()) {
                    FileUtils.closeQuietly(entry);
                    return null;
                }
                return loadBitmapFromEntry(entry, maxWidth, maxHeight);
            } else if (task.isCancelled()) {
                return null;
            } else {
                return downloadCover(params, maxWidth, maxHeight, key, task);
            }
        } catch (Exception e) {
            Log.wtf("Ralralio", e);
            return null;
        }
    }

    public static AsyncTask loadShadowedCoverAsync(Map params, int scaleWidth, int scaleHeight, int containerWidth, int containerHeight, BitmapCallback callback) {
        return Ralralio.executeTask(new ShadowedCoverTask(params, scaleWidth, scaleHeight, containerWidth, containerHeight, callback), new Void[0]);
    }

    public static AsyncTask loadCoverAsync(Map params, int maxWidth, int maxHeight, BitmapCallback callback) {
        // A zero in either bound asks for a full-sized decode, so only a debug log warns about
        // memory.
        if (!(maxWidth != 0 && maxHeight != 0)) {
            Log.d("Ralralio", "You are loading full-sized bitmap, it may cause memory issue.");
        }
        return Ralralio.executeTask(new CoverTask(params, maxWidth, maxHeight, callback), new Void[0]);
    }

    static CacheSnapshot getCacheEntry(String key) {
        CacheSnapshot entry;
        try {
            // A read error counts the same as a miss.
            entry = coverCache.get(key);
        } catch (IOException e) {
            return null;
        }
        // cached covers expire after one day
        if (entry != null) {
            // Stale entries are reported as missing but not deleted. Example: written 25 hours
            // ago, 90,000,000 ms > DAY_IN_MILLIS, so loadCover downloads again and rewrites the
            // same key.
            if (System.currentTimeMillis() - entry.timestamps[0] > DateUtils.DAY_IN_MILLIS) {
                FileUtils.closeQuietly(entry);
                return null;
            }
        }
        return entry;
    }

    static String buildCacheKey(Map params) {
        return buildCacheKeyWithSuffix(params, "");
    }

    static String buildCacheKeyWithSuffix(Map params, String CacheSuffix) {
        // A non-empty bundleid wins over bookid. The b and k prefixes keep a bundle and a book
        // with the same id apart, and empty strings count as absent.
        String id = (String) StringUtils.defaultIfEmpty((String) params.get("bundleid"), null);
        if (id != null) {
            id = "b" + id;
        } else {
            id = (String) StringUtils.defaultIfEmpty((String) params.get("bookid"), null);
            if (id != null) {
                id = "k" + id;
            }
        }
        MessageDigest digest = (MessageDigest) digestHolder.get();
        // Example: bundleid 42 with suffix -shadowed hashes the bytes of b42-shadowed and returns
        // the digest as hex. No id, or no digest for this thread, gives null, and callers then
        // skip the cache. getBytes uses the platform default charset.
        return (id == null || digest == null) ? null : ValueParser.bytesToHex(digest.digest((id + CacheSuffix).getBytes()));
    }

    private static Bitmap downloadCover(Map params, int maxWidth, int maxHeight, String key, AsyncTask task) throws IOException {
        OutputStream stream = null;
        String url = (String) params.get("coverurl");
        // Without a coverurl nothing is written to the cache and the result is null.
        if (url == null) {
            return null;
        }
        CacheEditor editor = null;
        try {
            editor = coverCache.edit(key);
            // A null editor is thrown as an IOException, which loadCover logs and turns into null.
            if (editor == null) {
                throw new IOException("Cannot open cache for write");
            }
            stream = editor.newOutputStream();
            if (!FileUtils.downloadToStream(url, stream)) {
                throw new IOException("Cannot download image");
            }
            // The stream is closed before commit, so every downloaded byte is in the entry when it
            // is committed.
            stream.close();
            editor.commit();
            if (task.isCancelled()) {
                return null;
            }
            // The bitmap is decoded from the committed cache entry rather than from memory, so
            // scaling follows the same path as a cache hit.
            CacheSnapshot entry = getCacheEntry(key);
            if (entry == null || task.isCancelled()) {
                FileUtils.closeQuietly(entry);
                return null;
            }
            return loadBitmapFromEntry(entry, maxWidth, maxHeight);
        } finally {
            FileUtils.closeQuietly(stream);
            // release runs on every exit once an editor was opened, including after a failed
            // download.
            if (editor != null) {
                editor.release();
            }
        }
    }
}
