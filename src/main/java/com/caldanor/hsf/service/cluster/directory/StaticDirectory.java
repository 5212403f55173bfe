/*
 * Directory over a fixed, non-empty list of invokers given at construction. list returns that same
 * list, the directory is available when any member is available, and destroy destroys every member
 * once.
 */
package com.caldanor.hsf.service.cluster.directory;

import com.caldanor.hsf.service.rpc.Invocation;
import com.caldanor.hsf.service.rpc.Invoker;
import com.caldanor.hsf.service.rpc.RpcException;

import java.util.List;

/**
 * 静态服务目录：调用者列表在创建时给定，不再变化（如多个注册中心各自的集群调用器）
 */
public class StaticDirectory extends AbstractDirectory {

	private final List<Invoker> invokers;

	/**
	 * 目录的url取第一个调用者的url
	 */
	public StaticDirectory(List<Invoker> invokers) {
		// The null and empty check comes first in this expression because super must run before
		// any other statement; without it, get(0) would fail before the clearer exception below.
		super(invokers == null || invokers.isEmpty() ? null : invokers.get(0).getUrl());
		if (invokers == null || invokers.isEmpty()) {
			throw new IllegalArgumentException("invokers is empty.");
		}
		this.invokers = invokers;
	}

	@Override
	protected List<Invoker> doList(Invocation invocation) throws RpcException {
		// Returns the list the caller passed in, not a copy.
		return invokers;
	}

	/**
	 * 任一调用者可用即可用
	 */
	public boolean isAvailable() {
		if (destroyed) {
			return false;
		}
		for (Invoker invoker : invokers) {
			if (invoker.isAvailable()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void destroy() {
		// The guard keeps the member invokers from being destroyed a second time.
		if (destroyed) {
			return;
		}
		super.destroy();
		for (Invoker invoker : invokers) {
			invoker.destroy();
		}
	}
}
