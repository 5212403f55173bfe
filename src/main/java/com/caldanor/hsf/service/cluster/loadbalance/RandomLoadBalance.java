/*
 * Random load balancer that draws a non-negative int on each call and lets selectByWeight turn it
 * into an invoker.
 */
package com.caldanor.hsf.service.cluster.loadbalance;

import com.caldanor.hsf.service.rpc.Invocation;
import com.caldanor.hsf.service.rpc.Invoker;

import java.util.List;
import java.util.Random;

/**
 * 按权重随机选取，权重相同时等概率
 *
 */
public class RandomLoadBalance extends AbstractLoadBalance {

	public static final String NAME = "random";

	/**
	 * One Random per balancer instance, shared by all threads that call it.
	 */
	private final Random random = new Random();

	@Override
	protected Invoker doSelect(List<Invoker> invokers, Invocation invocation) {
		return selectByWeight(invokers, invocation, random.nextInt(Integer.MAX_VALUE));
	}

	public String getName() {
		return NAME;
	}

}
