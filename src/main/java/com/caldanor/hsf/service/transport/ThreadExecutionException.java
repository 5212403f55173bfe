package com.caldanor.hsf.service.transport;

import com.caldanor.hsf.service.transport.channel.PigeonChannel;

/**
 * 把通道事件交给线程池执行失败时抛出的异常（如线程池已关闭）
 */
public class ThreadExecutionException extends TransportException {

	private static final long serialVersionUID = -1985937264785629451L;

	/**
	 * message is the event's message, or a short name of the event; it is added to the text.
	 */
	public ThreadExecutionException(Object message, PigeonChannel channel, String errorMsg, Throwable cause) {
		super(channel, errorMsg + " (" + message + ")", cause);
	}
}
