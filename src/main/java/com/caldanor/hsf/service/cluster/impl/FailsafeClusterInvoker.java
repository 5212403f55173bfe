/*
 * Makes one call on a load-balanced pick and turns any failure into a logged error and an empty
 * RpcResult, so no exception reaches the caller.
 */
package com.caldanor.hsf.service.cluster.impl;

import com.caldanor.hsf.service.cluster.LoadBalance;
import com.caldanor.hsf.service.cluster.directory.Directory;
import com.caldanor.hsf.service.rpc.Invocation;
import com.caldanor.hsf.service.rpc.Invoker;
import com.caldanor.hsf.service.rpc.Result;
import com.caldanor.hsf.service.rpc.RpcException;
import com.caldanor.hsf.service.rpc.RpcResult;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * 失败安全，出现异常时，直接忽略。通常用于写入审计日志等操作。
 *
 */
public class FailsafeClusterInvoker extends AbstractClusterInvoker {

	/**
	 * Static and shared by all instances, for logging the swallowed errors.
	 */
	private static final Log logger = LogFactory.getLog(FailsafeClusterInvoker.class);

	public FailsafeClusterInvoker(Directory directory) {
		super(directory);
	}

	@Override
	public Result doInvoke(Invocation invocation, List<Invoker> invokers, LoadBalance loadbalance) throws RpcException {
		// The check and the selection sit inside the try, so their failures are swallowed too.
		try {
			checkInvokers(invokers, invocation);
			Invoker invoker = select(loadbalance, invocation, invokers, null);
			return invoker.invoke(invocation);
		} catch (Throwable e) {
			logger.error("执行服务调用出错:", e);
			return new RpcResult(); // ignore
		}
	}
}
