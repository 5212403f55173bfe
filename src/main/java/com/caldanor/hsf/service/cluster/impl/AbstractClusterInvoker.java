/*
 * Base class for cluster invokers. invoke copies the directory's invoker list and filters it
 * through ServicesRouter unless its entries are themselves cluster invokers. It then hands the
 * list, with this instance's load balancer, to the subclass's doInvoke. select wraps the load
 * balancer with reselection that skips invokers already tried and, when the availability check is
 * on, unavailable ones. The load balancer is chosen once, in the constructor, from the loadbalance
 * parameter of the directory URL.
 */
package com.caldanor.hsf.service.cluster.impl;

import com.caldanor.hsf.service.cluster.Constants;
import com.caldanor.hsf.service.cluster.LoadBalance;
import com.caldanor.hsf.service.cluster.ServicesRouter;
import com.caldanor.hsf.service.cluster.directory.Directory;
import com.caldanor.hsf.service.cluster.loadbalance.LoadbalanceFactory;
import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.rpc.Invocation;
import com.caldanor.hsf.service.rpc.Invoker;
import com.caldanor.hsf.service.rpc.Result;
import com.caldanor.hsf.service.rpc.RpcException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 集群调用器基类：从目录取服务列表，路由过滤后交给子类按集群策略调用
 */
public abstract class AbstractClusterInvoker implements Invoker {

	protected final Log logger = LogFactory.getLog(getClass());

	private final Directory directory;

	// 每个集群调用器一个负载均衡实例，轮循等状态在多次调用间保留
	private final LoadBalance loadbalance;

	public AbstractClusterInvoker(Directory directory) {
		this.directory = directory;
		URL url = directory.getUrl();
		// A null directory URL passes null as the load balancer name to the factory.
		String name = url == null ? null : url.getParameter(Constants.LOADBALANCE_KEY, Constants.DEFAULT_LOADBALANCE);
		this.loadbalance = LoadbalanceFactory.getLoadBalance(name);
	}

	public URL getUrl() {
		return directory.getUrl();
	}

	public Directory getDirectory() {
		return directory;
	}

	protected LoadBalance getLoadBalance() {
		return loadbalance;
	}

	public boolean isAvailable() {
		return directory.isAvailable();
	}

	public void destroy() {
		directory.destroy();
	}

	public Result invoke(Invocation invocation) throws RpcException {
		return doInvoke(invocation, list(invocation), loadbalance);
	}

	/**
	 * 目录列表的副本（负载均衡会从列表中删除不可用的服务），经服务路由过滤。
	 * 多注册中心时列表里是各注册中心的集群调用器，由它们各自路由，这里不过滤。
	 */
	protected List<Invoker> list(Invocation invocation) throws RpcException {
		List<Invoker> invokers = new ArrayList<Invoker>(directory.list(invocation));
		// Only the first entry is checked, so the list is treated as all cluster invokers or none.
		if (!invokers.isEmpty() && !(invokers.get(0) instanceof AbstractClusterInvoker)) {
			invokers = new ServicesRouter(invocation).router(invokers);
		}
		return invokers;
	}

	/**
	 * 没有服务提供者时抛出异常
	 */
	protected void checkInvokers(List<Invoker> invokers, Invocation invocation) throws RpcException {
		if (invokers == null || invokers.isEmpty()) {
			URL url = getUrl();
			// The service name comes from the directory URL, so it shows as null when that URL is
			// null.
			throw new RpcException(new StringBuilder("没有找到可用的服务提供者，服务：").append(url == null ? null : url.getServiceName())
					.append("，方法：").append(invocation.getMethodName()).toString());
		}
	}

	/**
	 * 用负载均衡选一个服务；选中的已调用过，或(cluster.availablecheck)不可用时，
	 * 在可用且未调用过的服务中重选，没有则在可用的服务中重选，仍没有则用原来选中的。
	 *
	 * @param selected 已调用过的服务，可为null
	 */
	protected Invoker select(LoadBalance loadbalance, Invocation invocation, List<Invoker> invokers, List<Invoker> selected)
			throws RpcException {
		checkInvokers(invokers, invocation);
		// A missing or empty setting uses the default; other text goes through
		// Boolean.parseBoolean, so anything other than "true" (ignoring case) turns the check off.
		String check = getUrl() == null ? null : getUrl().getParameter(Constants.CLUSTER_AVAILABLE_CHECK_KEY);
		boolean availableCheck = check == null || check.length() == 0 ? Constants.DEFAULT_CLUSTER_AVAILABLE_CHECK : Boolean.parseBoolean(check);

		Invoker invoker = loadbalance.select(invokers, invocation);
		// Without a list of tried invokers, as on a first attempt, the pick never counts as tried.
		boolean tried = invoker != null && selected != null && selected.contains(invoker);
		if (invoker != null && !tried && (!availableCheck || invoker.isAvailable())) {
			return invoker;
		}

		// Candidates are invokers not yet tried that pass the availability check, or every untried
		// invoker when the check is off.
		List<Invoker> others = new ArrayList<Invoker>(invokers.size());
		for (Invoker i : invokers) {
			if ((!availableCheck || i.isAvailable()) && (selected == null || !selected.contains(i))) {
				others.add(i);
			}
		}
		// Second pass for when every available invoker has been tried: repeats among available
		// invokers are allowed. E.g. A and B are available and selected is [A, B], so others is
		// empty and is then refilled with A and B.
		if (others.isEmpty() && availableCheck && selected != null) {
			for (Invoker i : invokers) {
				if (i.isAvailable()) {
					others.add(i);
				}
			}
		}
		if (!others.isEmpty()) {
			Invoker reselected = loadbalance.select(others, invocation);
			if (reselected != null) {
				return reselected;
			}
		}
		// Reached only when reselection produced nothing; a null first pick is reported as "no
		// provider" instead of being returned.
		if (invoker == null) {
			checkInvokers(null, invocation);
		}
		// Falls back to the original pick even when it was already tried or is unavailable.
		return invoker;
	}

	protected abstract Result doInvoke(Invocation invocation, List<Invoker> invokers, LoadBalance loadbalance) throws RpcException;
}
