/*
 * Receives the store home page reply and loads its url into the fragment's web view. When the
 * reply holds two different urls, it keeps separate portrait and landscape urls.
 */
package com.ralralio.common.store;

import android.content.res.Configuration;

import com.ralralio.common.store.api.RemoteCallback;

import org.apache.commons.lang3.StringUtils;

import java.util.Map;

final class StoreUrlCallback extends RemoteCallback {

    final StoreWebFragment fragment;

    StoreUrlCallback(StoreWebFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onError(int errorCode, String errorMessage) {
    }

    @Override
    public final void onResult(Object result) {
        Map params = (Map) result;
        if (params != null) {
            String url = (String) params.get("url");
            if (url != null) {
                // a space separates the portrait url from the landscape url
                int i = url.indexOf(32);
                if (i >= 0) {
                    // Empty halves count as missing. Example: "A B" with different A and B keeps
                    // both and picks one by orientation, while "A " loads A alone.
                    this.fragment.portraitUrl = (String) StringUtils.defaultIfEmpty((CharSequence) url.substring(0, i), null);
                    this.fragment.landscapeUrl = (String) StringUtils.defaultIfEmpty((CharSequence) url.substring(i + 1), null);
                    // With only one half present, that url is loaded and both fields end up null,
                    // so rotation never switches it.
                    if (this.fragment.portraitUrl == null || this.fragment.landscapeUrl == null) {
                        if (this.fragment.portraitUrl != null) {
                            url = this.fragment.portraitUrl;
                            this.fragment.portraitUrl = null;
                        } else if (this.fragment.landscapeUrl != null) {
                            url = this.fragment.landscapeUrl;
                            this.fragment.landscapeUrl = null;
                        } else {
                            url = null;
                        }
                    } else if (this.fragment.portraitUrl.equals(this.fragment.landscapeUrl)) {
                        url = this.fragment.portraitUrl;
                        this.fragment.portraitUrl = null;
                        this.fragment.landscapeUrl = null;
                    } else if (this.fragment.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        url = this.fragment.landscapeUrl;
                    } else {
                        url = this.fragment.portraitUrl;
                    }
                }
                // loaded is set only when a url was actually handed to the web view.
                if (url != null && this.fragment.webView != null) {
                    this.fragment.webView.loadUrl(url);
                    this.fragment.loaded = true;
                }
            }
        }
    }
}
