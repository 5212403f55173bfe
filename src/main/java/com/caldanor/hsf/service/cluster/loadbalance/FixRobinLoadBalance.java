/*
 * Picks one invoker per call. It prefers the invoker at a fixed index, taken from the constructor
 * parameter, and otherwise rotates through the list. The constructor parses the index once.
 * doSelect tries that index modulo the list size. If that invoker is unavailable, doSelect removes
 * it from the passed list and falls back to a per service-and-method counter held in sequences.
 */
package com.caldanor.hsf.service.cluster.loadbalance;

import com.caldanor.hsf.service.common.utils.AtomicPositiveInteger;
import com.caldanor.hsf.service.rpc.Invocation;
import com.caldanor.hsf.service.rpc.Invoker;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * 指定节点Round-Robin
 * 
 *
 */
public class FixRobinLoadBalance extends AbstractLoadBalance {
	protected final Log logger = LogFactory.getLog(getClass());

	/**
	 * -1 means no fixed index is set, so selection is plain rotation.
	 */
	private int code = -1;

	public FixRobinLoadBalance(String param) {
		try {
			// "fixrobin:3" splits into two parts and sets code to 3; a parameter without a colon
			// leaves -1; a null or non-numeric parameter is logged and also leaves -1.
			String[] params = param.split(":");
			if (params != null && params.length > 1)
				code = Integer.parseInt(params[1].trim());
		} catch (Exception e) {
			logger.error("负载均衡规则（fixrobin）配置项：" + param);
			logger.error("负载均衡规则（fixrobin）配置错误，错误：" + e);
		}
	}

	public static final String NAME = "fixrobin";

	private final ConcurrentMap<String, AtomicPositiveInteger> sequences = new ConcurrentHashMap<String, AtomicPositiveInteger>();

	@Override
	protected Invoker doSelect(List<Invoker> invokers, Invocation invocation) {
		boolean flag = false;
		if (code != -1) {
			// The modulo maps the fixed index onto the current list: code 3 with 2 invokers picks
			// index 1.
			Invoker invoker = invokers.get(code % invokers.size());
			if (invoker.isAvailable()) {
				return invoker;
			} else {
				// This shrinks the caller's list, so the rotation below only runs over the
				// invokers that remain.
				invokers.remove(code % invokers.size());
			}
		}

		// Each service and method pair gets its own rotation counter.
		String key = invokers.get(0).getUrl().getServiceName() + "."
				+ invocation.getMethodName();
		AtomicPositiveInteger sequence = sequences.get(key);
		// putIfAbsent followed by a re-read makes racing threads end up with the same counter.
		if (sequence == null) {
			sequences.putIfAbsent(key, new AtomicPositiveInteger());
			sequence = sequences.get(key);
		}
		// A counter value of 5 with 3 invokers selects index 2.
		int num = sequence.getAndIncrement() % invokers.size();
		if (flag && num == code) {
			num = sequence.getAndIncrement() % invokers.size();
		}

		return invokers.get(num);
	}

	public String getName() {
		return NAME;
	}

}
