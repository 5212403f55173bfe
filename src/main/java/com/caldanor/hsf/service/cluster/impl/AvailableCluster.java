/*
 * Creates an AvailableClusterInvoker over the given directory, which calls the first provider
 * reported available.
 */
package com.caldanor.hsf.service.cluster.impl;

import com.caldanor.hsf.service.cluster.Cluster;
import com.caldanor.hsf.service.cluster.directory.Directory;
import com.caldanor.hsf.service.rpc.Invoker;
import com.caldanor.hsf.service.rpc.RpcException;

/**
 * 从服务列表中取可用服务，如果当前服务不可用则进行重试。
 *
 */
public class AvailableCluster implements Cluster {

	/**
	 * Name that ClusterFactory matches to pick this cluster.
	 */
	public final static String NAME = "available";

	public Invoker merge(Directory directory) throws RpcException {
		return new AvailableClusterInvoker(directory);
	}

}
