/*
 * Builds a new ForkingClusterInvoker over the given directory on each merge call.
 */
package com.caldanor.hsf.service.cluster.impl;

import com.caldanor.hsf.service.cluster.Cluster;
import com.caldanor.hsf.service.cluster.directory.Directory;
import com.caldanor.hsf.service.rpc.Invoker;
import com.caldanor.hsf.service.rpc.RpcException;

/**
 * 并行调用多个服务器，只要一个成功即返回。通常用于实时性要求较高的读操作，但需要浪费更多服务资源。可通过forks="2"来设置最大并行数。
 *
 */
public class ForkingCluster implements Cluster {

	/**
	 * Name ClusterFactory matches to choose forking.
	 */
	public final static String NAME = "forking";

	public Invoker merge(Directory directory) throws RpcException {
		return new ForkingClusterInvoker(directory);
	}

}
