/*
 * Callback that receives the closing media view; ActivityCloseListener implements it by finishing
 * the activity.
 */
package com.ralralio.common.media;

public interface CloseListener {
	void onClose(MediaView owner);
}
