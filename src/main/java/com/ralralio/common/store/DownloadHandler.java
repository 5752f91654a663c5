/*
 * Decides whether to act on the pending download ids, given whether showing them is forced.
 */
package com.ralralio.common.store;

public abstract class DownloadHandler {
	public abstract boolean shouldDownload(String[] downloadIds, boolean forced);
}
