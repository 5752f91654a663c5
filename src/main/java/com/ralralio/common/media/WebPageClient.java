/*
 * WebViewClient for GenericPlayerView pages; it hides the progress bar once a page finishes and
 * sends some links away from the WebView.
 */
package com.ralralio.common.media;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralralio.common.utility.BaseActivity;
import com.ralralio.common.utility.UrlIntents;

final class WebPageClient extends WebViewClient {

 final GenericPlayerView container;

 WebPageClient(GenericPlayerView webPlayerView) {
  container = webPlayerView;
 }

 @Override
 public final void onPageFinished(WebView view, String url) {
  container.progressBar.setVisibility(View.GONE);
 }

 @Override
 public final boolean shouldOverrideUrlLoading(WebView view, String url) {
  Intent externalIntent;
  // A URL that maps to an external intent is always consumed; the chooser opens only when the
  // WebView's context is a BaseActivity.
  if ((externalIntent = UrlIntents.createIntent(url)) != null) {
   Context context = view.getContext();
   if (context instanceof BaseActivity) {
    ((BaseActivity) context).startActivityWithChooser(externalIntent, null);
   }
   return true;
  } else if (MediaPlayerFactory.isSupported(url)) {
   Context context = view.getContext();
   if (context != null) {
    // Supported media opens in full screen with no bundle, position 0 and no decrypter service.
    FSPlayerActivity.start(context, null, new ExternalPlayableUrl(url), 0, false);
   }
   return true;
  }
  // Any other URL loads in the WebView itself.
  return false;
 }
}
