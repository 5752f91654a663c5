/*
 * Lets a host learn about started downloads and refuse new ones.
 */
package com.ralralio.common.store;

public interface DownloadStateListener
{
	void onDownloadStarted(String bundleId);
	
	boolean isDownloading();
}
