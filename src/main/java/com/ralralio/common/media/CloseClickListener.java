/*
 * Click handler that releases the GenericPlayerView it was built with when the clicked view is
 * tapped.
 */
package com.ralralio.common.media;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {

 final GenericPlayerView container;

 CloseClickListener(GenericPlayerView webPlayerView) {
  container = webPlayerView;
 }

 @Override
 public final void onClick(View v) {
  container.release();
 }
}
