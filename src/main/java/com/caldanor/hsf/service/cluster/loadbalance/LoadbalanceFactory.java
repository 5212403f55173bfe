package com.caldanor.hsf.service.cluster.loadbalance;

import com.caldanor.hsf.service.cluster.LoadBalance;

public class LoadbalanceFactory {

    /**
     * An unknown or null name falls back to round robin. Each call returns a new instance.
     */
    public static LoadBalance getLoadBalance(String name) {
        if ("random".equals(name)) {
            return new RandomLoadBalance();
        } else if ("roundrobin".equals(name)) {
            return new RoundRobinLoadBalance();
        } else if ("consistenthash".equals(name)) {
            return new ConsistentHashLoadBalance();
        } else {
            return new RoundRobinLoadBalance();
        }
    }

    private LoadbalanceFactory() {
    }

}
