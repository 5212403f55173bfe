/*
 * Stand-in: the two remote monitor services that nothing in this tree implements, served over
 * netty by this project's own ServiceExporter on 127.0.0.1:<port>:
 * - "StatisticsService", the statistics service at statistics.url (store(URL) of one summary);
 *   it keeps every summary and, when statistics.datasource is set, stores it in HSF_STATISTICS
 *   through DBStatisticsMgrAgentImpl;
 * - "FailureLogService", the failure-log service at failurelog.url (FailureLogService); it keeps
 *   every batch it receives.
 * Run: MonitorStubs <port>
 */
package com.caldanor.hsf.stub.monitor;

import com.caldanor.hsf.service.common.URL;
import com.caldanor.hsf.service.common.utils.ServiceConfigUtils;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceConfig;
import com.caldanor.hsf.service.rpc.bootstrap.ServiceExporter;
import com.caldanor.hsf.service.rpc.monitor.failurelog.FailureLogService;
import com.caldanor.hsf.service.rpc.transcation.statisticsredo.DBStatisticsMgrAgentImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MonitorStubs {

	private static Log logger = LogFactory.getLog(MonitorStubs.class);

	/**
	 * 统计服务接口：每个周期收到一条汇总URL
	 */
	public interface StatisticsService {
		void store(URL url);
	}

	public static class Statistics implements StatisticsService {
		private final List<URL> received = new ArrayList<URL>();

		public synchronized void store(URL url) {
			received.add(url);
			logger.info("统计数据(" + received.size() + "): " + url);
			if (ServiceConfigUtils.getString("statistics.datasource") != null) {
				DBStatisticsMgrAgentImpl.getInstance().store(url);
			}
		}
	}

	public static class FailureLog implements FailureLogService {
		private final List<Map<String, Object>> received = new ArrayList<Map<String, Object>>();

		public synchronized void storeFailure(List<Map<String, Object>> failureList) {
			received.addAll(failureList);
			logger.info("错误日志 " + failureList.size() + " 条(共" + received.size() + "): " + failureList);
		}
	}

	public static void main(String[] args) throws InterruptedException {
		int port = Integer.parseInt(args[0]);
		export("StatisticsService", port, new Statistics(), StatisticsService.class);
		export("FailureLogService", port, new FailureLog(), FailureLogService.class);
		logger.info("statistics.url=netty://127.0.0.1:" + port + "/StatisticsService");
		logger.info("failurelog.url=netty://127.0.0.1:" + port + "/FailureLogService");
		Thread.currentThread().join();
	}

	private static void export(String name, int port, Object ref, Class<?> interfaceClass) {
		ServiceConfig config = new ServiceConfig();
		config.setHost("127.0.0.1");
		config.setPort(port);
		config.setServiceName(name);
		// 上报调用本身不再统计
		config.setStatistics(false);
		new ServiceExporter(config).export(ref, interfaceClass);
	}
}
