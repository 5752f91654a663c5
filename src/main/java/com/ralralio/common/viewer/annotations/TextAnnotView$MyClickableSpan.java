package com.ralralio.common.viewer.annotations;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.text.style.URLSpan;
import android.view.View;

import com.ralralio.common.media.ExternalPlayableUrl;
import com.ralralio.common.media.FSPlayerActivity;
import com.ralralio.common.media.MediaPlayerFactory;
import com.ralralio.common.utility.BaseActivity;
import com.ralralio.common.utility.UrlIntents;
import com.ralralio.common.viewer.SimpleWebBrowser;

class TextAnnotView$MyClickableSpan extends URLSpan {
	final TextAnnotView owner;

    TextAnnotView$MyClickableSpan(TextAnnotView view, String url) {
    	super(url);
        this.owner = view;
    }

    @Override
    public void onClick(View widget) {

    	// The click time is recorded before the link is opened.
    	owner.lastClickTime = SystemClock.uptimeMillis();

        Context c = owner.getContext();

        // The Linkify class is the one generating the URL spans.
        // In this case, we want to open links using our own browser.

        if (c instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) c;
            String url = this.getURL();
            if (url != null) {

                Intent intent = UrlIntents.createIntent(this.getURL());
                if (intent != null) {
                    baseActivity.startActivityWithChooser(intent, null);
                }
                else if (MediaPlayerFactory.isSupported(url)) {
	                // We can handle this, play it.
	                FSPlayerActivity.start(c, null, new ExternalPlayableUrl(url), 0, false);
	            } else {
	            	// By default, open the link in browser.
                	baseActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url), baseActivity, SimpleWebBrowser.class));
                }
                // Returning here skips the default handler. It runs only when the context is not a
                // BaseActivity or the URL is null.
                return;
            }
        }
        // Fall back to the default handler.
        super.onClick(widget);
    }
}
