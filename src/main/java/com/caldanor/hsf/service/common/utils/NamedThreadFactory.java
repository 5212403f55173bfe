/*
 * Creates threads named from a fixed prefix plus a counter starting at 1, all with the daemon flag
 * given at construction.
 */
package com.caldanor.hsf.service.common.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 带名称前缀的线程工厂，线程名为 prefix-thread-N
 */
public class NamedThreadFactory implements ThreadFactory {

	/**
	 * The atomic counter keeps numbers distinct under concurrent use; e.g. prefix io yields
	 * io-thread-1, then io-thread-2.
	 */
	private final AtomicInteger threadNum = new AtomicInteger(1);

	private final String prefix;

	private final boolean daemon;

	public NamedThreadFactory(String prefix, boolean daemon) {
		this.prefix = prefix + "-thread-";
		this.daemon = daemon;
	}

	public Thread newThread(Runnable runnable) {
		Thread t = new Thread(runnable, prefix + threadNum.getAndIncrement());
		t.setDaemon(daemon);
		return t;
	}
}
