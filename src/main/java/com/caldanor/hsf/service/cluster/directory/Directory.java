package com.caldanor.hsf.service.cluster.directory;

import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.rpc.Invocation;
import com.caldanor.hsf.service.rpc.Invoker;
import com.caldanor.hsf.service.rpc.RpcException;

import java.util.List;

/**
 * 服务目录层次结构
 *  ServiceConsumer引用(可并发调用)，服务目录通过静态服务目录，服务注册与发现的机制维护服务提供者列表。<br>
 *  Cluster将服务目录所保存的服务提供者，根据可用性过滤、路由，通过负载均衡算法选取某一个invoker分发请求。
 *
 */
public interface Directory {
	/**
	 * 获取目录接口的url
	 */
	URL getUrl();
	
	/**
	 * 服务是否可用
	 */
	boolean isAvailable();
	
	/**
	 * 获取调用者列表
	 * 
	 * @param invocation
	 */
	List<Invoker> list(Invocation invocation) throws RpcException;
	
	/**
	 * 销毁资源
	 */
	void destroy();
}
