/*
 * Calls providers one after another until one succeeds, making up to retries plus one attempts.
 * Each attempt's invoker is chosen by the load balancer, which is given the invokers already
 * tried. Every tried address is collected for the success warning and for the final error.
 */
package com.caldanor.hsf.service.cluster.impl;

import com.caldanor.hsf.service.cluster.Constants;
import com.caldanor.hsf.service.cluster.LoadBalance;
import com.caldanor.hsf.service.cluster.directory.Directory;
import com.caldanor.hsf.service.rpc.Invocation;
import com.caldanor.hsf.service.rpc.Invoker;
import com.caldanor.hsf.service.rpc.Result;
import com.caldanor.hsf.service.rpc.RpcException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 
 * 失败自动切换。当出现失败，重试其它服务器。通常用于读操作<br>
 * Failover Cluster Invoker
 *
 */
public class FailoverClusterInvoker extends AbstractClusterInvoker {

	public FailoverClusterInvoker(Directory directory) {
		super(directory);
	}

	@Override
	public Result doInvoke(Invocation invocation, List<Invoker> invokers, LoadBalance loadbalance) throws RpcException {
		checkInvokers(invokers, invocation);

		// 总调用次数为重试次数加一
		int len = getUrl().getParameter(Constants.RETRIES_KEY, Constants.DEFAULT_RETRIES) + 1;
		// Guards against a negative retries setting: retries of -5 gives len -4, which is raised
		// to 1 so one attempt is still made.
		if (len <= 0) {
			len = 1;
		}
		// 重试
		RpcException le = null;// 最后一次异常
		List<Invoker> invoked = new ArrayList<Invoker>(invokers.size());
		Set<String> providers = new HashSet<String>(len);
		for (int i = 0; i < len; i++) {
			Invoker invoker = select(loadbalance, invocation, invokers, invoked);
			invoked.add(invoker);
			try {// 完成则成功, 失败则下个循环
				Result result = invoker.invoke(invocation);
				if (le != null && logger.isWarnEnabled()) {
					logger.warn(new StringBuilder("经过重试后,服务调用成功,方法名称: ").append(invocation.getMethodName()).append(",服务名称:").append(invoker.getUrl().getServiceName())
							.append(",服务地址:").append(invoker.getUrl().getAddress()).append(",试过的服务地址: ").append(providers).append(" (").append(providers.size())
							.append("/").append(invokers.size()).append(")")
							.toString());

				}
				return result;
			} catch (RpcException e) {
				// An exception flagged as biz is rethrown at once, with no further attempts.
				if (e.isBiz()) { // biz exception.
					throw e;
				}
				le = e;
			} catch (Throwable e) {
				// Other throwables are wrapped so that the last failure can be attached to the
				// final exception.
				le = new RpcException(e.getMessage(), e);
			} finally {
				providers.add(invoker.getUrl().getAddress());
			}
		}
		// Uses the last failure's code, or 0 if none was recorded.
		throw new RpcException(
				le != null ? le.getCode() : 0,
				new StringBuilder("重试完所有可用服务地址后,服务调用仍没有成功,方法名称:").append(invocation.getMethodName()).append(",服务名称: ").append(getUrl().getServiceName())
						.append(",服务地址").append(providers).toString(), le);
	}

}
