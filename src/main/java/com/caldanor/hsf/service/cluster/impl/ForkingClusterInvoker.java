/*
 * Cluster strategy that sends one invocation to several invokers in parallel on a shared cached
 * thread pool and returns whichever result arrives first. The number of forks comes from the URL's
 * forks parameter. Results, and the final exception when every fork fails, meet in a per-call
 * queue. The calling thread polls that queue with a timeout taken from the invocation or else from
 * the URL. Each worker copies the caller's RpcContext map before invoking and clears it
 * afterwards.
 */
package com.caldanor.hsf.service.cluster.impl;

import com.caldanor.hsf.service.cluster.Constants;
import com.caldanor.hsf.service.cluster.LoadBalance;
import com.caldanor.hsf.service.cluster.directory.Directory;
import com.caldanor.hsf.service.common.utils.NamedThreadFactory;
import com.caldanor.hsf.service.rpc.Invocation;
import com.caldanor.hsf.service.rpc.Invoker;
import com.caldanor.hsf.service.rpc.Result;
import com.caldanor.hsf.service.rpc.RpcContext;
import com.caldanor.hsf.service.rpc.RpcException;
import com.caldanor.hsf.service.rpc.RpcInvocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 并行调用多个服务器，只要一个成功即返回。通常用于实时性要求较高的读操作。可通过forks="2"来设置最大并行数。
 *
 */
public class ForkingClusterInvoker extends AbstractClusterInvoker {

	private static final ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory("forking-cluster", true));

	public ForkingClusterInvoker(Directory directory) {
		super(directory);
	}

	@Override
	public Result doInvoke(final Invocation invocation, List<Invoker> invokers, LoadBalance loadbalance) throws RpcException {
		checkInvokers(invokers, invocation);
		int forks = getUrl().getParameter(Constants.FORKS_KEY, Constants.DEFAULT_FORKS);
		List<Invoker> selected;
		// A value of zero or less, or one at least as large as the list, calls every invoker; e.g.
		// forks=2 with five invokers picks two through select.
		if (forks <= 0 || forks >= invokers.size()) {
			selected = invokers;
		} else {
			selected = new ArrayList<Invoker>(forks);
			for (int i = 0; i < forks; i++) {
				// Passing selected makes select prefer invokers not yet chosen; a repeated pick is
				// not added again, so fewer than forks invokers may run.
				Invoker invoker = select(loadbalance, invocation, invokers, selected);
				if (!selected.contains(invoker)) {
					selected.add(invoker);
				}
			}
		}

		// 调用超时：调用上设置的优先，否则取url的timeout
		long timeout = 0;
		if (invocation instanceof RpcInvocation) {
			timeout = ((RpcInvocation) invocation).getTimeout();
		}
		if (timeout <= 0) {
			// Used when the invocation is not an RpcInvocation or carries no positive timeout.
			timeout = getUrl().getTimeout();
		}

		// 工作线程带上调用线程的上下文（请求头、事务号等）
		final Map<String, Object> context = new HashMap<String, Object>(RpcContext.getContext().getMap());
		final int count = selected.size();
		final AtomicInteger failures = new AtomicInteger();
		final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();
		for (final Invoker invoker : selected) {
			executor.execute(new Runnable() {
				public void run() {
					RpcContext.getContext().getMap().putAll(context);
					try {
						results.offer(invoker.invoke(invocation));
					} catch (Throwable e) {
						// 全部失败时才交出最后一个异常
						if (failures.incrementAndGet() >= count) {
							results.offer(e);
						}
					} finally {
						RpcContext.getContext().getMap().clear();
					}
				}
			});
		}

		Object ret;
		try {
			// Only the first queued item is taken; workers still running go on, and whatever they
			// offer later is not read.
			ret = results.poll(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			throw new RpcException("等待并行调用结果时被中断，方法名称：" + invocation.getMethodName(), e);
		}
		if (ret == null) {
			// null means that within the timeout no fork succeeded and not every fork failed.
			throw new RpcException(RpcException.TIMEOUT_EXCEPTION, new StringBuilder("并行调用超时(").append(timeout).append("ms)，方法名称：")
					.append(invocation.getMethodName()).append("，服务地址：").append(selected).toString());
		}
		if (ret instanceof RpcException) {
			throw (RpcException) ret;
		}
		if (ret instanceof Throwable) {
			// Wraps other throwables so that the caller only ever receives RpcException.
			throw new RpcException(((Throwable) ret).getMessage(), (Throwable) ret);
		}
		return (Result) ret;
	}
}
