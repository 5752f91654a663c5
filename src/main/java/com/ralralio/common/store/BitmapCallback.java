/*
 * Receives the finished bitmap once a cover task ends with a non-null result.
 */
package com.ralralio.common.store;

import android.graphics.Bitmap;

public interface BitmapCallback {
    void onBitmapLoaded(Bitmap bitmap);
}
