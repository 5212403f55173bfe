/*
 * Builds a FailoverClusterInvoker over the given directory; the retry count comes from the retries
 * parameter on the invoker's URL.
 */
package com.caldanor.hsf.service.cluster.impl;

import com.caldanor.hsf.service.cluster.Cluster;
import com.caldanor.hsf.service.cluster.directory.Directory;
import com.caldanor.hsf.service.rpc.Invoker;
import com.caldanor.hsf.service.rpc.RpcException;

/**
 * 失败自动切换。当出现失败，重试其它服务器。通常用于读操作，但重试会带来更长延迟。可通过retries="2"来设置重试次数(不含第一次)。
 *
 */
public class FailoverCluster implements Cluster {

	/**
	 * Name ClusterFactory matches; it is also the fallback for unknown names.
	 */
	public final static String NAME = "failover";

	public Invoker merge(Directory directory) throws RpcException {
		return new FailoverClusterInvoker(directory);
	}

}
