/*
 * Shared filtering loop: filter keeps, in input order, each invoker for which the subclass's
 * serviceCheck returns true. The checks use the patternName and targetValue fixed at construction.
 */
package com.caldanor.hsf.service.cluster.routefilter.impl;

import com.caldanor.hsf.service.cluster.routefilter.RouteFilter;
import com.caldanor.hsf.service.rpc.Invoker;

import java.util.ArrayList;
import java.util.List;

/**
 * 抽象路由过滤器，实现基本的set参数和过滤的算法，子类来实现服务校验方法来定制
 */
public abstract class AbstractRouteFilter implements RouteFilter {
    //解析结果。targetValue 是HSF端的数据，patternName是服务端的类型
    protected String patternName;
    protected String targetValue;

    public AbstractRouteFilter(String patternName, String targetValue) {
        this.patternName = patternName;
        this.targetValue = targetValue;
    }

    @Override
    public List<Invoker> filter(List<Invoker> invokers) {
        // A new list is returned on every path, empty for null or empty input, so callers never
        // get null and filter itself never changes the caller's list.
        List<Invoker> filteredInvokers = new ArrayList<Invoker>();
        if (invokers != null && invokers.size() > 0) {
            for (Invoker invoker : invokers) {
                if (serviceCheck(invoker)) {
                    filteredInvokers.add(invoker);
                }
            }
            return filteredInvokers;
        } else {
            return filteredInvokers;
        }
    }

    /**
     * 子类实现的规则校验方法
     *
     * @param invoker
     * @return
     */
    protected abstract boolean serviceCheck(Invoker invoker);
}
