package com.caldanor.hsf.service.rpc.proxy;

import com.caldanor.hsf.service.rpc.Invoker;
import com.caldanor.hsf.service.rpc.bootstrap.MethodConfig;

import java.util.Map;

/**
 * 代理工厂
 */
public interface ProxyFactory {

	/**
	 * 根据invoker获取代理接口的实现代理实例
	 * 
	 * @param invoker 调用服务的invoker
	 * @param interfaceClazz 代理接口
	 * @param methods 方法配置
	 * @return 代理实例
	 */
	public Object getProxy(Invoker invoker,Class<?> interfaceClazz, Map<String, MethodConfig> methods);

}
