/*
 * Sets a loaded cover bitmap on the popover's cover button, and leaves the button's current image
 * unchanged when the bitmap is null.
 */
package com.ralralio.common.library;

import android.graphics.Bitmap;
import android.widget.ImageButton;

import com.ralralio.common.document.CoverCallback;

final class CoverImageCallback implements CoverCallback {
    final LibraryCursorAdapter adapter;
    final ImageButton button;
    
    CoverImageCallback(LibraryCursorAdapter adapter, ImageButton button) {
      this.adapter = adapter;
      this.button = button;
    }

    @Override
    public final void onCoverLoaded(Bitmap bitmap) {
      if(bitmap != null) {
        button.setImageBitmap(bitmap);
      }
    }
  }
