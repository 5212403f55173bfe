/*
 * Client-side base handler that logs connects and disconnects. It turns each incoming Message
 * whose TYPE header is RESPONSE into a Response and passes it with its channel to
 * DefaultFuture.received, and rejects any other message with TransportException. Subclasses supply
 * caught, which maps a transport error to a Response; a non-null result is delivered the same way,
 * and null delivers nothing.
 */
package com.caldanor.hsf.service.rpc.exchange.impl;

import com.caldanor.hsf.service.transport.Message;
import com.caldanor.hsf.service.transport.TransportException;
import com.caldanor.hsf.service.transport.channel.PigeonChannel;
import com.caldanor.hsf.service.transport.handler.PigeonChannelHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class ClientSideChannelHandler implements PigeonChannelHandler {
	protected final Log logger = LogFactory.getLog(getClass());

	@Override
	public void channelConnected(PigeonChannel channel) throws TransportException {
		if (logger.isInfoEnabled()) {
			logger.info("通道已建立(" + channel + ")");
		}
	}

	@Override
	public void channelDisconnected(PigeonChannel channel) throws TransportException {
		if (logger.isInfoEnabled()) {
			logger.info("通道已断开(" + channel + ")");
		}
	}

	@Override
	public void messageSent(PigeonChannel channel, Object message) throws TransportException {

	}

	protected abstract Response caught(PigeonChannel channel, Throwable throwable);

	@Override
	public void messageReceived(PigeonChannel channel, Object message) throws TransportException {
		// A null message is ignored; anything other than a Message is rejected below.
		if (message != null) {
			if (message instanceof Message) {
				Message msg = (Message) message;
				String type = msg.getHeaders().get(Response.TYPE_KEY);
				if (type.equals(Response.TYPE_RESPONSE)) {
					// Copies the headers, including ID, and the body from the received message.
					Response response = new Response(msg);
					if (response != null) {
						DefaultFuture.received(channel, response);
					}
				} else {
					throw new TransportException(channel, "无法处理的消息类型:" + type);
				}
			} else {
				throw new TransportException(channel, "未知数据格式:" + message.getClass() + "," + message);
			}
		}
	}

	@Override
	public void exceptionCaught(PigeonChannel channel, Throwable throwable) throws TransportException {
		Response res = caught(channel, throwable);
		if (res != null) {
			DefaultFuture.received(channel, res);
		}
	}
}
