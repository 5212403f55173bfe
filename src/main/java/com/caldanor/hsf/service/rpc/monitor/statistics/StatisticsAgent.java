/*
 * Receives per-call count URLs and can be destroyed.
 */
package com.caldanor.hsf.service.rpc.monitor.statistics;

import com.caldanor.hsf.service.common.URL;

/**
 * 服务调用统计代理
 */
public interface StatisticsAgent {
    
    void count(URL statistics);

	void destroy();
}
