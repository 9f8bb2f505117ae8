package com.talnero.service;

/**
 * 连接状态监听: "connecting", "connected"
 */
public interface MessageListener {
	public void onConnectionEvent(String event);
}
