/*
 * Callback for download completion, failure and integer progress updates.
 */
package com.talnero.util;

public interface IDownloadCallback {
	public void onDownloadComplete();
	public void onDownloadError();
	public void onDownloadProgress(int progress);
}
