/*
 * Cluster strategy in which doInvoke does not throw. It picks one invoker; on any error it logs
 * the error, stores the invocation and returns an empty RpcResult. The first failure starts a
 * fixed-delay task on a scheduler that all instances share. Every RETRY_PERIOD that task lists
 * invokers again, selects again and resends each stored invocation, dropping an invocation once a
 * send succeeds. destroy destroys the directory and then cancels the task.
 */
package com.caldanor.hsf.service.cluster.impl;

import com.caldanor.hsf.service.cluster.LoadBalance;
import com.caldanor.hsf.service.cluster.directory.Directory;
import com.caldanor.hsf.service.common.utils.ConcurrentHashSet;
import com.caldanor.hsf.service.common.utils.NamedThreadFactory;
import com.caldanor.hsf.service.rpc.Invocation;
import com.caldanor.hsf.service.rpc.Invoker;
import com.caldanor.hsf.service.rpc.Result;
import com.caldanor.hsf.service.rpc.RpcException;
import com.caldanor.hsf.service.rpc.RpcResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 失败自动恢复：调用失败后记录日志并返回空结果，失败的请求定时重发，直到成功。通常用于消息通知操作。
 *
 */
public class FailbackClusterInvoker extends AbstractClusterInvoker {

	// 重发间隔(ms)
	private static final long RETRY_PERIOD = 5000;

	/**
	 * A single daemon thread shared by every instance, so the retry rounds of all failback
	 * invokers run one after another.
	 */
	private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1,
			new NamedThreadFactory("failback-cluster-timer", true));

	// 待重发的请求
	private final Set<Invocation> failed = new ConcurrentHashSet<Invocation>();

	private volatile ScheduledFuture<?> retryFuture;

	public FailbackClusterInvoker(Directory directory) {
		super(directory);
	}

	@Override
	public Result doInvoke(Invocation invocation, List<Invoker> invokers, LoadBalance loadbalance) throws RpcException {
		try {
			checkInvokers(invokers, invocation);
			Invoker invoker = select(loadbalance, invocation, invokers, null);
			return invoker.invoke(invocation);
		} catch (Throwable e) {
			logger.error("服务调用失败，稍后定时重发。调用信息：" + invocation, e);
			addFailed(invocation);
			return new RpcResult(); // ignore
		}
	}

	private void addFailed(Invocation invocation) {
		// The set compares invocations with equals, so an invocation equal to one already waiting
		// is stored once.
		failed.add(invocation);
		// Checked again under this instance's lock so that only one retry task is scheduled; after
		// destroy cancels it, retryFuture stays non-null and no new task is started.
		if (retryFuture == null) {
			synchronized (this) {
				if (retryFuture == null) {
					retryFuture = scheduler.scheduleWithFixedDelay(new Runnable() {
						public void run() {
							retryFailed();
						}
					}, RETRY_PERIOD, RETRY_PERIOD, TimeUnit.MILLISECONDS);
				}
			}
		}
	}

	/**
	 * 逐个重发失败的请求，成功的从列表中去掉
	 */
	private void retryFailed() {
		// Iterates over a snapshot, so failures added during a retry round wait for the next
		// round.
		for (Invocation invocation : new ArrayList<Invocation>(failed)) {
			try {
				List<Invoker> invokers = list(invocation);
				// No tried list is passed, so a retry may pick the same invoker that failed
				// before.
				Invoker invoker = select(getLoadBalance(), invocation, invokers, null);
				invoker.invoke(invocation);
				failed.remove(invocation);
				if (logger.isInfoEnabled()) {
					logger.info("重发服务调用成功。调用信息：" + invocation);
				}
			} catch (Throwable e) {
				logger.error("重发服务调用失败，稍后再试。调用信息：" + invocation, e);
			}
		}
	}

	@Override
	public void destroy() {
		super.destroy();
		ScheduledFuture<?> future = retryFuture;
		if (future != null) {
			// false lets a retry round that is already running finish.
			future.cancel(false);
		}
	}
}
