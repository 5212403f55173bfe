/*
 * Keeps, per thread, the channel and request id of the request being served. getContext creates
 * one instance per thread on first use, and removeContext discards it, so the next getContext
 * starts with a null channel and id 0.
 */
package com.caldanor.hsf.service.rpc.exchange;

import com.caldanor.hsf.service.transport.channel.PigeonChannel;

public class ExchangeContext {

	private static final ThreadLocal<ExchangeContext> LOCAL = new ThreadLocal<ExchangeContext>() {
		@Override
		protected ExchangeContext initialValue() {
			return new ExchangeContext();
		}
	};

	public static ExchangeContext getContext() {
		return LOCAL.get();
	}

	public static void removeContext() {
		LOCAL.remove();
	}

	// the channel that is handling the current request.
	private PigeonChannel channel;
	// the current request id
	private long requestId;

	/**
	 * Private, so instances come only from the thread-local's initialValue.
	 */
	private ExchangeContext() {}

	public PigeonChannel getChannel() {
		return channel;
	}

	public void setChannel(PigeonChannel channel) {
		this.channel = channel;
	}

	public long getRequestId() {
		return requestId;
	}

	public void setRequestId(long requestId) {
		this.requestId = requestId;
	}
}
