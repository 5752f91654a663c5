package com.ralralio.common.store;

import android.support.v4.view.ViewPager;

final class CategoryPageListener implements ViewPager.OnPageChangeListener {
	final StoreFragment fragment;
	
	CategoryPageListener(StoreFragment fragment) { this.fragment = fragment; }
	
	/**
	 * Selecting another section calls c() on the activity, as onItem does for the current page.
	 */
	@Override public final void a(int position) {
		((android.support.v7.a.g) fragment.t).c();
	}
	
	@Override public final void onPageScrolled(int p, float off, int offPixels) { }
	@Override public final void b(int state) { }
}
