/*
 * A one-shot global layout listener that unregisters itself after the first layout pass and then
 * resizes the activity's window through BundleInfoViewDialog.
 */
package com.ralralio.common.store;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.view.ViewTreeObserver;

final class LayoutCompletionListener implements ViewTreeObserver.OnGlobalLayoutListener {
   final Activity activity;
   final ViewTreeObserver observer;
   
   LayoutCompletionListener(Activity aActivity, ViewTreeObserver aObserver) {
      activity = aActivity;
      observer = aObserver;
   }
   
   @Override
   @SuppressLint("NewApi")
   public void onGlobalLayout() {
      // removeOnGlobalLayoutListener exists only from Jelly Bean onward, so older systems use the
      // older name; the lint suppression covers the newer call.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
         observer.removeGlobalOnLayoutListener(this);            
      }
      else {
         observer.removeOnGlobalLayoutListener(this);            
      }

      BundleInfoViewDialog.resizeWindow(activity);
   }
}
