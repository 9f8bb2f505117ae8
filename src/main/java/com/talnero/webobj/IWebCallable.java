/*
 * Host a web object talks to: raw JSON data, activity, web view, and a title setter.
 */
package com.talnero.webobj;

import android.app.Activity;
import android.webkit.WebView;

import org.json.JSONObject;

public interface IWebCallable {
	public JSONObject getRawData();
	public Activity getActivity();
	public WebView getWebView();
	public void setTitle(String title);
}
