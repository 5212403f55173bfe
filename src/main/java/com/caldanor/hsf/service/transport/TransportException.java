/*
 * Checked transport failure that records the local and remote socket addresses of the channel
 * involved. Each constructor that takes a channel copies both addresses at creation time and
 * leaves them null when the channel is null.
 */
package com.caldanor.hsf.service.transport;

import com.caldanor.hsf.service.transport.channel.PigeonChannel;

import java.net.InetSocketAddress;

/**
 * pigeon通信出错时抛出的异常，记录出错通道的本地与远程地址（可能为null）
 */
public class TransportException extends Exception {

	private static final long serialVersionUID = -3287646128093539281L;

	private InetSocketAddress localAddress;

	private InetSocketAddress remoteAddress;

	/**
	 * Leaves both addresses null.
	 */
	public TransportException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * channel为null时地址也为null
	 */
	public TransportException(PigeonChannel channel, String message) {
		// Both conditionals are needed because the delegated constructor takes the addresses
		// directly, not the channel.
		this(channel == null ? null : channel.getLocalAddress(), channel == null ? null : channel.getRemoteAddress(),
				message);
	}

	public TransportException(PigeonChannel channel, String message, Throwable cause) {
		super(message, cause);
		if (channel != null) {
			this.localAddress = channel.getLocalAddress();
			this.remoteAddress = channel.getRemoteAddress();
		}
	}

	public TransportException(InetSocketAddress localAddress, InetSocketAddress remoteAddress, String message) {
		super(message);
		this.localAddress = localAddress;
		this.remoteAddress = remoteAddress;
	}

	public InetSocketAddress getLocalAddress() {
		return localAddress;
	}

	public InetSocketAddress getRemoteAddress() {
		return remoteAddress;
	}
}
