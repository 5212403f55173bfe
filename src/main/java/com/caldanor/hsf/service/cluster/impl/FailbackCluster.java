/*
 * Builds a FailbackClusterInvoker over the given directory; each merge call returns a fresh
 * invoker.
 */
package com.caldanor.hsf.service.cluster.impl;

import com.caldanor.hsf.service.cluster.Cluster;
import com.caldanor.hsf.service.cluster.directory.Directory;
import com.caldanor.hsf.service.rpc.Invoker;
import com.caldanor.hsf.service.rpc.RpcException;

/**
 * 调用失败后，自动失败，记录失败请求定时重发，通常用于消息通知操作。
 *
 */
public class FailbackCluster implements Cluster {

	/**
	 * Name ClusterFactory matches to choose failback.
	 */
	public final static String NAME = "failback";

	public Invoker merge(Directory directory) throws RpcException {
		return new FailbackClusterInvoker(directory);
	}
}
