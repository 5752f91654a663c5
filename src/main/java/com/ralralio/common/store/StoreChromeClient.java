/*
 * Forwards WebView loading progress to the hosting activity's progress bar.
 */
package com.ralralio.common.store;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class StoreChromeClient extends WebChromeClient
{
    final StoreFragment3 fragment;

    StoreChromeClient(final StoreFragment3 fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onProgressChanged(final WebView webView, final int newProgress) {
        final android.support.v7.app.AppCompatActivity g = (android.support.v7.app.AppCompatActivity)this.fragment.getActivity();
        if (g != null) {
            // WebView reports progress from 0 to 100 while setSupportProgress takes 0 to 10000, so
            // 45 becomes 4500.
            g.setSupportProgress(newProgress * 100);
        }
    }
}
