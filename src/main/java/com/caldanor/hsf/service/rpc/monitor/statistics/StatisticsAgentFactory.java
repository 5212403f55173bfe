package com.caldanor.hsf.service.rpc.monitor.statistics;

import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.rpc.transcation.statisticsredo.StatisticsMgrFacotry;

public abstract class StatisticsAgentFactory {
	/**
	 * 5 * 60 * 1000 = 300000 ms.
	 */
	protected final long DEFAULT_INTERVAL = 5 * 60 * 1000;//默认5分钟上报一次
	/**
	 * Built when the class loads; the sink (statistics.url, else statistics.datasource) is chosen
	 * when the first agent is made.
	 */
	private static StatisticsAgentFactory instance = new StatisticsMgrFacotry();

	public abstract StatisticsAgent getAgent(URL url);

	public static StatisticsAgentFactory getInstance() {
		return instance;
	}
}
