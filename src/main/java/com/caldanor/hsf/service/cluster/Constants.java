/*
 * Holds the configuration keys and default values the cluster layer reads: load balance, weight,
 * available check, retries, forks and route filter, plus a pattern for splitting comma lists.
 */
package com.caldanor.hsf.service.cluster;

import java.util.regex.Pattern;

/**
 * 服务集群常量
 *
 */
public class Constants {
	/** LoadBalance key */
	public static final String LOADBALANCE_KEY = "loadbalance";
	/** 轮循负载均衡 */
	public static final String DEFAULT_LOADBALANCE = "roundrobin";
	/** weight key */
	public static final String WEIGHT_KEY = "weight";
	/** 缺省权重 */
	public static final int DEFAULT_WEIGHT = 5;

	/** 服务集群调用前，是否检查可用服务  */
	public static final String CLUSTER_AVAILABLE_CHECK_KEY = "cluster.availablecheck";
	public static final boolean DEFAULT_CLUSTER_AVAILABLE_CHECK = true;
	
	/** 重试策略的重试次数key */
	public static final String RETRIES_KEY = "retries";
	/**
	 * Counts extra attempts only; FailoverClusterInvoker adds one, so the default of 2 gives 3
	 * calls in total.
	 */
	public static final int DEFAULT_RETRIES = 2;

	/** 服务调用并行数 */
	public static final String FORKS_KEY = "forks";
	public static final int DEFAULT_FORKS = 2;

	/** 分隔符 */
	public static final Pattern COMMA_SPLIT_PATTERN = Pattern.compile("\\s*[,]+\\s*");
	
	/** 默认服务路由过滤器 */
	public static final String DEFAULT_ROUTEFILTER = "compare";
}
