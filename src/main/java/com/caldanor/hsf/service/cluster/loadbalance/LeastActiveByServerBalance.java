/*
 * Picks the invoker whose URL reports the fewest active tasks, choosing at random among ties. If
 * the picked invoker is unavailable, it is removed from the passed list and doSelect runs again on
 * what remains. The recursion ends with an available invoker, or with null once the list is empty.
 */
package com.caldanor.hsf.service.cluster.loadbalance;

import com.caldanor.hsf.service.common.utils.AtomicPositiveInteger;
import com.caldanor.hsf.service.rpc.Invocation;
import com.caldanor.hsf.service.rpc.Invoker;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * LeastActiveByServerBalance: 最小活跃任务数优先，如果最小值有多个，则随机分配。
 * 
 * 
 */
public class LeastActiveByServerBalance extends AbstractLoadBalance {

	public static final String NAME = "activeleastbyserver";

	private final Random random = new Random();

	private final ConcurrentMap<String, AtomicPositiveInteger> sequences = new ConcurrentHashMap<String, AtomicPositiveInteger>();

	@Override
	protected Invoker doSelect(List<Invoker> invokers, Invocation invocation) {
		// Returning null here also ends the recursion after every invoker has been removed as
		// unavailable.
		if (invokers == null || invokers.size() == 0) {
			return null;
		}

		// A single invoker needs no comparison, only the availability check.
		if (invokers.size() == 1) {
			List<Invoker> visibleInvokers = new ArrayList<Invoker>();
			visibleInvokers.addAll(invokers);
			return getUniqueInvoker(visibleInvokers, invokers, invocation);
		}

		int[] activeNum = new int[invokers.size()];
		for (int i = 0; i < invokers.size(); ++i) {
			// Load is read from each invoker URL's active task count, not from per-method call
			// status.
			activeNum[i] = invokers.get(i).getUrl().getActiveTaskNum();
		}
		// find min active num
		int min = activeNum[0];
		for (int i = 1; i < activeNum.length; ++i) {
			if (min > activeNum[i]) {
				min = activeNum[i];
			}
		}
		// check same active nums' invoker
		List<Invoker> visibleInvokers = new ArrayList<Invoker>();
		// Active counts [2, 0, 0] give min 0 and two candidates, so one of those two is then
		// chosen at random.
		for (int i = 0; i < invokers.size(); ++i) {
			if (activeNum[i] == min) {
				visibleInvokers.add(invokers.get(i));
			}
		}

		if (visibleInvokers.size() == 1) {
			return getUniqueInvoker(visibleInvokers, invokers, invocation);
		} else {
			return getRandomInvoker(visibleInvokers, invokers, invocation);
		}
	}

	private Invoker getUniqueInvoker(List<Invoker> visibleInvokers,
			List<Invoker> invokers, Invocation invocation) {
		// The removal edits the caller's list, and each pass through doSelect shrinks it by one,
		// so the recursion depth never exceeds the starting list size.
		if (!visibleInvokers.get(0).isAvailable()) {
			invokers.remove(visibleInvokers.get(0));
			return doSelect(invokers, invocation);
		}
		return visibleInvokers.get(0);
	}

	private Invoker getRandomInvoker(List<Invoker> visibleInvokers,
			List<Invoker> invokers, Invocation invocation) {
		// random select one
		int num = random.nextInt(visibleInvokers.size());
		if (!visibleInvokers.get(num).isAvailable()) {
			invokers.remove(visibleInvokers.get(num));
			return doSelect(invokers, invocation);
		}

		return visibleInvokers.get(num);
	}

	public String getName() {
		return NAME;
	}

}
