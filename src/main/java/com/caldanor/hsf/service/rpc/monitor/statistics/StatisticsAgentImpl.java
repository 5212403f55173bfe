/*
 * Collects per-call counts, reported as URLs, into one bucket per application, interface, method,
 * consumer and provider. On a fixed delay, it drains each bucket and sends its totals as a
 * statistics URL. Counting and draining meet in each bucket's synchronized methods, so a call
 * counted during a drain lands either in the sent totals or in the next period. Reports go to the
 * factory when one was given, otherwise to the storage agent. destroy stops the schedule and
 * flushes once.
 */
package com.caldanor.hsf.service.rpc.monitor.statistics;

import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.common.utils.NamedThreadFactory;
import com.caldanor.hsf.service.rpc.transcation.statisticsredo.AbstractStatisticsMgrAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 服务调用统计代理：按 应用/服务/方法/消费者/提供者 汇总每次调用（成功数、失败数、耗时合计、
 * 最大耗时、最大并发），每隔interval毫秒把上一周期的汇总作为一个URL上报一次。
 */
public class StatisticsAgentImpl implements StatisticsAgent {

	private static final Log logger = LogFactory.getLog(StatisticsAgentImpl.class);

	/**
	 * Five minutes in ms, used when the given interval is 0 or less.
	 */
	private static final long DEFAULT_INTERVAL = 5 * 60 * 1000;

