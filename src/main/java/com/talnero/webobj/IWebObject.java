/*
 * Contract a host drives: attach the host, forward activity results, and push notification text.
 */
package com.talnero.webobj;

import android.content.Intent;

public interface IWebObject {
	public void setCallable(IWebCallable callable);
	public void handleResult(int requestCode, int resultCode, Intent data);
	public void handleNotify(String content);
}
