package com.caldanor.hsf.service.transport.handler;

import com.caldanor.hsf.service.transport.TransportException;
import com.caldanor.hsf.service.transport.channel.PigeonChannel;

/**
 * 通信传输简单通道实现类
 */
public class SimplePigeonChannelHandler implements PigeonChannelHandler {
	/**
	 * 通道建立
	 */
	public void channelConnected(PigeonChannel channel)
			throws TransportException {

	}
	/**
	 * 通道断开
	 */
	public void channelDisconnected(PigeonChannel channel)
			throws TransportException {

	}
	/**
	 * 通道异常
	 */
	public void exceptionCaught(PigeonChannel channel, Throwable exception)
			throws TransportException {

	}
	/**
	 * 收到消息
	 */
	public void messageReceived(PigeonChannel channel, Object message)
			throws TransportException {

	}
	/**
	 * 发送消息
	 */
	public void messageSent(PigeonChannel channel, Object message)
			throws TransportException {

	}

}
