/*
 * Builds a ServiceConfig from a service name; with port 0 or less, no host or port is set.
 */
package com.caldanor.hsf.demo;

import com.caldanor.hsf.service.rpc.bootstrap.ServiceConfig;

/**
 * 测试用的服务配置：port大于0时指向127.0.0.1上的该端口，否则只有服务名
 */
public class LocalConfig {

	public static ServiceConfig of(String name, int port) {
		ServiceConfig config = new ServiceConfig();
		config.setServiceName(name);
		if (port > 0) {
			config.setHost("127.0.0.1");
			config.setPort(port);
		}
		return config;
	}
}
