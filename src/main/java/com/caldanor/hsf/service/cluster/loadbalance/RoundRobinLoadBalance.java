/*
 * Round-robin load balancer that keeps one counter per service-and-method key and passes the
 * counter's next value to selectByWeight, so successive calls step through the invokers.
 */
package com.caldanor.hsf.service.cluster.loadbalance;

import com.caldanor.hsf.service.common.utils.AtomicPositiveInteger;
import com.caldanor.hsf.service.rpc.Invocation;
import com.caldanor.hsf.service.rpc.Invoker;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 按服务名.方法名轮循，权重不同时每轮按权重分配次数
 *
 */
public class RoundRobinLoadBalance extends AbstractLoadBalance {

	public static final String NAME = "roundrobin";

	private final ConcurrentMap<String, AtomicPositiveInteger> sequences = new ConcurrentHashMap<String, AtomicPositiveInteger>();

	@Override
	protected Invoker doSelect(List<Invoker> invokers, Invocation invocation) {
		String key = invokers.get(0).getUrl().getServiceName() + "." + invocation.getMethodName();
		AtomicPositiveInteger sequence = sequences.get(key);
		if (sequence == null) {
			// putIfAbsent followed by get makes threads that race here share one counter instead
			// of each installing its own.
			sequences.putIfAbsent(key, new AtomicPositiveInteger());
			sequence = sequences.get(key);
		}
		// The counter advances on every call, whichever invoker selectByWeight returns.
		return selectByWeight(invokers, invocation, sequence.getAndIncrement());
	}

	public String getName() {
		return NAME;
	}

}
