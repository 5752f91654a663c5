/*
 * Hosts the store web page in a fragment and carries out the commands the page sends. The web
 * client created in the constructor outlives each WebView and forwards page commands back to this
 * fragment. Only opening books and downloading bundles do work; category, publication and bundle
 * state requests are logged as unsupported. The store URL is loaded once per created view, on
 * resume.
 */
package com.ralralio.common.store;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import com.ralralio.common.StringIds;
import com.ralralio.common.library.DataProvider;
import com.ralralio.common.store.api.StoreApi2;
import com.ralralio.common.utility.ViewAnimationUtils;
import com.ralralio.common.utility.Writable;

/**
 * Shows the web store in a WebView. StoreWebClient is registered both as the "ralralio" JavaScript
 * interface and as the WebViewClient.
 */
public class StoreFragment3 extends Fragment implements StoreBridgeDelegate, Writable
{
    /**
     * Created once per fragment instance and attached to each new WebView in onCreateView.
     */
    StoreWebClient bridge;
    WebView webView;
    /**
     * True once the store URL has been loaded into the current WebView. It is reset with every new
     * view, so a recreated WebView loads the page again.
     */
    boolean loaded;

    public StoreFragment3() {
        this.bridge = new StoreWebClient(this);
        this.loaded = false;
    }

    @Override
    public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        this.webView = new WebView(layoutInflater.getContext());
        ViewAnimationUtils.configureWebSettings(this.webView.getSettings());
        this.webView.addJavascriptInterface(this.bridge, "ralralio");
        this.webView.setWebViewClient(this.bridge);
        this.webView.setWebChromeClient(new StoreChromeClient(this));
        this.loaded = false;
        // The WebView fills the container in both directions.
        this.webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return this.webView;
    }

    @Override
    public final void openBook(final String bundleId) {
        // The book is found by bundle id and then opened by BookOpenCallback.
        DataProvider.loadBookByBundleId(bundleId, new BookOpenCallback(this));
    }

    @Override
    public final void downloadBundle(final String bundleId) {
        // The bundle info is requested first, and LibraryAddCallback acts on the result.
        StoreApi2.getBundleInfo(bundleId, new LibraryAddCallback(this));
    }

    @Override
    public final void showCategory2(final String categoryId) {
        Log.w("Ralralio", "showCategory(" + categoryId + ") not supported");
    }

    @Override
    public final void showPublication2(final String bundleId) {
        Log.w("Ralralio", "showPublication(" + bundleId + ") not supported");
    }

    @Override
    public final int getBundleState2() {
        Log.w("Ralralio", "getBundleState() not supported");
        // Reports 0 for every bundle.
        return 0;
    }

    @Override
    public final boolean isWritable() {
        boolean b = false;
        // Uses the back action to step back in the page history. It returns true after going back,
        // and false when the WebView has no history, leaving the action to the caller.
        if (this.webView.canGoBack()) {
            this.webView.goBack();
            b = true;
        }
        return b;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Runs after onCreateView, so webView is set; the loaded flag stops a resume after a pause
        // from reloading the page.
        this.loadStoreUrl();
    }

    @Override
    public final void onPause() {
        ((AppCompatActivity)this.getActivity()).setSupportProgress(Window.PROGRESS_END);
        // With progress set to its end value, any page load in progress is stopped so it does not
        // go on while the fragment is paused.
        this.webView.stopLoading();
        super.onPause();
    }

    @Override
    public final void onDestroyView() {
        // Dropped along with the view; calls that use webView, such as isWritable, must wait until
        // onCreateView makes a new one.
        this.webView = null;
        super.onDestroyView();
    }

    protected void loadStoreUrl() {
        if (!this.loaded) {
            this.webView.loadUrl(this.getString(StringIds.store_web_url));
            this.loaded = true;
        }
    }
}
