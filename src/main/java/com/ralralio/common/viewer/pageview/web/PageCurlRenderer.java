/*
 * Puts the shared curl bitmaps onto the page's bookmark view once they are loaded, choosing the
 * pair that matches the page's alignment.
 */
package com.ralralio.common.viewer.pageview.web;

import android.graphics.drawable.BitmapDrawable;

import com.ralralio.common.viewer.pageview.PageView;

final class PageCurlRenderer implements CurlReadyListener {
    final HtmlPageView owner;

    PageCurlRenderer(HtmlPageView page) {
        this.owner = page;
    }

    @Override
    public final void onCurlReady() {
        // Right-aligned pages use the left mask as background and the left curl as image, and
        // other pages use the right pair; a pair is applied only when both of its bitmaps loaded.
        if (this.owner.alignment == PageView.Alignment.RIGHT) {
            if (HtmlPageView.bookmarkBitmapActive != null && HtmlPageView.bookmarkBitmap != null) {
                this.owner.bookmarkView.setBackgroundDrawable(new BitmapDrawable(this.owner.getResources(), HtmlPageView.bookmarkBitmapActive));
                this.owner.bookmarkView.setImageBitmap(HtmlPageView.bookmarkBitmap);
            }
        } else if (HtmlPageView.bookmarkBitmapPressed != null && HtmlPageView.bookmarkBitmapFaded != null) {
            this.owner.bookmarkView.setBackgroundDrawable(new BitmapDrawable(this.owner.getResources(), HtmlPageView.bookmarkBitmapPressed));
            this.owner.bookmarkView.setImageBitmap(HtmlPageView.bookmarkBitmapFaded);
        }
    }
}
