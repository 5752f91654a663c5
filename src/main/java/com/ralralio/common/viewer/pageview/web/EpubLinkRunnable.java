/*
 * Turns a link href reported by the page script into a book-relative path and passes it to the
 * page's action listener on the main thread.
 */
package com.ralralio.common.viewer.pageview.web;

import android.net.Uri;

import com.ralralio.common.document.epub.EPUBLink;
import com.ralralio.common.utility.FileUtils;

import java.io.File;

final class EpubLinkRunnable implements Runnable {
    final PageJsBridge bridge;
    final String url;

    EpubLinkRunnable(PageJsBridge bridge, String url) {
        this.bridge = bridge;
        this.url = url;
    }

    @Override
    public final void run() {
        String resolved;
        // A bare fragment attaches to the current file. For example, "#n1" in "text/ch1.xhtml"
        // becomes "text/ch1.xhtml#n1".
        if (this.url.startsWith("#")) {
            resolved = this.bridge.owner.segment.fileName + this.url;
        } else if (this.url.indexOf("://") < 0) {
            String parent = new File(this.bridge.owner.segment.fileName).getParent();
            resolved = FileUtils.normalizePath(parent == null ? this.url : parent + File.separator + this.url);
        } else if (this.url.startsWith("file://") && this.bridge.owner.segment != null) {
            // The URI path drops the fragment, so the fragment's position is kept and it is
            // appended after the path is made relative to the book directory.
            int hash = this.url.indexOf('#');
            File target = new File(Uri.parse(this.url).getPath());
            resolved = FileUtils.getRelativePath(target, this.bridge.owner.segment.directory);
            if (hash > 0) {
                resolved = resolved + this.url.substring(hash);
            }
        } else {
            resolved = this.url;
        }

        HtmlPageView owner = this.bridge.owner;
        EPUBLink link = new EPUBLink(resolved);
        // Setting dragging cancels a pending delayed single tap, which checks this flag before
        // reporting.
        owner.dragging = true;
        if (owner.pageActionListener != null) {
            owner.pageActionListener.onLinkClick(owner, link);
        }
    }
}
