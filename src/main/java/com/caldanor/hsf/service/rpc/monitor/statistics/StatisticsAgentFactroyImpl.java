/*
 * Builds statistics agents bound to this factory. At construction it reads the required
 * statistics.url endpoint and an optional statistics.interval. Its send method pushes one count
 * URL synchronously, as a store call to that endpoint, and logs and swallows any error.
 */
package com.caldanor.hsf.service.rpc.monitor.statistics;

import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.common.utils.ServiceConfigUtils;
import com.caldanor.hsf.service.rpc.Invoker;
import com.caldanor.hsf.service.rpc.RpcInvocation;
import com.caldanor.hsf.service.rpc.protocol.Protocol;
import com.caldanor.hsf.service.rpc.protocol.ProtocolFactory;

/**
 * 服务统计数据上报代理工厂
 */
public class StatisticsAgentFactroyImpl extends AbstractStatisticsAgentFactroy{
	private final URL statisticsURL;
	private final Protocol protocol;
	private Invoker invoker;
	private long interval = DEFAULT_INTERVAL;


	public StatisticsAgentFactroyImpl() {
		String url = ServiceConfigUtils.getString("statistics.url");
		if (url != null && !url.equals("")) {
			statisticsURL = URL.valueOf(url);
			protocol = ProtocolFactory.getProtocol(statisticsURL.getProtocol());
			// A missing, empty or non-numeric value leaves DEFAULT_INTERVAL, which is 5 * 60 *
			// 1000 = 300000; a bad value is only logged.
			String intervalText = ServiceConfigUtils.getString("statistics.interval");
			if(intervalText != null && !"".equals(intervalText)){
				try{
					this.interval = Long.parseLong(intervalText);
				}catch (NumberFormatException nfe) {
					logger.error("参数配置非法，statistics.interval不是有效数字：" +intervalText);
				}
			}
		} else {
			throw new IllegalStateException("缺少配置参数：statistics.url");
		}
	}




	void send(URL url) {
		try {
			// A new invoker is referred on every send and overwrites the field, so the field only
			// holds the latest one.
			invoker = protocol.refer(statisticsURL);
			RpcInvocation invocation = new RpcInvocation();
			invocation.setUrl(invoker.getUrl());
			invocation.setMethodName("store");
			invocation.setArguments(new Object[] {url});
			invocation.setAsync(false);
			// This is a synchronous call with a timeout of 60 * 1000 = 60000.
			invocation.setTimeout(60*1000);
			invoker.invoke(invocation);
		} catch (Throwable t) { //统计不影响主流程
			logger.error("发送统计数据出错: " + url, t);
		}
	}

	/**
	 * Returns a new agent on each call; the parent's cache is what limits this to one agent per
	 * URL identity.
	 */
	@Override
	protected StatisticsAgent createAgent(URL url) {
		return new StatisticsAgentImpl(this);
	}


	public long getInterval() {
		return interval;
	}
}
