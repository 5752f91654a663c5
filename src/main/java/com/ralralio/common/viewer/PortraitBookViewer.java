/*
 * BookViewer variant whose creation runs base setup and then view initialization.
 */
package com.ralralio.common.viewer;

import android.os.Bundle;

public class PortraitBookViewer
extends BookViewer {
	@Override protected void onCreate(final Bundle savedState) {
		this.onCreateBase(savedState);
		this.initViews(savedState);
	}
}
