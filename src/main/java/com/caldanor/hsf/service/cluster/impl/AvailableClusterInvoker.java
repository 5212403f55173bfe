/*
 * Picks providers through the load balancer from a shrinking copy of the list until one reports
 * itself available, then makes a single call on it. When the list is empty or every provider is
 * unavailable, the error is logged and thrown. Async calls instead get an empty result unless the
 * throw-in-async setting is "true".
 */
package com.caldanor.hsf.service.cluster.impl;

import com.caldanor.hsf.service.cluster.LoadBalance;
import com.caldanor.hsf.service.cluster.directory.Directory;
import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.common.utils.ServiceConfigUtils;
import com.caldanor.hsf.service.registry.impl.RegistryDirectory;
import com.caldanor.hsf.service.rpc.Invocation;
import com.caldanor.hsf.service.rpc.Invoker;
import com.caldanor.hsf.service.rpc.Result;
import com.caldanor.hsf.service.rpc.RpcContext;
import com.caldanor.hsf.service.rpc.RpcException;
import com.caldanor.hsf.service.rpc.RpcResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * 从服务列表中取可用服务，如果当前服务不可用则进行重试。
 *
 */
public class AvailableClusterInvoker extends AbstractClusterInvoker {
	
	private Log log = LogFactory.getLog(AvailableClusterInvoker.class);

	public AvailableClusterInvoker(Directory directory) {
		super(directory);
	}

	@Override
	public Result doInvoke(Invocation invocation, List<Invoker> invokers, LoadBalance loadbalance) throws RpcException {
		String errorMessage = null;
		if (invokers == null || invokers.size() <= 0) {
			errorMessage = new StringBuilder("没有找到可用服务，服务：").append(invocation.getUrl().getServiceName()).toString();
			
		}
		else 
		{
			Invoker invoker = null;
			List<String> urlList = new ArrayList<String>();
			boolean isSucc = false;
			// Works on a copy, so removing unavailable invokers leaves the caller's list intact;
			// with A, B and C, if B is picked and unavailable it is removed and the next pick
			// comes from A and C.
			List<Invoker> tempInvokers = new ArrayList<Invoker>(invokers);
			// 不可用的服务从候选列表中去掉，候选列表为空时结束
			while(!tempInvokers.isEmpty()) {
				// 选择一个服务节点
				invoker = loadbalance.select(tempInvokers, invocation);
			
				URL url = invoker.getUrl();
				
				String key = null;
				if(invoker instanceof AbstractClusterInvoker){
					Directory directory =  ((AbstractClusterInvoker)invoker).getDirectory();
					if(directory != null && directory instanceof RegistryDirectory){
						key = ((RegistryDirectory)directory).getRegistryUrl().toString() + invoker.getUrl().toString();
					}else{
						key = invoker.getUrl().toString();
					}
				}else{
					key = invoker.getUrl().toString();
				}
				
				if (!urlList.contains(key)) {// 记录已尝试过的服务
					urlList.add(key);
				}
				if (url != null)
				{// 记录本次调用地址
					// The picked address is stored in the thread's RpcContext even when that
					// provider turns out unavailable.
					RpcContext.getContext().setUrl(url);
				}
	
				// 有可用服务,则返回该服务节点
				if (invoker.isAvailable()) {
					isSucc = true;
					break;
				}
				tempInvokers.remove(invoker);
				
			}
			if(isSucc)
			{
				// Only one call is made; a failure from it propagates without trying other
				// providers.
				return invoker.invoke(invocation);
			}
			else
			{
				errorMessage = new StringBuilder("服务列表(").append(invokers).append(")全部失效").toString();
			}
		}
		if (logger.isInfoEnabled()) 
		{
			log.info(errorMessage);
		}
		
		String throwExceptionInAsync = ServiceConfigUtils.getString(ServiceConfigUtils.THROW_EXCE_IN_ASYNC, "false");
		// Any setting other than "true", including the default "false", makes async calls return
		// an empty result instead of throwing.
		if(invocation.isAsync() && !("true".equals(throwExceptionInAsync))){
			return new RpcResult(null);
		}
		
		throw new RpcException(errorMessage);
	}
}
