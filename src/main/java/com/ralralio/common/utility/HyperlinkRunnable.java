/*
 * Wraps a PageView.openLink call as a Runnable, holding the view and link until run executes it.
 */
package com.ralralio.common.utility;

import com.ralralio.common.document.Hyperlink;
import com.ralralio.common.viewer.pageview.PageView;

public final class HyperlinkRunnable
    implements Runnable
{

    PageView view;
    Hyperlink link;

    public HyperlinkRunnable(PageView pageview, Hyperlink hyperlink)
    {
        view = pageview;
        link = hyperlink;
    }

    public final void run()
    {
        view.openLink(link);
    }
}
