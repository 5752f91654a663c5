/*
 * Store page shown in a web view whose home url is requested until one loads. When the server sent
 * distinct portrait and landscape urls, rotation switches between them.
 */
package com.ralralio.common.store;

import android.content.res.Configuration;

import com.ralralio.common.store.api.StoreApi2;

public class StoreWebFragment extends StoreFragment3 {
    String portraitUrl;
    String landscapeUrl;

    @Override
    protected final void loadStoreUrl() {
        if (!this.loaded) {
            StoreApi2.getHomePage(StoreApi2.getStoreId(), new StoreUrlCallback(this));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (!(this.portraitUrl == null || this.landscapeUrl == null)) {
            String url = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? this.landscapeUrl : this.portraitUrl;
            // Skips reloading when the web view already shows the url for the new orientation.
            if (!url.equals(this.webView.getUrl())) {
                this.webView.loadUrl(url);
            }
        }
        super.onConfigurationChanged(newConfig);
    }
}
