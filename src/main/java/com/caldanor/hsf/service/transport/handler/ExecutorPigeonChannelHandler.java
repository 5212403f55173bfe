/*
 * Decorates another channel handler so that each event is handed to an executor as a
 * RunnablePigeonChannelHandler, instead of running on the caller's thread. The task carries the
 * channel, the wrapped handler, a state tag and, where present, the message or exception. Each of
 * the five event methods returns as soon as the task is submitted. Any Throwable raised while
 * submitting, such as an executor rejecting the task, is rethrown as ThreadExecutionException.
 */
package com.caldanor.hsf.service.transport.handler;

import com.caldanor.hsf.service.transport.ThreadExecutionException;
import com.caldanor.hsf.service.transport.TransportException;
import com.caldanor.hsf.service.transport.channel.PigeonChannel;

import java.util.concurrent.Executor;

/**
 * 通行通道处理类
 * 
 */
public class ExecutorPigeonChannelHandler implements PigeonChannelHandler {

	/**
	 * 线程句柄
	 */
	private final Executor executor;
	/**
	 * pigeon通道处理句柄
	 */
	private final PigeonChannelHandler handler;

	/**
	 * Both arguments are checked here so that a misconfigured wrapper fails at construction rather
	 * than on its first event.
	 */
	public ExecutorPigeonChannelHandler(PigeonChannelHandler handler, Executor executor) {
		if (handler == null) {
			throw new NullPointerException("handler==null");
		}
		if (executor == null) {
			throw new NullPointerException("executor==null");
		}
		this.handler = handler;
		this.executor = executor;
	}

	public void channelConnected(PigeonChannel channel)  throws TransportException{
		try {
			executor.execute(new RunnablePigeonChannelHandler(channel, handler,
					RunnablePigeonChannelHandler.ChannelState.CONNECTED));
		} catch (Throwable t) {
			throw new ThreadExecutionException("connect event", channel, getClass() + " error when process connected event .", t);
		}
	}

	public void channelDisconnected(PigeonChannel channel)  throws TransportException{
		try {
			executor.execute(new RunnablePigeonChannelHandler(channel, handler,
					RunnablePigeonChannelHandler.ChannelState.DISCONNECTED));
		} catch (Throwable t) {
			throw new ThreadExecutionException("disconnect event", channel, getClass() + " error when process disconnected event .", t);
		}
	}

	/**
	 * The message object itself, not a label string, is passed as the first
	 * ThreadExecutionException argument. The sent event does the same, while the connect,
	 * disconnect and caught events pass fixed labels.
	 */
	public void messageReceived(PigeonChannel channel, Object message) throws TransportException{
		try {
			executor.execute(new RunnablePigeonChannelHandler(channel, handler,
					RunnablePigeonChannelHandler.ChannelState.RECEIVED, message));
		} catch (Throwable t) {
			throw new ThreadExecutionException(message, channel, getClass()
					+ " error when process received event .", t);
		}
	}

	public void exceptionCaught(PigeonChannel channel, Throwable exception)  throws TransportException{
		try {
			// The caught exception travels to the wrapped handler as the task's payload under the
			// EXCEPTION state.
			executor.execute(new RunnablePigeonChannelHandler(channel, handler,
					RunnablePigeonChannelHandler.ChannelState.EXCEPTION, exception));
		} catch (Throwable t) {
			throw new ThreadExecutionException("caught event", channel, getClass() + " error when process caught event .", t);
		}
	}

	public void messageSent(PigeonChannel channel, Object message) throws TransportException{
		try {
			executor.execute(new RunnablePigeonChannelHandler(channel, handler,
					RunnablePigeonChannelHandler.ChannelState.SENT, message));
		} catch (Throwable t) {
			throw new ThreadExecutionException(message, channel, getClass() + " error when process send event .", t);
		}
	}
}
