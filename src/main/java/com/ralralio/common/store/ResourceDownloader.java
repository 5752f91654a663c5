/*
 * Downloads a store resource into a temp file named for its format and updates a progress
 * notification as it goes. downloadResource asks the API for the download params. When they hold a
 * url, the file is fetched over HTTP and then confirmed with completeDownload. Otherwise it is
 * assembled from chunks fetched one by one with downloadNextChunk. params is replaced by each API
 * reply, and failures become a message appended to the caller's StringBuilder plus a null result.
 */
package com.ralralio.common.store;

import android.app.NotificationManager;
import android.support.v4.app.NotificationCompat;

import com.ralralio.common.Ralralio;
import com.ralralio.common.StringIds;
import com.ralralio.common.store.api.StoreApi;
import com.ralralio.common.store.api.StoreService;
import com.ralralio.common.utility.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public final class ResourceDownloader {
    StoreApi api;
    public Map params;

    public ResourceDownloader() {
        this.api = StoreService.createApi();
    }

    /**
     * Lets a caller supply the API instead of the one StoreService creates.
     */
    public ResourceDownloader(StoreApi _api) {
        this.api = _api;
    }

    private File downloadChunks(NotificationCompat.Builder progressBuilder, int notifyId) throws IOException, InterruptedException {
        File file = FileUtils.createTempFile((String) this.params.get("format"));
        NotificationManager nm = (NotificationManager) Ralralio.getInstance().getSystemService("notification");
        OutputStream stream = null;
        try {
            stream = new FileOutputStream(file);
            stream = new BufferedOutputStream(stream);
            int progress = -1;
            int retries = 0;
            while (true) {
                // A reply may carry the bytes of the current chunk in data. They are removed after
                // writing, so a retry that leaves params unchanged does not write them twice.
                byte[] data = (byte[]) ((byte[]) this.params.get("data"));
                if (data != null) {
                    stream.write(data);
                    this.params.remove("data");
                }
                // chunkCount and chunkNo must be present in every reply, or the unboxing fails.
                Integer numChunks = (Integer) this.params.get("chunkCount");
                Integer curChunk = (Integer) this.params.get("chunkNo");
                // Example: chunk 3 of 8 gives round(37.5) = 38 percent. The notification is sent
                // again only when the percentage changes.
                int progress2 = Math.round((((float) curChunk.intValue()) / ((float) numChunks.intValue())) * 100.0f);
                if (progress2 != progress) {
                    progressBuilder.setProgress(100, progress2, false);
                    nm.notify(notifyId, progressBuilder.build());
                } else {
                    progress2 = progress;
                }
                // The download is finished once chunkNo reaches chunkCount, after that chunk's
                // data has been written.
                if (curChunk.intValue() >= numChunks.intValue()) {
                    break;
                }
                try {
                    this.params = this.api.downloadNextChunk(this.params);
                    progress = progress2;
                    // A successful fetch resets the retry count, so the limit is ten failures in a
                    // row.
                    retries = 0;
                } catch (Throwable e) {
                    // Only errors whose remote code is 0 are retried, at most ten times in a row
                    // with a ten-second sleep each time. Any other code, or the eleventh failure,
                    // is rethrown.
                    if (retries >= 10 || StoreService.toRemoteError("downloadNextChunk", e).code != 0) {
                        throw e;
                    }
                    Thread.sleep(10000);
                    retries++;
                    progress = progress2;
                }
            }
            return file;
        } finally {
            FileUtils.closeQuietly(stream);
        }
    }

    private File downloadFromUrl(String url, NotificationCompat.Builder progressBuilder, int notifyId) throws Exception {
        File file = FileUtils.createTempFile((String) this.params.get("format"));
        NotificationManager nm = (NotificationManager) Ralralio.getInstance().getSystemService("notification");
        // A length from the API wins; otherwise the Content-Length header is used, which is -1
        // when the server sends none.
        Long length = (Long) this.params.get("length");
        int total;
        if (length != null) {
            total = (int) length.longValue();
        } else {
            total = -1;
        }
        InputStream in = null;
        OutputStream out = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("User-Agent", "NNuu--bbooookk");
            if (total <= 0) {
                total = connection.getContentLength();
            }
            // Any status other than 200 fails the download with the code and message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("Download error: server reponse: "
                        + String.valueOf(connection.getResponseCode()) + " - "
                        + connection.getResponseMessage());
            }
            in = connection.getInputStream();
            out = new FileOutputStream(file);
            out = new BufferedOutputStream(out);
            int progress = -1;
            byte[] buffer = new byte[4096];
            int received = 0;
            int retries = 0;
            boolean completing = false;
            while (true) {
                // only failures while completing are retried; a failed read ends the download
                try {
                    int read;
                    do {
                        read = in.read(buffer);
                        // At end of stream the server is told the download is done, its reply
                        // replaces params, and the file is returned.
                        if (read <= 0) {
                            completing = true;
                            this.params = this.api.completeDownload(this.params);
                            return file;
                        }
                        out.write(buffer, 0, read);
                        received += read;
                    } while (total <= 0);
                    // Example: 2048 of 8192 bytes gives 25 percent.
                    int newProgress = Math.round((float) received / total * 100.0f);
                    if (newProgress != progress) {
                        progress = newProgress;
                        progressBuilder.setProgress(100, newProgress, false);
                        nm.notify(notifyId, progressBuilder.build());
                    }
                } catch (Throwable e) {
                    if (!completing || retries >= 10 || StoreService.toRemoteError("completeDownload", e).code != 0) {
                        throw e;
                    }
                    // On a retry, in.read is again at end of stream, so the loop goes straight
                    // back to completeDownload.
                    Thread.sleep(10000);
                    retries++;
                }
            }
        } finally {
            FileUtils.closeQuietly(out);
            FileUtils.closeQuietly(in);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The builder is marked ongoing only while this runs. On any failure the RemoteError message
     * for downloadResource is appended to result and null is returned.
     */
    public final File downloadResource(String bundleId, String id, NotificationCompat.Builder progressBuilder, int notifyId, StringBuilder result) {
        try {
            progressBuilder.setContentText(Ralralio.getInstance().getString(StringIds.downloading));
            progressBuilder.setOngoing(true);
            this.params = this.api.downloadResource(bundleId, id);
            String url = (String) this.params.get("url");
            // A url in the reply selects the HTTP path; without one, the reply itself holds the
            // first chunk.
            if (url != null) {
                return downloadFromUrl(url, progressBuilder, notifyId);
            }
            return downloadChunks(progressBuilder, notifyId);
        } catch (Throwable e2) {
            result.append(StoreService.toRemoteError("downloadResource", e2).message);
        } finally {
            progressBuilder.setOngoing(false);
        }
        return null;
    }
}
