/*
 * Carries one channel event to a handler on a worker thread. It holds the channel, the target
 * handler, the event kind and its payload, and run calls the handler method that matches the kind.
 */
package com.caldanor.hsf.service.transport.handler;

import com.caldanor.hsf.service.transport.channel.PigeonChannel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 在线程池中执行的一次通道事件，把事件转给实际的处理器
 * 
 * @see ExecutorPigeonChannelHandler
 */
public class RunnablePigeonChannelHandler implements Runnable {

	private static final Log logger = LogFactory.getLog(RunnablePigeonChannelHandler.class);

	/**
	 * 通道事件类型
	 */
	public enum ChannelState {
		CONNECTED, // 连接建立
		DISCONNECTED, // 连接断开
		SENT, // 消息已发送
		RECEIVED, // 收到消息
		EXCEPTION // 出现异常
	}

	private final PigeonChannel channel;

	private final PigeonChannelHandler handler;

	private final ChannelState state;

	// 事件的消息，EXCEPTION时为异常
	private final Object message;

	public RunnablePigeonChannelHandler(PigeonChannel channel, PigeonChannelHandler handler, ChannelState state) {
		this(channel, handler, state, null);
	}

	/**
	 * For EXCEPTION, message must be a Throwable because run casts it. For the other states it is
	 * passed on unchanged.
	 */
	public RunnablePigeonChannelHandler(PigeonChannel channel, PigeonChannelHandler handler, ChannelState state,
			Object message) {
		this.channel = channel;
		this.handler = handler;
		this.state = state;
		this.message = message;
	}

	/**
	 * Failures are only logged: nobody waits on this thread to receive them.
	 */
	public void run() {
		try {
			// A null state makes this switch throw a NullPointerException, which the catch below
			// logs.
			switch (state) {
			case CONNECTED:
				handler.channelConnected(channel);
				break;
			case DISCONNECTED:
				handler.channelDisconnected(channel);
				break;
			case SENT:
				handler.messageSent(channel, message);
				break;
			case RECEIVED:
				handler.messageReceived(channel, message);
				break;
			case EXCEPTION:
				// A message that is not a Throwable fails this cast, and the ClassCastException is
				// logged like any handler failure.
				handler.exceptionCaught(channel, (Throwable) message);
				break;
			default:
				// Reached only by an enum value that has no case above.
				logger.warn("未知的通道事件: " + state + ", 通道: " + channel);
			}
		} catch (Throwable t) {
			logger.error("处理通道事件(" + state + ")出错, 通道: " + channel + ", 消息: " + message, t);
		}
	}
}
