/*
 * Maps a strategy name to a new load balancer instance on each call.
 */
package com.caldanor.hsf.service.cluster.loadbalance;

import com.caldanor.hsf.service.cluster.LoadBalance;

public class LoadbalanceFactory {

    public static LoadBalance getLoadBalance(String name) {
        if (RandomLoadBalance.NAME.equals(name)) {
            return new RandomLoadBalance();
        } else if (RoundRobinLoadBalance.NAME.equals(name)) {
            return new RoundRobinLoadBalance();
        } else if (ConsistentHashLoadBalance.NAME.equals(name)) {
            return new ConsistentHashLoadBalance();
        } else {
            // Unknown names, and null, fall back to round robin, because each equals call is made
            // on the constant.
            return new RoundRobinLoadBalance();
        }
    }

    private LoadbalanceFactory() {
    }

}
