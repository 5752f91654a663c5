/*
 * Receives a finished image load: its file path and the decoded bitmap, which may be null.
 */
package com.ralralio.common.utility;

import android.graphics.Bitmap;

public abstract interface BitmapCallback
{

    public abstract void onBitmapLoaded(String s, Bitmap bitmap);
}
