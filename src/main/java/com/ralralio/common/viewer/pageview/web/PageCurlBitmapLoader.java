/*
 * Loads the four page-curl bitmaps in the background and publishes them in static fields of
 * HtmlPageView. The left and right curl images are decoded as they are, while their masks have
 * their transparent pixels recolored to the page background. After publishing, each waiting
 * CurlReadyListener is notified and the shared list is set to null.
 */
package com.ralralio.common.viewer.pageview.web;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.ralralio.common.DrawableIds;
import com.ralralio.common.Ralralio;
import com.ralralio.common.utility.BitmapUtils;

import java.util.ArrayList;

final class PageCurlBitmapLoader extends AsyncTask<Void, Void, Bitmap[]> {
    final int backgroundColor;

    PageCurlBitmapLoader(int color) {
        this.backgroundColor = color;
    }

    @Override
    protected final Bitmap[] doInBackground(Void... params) {
        Bitmap bm;
        Bitmap[] results = new Bitmap[4];
        Resources res = Ralralio.getInstance().getResources();
        // Each decode has its own try block, so a failure, including running out of memory, only
        // leaves that slot null while the rest still load.
        try {
            bm = BitmapFactory.decodeResource(res, DrawableIds.page_curl_left);
            results[0] = bm;
        } catch (Throwable t) {}
        try {
            bm = BitmapFactory.decodeResource(res, DrawableIds.page_curl_left_mask);
            results[1] = BitmapUtils.recolorTransparentPixels(bm, this.backgroundColor);
        } catch (Throwable t) {}
        try {
            bm = BitmapFactory.decodeResource(res, DrawableIds.page_curl_right);
            results[2] = bm;
        } catch (Throwable t) {}
        try {
            bm = BitmapFactory.decodeResource(res, DrawableIds.page_curl_right_mask);
            results[3] = BitmapUtils.recolorTransparentPixels(bm, this.backgroundColor);
        } catch (Throwable t) {}
        return results;
    }

    @Override
    protected final void onPostExecute(Bitmap[] bitmaps) {
        // The slots are in the order left curl, left mask, right curl, right mask.
        HtmlPageView.bookmarkBitmap = bitmaps[0];
        HtmlPageView.bookmarkBitmapActive = bitmaps[1];
        HtmlPageView.bookmarkBitmapFaded = bitmaps[2];
        HtmlPageView.bookmarkBitmapPressed = bitmaps[3];
        
        for (CurlReadyListener listener : (ArrayList<CurlReadyListener>) HtmlPageView.bookmarkCallbacks) {
            listener.onCurlReady();
        }
        HtmlPageView.bookmarkCallbacks = null;
    }
}
