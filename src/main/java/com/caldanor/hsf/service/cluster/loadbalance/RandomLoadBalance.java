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

	private final Random random = new Random();

	@Override
	protected Invoker doSelect(List<Invoker> invokers, Invocation invocation) {
		int length = invokers.size();
		int[] weights = new int[length];
		int total = 0;
		boolean sameWeight = true;
		for (int i = 0; i < length; i++) {
			// 权重为0的服务只在全部为0时被选中
			weights[i] = Math.max(0, getWeight(invokers.get(i), invocation));
			total += weights[i];
			if (weights[i] != weights[0]) {
				sameWeight = false;
			}
		}
		if (!sameWeight) {
			int offset = random.nextInt(total);
			for (int i = 0; i < length; i++) {
				offset -= weights[i];
				if (offset < 0) {
					return invokers.get(i);
				}
			}
		}
		return invokers.get(random.nextInt(length));
	}

	public String getName() {
		return NAME;
	}

}
