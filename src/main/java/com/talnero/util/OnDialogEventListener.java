package com.talnero.util;

/**
 * Dialog events: eventParam carries the selection for EVT_SELECTED and null for EVT_DISMISSED.
 */
public interface OnDialogEventListener {
	String EVT_DISMISSED = "dismissed";
	String EVT_SELECTED = "selected";
	public void onDialogEvent(String eventName, Object eventParam);
}
