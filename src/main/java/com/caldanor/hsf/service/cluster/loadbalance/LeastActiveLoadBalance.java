/*
 * Picks the invoker with the fewest active calls for the invoked method, as reported by RpcStatus,
 * choosing at random among ties. If the picked invoker is unavailable, it is removed from the
 * passed list and selection repeats on what remains, returning null once none are left.
 */
package com.caldanor.hsf.service.cluster.loadbalance;

import com.caldanor.hsf.service.rpc.Invocation;
import com.caldanor.hsf.service.rpc.Invoker;
import com.caldanor.hsf.service.rpc.RpcStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * LeastActiveLoadBalance: 最小活跃任务数优先，如果最小值有多个，则随机分配。
 * 
 * 
 */
public class LeastActiveLoadBalance extends AbstractLoadBalance {

	public static final String NAME = "leastactive";

	private final Random random = new Random();

	@Override
	protected  Invoker doSelect(List<Invoker> invokers, Invocation invocation) {
		// The null return is also how the recursion stops after every invoker has been dropped.
		if (invokers == null || invokers.size() == 0) {
			return null;
		}

		if (invokers.size() == 1) {
			// A copy is made so the candidate list is separate from the list that getUniqueInvoker
			// edits.
			List<Invoker> visibleInvokers = new ArrayList<Invoker>(invokers);
			return getUniqueInvoker(visibleInvokers, invokers, invocation);
		}

		int[] activeNum = new int[invokers.size()];
		for(int i=0; i<invokers.size(); ++i) {
			// Counts are per invoker URL and per method name, so the same provider can rank
			// differently for different methods.
			RpcStatus status = RpcStatus.getStatus(invokers.get(i).getUrl(), invocation.getMethodName());
			activeNum[i] = status.getActive();
		}
		//find min active num
		int min = activeNum[0];
		for(int i=1;i<activeNum.length;++i) {
			if (min > activeNum[i]) {
				min = activeNum[i];
			}
		}
		//check same active nums' invoker
		List<Invoker> visibleInvokers = new ArrayList<Invoker>();
		// Every invoker that ties at the minimum becomes a candidate: counts [1, 3, 1] leave two.
		for (int i=0; i<invokers.size(); ++i) {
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

	private Invoker getUniqueInvoker(List<Invoker> visibleInvokers, List<Invoker> invokers, Invocation invocation) {
		if (!visibleInvokers.get(0).isAvailable()) {
			// Dropping the invoker from the caller's list and calling doSelect again re-ranks the
			// invokers that remain.
			invokers.remove(visibleInvokers.get(0));
			return doSelect(invokers, invocation);
		}
		return visibleInvokers.get(0);
	}
	
	private Invoker getRandomInvoker(List<Invoker> visibleInvokers, List<Invoker> invokers, Invocation invocation) {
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
