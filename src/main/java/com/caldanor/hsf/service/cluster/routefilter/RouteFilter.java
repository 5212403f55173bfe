package com.caldanor.hsf.service.cluster.routefilter;

import com.caldanor.hsf.service.rpc.Invoker;

import java.util.List;

/**
 * 路由过滤接口
 */
public interface RouteFilter {
    /**
     * 获取名字
     * @return
     */
    public String getName();

    /**
     * 过滤操作
     * @param invokers
     * @return
     */
    public List<Invoker> filter(List<Invoker> invokers);
}
