/*
 * Hands out a counter value that never goes negative, suitable for round-robin picks from several
 * threads.
 */
package com.caldanor.hsf.service.common.utils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 非负的原子计数器：到 Integer.MAX_VALUE 后从 0 重新开始（用于轮询取模）
 */
public class AtomicPositiveInteger {

	private final AtomicInteger i = new AtomicInteger();

	public AtomicPositiveInteger() {
	}

	/**
	 * 返回当前值并加一，返回值不会为负
	 */
	public final int getAndIncrement() {
		for (;;) {
			int current = i.get();
			// At Integer.MAX_VALUE the next value is 0 instead of overflowing to
			// Integer.MIN_VALUE; if another thread moved the counter first, the compare-and-set
			// fails and the loop retries.
			int next = (current >= Integer.MAX_VALUE ? 0 : current + 1);
			if (i.compareAndSet(current, next)) {
				return current;
			}
		}
	}
}
