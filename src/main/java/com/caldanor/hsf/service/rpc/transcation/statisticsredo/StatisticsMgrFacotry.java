/*
 * Builds statistics agents: each createAgent call wraps one shared storage agent in a new
 * StatisticsAgentImpl. The remote agent is chosen when statistics.url is set, and the database
 * agent otherwise.
 */
package com.caldanor.hsf.service.rpc.transcation.statisticsredo;

import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.common.utils.ServiceConfigUtils;
import com.caldanor.hsf.service.rpc.monitor.statistics.AbstractStatisticsAgentFactroy;
import com.caldanor.hsf.service.rpc.monitor.statistics.StatisticsAgent;
import com.caldanor.hsf.service.rpc.monitor.statistics.StatisticsAgentImpl;

public class StatisticsMgrFacotry extends AbstractStatisticsAgentFactroy {

	private AbstractStatisticsMgrAgent getStatisticsMgrAgent() {
		AbstractStatisticsMgrAgent agent = null;

		// 空的statistics.url与没有配置一样
		String url = ServiceConfigUtils.getString("statistics.url", null);
		if (url != null) {
			// The agent singletons are created by their class initializers, so this call does not
			// initialize the agent class that is not selected.
			agent = HSFStatisticsMgrAgentImpl.getInstance();
		} else {
			// 没有statistics.url时存到statistics.datasource，未配置时用默认数据源（见StatisticsMgrJdbcDao）
			agent = DBStatisticsMgrAgentImpl.getInstance();
		}
		return agent;
	}

	@Override
	protected StatisticsAgent createAgent(URL url) {
		return new StatisticsAgentImpl(getStatisticsMgrAgent());
	}

}
