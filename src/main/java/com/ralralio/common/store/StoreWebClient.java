/*
 * Connects the store web page to the app. As the WebViewClient, it takes "dmsg:" URLs carrying
 * JSON commands and dispatches them to a StoreBridgeDelegate. As a JavaScript interface, it
 * exposes getBundleState. Other URLs go to an intent, to the full-screen media player, or back to
 * the WebView to load. Without a delegate, each command is only logged.
 */
package com.ralralio.common.store;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralralio.common.media.ExternalPlayableUrl;
import com.ralralio.common.media.FSPlayerActivity;
import com.ralralio.common.media.MediaPlayerFactory;
import com.ralralio.common.utility.BaseActivity;
import com.ralralio.common.utility.JsonUtils;
import com.ralralio.common.utility.NonObfuscateable;
import com.ralralio.common.utility.UrlIntents;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class StoreWebClient extends WebViewClient implements NonObfuscateable
{
    /**
     * Can be replaced or set to null through setDelegate; every dispatch checks for null first.
     */
    StoreBridgeDelegate delegate;
    
    StoreWebClient(final StoreBridgeDelegate delegate) {
        this.delegate = delegate;
    }
    
    /**
     * Called from page JavaScript. The bundleId is used only in the log line written when no
     * delegate is set, and that case returns 0.
     */
    @JavascriptInterface
    public final int getBundleState(final String bundleId) {
        if (this.delegate != null) {
            return this.delegate.getBundleState2();
        }
        Log.e("Ralralio", "getbundlestate(" + bundleId + ")");
        return 0;
    }
    
    public final void setDelegate(final StoreBridgeDelegate delegate) {
        this.delegate = delegate;
    }
    
    @Override
    public final boolean shouldOverrideUrlLoading(final WebView webView, final String s) {
        // True tells the WebView that the URL was handled here and must not be loaded. It stays
        // true for every "dmsg:" URL, including malformed ones and unknown methods.
        boolean b = true;
        // The store page sends commands as "dmsg:" followed by a JSON object with method and params
        if (s.startsWith("dmsg:")) {
            try {
                // substring(5) drops the five characters of "dmsg:". For example,
                // dmsg:{"method":"openbook","params":["b1"]} calls openBook("b1").
                final JSONObject jsonObject = new JSONObject(s.substring(5));
                // A missing method or params key throws JSONException, which is logged below.
                final String string = jsonObject.getString("method");
                final List list = JsonUtils.toList(jsonObject.getJSONArray("params"));
                if ("opencat".equals(string)) {
                    // Each command uses only the first parameter, as text; an empty params array
                    // makes the command do nothing.
                    if (list.size() > 0) {
                        if (this.delegate != null) {
                            this.delegate.showCategory2(list.get(0).toString());
                        }
                        else {
                            Log.e("Ralralio", "opencat(" + list.get(0).toString() + ")");
                        }
                    }
                }
                else if ("openbundle".equals(string)) {
                    if (list.size() > 0) {
                        if (this.delegate != null) {
                            this.delegate.showPublication2(list.get(0).toString());
                        }
                        else {
                            Log.e("Ralralio", "openbundle(" + list.get(0).toString() + ")");
                        }
                    }
                }
                else if ("openbook".equals(string)) {
                    if (list.size() > 0) {
                        if (this.delegate != null) {
                            this.delegate.openBook(list.get(0).toString());
                        }
                        else {
                            Log.e("Ralralio", "openbook(" + list.get(0).toString() + ")");
                        }
                    }
                }
                else if ("donwloadbundle".equals(string) && list.size() > 0) {
                    if (this.delegate != null) {
                        this.delegate.downloadBundle(list.get(0).toString());
                    }
                    else {
                        Log.e("Ralralio", "donwloadbundle(" + list.get(0).toString() + ")");
                    }
                }
            }
            catch (JSONException ex) {
                Log.e("Ralralio", ex.getMessage());
                return b;
            }
        }
        else {
            // A URL that UrlIntents turns into an intent is opened through a chooser, but only
            // when the WebView's context is a BaseActivity. Otherwise the intent is not started,
            // yet the URL is still reported as handled.
            final Intent intentForUrl = UrlIntents.createIntent(s);
            if (intentForUrl != null) {
                final Context context = webView.getContext();
                if (context instanceof BaseActivity) {
                    ((BaseActivity)context).startActivityWithChooser(intentForUrl, null);
                }
            }
            else if (MediaPlayerFactory.isSupported(s)) {
                // Playable media URLs open in FSPlayerActivity instead of the page; a null context
                // skips playback but still returns true.
                final Context context2 = webView.getContext();
                if (context2 != null) {
                    FSPlayerActivity.start(context2, null, new ExternalPlayableUrl(s), 0, false);
                }
            }
            else {
                // Any other URL returns false, so the WebView loads it itself.
                b = false;
            }
        }
        return b;
    }
}
