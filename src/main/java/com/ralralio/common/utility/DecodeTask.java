/*
 * Decodes one image file in an AsyncTask background step. It first reads only the bounds, so it
 * can pick a subsampling factor from the requested height. On completion it frees its slot in the
 * owning ImageLoader and hands the bitmap to the request's callback. If requests are still
 * waiting, it then starts the next one in the same slot.
 */
package com.ralralio.common.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

final class DecodeTask extends AsyncTask
{

    /**
     * Set in doInBackground; onPostExecute reads its slot and callback.
     */
    LoadRequest request;
    final ImageLoader owner;

    DecodeTask(ImageLoader imageloader)
    {
        super();
        owner = imageloader;
    }

    private Bitmap decodeSampled(LoadRequest aloadrequest[])
    {
        request = aloadrequest[0];
        Bitmap bitmap = null;
        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This bounds-only pass allocates no pixels and only fills outHeight.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(request.path, options);
            int i = options.outHeight;
            // Scale down so the decoded height is close to the requested size
            int j = i > request.maxSize ? Math.round((float)i / request.maxSize) : 1;
            options.inJustDecodeBounds = false;
            // Example: height 1000 with maxSize 300 gives round(3.33) = 3. Height 200 gives 1, so
            // an image is never scaled up. Any Throwable while decoding leaves the bitmap null.
            options.inSampleSize = j;
            bitmap = BitmapFactory.decodeFile(request.path, options);
        }
        catch(Throwable throwable) { }
        return bitmap;
    }

    protected final Object doInBackground(Object aobj[])
    {
        return decodeSampled((LoadRequest[])aobj);
    }

    protected final void onPostExecute(Object obj)
    {
        Bitmap bitmap = (Bitmap)obj;
        // The slot is freed before the callback runs. When work is still pending, the same slot is
        // reused, so the number of workers never grows here.
        owner.workers[request.slot] = null;
        request.callback.onBitmapLoaded(request.path, bitmap);
        if(!owner.pending.isEmpty())
            owner.startWorker(request.slot);
    }
}
