package com.ralralio.common.document.ibk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.ralralio.common.document.BitmapCallback;
import com.ralralio.common.utility.Crypto;
import com.ralralio.common.utility.FileUtils;

import java.io.File;

/**
 * Reads a hotspot overlay image off the UI thread, decrypting it with the overlay's key when the
 * access data gave one, and hands the decoded bitmap with its density to the callback. Nothing is
 * called back when the file cannot be read or decoded.
 */
final class ImageLoadTask extends AsyncTask {
    final IBKHotspot$ExtendedOverlay overlay;
    final BitmapCallback callback;

    ImageLoadTask(IBKHotspot$ExtendedOverlay overlay, BitmapCallback callback) {
        this.overlay = overlay;
        this.callback = callback;
    }

    @Override
    protected final Object doInBackground(Object[] unused) {
        byte[] data = FileUtils.readFileBytes(new File(overlay.filePath));
        if (data != null && overlay.overlayData != null)
            data = Crypto.decryptWithKey(data, overlay.overlayData);
        return data != null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
    }

    @Override
    protected final void onPostExecute(Object result) {
        if (result != null)
            callback.onPageRendered((Bitmap) result, ((Bitmap) result).getDensity());
    }
}
