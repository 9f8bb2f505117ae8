package com.talnero.util;

/**
 * Dialog events: eventParam carries the selection for EVT_SELECTE and null for EVT_DISMISSED.
 */
public interface OnDialogEventListener {
	String EVT_DISMISSED = "dismissed";
	String EVT_SELECTE = "selected";
	public void onDialogEvent(String eventName, Object eventParam);
}
