/*
 * Callback contract for channel lifecycle events and for each message sent or received.
 * Implementations may throw TransportException to report a failure in handling.
 */
package com.caldanor.hsf.service.transport.handler;

import com.caldanor.hsf.service.transport.TransportException;
import com.caldanor.hsf.service.transport.channel.PigeonChannel;

/**
 * pigeon通道信息接收及事件的接口
 * 
 */
public interface PigeonChannelHandler {

	void channelConnected(PigeonChannel channel) throws TransportException;

	void channelDisconnected(PigeonChannel channel) throws TransportException;

	void messageSent(PigeonChannel channel, Object message)
			throws TransportException;

	void messageReceived(PigeonChannel channel, Object message)
			throws TransportException;

	void exceptionCaught(PigeonChannel channel, Throwable exception)
			throws TransportException;

}
