/*
 * Abstract handler that adds completion and cancellation callbacks to the download decision used
 * by the purchase sync flow.
 */
package com.ralralio.common.store;

public abstract class ActionHandler extends DownloadHandler {
	public abstract void onComplete();
	public abstract void onCancel();
}
