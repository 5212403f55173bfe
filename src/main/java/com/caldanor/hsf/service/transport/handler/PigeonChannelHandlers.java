/*
 * Static factory that wraps a handler so its events are dispatched through the given executor.
 */
package com.caldanor.hsf.service.transport.handler;

import java.util.concurrent.Executor;

/**
 * 
 * 通信传输通道实现类
 */
public class PigeonChannelHandlers {

	public static PigeonChannelHandler wrap(PigeonChannelHandler handler,
			Executor executor) {
		return new ExecutorPigeonChannelHandler(handler, executor);
	}

	/**
	 * 防止被外部实例化
	 */
	private PigeonChannelHandlers() {
	}
}
