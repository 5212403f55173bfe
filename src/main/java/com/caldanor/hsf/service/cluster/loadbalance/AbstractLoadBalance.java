package com.caldanor.hsf.service.cluster.loadbalance;

import com.caldanor.hsf.service.cluster.LoadBalance;
import com.caldanor.hsf.service.rpc.Invocation;
import com.caldanor.hsf.service.rpc.Invoker;

import java.util.List;

/**
 * Base for load balancers. It handles empty and single-invoker lists, so subclasses only pick
 * among two or more invokers.
 */
public abstract class AbstractLoadBalance implements LoadBalance {

    public Invoker select(List<Invoker> invokers, Invocation invocation) {
        // A null or empty list gives null, not an exception.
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
        // If the URL sets no "weight" for this method, the weight is 5.
        return invoker.getUrl().getMethodParameter(invocation.getMethodName(), "weight", 5);
    }

}
