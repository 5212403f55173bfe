package com.caldanor.hsf.service.registry;

/**
 * 一些通用的常量集合类
 */
public class Constants {
	/**
	 * interface - 服务接口名称
	 */
	public static final String INTERFACE_KEY = "interface";

	/**
	 * reconnect.period - 用于注册中心的重连间隔
	 */
	public static final String REGISTRY_RECONNECT_PERIOD_KEY = "reconnect.period";
	/**
	 * 服务URL中的参数名称：export
	 */
	public static final String EXPORT_KEY = "export";

	/**
	 * 服务URL中的参数名称：refer
	 */
	public static final String REFER_KEY = "refer";

	/**
	 * Key of HSF Cluster Policy
	 */
	public static final String CLUSTER_KEY = "cluster";

	/**
	 * 默认集群的值：available
	 */
	public static final String DEFAULT_CLUSTER = "available";

}
