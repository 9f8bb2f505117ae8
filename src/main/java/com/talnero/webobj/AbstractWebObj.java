/*
 * Gives empty bodies for all three IWebObject methods, so a subclass overrides only the callbacks
 * it needs.
 */
package com.talnero.webobj;

import android.content.Intent;

public class AbstractWebObj implements IWebObject {
	@Override
	public void setCallable(IWebCallable callable) {
	}
	@Override
	public void handleResult(int requestCode, int resultCode, Intent data) {
	}
	@Override
	public void handleNotify(String content) {
	}
}
