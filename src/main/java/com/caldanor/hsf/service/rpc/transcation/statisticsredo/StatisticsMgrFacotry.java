package com.caldanor.hsf.service.rpc.transcation.statisticsredo;

import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.common.utils.ServiceConfigUtils;
import com.caldanor.hsf.service.rpc.monitor.statistics.AbstractStatisticsAgentFactroy;
import com.caldanor.hsf.service.rpc.monitor.statistics.StatisticsAgent;
import com.caldanor.hsf.service.rpc.monitor.statistics.StatisticsAgentImpl;

public class StatisticsMgrFacotry extends AbstractStatisticsAgentFactroy {

	private AbstractStatisticsMgrAgent getStatisticsMgrAgent() {
		AbstractStatisticsMgrAgent agent = null;

		String url = ServiceConfigUtils.getString("statistics.url");
		if (url != null) {
			agent = HSFStatisticsMgrAgentImpl.getInstance();
		} else {
			String ds = ServiceConfigUtils.getString("statistics.datasource");
			if (ds != null) {
				agent = DBStatisticsMgrAgentImpl.getInstance();
			} else {
				agent = HSFStatisticsMgrAgentImpl.getInstance();
			}
		}
		return agent;
	}

	@Override
	protected StatisticsAgent createAgent(URL url) {
		return new StatisticsAgentImpl(getStatisticsMgrAgent());
	}

}
