package com.caldanor.hsf.service.transport;

import com.caldanor.hsf.service.transport.channel.PigeonChannel;

import java.net.InetSocketAddress;

/**
 * pigeon在发送request时如果没有在指定时间内收到对方的响应，则该异常被抛出
 * 
 * @see Message
 */
public class TimeoutException extends TransportException {

	private static final long serialVersionUID = 3122966731958222692L;

	/**
	 * Constructs an {@code TimeoutException} with the specified message in the channel
	 * 
	 * @param channel
	 * @param message
	 */
	public TimeoutException(PigeonChannel channel, String message) {
		super(channel, message);
	}

	/**
	 * Used when no channel is available, so the addresses are passed directly.
	 */
	public TimeoutException(InetSocketAddress localAddress, InetSocketAddress remoteAddress, String message) {
		super(localAddress, remoteAddress, message);
	}
}
