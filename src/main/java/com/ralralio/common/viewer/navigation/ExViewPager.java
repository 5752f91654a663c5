/*
 * A ViewPager with no gap between pages. When a touched child is a PageView, that page decides
 * through isLinkTarget whether it takes the horizontal drag of dx, which keeps the pager from
 * turning the page; other children get the default check.
 */
package com.ralralio.common.viewer.navigation;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.ralralio.common.viewer.pageview.PageView;

public class ExViewPager extends ViewPager {

  public ExViewPager(Context context) {
    super(context);
    setPageMargin(0);
  }

  public ExViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
    setPageMargin(0);
  }

  @Override
  protected final boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
    return v instanceof PageView ?
        ((PageView) v).isLinkTarget(dx) : super.canScroll(v, checkV, dx, x, y);
  }

}
