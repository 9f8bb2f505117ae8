/*
 * Callback that delivers a request code together with a message string.
 */
package com.talnero.util;

public interface IHttpCallback {
	public void onHttpComplete(int requestCode, String msg);
}
