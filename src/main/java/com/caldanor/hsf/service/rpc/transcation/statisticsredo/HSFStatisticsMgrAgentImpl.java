/*
 * Sends statistics to a remote service: store refers the configured statistics.url through the
 * protocol its scheme names, then makes a synchronous call of method "store" with the statistics
 * URL as its only argument. The instance is created during class initialization, and the
 * constructor throws when statistics.url is missing or empty, so that failure surfaces as a class
 * initialization error on first use.
 */
package com.caldanor.hsf.service.rpc.transcation.statisticsredo;

import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.common.utils.ServiceConfigUtils;
import com.caldanor.hsf.service.rpc.Invoker;
import com.caldanor.hsf.service.rpc.RpcInvocation;
import com.caldanor.hsf.service.rpc.protocol.Protocol;
import com.caldanor.hsf.service.rpc.protocol.ProtocolFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HSFStatisticsMgrAgentImpl extends AbstractStatisticsMgrAgent {

	protected Log logger = LogFactory.getLog(HSFStatisticsMgrAgentImpl.class);

	private static HSFStatisticsMgrAgentImpl instance = new HSFStatisticsMgrAgentImpl();
	/**
	 * 远程调用服务的URL
	 */
	private final URL statisticsURL;

	private final Protocol protocol;

	private Invoker invoker;
	/**
	 * 每隔一段时间打印一次调用次数、最快响应时间，其中成功、失败值表示上一次以来汇总。
	 */
	private long interval = DEFAULT_INTERVAL;

	private HSFStatisticsMgrAgentImpl() {

		String url = ServiceConfigUtils.getString("statistics.url");
		if (url != null && !url.equals("")) {
			statisticsURL = URL.valueOf(url);
			protocol = ProtocolFactory.getProtocol(statisticsURL.getProtocol());
		} else {
			throw new IllegalStateException("缺少配置参数：statistics.url");
		}
		String intervalText = ServiceConfigUtils.getString("statistics.interval");
		if (intervalText != null && !"".equals(intervalText)) {
			try {
				interval = Long.parseLong(intervalText);
			} catch (NumberFormatException nfe) {
				logger.error("参数配置非法，statistics.interval不是有效数字：" + intervalText);
			}
		}

		if (logger.isInfoEnabled()) {
			logger.info("通过高速服务存储");
		}
	}

	public static HSFStatisticsMgrAgentImpl getInstance() {
		return instance;
	}

	@Override
	public void store(URL url) {
		try {
			// refer runs on every store; with HttpProtocol it returns the cached invoker for the
			// same key. The field keeps whichever invoker the latest call obtained.
			invoker = protocol.refer(statisticsURL);
			RpcInvocation invocation = new RpcInvocation();
			invocation.setUrl(invoker.getUrl());
			invocation.setMethodName("store");
			invocation.setArguments(new Object[] { url });
			invocation.setAsync(false);
			invocation.setTimeout(60000L);
			invoker.invoke(invocation);
		} catch (Throwable t) {
			// Any failure is only logged, so reporting does not throw to its caller.
			logger.error("发送统计数据出错: " + url, t);
		}

	}

	@Override
	public long getInterval() {
		return this.interval;
	}

}
