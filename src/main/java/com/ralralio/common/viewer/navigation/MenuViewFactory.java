package com.ralralio.common.viewer.navigation;

import android.view.View;
import android.view.ViewGroup;

/** Generates views containing menu-item specific UI used by viewers. */
public interface MenuViewFactory {
	/** Creates the menu view for the given navigator, to be shown in the parent container. */
	public View createView(BookNavigator navigator, ViewGroup parent);
}
