/*
 * Receives a rendered page's bitmap together with that page's index.
 */
package com.ralralio.common.document;

import android.graphics.Bitmap;

public interface BitmapCallback {
	void onPageRendered(Bitmap bitmap, int index);
}
