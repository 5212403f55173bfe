package com.caldanor.hsf.service.cluster;

import com.caldanor.hsf.service.cluster.directory.Directory;
import com.caldanor.hsf.service.rpc.Invoker;
import com.caldanor.hsf.service.rpc.RpcException;

/**
 * 服务集群管理接口<br>
 *
 *  FailoverClusterInvoker<br>
 * （缺省）当出现失败，重试其它服务器，通常用于读操作，但重试会带来更长延迟。可通过retries=2来设置重试次数。<br>
 * FailbackClusterInvoker<br>
 * 调用失败后，自动失败，并记录失败请求定时重发，通常用于消息通知操作<br>
 *
 */
public interface Cluster {
	/**
	 * 根据目录层次获取最终集群管理调用器
	 * 
	 * @param directory
	 *            目录
	 */
	Invoker merge(Directory directory) throws RpcException;
}
