/*
 * Static entry points to the exchange layer. bind validates a URL and hands a server-side handler
 * to Pigeons.bind, while connect wraps a client-side handler in a MessageExchangeClient, whose
 * constructor opens the connection.
 */
package com.caldanor.hsf.service.rpc.exchange;

import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.rpc.exchange.impl.ClientSideChannelHandler;
import com.caldanor.hsf.service.rpc.exchange.impl.MessageExchangeClient;
import com.caldanor.hsf.service.rpc.exchange.impl.ServerSideChannelHandler;
import com.caldanor.hsf.service.transport.Pigeons;
import com.caldanor.hsf.service.transport.Server;
import com.caldanor.hsf.service.transport.TransportException;

public class MessageExchanger {

	/**
	 * 服务端绑定URL，设置消息处理忽略
	 * @param url
	 * @param handler
	 * @return
	 * @throws TransportException
	 */
	public static Server bind(String url, ServerSideChannelHandler handler) throws TransportException {
		// The string form is parsed with URL.valueOf, then validated by the URL overload.
		return bind(URL.valueOf(url), handler);
	}
	
	public static ExchangeClient connect(String url, ClientSideChannelHandler handler) throws TransportException {
		return connect(URL.valueOf(url), handler);
	}

	/**
	 * Only url is checked before the client is built, so a null url fails with
	 * IllegalArgumentException before any connection is tried.
	 */
	public static ExchangeClient connect(URL url, ClientSideChannelHandler handler) throws TransportException {
		if (url == null) {
			throw new IllegalArgumentException("url == null");
		}
		return new MessageExchangeClient(url, handler);
	}


	public static Server bind(URL url, final ServerSideChannelHandler handler) throws TransportException {
		if (url == null) {
			throw new IllegalArgumentException("url == null");
		}
		if (handler == null) {
			throw new IllegalArgumentException("handler == null");
		}
		return Pigeons.bind(url, handler);
	}
}
