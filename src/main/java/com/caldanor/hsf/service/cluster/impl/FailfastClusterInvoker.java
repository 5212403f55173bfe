/*
 * Makes exactly one call on an invoker chosen by the load balancer and lets any failure reach the
 * caller.
 */
package com.caldanor.hsf.service.cluster.impl;

import com.caldanor.hsf.service.cluster.LoadBalance;
import com.caldanor.hsf.service.cluster.directory.Directory;
import com.caldanor.hsf.service.rpc.Invocation;
import com.caldanor.hsf.service.rpc.Invoker;
import com.caldanor.hsf.service.rpc.Result;
import com.caldanor.hsf.service.rpc.RpcException;

import java.util.List;

/**
 * 快速失败，只发起一次调用，失败立即报错。通常用于非幂等性的写操作，比如新增记录。
 *
 */
public class FailfastClusterInvoker extends AbstractClusterInvoker {

	public FailfastClusterInvoker(Directory directory) {
		super(directory);
	}

	@Override
	public Result doInvoke(Invocation invocation, List<Invoker> invokers, LoadBalance loadbalance) throws RpcException {
		checkInvokers(invokers, invocation);
		// Passes null as the already-tried list, since no retry ever follows this one pick.
		Invoker invoker = select(loadbalance, invocation, invokers, null);
		// Rethrowing RpcException unchanged means no other provider is tried.
		try {
			return invoker.invoke(invocation);
		} catch (RpcException e) {
			throw e;
		}
	}
}
