/*
 * A contract for a message connection manager: set its relay server and listener, start and stop
 * it, report connection events, and send a message to a recipient.
 */
package com.talnero.service;

/**
 * 消息通道(推送连接)的管理接口
 */
public interface INetManager {
	public void setRelayServer(String tcpSvr);

	public void startManager();

	public void setMsgListener(MessageListener listener);

	public void notifyConnectionEvent(String event);

	public void send(String msg, String to);

	public void sendWithThread(String msg, String to);

	public void stopManager();
}
