/*
 * String keys and defaults for the call direction, refer or export, and for the cluster strategy,
 * which defaults to "available".
 */
package com.caldanor.hsf.service.rpc;

/**
 * Constants
 */
public class Constants {

    // rpc调用方向 refer:消费者去调用provider  export:部署provider 发布服务
    public static final String REFER_KEY = "refer";
    public static final String EXPORT_KEY = "export";

    // 默认负载均衡
    public static final String CLUSTER_KEY = "cluster";
    public static final String DEFAULT_CLUSTER = "available";

}