	/**
	 * 所有统计代理共用一个上报线程
	 */
	private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1,
			new NamedThreadFactory("StatisticsSendTimer", true));

	// 二选一：通过工厂发送到统计服务，或交给统计存储代理
	private final StatisticsAgentFactroyImpl factory;

	/**
	 * Null whenever factory is set. send checks factory first to choose the target.
	 */
	private final AbstractStatisticsMgrAgent mgrAgent;

	private final long interval;

	/**
	 * Buckets stay across periods. An idle bucket is skipped when sending.
	 */
	private final ConcurrentMap<String, Statistic> statistics = new ConcurrentHashMap<String, Statistic>();

	private final ScheduledFuture<?> sendFuture;

	/**
	 * Package-private so the factory can create it. It takes the interval from the factory.
	 */
	StatisticsAgentImpl(StatisticsAgentFactroyImpl factory) {
		this(factory, null, factory.getInterval());
	}

	public StatisticsAgentImpl(AbstractStatisticsMgrAgent mgrAgent) {
		this(null, mgrAgent, mgrAgent.getInterval());
	}

	private StatisticsAgentImpl(StatisticsAgentFactroyImpl factory, AbstractStatisticsMgrAgent mgrAgent, long interval) {
		this.factory = factory;
		this.mgrAgent = mgrAgent;
		this.interval = interval > 0 ? interval : DEFAULT_INTERVAL;
		// Fixed delay rather than fixed rate: each run starts interval ms after the previous one
		// ends, so a slow send pushes later reports back.
		sendFuture = scheduler.scheduleWithFixedDelay(new Runnable() {
			public void run() {
				// 任务抛出异常后定时器不再执行，所以这里全部捕获
				try {
					send();
				} catch (Throwable t) {
					logger.error("上报服务统计数据出错: ", t);
				}
			}
		}, this.interval, this.interval, TimeUnit.MILLISECONDS);
	}

	/**
	 * 记录一次调用，参数见ProviderStatisticsInvoker/ConsumerStatisticsInvoker生成的count URL
	 */
	public void count(URL url) {
		if (url == null) {
			return;
		}
		// A missing parameter appears as the text "null" in the key. For example, application a,
		// interface S, method m and no consumer or provider give "a|S|m|null|null".
		String key = new StringBuilder().append(url.getParameter("application")).append("|")
				.append(url.getParameter("interface")).append("|")
				.append(url.getParameter("method")).append("|")
				.append(url.getParameter("consumer")).append("|")
				.append(url.getParameter("provider")).toString();
		Statistic statistic = statistics.get(key);
		if (statistic == null) {
			// putIfAbsent followed by get means two threads racing on a new key share one bucket
			// instead of one replacing the other.
			statistics.putIfAbsent(key, new Statistic(url));
			statistic = statistics.get(key);
		}
		// Missing or non-numeric values count as 0. For example, success=1, elapsed=120,
		// concurrent=3 adds 1 success and 120 elapsed, and raises the maxima to at least 120 and
		// 3.
		statistic.add(toLong(url.getParameter("success")), toLong(url.getParameter("failure")),
				toLong(url.getParameter("elapsed")), toLong(url.getParameter("concurrent")));
	}

	/**
	 * 停止定时上报，并把未上报的数据发送出去
	 */
	public void destroy() {
		// false lets a send that is already running finish rather than interrupting it.
		sendFuture.cancel(false);
		// Flushes the partial current period, so counts made since the last run are reported too.
		send();
	}

	private void send() {
		for (Statistic statistic : statistics.values()) {
			// Each bucket is drained under its own lock, so every counted call goes into at most
			// one report.
			long[] data = statistic.reset();
			// 本周期没有调用的不上报
			if (data == null) {
				continue;
			}
			Map<String, String> params = new HashMap<String, String>();
			putIfNotNull(params, "application", statistic.application);
			putIfNotNull(params, "interface", statistic.service);
			putIfNotNull(params, "method", statistic.method);
			putIfNotNull(params, "consumer", statistic.consumer);
			putIfNotNull(params, "provider", statistic.provider);
			params.put("success", String.valueOf(data[0]));
			params.put("failure", String.valueOf(data[1]));
			params.put("elapsed", String.valueOf(data[2]));
			params.put("max.elapsed", String.valueOf(data[3]));
			params.put("max.concurrent", String.valueOf(data[4]));
			params.put("timestamp", String.valueOf(System.currentTimeMillis()));
			params.put("interval", String.valueOf(interval));
			// The address reuses the host, port and path of the first URL counted for this bucket,
			// under the protocol "statistics".
			URL url = new URL("statistics", statistic.host, statistic.port, statistic.path, params);
			try {
				if (factory != null) {
					factory.send(url);
				} else {
					// A failure for one bucket is logged and the loop moves on. That bucket's
					// drained data is not restored.
					mgrAgent.store(url);
				}
			} catch (Throwable t) { //统计不影响主流程
				logger.error("上报服务统计数据出错: " + url, t);
			}
		}
	}

	private static void putIfNotNull(Map<String, String> params, String key, String value) {
		if (value != null) {
			params.put(key, value);
		}
	}

	private static long toLong(String value) {
		// For example, " 42 " parses to 42 after trimming, while "abc" or an empty value gives 0.
		if (value == null || value.length() == 0) {
			return 0;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * 一个 服务/方法/消费者/提供者 在当前周期的汇总
	 */
	private static class Statistic {

		/**
		 * Identity fields are copied once, from the first URL counted for this key.
		 */
		final String host;
		final int port;
		final String path;
		final String application;
		final String service;
		final String method;
		final String consumer;
		final String provider;

		private long success;
		private long failure;
		private long elapsed;
		private long maxElapsed;
		private long maxConcurrent;

		Statistic(URL url) {
			host = url.getHost();
			port = url.getPort();
			path = url.getPath();
			application = url.getParameter("application");
			service = url.getParameter("interface");
			method = url.getParameter("method");
			consumer = url.getParameter("consumer");
			provider = url.getParameter("provider");
		}

		/**
		 * Totals add up, while the two maxima keep the largest single value seen. For example,
		 * elapsed values 30 then 80 give elapsed 110 and max 80.
		 */
		synchronized void add(long success, long failure, long elapsed, long concurrent) {
			this.success += success;
			this.failure += failure;
			this.elapsed += elapsed;
			if (elapsed > maxElapsed) {
				maxElapsed = elapsed;
			}
			if (concurrent > maxConcurrent) {
				maxConcurrent = concurrent;
			}
		}

		/**
		 * 取出本周期数据并清零：{success, failure, elapsed, max.elapsed, max.concurrent}；没有调用时返回null
		 */
		synchronized long[] reset() {
			// A bucket with elapsed or concurrency data but no success or failure counts is
			// treated as idle, and its values carry over to the next period.
			if (success == 0 && failure == 0) {
				return null;
			}
			long[] data = new long[] {success, failure, elapsed, maxElapsed, maxConcurrent};
			success = 0;
			failure = 0;
			elapsed = 0;
			maxElapsed = 0;
			maxConcurrent = 0;
			return data;
		}
	}
}
