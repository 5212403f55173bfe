package com.caldanor.hsf.service.cluster;

import com.caldanor.hsf.service.rpc.Invocation;
import com.caldanor.hsf.service.rpc.Invoker;
import com.caldanor.hsf.service.rpc.RpcException;

import java.util.List;

/**
 * 负载均衡接口，根据负载均衡策略从服务列表中选取调用者，缺省为roundrobin。
 *
 */
public interface LoadBalance {
	/**
	 * 根据负载均衡策略选择invoker
	 * 
	 * @param invokers
	 * @param invocation
	 */
	Invoker select(List<Invoker> invokers, Invocation invocation) throws RpcException;
	
	/**
	 * 获取负载均衡的名称
	 */
	String getName();
}
