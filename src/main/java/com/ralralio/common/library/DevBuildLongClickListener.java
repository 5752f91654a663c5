/*
 * A long press on the development build warning opens the server picker when the app's secret
 * level is 10 or more. Below that it returns false, so the press is not consumed.
 */
package com.ralralio.common.library;

import android.view.View;

import com.ralralio.common.Ralralio;
import com.ralralio.common.utility.ServerDialogs;

final class DevBuildLongClickListener implements View.OnLongClickListener {
	final LibraryFragment fragment;

	DevBuildLongClickListener(final LibraryFragment aFragment) {
		fragment = aFragment;
	}

	@Override
	public final boolean onLongClick(final View v) {
		// server selection requires the Super User Mode level
		if (Ralralio.getInstance().secretLevel >= 10) {
			ServerDialogs.showServerPicker(fragment.getActivity(), true);
			return true;
		}
		return false;
	}


}
