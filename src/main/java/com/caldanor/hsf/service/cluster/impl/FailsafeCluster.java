/*
 * Builds a FailsafeClusterInvoker over the given directory, a new one per merge call.
 */
package com.caldanor.hsf.service.cluster.impl;

import com.caldanor.hsf.service.cluster.Cluster;
import com.caldanor.hsf.service.cluster.directory.Directory;
import com.caldanor.hsf.service.rpc.Invoker;
import com.caldanor.hsf.service.rpc.RpcException;

/**
 * 失败安全，出现异常时，直接忽略。通常用于写入审计日志等操作。
 *
 */
public class FailsafeCluster implements Cluster {

	/**
	 * Name ClusterFactory matches to choose failsafe.
	 */
	public final static String NAME = "failsafe";

	public Invoker merge(Directory directory) throws RpcException {
		return new FailsafeClusterInvoker(directory);
	}

}
