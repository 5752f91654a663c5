/*
 * Click listener for a contents row's open button. It carries the row position and asks the
 * adapter to open that entry's children as a new submenu.
 */
package com.ralralio.common.viewer.navigation;

import android.view.View;

final class SubmenuClickListener implements View.OnClickListener {
	
	final TableOfContentsAdapter owner;
	final int index;
	
	SubmenuClickListener(TableOfContentsAdapter owner, int index){ 
		this.owner = owner;
		this.index = index;
	}

	@Override
	public final void onClick(View view) {
		owner.openSubmenu(view, index); 
	}
}
