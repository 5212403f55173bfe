/*
 * Builds a FailfastClusterInvoker over the given directory, a new one per merge call, for a single
 * attempt per request.
 */
package com.caldanor.hsf.service.cluster.impl;

import com.caldanor.hsf.service.cluster.Cluster;
import com.caldanor.hsf.service.cluster.directory.Directory;
import com.caldanor.hsf.service.rpc.Invoker;
import com.caldanor.hsf.service.rpc.RpcException;

/**
 * 快速失败，只发起一次调用，失败立即报错。通常用于非幂等性的写操作，比如新增记录。
 *
 */
public class FailfastCluster implements Cluster {

	/**
	 * Name ClusterFactory matches to choose failfast.
	 */
	public final static String NAME = "failfast";

	public Invoker merge(Directory directory) throws RpcException {
		return new FailfastClusterInvoker(directory);
	}
}
