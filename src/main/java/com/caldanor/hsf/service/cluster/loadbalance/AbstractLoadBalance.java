/*
 * Base for load balancers: select handles empty and single-invoker lists itself and passes longer
 * lists to a subclass's doSelect. A subclass can call selectByWeight to turn a counter n into a
 * pick that is proportional to the per-method weight read from each invoker's URL.
 */
package com.caldanor.hsf.service.cluster.loadbalance;

import com.caldanor.hsf.service.cluster.Constants;
import com.caldanor.hsf.service.cluster.LoadBalance;
import com.caldanor.hsf.service.rpc.Invocation;
import com.caldanor.hsf.service.rpc.Invoker;

import java.util.List;

public abstract class AbstractLoadBalance implements LoadBalance {

    public Invoker select(List<Invoker> invokers, Invocation invocation) {
        // A null or empty list yields null, so callers must handle the case where there is no
        // invoker.
        if (invokers == null || invokers.size() == 0)
            return null;
        if (invokers.size() == 1)
            // 如果只有一个，不需要负载均衡
            return invokers.get(0);
        return doSelect(invokers, invocation);
    }

    protected abstract Invoker doSelect(List<Invoker> invokers, Invocation invocation);

    /**
     * Get weight of the invoker
     * 
     * @param invoker
     * @param invocation
     * @return weight
     */
    protected int getWeight(Invoker invoker, Invocation invocation) {
        return invoker.getUrl().getMethodParameter(invocation.getMethodName(), Constants.WEIGHT_KEY, Constants.DEFAULT_WEIGHT);
    }

    /**
     * 按权重选取第n个：n每加1，依次落到各服务上，服务的次数与权重成正比；权重相同时轮流。
     * 权重为0的服务只在全部为0时被选中
     */
    protected Invoker selectByWeight(List<Invoker> invokers, Invocation invocation, int n) {
        int length = invokers.size();
        int[] weights = new int[length];
        int total = 0;
        boolean sameWeight = true;
        for (int i = 0; i < length; i++) {
            weights[i] = Math.max(0, getWeight(invokers.get(i), invocation));
            total += weights[i];
            if (weights[i] != weights[0]) {
                sameWeight = false;
            }
        }
        if (!sameWeight) {
            // Example: weights {2,0,1} give total 3. With n=5 the offset is 2; it becomes 0 at
            // index 0, stays 0 at index 1 and turns negative at index 2, so the third invoker
            // wins. The zero-weight entry can never win here.
            int offset = n % total;
            for (int i = 0; i < length; i++) {
                offset -= weights[i];
                if (offset < 0) {
                    return invokers.get(i);
                }
            }
        }
        // This line is reached when all weights are equal, including all zero, so total is never
        // used as a divisor then; n cycles through the invokers in list order.
        return invokers.get(n % length);
    }

}
